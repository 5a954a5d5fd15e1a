/*
 * Extends the base response with two Errors objects, errors and errorTokens. Each holds one string
 * for each of login, email, password and captchatext.
 */
package tv.velbedex.ve.remoteservice.data;

public class RegistrationResponse extends RgwResponse {
	public static class Errors {
		public String login;
		public String email;
		public String password;
		public String captchatext;
	}

	public Errors errors;
	public Errors errorTokens;
}

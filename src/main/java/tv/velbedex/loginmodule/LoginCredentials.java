/*
 * Splits one login input into either an email or a username by testing it against Android's email
 * address pattern; the other field stays empty.
 */
package tv.velbedex.loginmodule;

import android.util.Patterns;

public class LoginCredentials {
	
	public String username = "";
	public String email = "";
	
	
	public static LoginCredentials fromInput(String input) {
		LoginCredentials credentials = new LoginCredentials();
		if(!Patterns.EMAIL_ADDRESS.matcher(input).matches()) 	credentials.username = input;
		else 													credentials.email = input;
		return credentials;
		
	}
	
}

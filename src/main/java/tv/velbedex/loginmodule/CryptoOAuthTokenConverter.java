/*
 * Serializes an OAuth MAC token to JSON with Gson and encrypts the text through the
 * CryptoConverter, and in reverse decrypts, parses and checks it, so a token can be kept as one
 * encrypted string.
 */
package tv.velbedex.loginmodule;

import com.google.common.base.Converter;
import com.google.common.base.Optional;
import com.google.gson.Gson;

import tv.velbedex.api.oauth.VelbedexOAuthMacToken;
import tv.velbedex.converters.CryptoConverter;

class CryptoOAuthTokenConverter extends Converter<Optional<VelbedexOAuthMacToken>, String> {

	private final CryptoConverter converter;
	private final Gson gson;

	public CryptoOAuthTokenConverter(CryptoConverter converter, Gson gson) {
		this.converter = converter;
		this.gson = gson;
	}

	@Override
	protected String doForward(Optional<VelbedexOAuthMacToken> token) {
		// The token must be present, since Guava's Optional.get() throws IllegalStateException on
		// an absent value.
		String json = gson.toJson(token.get());
		return converter.convert(json);
	}

	@Override
	protected Optional<VelbedexOAuthMacToken> doBackward(String input) {
		String decrypted = converter.reverse().convert(input);
		// An empty decrypted string yields null from Gson, which becomes an absent Optional.
		// VelbedexSession.checkOAuthToken sees the token before it is returned.
		Optional<VelbedexOAuthMacToken> oAuthToken = Optional.fromNullable(gson.fromJson(decrypted, VelbedexOAuthMacToken.class));
		VelbedexSession.checkOAuthToken(oAuthToken);
		return oAuthToken;
	}
}

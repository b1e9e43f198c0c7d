/* Stand-in for the bank's crypto SDK, built on Bouncy Castle: replace it with the bank's jar. */
package cmbc.cfca.util.cipher.lib;

import java.security.Provider;

public class Session {

	private final Provider provider;

	Session(Provider provider) {
		this.provider = provider;
	}

	public Provider getProvider() {
		return provider;
	}
}

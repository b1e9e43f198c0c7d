/* Stand-in for the bank's crypto SDK, built on Bouncy Castle: replace it with the bank's jar. */
package cmbc.cfca.util.cipher.lib;

import cmbc.cfca.sm2rsa.common.PKIException;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class JCrypto {

	private static final String SOFT_LIB = "JSOFT_LIB";
	private static final JCrypto instance = new JCrypto();
	private Session session;

	public static JCrypto getInstance() {
		return instance;
	}

	public synchronized void initialize(String deviceType, Object param) throws PKIException {
		if (!SOFT_LIB.equals(deviceType)) {
			throw new PKIException("unsupported device: " + deviceType);
		}
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		session = new Session(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME));
	}

	public synchronized Session openSession(String deviceType) throws PKIException {
		if (!SOFT_LIB.equals(deviceType) || session == null) {
			throw new PKIException("device not initialized: " + deviceType);
		}
		return session;
	}
}

/* Stand-in for the bank's crypto SDK, built on Bouncy Castle: replace it with the bank's jar. */
package cmbc.cfca.util;

import cmbc.cfca.sm2rsa.common.PKIException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * The stand-in's .sm2 file is text: the SM2 private key as a password-encrypted PKCS#8 PEM block,
 * then the owner's certificate as a PEM block.
 */
public class KeyUtil {

	public static PrivateKey getPrivateKeyFromSM2(byte[] sm2FileContent, String password) throws PKIException {
		PKCS8EncryptedPrivateKeyInfo info = readPemObject(sm2FileContent, PKCS8EncryptedPrivateKeyInfo.class);
		try {
			return new JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME).getPrivateKey(info.decryptPrivateKeyInfo(
					new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(password.toCharArray())));
		} catch (Exception e) {
			throw new PKIException("cannot decrypt the private key", e);
		}
	}

	static <T> T readPemObject(byte[] content, Class<T> type) throws PKIException {
		try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.US_ASCII))) {
			for (Object object = parser.readObject(); object != null; object = parser.readObject()) {
				if (type.isInstance(object)) {
					return type.cast(object);
				}
			}
		} catch (Exception e) {
			throw new PKIException("invalid sm2 file", e);
		}
		throw new PKIException("no " + type.getSimpleName() + " in sm2 file");
	}
}

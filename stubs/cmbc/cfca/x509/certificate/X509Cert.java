/* Stand-in for the bank's crypto SDK, built on Bouncy Castle: replace it with the bank's jar. */
package cmbc.cfca.x509.certificate;

import cmbc.cfca.sm2.signature.SM2PublicKey;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.ECNamedCurveTable;

public class X509Cert {

	private final X509Certificate certificate;

	X509Cert(X509Certificate certificate) {
		this.certificate = certificate;
	}

	/** An SM2 key comes back as SM2PublicKey, any other key as the JCE gives it. */
	public PublicKey getPublicKey() {
		PublicKey key = certificate.getPublicKey();
		if (key instanceof BCECPublicKey
				&& ECNamedCurveTable.getParameterSpec("sm2p256v1").equals(((BCECPublicKey) key).getParameters())) {
			return new SM2PublicKey((BCECPublicKey) key);
		}
		return key;
	}

	public BigInteger getSerialNumber() {
		return certificate.getSerialNumber();
	}
}

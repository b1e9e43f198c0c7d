/* Stand-in for the bank's crypto SDK, built on Bouncy Castle: replace it with the bank's jar. */
package cmbc.cfca.util;

import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.cipher.lib.Session;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/** SM2 signatures carry the Z value over the default user ID; only that mode is supported. */
public class SignatureUtil2 {

	private boolean sm2WithZFlag;

	public void setSm2WithZFlag(boolean sm2WithZFlag) {
		this.sm2WithZFlag = sm2WithZFlag;
	}

	/** Returns the Base64 text of the DER signature. */
	public byte[] p1SignMessage(String alg, byte[] data, PrivateKey key, Session session) throws PKIException {
		Signature signature = newSignature(alg, session);
		try {
			signature.initSign(key);
			signature.update(data);
			return Base64.getEncoder().encode(signature.sign());
		} catch (Exception e) {
			throw new PKIException("sign failed", e);
		}
	}

	public boolean p1VerifyMessage(String alg, byte[] data, byte[] base64Signature, SM2PublicKey key, Session session) throws PKIException {
		Signature signature = newSignature(alg, session);
		try {
			signature.initVerify(key);
			signature.update(data);
			return signature.verify(Base64.getDecoder().decode(base64Signature));
		} catch (Exception e) {
			throw new PKIException("verify failed", e);
		}
	}

	private Signature newSignature(String alg, Session session) throws PKIException {
		if (!sm2WithZFlag) {
			throw new PKIException("only signatures with the Z value are supported");
		}
		try {
			return Signature.getInstance(alg, session.getProvider());
		} catch (Exception e) {
			throw new PKIException("unsupported algorithm: " + alg, e);
		}
	}
}

/* Stand-in for the bank's crypto SDK, built on Bouncy Castle: replace it with the bank's jar. */
package cmbc.cfca.util;

import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.util.Arrays;

/**
 * An envelope is the Base64 text of SEQUENCE { UTF8String symAlg, SEQUENCE OF SEQUENCE { INTEGER
 * certificate serial number, OCTET STRING SM2-encrypted key and IV }, OCTET STRING ciphertext }.
 */
public class EnvelopeUtil {

	private static final String KEY_CIPHER = "SM2";

	public static byte[] envelopeMessage(byte[] data, String symAlg, X509Cert[] recipients, Session session) throws PKIException {
		try {
			SecureRandom random = new SecureRandom();
			KeyGenerator generator = KeyGenerator.getInstance(symAlg.split("/")[0], session.getProvider());
			generator.init(random);
			SecretKey key = generator.generateKey();
			Cipher cipher = Cipher.getInstance(symAlg, session.getProvider());
			cipher.init(Cipher.ENCRYPT_MODE, key, random);
			byte[] encrypted = cipher.doFinal(data);
			byte[] keyAndIv = Arrays.concatenate(key.getEncoded(), cipher.getIV());

			ASN1EncodableVector entries = new ASN1EncodableVector();
			for (X509Cert recipient : recipients) {
				Cipher keyCipher = Cipher.getInstance(KEY_CIPHER, session.getProvider());
				keyCipher.init(Cipher.ENCRYPT_MODE, recipient.getPublicKey(), random);
				entries.add(new DERSequence(new ASN1Integer(recipient.getSerialNumber()), new DEROctetString(keyCipher.doFinal(keyAndIv))));
			}
			ASN1EncodableVector envelope = new ASN1EncodableVector();
			envelope.add(new DERUTF8String(symAlg));
			envelope.add(new DERSequence(entries));
			envelope.add(new DEROctetString(encrypted));
			return Base64.getEncoder().encode(new DERSequence(envelope).getEncoded());
		} catch (Exception e) {
			throw new PKIException("envelope failed", e);
		}
	}

	public static byte[] openEvelopedMessage(byte[] base64Envelope, PrivateKey key, X509Cert cert, Session session) throws PKIException {
		byte[] keyAndIv = null;
		ASN1Sequence envelope;
		try {
			envelope = ASN1Sequence.getInstance(Base64.getDecoder().decode(base64Envelope));
			for (Object entry : ASN1Sequence.getInstance(envelope.getObjectAt(1))) {
				ASN1Sequence recipient = ASN1Sequence.getInstance(entry);
				if (ASN1Integer.getInstance(recipient.getObjectAt(0)).getValue().equals(cert.getSerialNumber())) {
					Cipher keyCipher = Cipher.getInstance(KEY_CIPHER, session.getProvider());
					keyCipher.init(Cipher.DECRYPT_MODE, key);
					keyAndIv = keyCipher.doFinal(DEROctetString.getInstance(recipient.getObjectAt(1)).getOctets());
				}
			}
		} catch (Exception e) {
			throw new PKIException("invalid envelope", e);
		}
		if (keyAndIv == null) {
			throw new PKIException("the certificate is not a recipient of the envelope");
		}
		try {
			String symAlg = DERUTF8String.getInstance(envelope.getObjectAt(0)).getString();
			Cipher cipher = Cipher.getInstance(symAlg, session.getProvider());
			int keyLength = keyAndIv.length - cipher.getBlockSize();
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, keyLength, symAlg.split("/")[0]),
					new IvParameterSpec(keyAndIv, keyLength, cipher.getBlockSize()));
			return cipher.doFinal(DEROctetString.getInstance(envelope.getObjectAt(2)).getOctets());
		} catch (Exception e) {
			throw new PKIException("cannot open the envelope", e);
		}
	}
}

/* Stand-in for the bank's crypto SDK, built on Bouncy Castle: replace it with the bank's jar. */
package cmbc.cfca.x509.certificate;

import cmbc.cfca.sm2rsa.common.PKIException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class X509CertHelper {

	public static X509Cert parse(String path) throws PKIException {
		try {
			return parse(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			throw new PKIException("cannot read certificate " + path, e);
		}
	}

	/** Takes a certificate as DER, PEM or Base64 text. */
	public static X509Cert parse(byte[] data) throws PKIException {
		try {
			byte[] der = data;
			if (data.length > 0 && data[0] != 0x30) {
				String text = new String(data, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----|\\s", "");
				der = Base64.getDecoder().decode(text);
			}
			CertificateFactory factory = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			return new X509Cert((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
		} catch (Exception e) {
			throw new PKIException("invalid certificate", e);
		}
	}
}

/* Stand-in for the bank's crypto SDK, built on Bouncy Castle: replace it with the bank's jar. */
package cmbc.cfca.util;

import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.x509.certificate.X509Cert;
import cmbc.cfca.x509.certificate.X509CertHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.cert.X509CertificateHolder;

public class CertUtil {

	public static X509Cert getCertFromSM2(String sm2Path) throws PKIException {
		try {
			byte[] content = Files.readAllBytes(Paths.get(sm2Path));
			return X509CertHelper.parse(KeyUtil.readPemObject(content, X509CertificateHolder.class).getEncoded());
		} catch (IOException e) {
			throw new PKIException("cannot read sm2 file " + sm2Path, e);
		}
	}
}

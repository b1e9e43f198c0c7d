/* Stand-in for the bank's crypto SDK, built on Bouncy Castle: replace it with the bank's jar. */
package cmbc.cfca.sm2.signature;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

public class SM2PublicKey extends BCECPublicKey {

	public SM2PublicKey(BCECPublicKey key) {
		super(key.getAlgorithm(), key);
	}
}

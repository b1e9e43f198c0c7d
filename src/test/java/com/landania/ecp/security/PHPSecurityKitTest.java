/*
 * Checks the JSON replies of PHPSecurityKit by playing both parties. The merchant's key and the
 * bank's certificate are loaded to seal and sign, and then the roles are swapped so the bank opens
 * and verifies. Each test calls configure before every operation because the operations rely on
 * the configuration loaded last.
 */
package com.landania.ecp.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class PHPSecurityKitTest {

	/**
	 * This is a relative path, so the tests must run from the project root.
	 */
	private static final String DIR = "src/test/resources/";
	private static final String PASSWORD = "123456";

	private static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	private static String rtnCode(String text) {
		return json(text).get("rtnCode").getAsString();
	}

	/**
	 * Loads the party's .sm2 key file and the peer's certificate, and fails the test unless
	 * rtnCode is 0000.
	 */
	private static void configure(String party, String peer) {
		assertEquals("0000", rtnCode(PHPSecurityKit.initialConfig(DIR + party + ".sm2", PASSWORD, DIR + peer + ".cer")));
	}

	@Test
	public void initialConfigReportsTheStepThatFails() {
		configure("merchant", "bank");
		// A missing certificate file gives 9002, and a wrong key password gives 9003.
		assertEquals("9002", rtnCode(PHPSecurityKit.initialConfig(DIR + "merchant.sm2", PASSWORD, DIR + "missing.cer")));
		assertEquals("9003", rtnCode(PHPSecurityKit.initialConfig(DIR + "merchant.sm2", "wrong", DIR + "bank.cer")));
	}

	@Test
	public void bankOpensTheMerchantsEnvelopeAndVerifiesItsSignature() {
		// The non-ASCII characters check that the text comes back unchanged. Base64SourceString is
		// later compared with this plain text, not with its Base64 form.
		String text = "订单 order=42&amount=100.00";
		configure("merchant", "bank");
		JsonObject sealed = json(PHPSecurityKit.envelopAndSign(text));
		assertEquals("0000", sealed.get("rtnCode").getAsString());

		configure("bank", "merchant");
		JsonObject opened = json(PHPSecurityKit.openEnvelopAndVerifySign(
				sealed.get("Base64EnvelopMessage").getAsString(), sealed.get("Base64SignatureData").getAsString()));
		assertEquals("0000", opened.get("rtnCode").getAsString());
		assertEquals(text, opened.get("Base64SourceString").getAsString());
		assertEquals("true", opened.get("verifyResult").getAsString());
	}

	@Test
	public void signatureOverOtherTextIsNotVerified() {
		configure("merchant", "bank");
		// The envelope and the signature come from different texts, so the reply should still
		// carry 0000 while verifyResult is false.
		String envelope = json(PHPSecurityKit.envelopAndSign("amount=100")).get("Base64EnvelopMessage").getAsString();
		String signature = json(PHPSecurityKit.envelopAndSign("amount=999")).get("Base64SignatureData").getAsString();

		configure("bank", "merchant");
		JsonObject opened = json(PHPSecurityKit.openEnvelopAndVerifySign(envelope, signature));
		assertEquals("0000", opened.get("rtnCode").getAsString());
		assertEquals("false", opened.get("verifyResult").getAsString());
	}

	@Test
	public void onlyTheRecipientOpensTheEnvelope() {
		// The merchant stays configured here, so it tries to open an envelope sealed for the bank.
		// The reply is 9999 with no verifyResult.
		configure("merchant", "bank");
		JsonObject sealed = json(PHPSecurityKit.envelopAndSign("amount=100"));
		JsonObject opened = json(PHPSecurityKit.openEnvelopAndVerifySign(
				sealed.get("Base64EnvelopMessage").getAsString(), sealed.get("Base64SignatureData").getAsString()));
		assertEquals("9999", opened.get("rtnCode").getAsString());
		assertFalse(opened.has("verifyResult"));
	}
}

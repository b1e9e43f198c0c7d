package com.landania.ecp.security.example;

import com.landania.ecp.security.PHPSecurityKit;

/**
 * Does the PHP caller's part: keyFile password certFile text envelops and signs the text;
 * keyFile password certFile envelope signature opens the envelope and verifies the signature.
 */
public class PHPCallerExample {

	public static void main(String[] args) {
		System.out.println(PHPSecurityKit.initialConfig(args[0], args[1], args[2]));
		// Four arguments mean the fourth is the text to seal; otherwise the fourth and fifth are
		// envelope and signature.
		if (args.length == 4) {
			System.out.println(PHPSecurityKit.envelopAndSign(args[3]));
		} else {
			System.out.println(PHPSecurityKit.openEnvelopAndVerifySign(args[3], args[4]));
		}
	}
}

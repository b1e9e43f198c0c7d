package com.landania.ecp.security;

/**
 * Static facade that exposes the shared EcpSecurity instance through plain string-in, JSON-out
 * methods.
 */
public class PHPSecurityKit {
	private static final EcpSecurity security = new EcpSecurity();

	/**
	 * @param privateKeyPath 私钥证书路径
	 * @param privateKeyPwd 私钥密码
	 * @param publicKeyPath 公钥证书路径
	 * @return {
	 * 	"rtnMsg": "消息",
	 * 	"rtnCode": "0000"
	 * }
	 * */
	public static final String initialConfig(String privateKeyPath, String privateKeyPwd, String publicKeyPath){
		// Must return 0000 before the other methods are called; until then their key and session
		// fields are still null.
		return security.initalConfig(privateKeyPath, privateKeyPwd, publicKeyPath);
	}


	/**
	 * 生成数字信封和签名
	 *
	 * @param plainText  明文
	 * @return 返回值包括: Base64SignatureData:签名Base64串
	 * 					Base64EnvelopMessage:数字信封Base64串
	 * 					rtnCode 0000表示成功 否则失败
	 * 					JSON格式
	 *
	 */
	public static final String envelopAndSign(String plainText){
		return security.encryptAndSign(plainText);
	}

	/**
	 * 打开数字信封及验证签名
	 * @param envelopedMessage 数字信封
	 * @param signatureData 数字签名
	 * @return 返回值包括: Base64SourceString 数字信封的原始字符串
	 * 					   verifyResult 验签结果 check the signature result
	 * 					   rtnCode 0000表示成功 否则失败
	 * 					   JSON格式
	 */
	public static final String openEnvelopAndVerifySign(String envelopedMessage, String signatureData) {
		// Check both rtnCode and verifyResult, because a signature that fails still returns 0000.
		return security.decryptAndVerify(envelopedMessage, signatureData);
	}
}

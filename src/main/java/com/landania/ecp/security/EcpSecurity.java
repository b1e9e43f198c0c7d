/*
 * Loads SM2 keys and certificates, then seals and signs outgoing text and opens and verifies
 * incoming text, reporting each result as a JSON string with an rtnCode field. initalConfig must
 * run first: it opens the crypto session and fills the static recipient certificate, verification
 * public key, merchant private key and merchant certificate that the other methods read. Outgoing
 * text is enveloped with SM4/CBC to the certificate from publicKeyPath and signed with SM3withSM2
 * using the merchant key. Incoming envelopes are opened with the merchant key and certificate, and
 * the recovered text is checked against the public key. Because all state is static, every
 * instance shares one configuration.
 */
package com.landania.ecp.security;

import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.CertUtil;
import cmbc.cfca.util.EnvelopeUtil;
import cmbc.cfca.util.KeyUtil;
import cmbc.cfca.util.SignatureUtil2;
import cmbc.cfca.util.cipher.lib.JCrypto;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;
import cmbc.cfca.x509.certificate.X509CertHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EcpSecurity {

	private static final Logger logger = LoggerFactory.getLogger(EcpSecurity.class);
	private static final String charset = "utf-8";
	private static final String signAlg = "SM3withSM2";
	/**
	 * Opened by initalConfig and passed to every envelope, signing and verification call; it stays
	 * null until that succeeds.
	 */
	private static Session session = null;
	private static final Gson gson = new GsonBuilder().create();

	//民生银行x509公钥证书
	private static X509Cert cert;
	//商户私钥
	private static PrivateKey privateKey;
	//民生银行公钥
	private static PublicKey publicKey;
	//商户公钥证书
	private static X509Cert merchantCert;

	/**
	 * 初始化Config
	 * @param privateKeyPath 私钥路径
	 * @param privateKeyPwd	私钥密码
	 * @param publicKeyPath	公钥路径
	 * @return {
	 * "rtnMsg": "消息",
	 * "rtnCode": "0000"
	 * }
	 */
	public String initalConfig(String privateKeyPath, String privateKeyPwd, String publicKeyPath){
		// Each failing step returns at once with its own code: 9001 for the session, 9002 for the
		// public certificate and 9003 for the merchant file. The result is 0000 only when all
		// three succeed, and fields set by earlier steps stay set after a later step fails.
		JsonObject js= new JsonObject();
		try {
			// 初始化加密机
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			session = JCrypto.getInstance().openSession("JSOFT_LIB");
		} catch (PKIException e) {
			logger.error("获取session失败:" + e.getMessage());
			js.addProperty("rtnCode", "9001");
			js.addProperty("rtnMsg", "初始化session失败：" + e.getMessage());
			return js.toString();
		}
		//银行公钥证书
		try {
			// The same path is used twice: once parsed as the envelope recipient certificate, and
			// once read as text to extract the verification public key.
			cert = X509CertHelper.parse(publicKeyPath);
			publicKey = getPublicKeyFromCertPath(publicKeyPath);
		} catch (Exception e) {
			logger.error("公钥文件" + publicKeyPath + "加载失败：{}", e);
			js.addProperty("rtnCode", "9002");
			js.addProperty("rtnMsg", "公钥文件" + publicKeyPath + "加载失败：" + e.getMessage());
			return js.toString();
		}
		// 商户私钥和证书
		try {
			// One file supplies both the merchant private key and the merchant certificate, and
			// opening envelopes needs both.
			loadPrivateKey(privateKeyPath, privateKeyPwd);
			loadX509CertFromSm2Path(privateKeyPath);
		} catch (Exception e) {
			logger.error("私钥文件" + privateKeyPath + "加载失败：{}", e);
			js.addProperty("rtnCode", "9003");
			js.addProperty("rtnMsg", "私钥文件" + privateKeyPath + "加载失败：" + e.getMessage());
			return js.toString();
		}

		js.addProperty("rtnCode", "0000");
		js.addProperty("rtnMsg", "初始化成功");
		return js.toString();
	}

	/**
	 * 数字信封，生成密文和数字签名
	 * @param plainData
	 * @return
	 */
	public String encryptAndSign(String plainData) {
		// Envelope and signature are both computed over the same plain text, not over the
		// envelope. An exception from either step gives rtnCode 9999 with no partial fields.
		try {
			Map<String, String> securityResult = new HashMap<>();

			String encryptStr = encrypt(plainData);
			securityResult.put("Base64EnvelopMessage", encryptStr);

			String sign = sign(plainData);
			securityResult.put("Base64SignatureData", sign);

			securityResult.put("rtnCode", "0000");
			return gson.toJson(securityResult);
		} catch (Exception e){
			logger.error("创建数字信封或签名失败：{}", e);
			JsonObject js= new JsonObject();
			js.addProperty("rtnCode", "9999");
			js.addProperty("rtnMsg", e.getMessage());
			return js.toString();
		}
	}

	/**
	 * 数字信封
	 * @param orig
	 * @return
	 * @throws Exception
	 */
	public String encrypt(String orig) throws Exception {
		try {
			// The certificate loaded from publicKeyPath is the only recipient of the envelope.
			X509Cert[] certs = {cert};

			byte[] origBytes = orig.getBytes(charset);
			byte[] envBytes = EnvelopeUtil.envelopeMessage(origBytes, "SM4/CBC/PKCS7Padding", certs, session);
			String envStr = new String(envBytes, charset);
			logger.debug("密文:" + envStr);
			return envStr;

		} catch (Throwable t) {
			String errMsg = "加密失败";
			logger.error(errMsg);
			throw new Exception(errMsg, t);
		}
	}

	/**
	 * p1方式签名
	 * @param orig
	 * @return
	 * @throws Exception
	 */
	public String sign(String orig) throws Exception {

		logger.debug("签名开始。。");
		try {
			SignatureUtil2 signUtil = new SignatureUtil2();
			// Kept true here and in verifySignature so that signing and verification hash the same
			// SM3 input.
			signUtil.setSm2WithZFlag(true); // sm3hash 参数设置为true
			byte[] orginBytes = orig.getBytes(charset);
			byte[] signBytes = signUtil.p1SignMessage(signAlg, orginBytes, privateKey, session);
			String sign = new String(signBytes, charset);
			logger.debug("签名内容：" + sign);
			return sign;

		} catch (Exception e) {
			logger.error("签名失败");
			throw new Exception("签名失败", e);
		}
	}

	/**
	 * 解密并验签; 解密时需使用商户的私钥
	 * @param envStr
	 * @return
	 */
	public String decryptAndVerify(String envStr, String orgSign) {
		// One map carries every result. After a failed open it holds only rtnCode and rtnMsg;
		// after a failed verify it also keeps Base64SourceString.
		Map<String, String> securityResult = new HashMap<>();

		String orgStr = null;
		try {
			byte[] envBytes = envStr.getBytes(charset);
			byte[] orgBytes = EnvelopeUtil.openEvelopedMessage(envBytes, privateKey, merchantCert, session);
			orgStr = new String(orgBytes, charset);

			securityResult.put("Base64SourceString", orgStr);
		} catch(Throwable t) {
			logger.error("打开数字信封失败：{}", t);

			securityResult.put("rtnCode", "9999");
			securityResult.put("rtnMsg", "解密失败" + t.getMessage());
			return gson.toJson(securityResult);
		}

		// A failed match is not an error: rtnCode is still 0000 with verifyResult "false", so
		// callers must check both fields.
		try {
			boolean isVerify = verifySignature(orgStr, orgSign, publicKey);
			if(isVerify){
				securityResult.put("verifyResult", "true");
			}else {
				securityResult.put("verifyResult", "false");
			}

		} catch (Exception e) {
			logger.error("验签失败");

			securityResult.put("rtnCode", "9999");
			securityResult.put("rtnMsg", "验签失败" + e.getMessage());
			return gson.toJson(securityResult);
		}

		securityResult.put("rtnCode", "0000");

		return gson.toJson(securityResult);
	}



	/**
	 * 验证签名
	 * @param orig 签名明文
	 * @param sign 签名内容
	 * @param pubKey 公钥
	 * @throws Exception
	 */
	private boolean verifySignature(String orig, String sign, PublicKey pubKey) throws Exception {

		// A null signature returns false, which decryptAndVerify reports as verifyResult "false"
		// rather than as an error.
		if(orig == null || sign == null) {
			return false;
		}

		logger.debug("签名明文:"+orig);
		logger.debug("签名:"+sign);

		SignatureUtil2 signUtil = new SignatureUtil2();
		signUtil.setSm2WithZFlag(true); //p1方式 sm2WithznoOID的方式 如果另一方使用的是sm2WithznoOID的方式验签则需设置为true
		// A public key that is not an SM2PublicKey throws ClassCastException, which
		// decryptAndVerify reports as a verification failure.
		SM2PublicKey signingPubKey = (SM2PublicKey)pubKey;
		boolean verifyResult = signUtil.p1VerifyMessage(signAlg, orig.getBytes(charset), sign.getBytes(charset), signingPubKey, session);
		logger.debug("验签结果:"+verifyResult);

		return verifyResult;
	}

	private void loadPrivateKey(String path, String signKeyPass) throws Exception {
		// A missing or unreadable file throws a RuntimeException here, outside the try, so it
		// reaches initalConfig without this method's wrapping; initalConfig still reports it as
		// 9003.
		String sm2FileContent = readFileToString(path, charset);
		try {
			privateKey = KeyUtil.getPrivateKeyFromSM2(sm2FileContent.getBytes(charset), signKeyPass);
		} catch (Throwable t){
			String errMsg = "私钥文件加载失败。sm2FilePath=" + path;
			logger.error(errMsg);
			throw new Exception(errMsg, t);
		}
	}

	private void loadX509CertFromSm2Path(String filePath) throws Exception {
		try {
			// The path goes straight to the toolkit, so the existence check in readFileToString
			// does not apply; any failure is rewrapped with the path.
			merchantCert =  CertUtil.getCertFromSM2(filePath);
		} catch(Throwable t) {
			String errMsg = "公钥文件加载失败。sm2Path=" + filePath;
			logger.error(errMsg);
			throw new Exception(errMsg, t);
		}
	}

	private PublicKey getPublicKeyFromCertPath(String path) throws Exception {
		String certContent = readFileToString(path, charset);
		try {
			// The local variable shadows the static cert field, so only the returned public key is
			// kept.
			X509Cert cert = X509CertHelper.parse(certContent.getBytes());
			return cert.getPublicKey();
		} catch(Throwable t){
			String errMsg = "公钥文件加载失败。certPath=" + path;
			logger.error(errMsg);
			throw new Exception(errMsg, t);
		}
	}

	/**
	 * A missing file gives a "file does not exist" RuntimeException, and a read failure wraps the
	 * IOException. initalConfig's catch of Exception handles both.
	 */
	private String readFileToString(String fileName, String charset) {
		File file = new File(fileName);
		if(!file.exists()) {
			throw new RuntimeException(fileName + "文件不存在");
		}
		try {
			return FileUtils.readFileToString(file, charset);
		} catch(IOException e) {
			throw new RuntimeException(fileName + "读取文件失败", e);
		}
	}
}

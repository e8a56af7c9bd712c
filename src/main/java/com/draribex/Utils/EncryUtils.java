/*
 * Symmetric encryption and decryption helpers built on javax.crypto Cipher. AesDesEncrypt and
 * AesDesDecrypt map the names AES, DES and DES3 to JCA algorithms and map a mode name to a
 * transformation string. They hand ECB to private helpers that take no IV, and the other modes
 * require an IV. Output is uppercase hex or Base64, chosen by dataMode. Most failures are printed
 * and return null instead of throwing. initKey produces random key bytes, and hex2byte and
 * byte2hex convert between bytes and hex text.
 */
package com.draribex.Utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryUtils {
	/**
	 * 生成密钥
	 * 密钥长度
	 * 加密方式
	 * return 转换后的秘钥
	 */
	public static byte[] initKey(int keyLength, String type) {
		//实例化密钥生成器
		KeyGenerator generator = null;
		// keyLength is in bits, so 128 for AES gives 16 returned bytes. An unknown type returns
		// null. A length the algorithm rejects throws InvalidParameterException, which this catch
		// does not handle.
		try {
			generator = KeyGenerator.getInstance(type);
			//初始化密钥生成器
			generator.init(keyLength);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		//生成密钥
		SecretKey key = generator.generateKey();
		//获取二进制密钥编码形式
		return key.getEncoded();
	}

	/**
	 * ECB needs no IV, so this path is taken before the IV check. The key's UTF-8 bytes are used
	 * as they are, so their count must suit the algorithm, e.g. 16, 24 or 32 bytes for AES, or
	 * init throws and null is returned.
	 */
	private static String EcbEncrypt(String content, String key, String type, String dataMode) {
		try {
			//实例化Cipher对象，它用于完成实际的加密操作
			Cipher cipher = Cipher.getInstance(String.format("%s/ECB/pkcs5padding", type));
			//初始化Cipher对象
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), type);
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			//执行加密操作
			byte[] result = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
			//按输出格式转换
			if (TextUtils.isEmpty(dataMode)) {
				// An empty dataMode returns null even though encryption already ran. An
				// unrecognised dataMode falls through to the final null.
				return null;
			} else if (dataMode.equals("Hex")) {
				return byte2hex(result);
			} else if (dataMode.equals("Base64")) {
				// Base64.DEFAULT is 0, so the flags amount to NO_WRAP and the output is a single
				// line.
				return Base64.encodeToString(result, Base64.NO_WRAP | Base64.DEFAULT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Mirrors EcbEncrypt by undoing the dataMode encoding before doFinal. A wrong key or damaged
	 * input fails the padding check and returns null.
	 */
	private static String EcbDecrypt(String content, String key, String type, String dataMode) {
		try {
			//实例化Cipher对象，它用于完成实际的解密操作
			Cipher cipher = Cipher.getInstance(String.format("%s/ECB/PKCS5Padding", type));
			//初始化Cipher对象
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), type);
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			//执行解密操作
			if (TextUtils.isEmpty(dataMode)) {
				return null;
			} else if (dataMode.equals("Base64")) {
				byte[] results = cipher.doFinal(Base64.decode(content.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT | Base64.NO_WRAP));
				return new String(results, StandardCharsets.UTF_8);
			} else if (dataMode.equals("Hex")) {
				byte[] results = cipher.doFinal(hex2byte(content));
				return new String(results, StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 加密
	 *
	 * @param data      待加密的数据
	 * @param key       键
	 * @param iv        向量
	 * @param algorithm 加密类型
	 * @param mode      加密模式
	 * @param dataMode  转换后的数据方式
	 */
	public static String AesDesEncrypt(String data, String key, String iv, String algorithm, String mode, String dataMode) {
		// Empty data or an empty key returns null before any cipher work.
		if (TextUtils.isEmpty(data) || TextUtils.isEmpty(key)) {
			return null;
		}
		//判断是哪一种加密算法
		String type = null;
		// An algorithm other than AES, DES or DES3 leaves type null, which makes the key spec or
		// cipher lookup throw inside a try, so the call returns null. A null algorithm or mode
		// throws NullPointerException from the string switch.
		switch (algorithm) {
			case "AES":
				type = "AES";
				break;
			case "DES":
				type = "DES";
				break;
			case "DES3":
				type = "DESede";
				break;
		}
		//判断是哪一种工作模式
		String cipherMode = null;
		switch (mode) {
			case "CBC":
				cipherMode = "CBC";
				break;
			case "CFB":
				cipherMode = "CFB";
				break;
			case "CTR":
				cipherMode = "CTR";
				break;
			case "OFB":
				cipherMode = "OFB";
				break;
			case "ECB":
				return EcbEncrypt(data, key, type, dataMode);
			default:
				return null;
		}
		//如果向量为空
		if (TextUtils.isEmpty(iv)) {
			return null;
		}
		//加密后转回字符串
		try {
			//转换为字节数组
			byte[] input = key.getBytes();
			//根据给定的字节数组构造一个密钥
			SecretKeySpec secretKeySpec = new SecretKeySpec(input, type);
			//初始化向量
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
			//实例化Cipher对象，它用于完成实际的加密操作
			Cipher cipher = Cipher.getInstance(String.format("%s/%s/%s", type, cipherMode, cipherMode.equals("CTR") ? "NoPadding" : "PKCS5Padding"));
			//初始化Cipher对象
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
			//加密
			byte[] result = cipher.doFinal(data.getBytes());

			if (TextUtils.isEmpty(dataMode)) {
				return null;
			} else if (dataMode.equals("Hex")) {
				return byte2hex(result);
			} else if (dataMode.equals("Base64")) {
				return Base64.encodeToString(result, Base64.NO_WRAP | Base64.DEFAULT);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 解密
	 */
	public static String AesDesDecrypt(String content, String password, String iv, String algorithm, String mode, String dataMode) {
		String type = null;

		// Uses the same dispatch as AesDesEncrypt. content must be in the encoding named by
		// dataMode, and key, IV, algorithm and mode must match the ones used to encrypt.
		if (TextUtils.isEmpty(content) || TextUtils.isEmpty(password)) {
			return null;
		}
		//判断是哪一种加密方法
		switch (algorithm) {
			case "AES":
				type = "AES";
				break;
			case "DES3":
				type = "DESede";
				break;
			case "DES":
				type = "DES";
				break;
		}
		String cipherMode = null;
		//判断是哪一种工作模式
		switch (mode) {
			case "CBC":
				cipherMode = "CBC";
				break;
			case "CFB":
				cipherMode = "CFB";
				break;
			case "CTR":
				cipherMode = "CTR";
				break;
			case "OFB":
				cipherMode = "OFB";
				break;
			case "ECB":
				return EcbDecrypt(content, password, type, dataMode);
			default:
				return null;
		}
		//如果向量为空
		if (TextUtils.isEmpty(iv)) {
			return null;
		}
		//解密码
		try {
			//转换为字节数组
			byte[] input = password.getBytes();
			//根据给定的字节数组构造一个密钥
			SecretKeySpec secretKeySpec = new SecretKeySpec(input, type);
			//初始化向量
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
			//实例化Cipher对象，它用于完成实际的解密操作
			Cipher cipher = Cipher.getInstance(String.format("%s/%s/%s", type, cipherMode, cipherMode.equals("CTR") ? "NoPadding" : "PKCS5Padding"));
			//初始化Cipher对象
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
			//执行解密操作

			if (TextUtils.isEmpty(dataMode)) {
				return null;
			} else if (dataMode.equals("Base64")) {
				byte[] results = cipher.doFinal(Base64.decode(content.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT | Base64.NO_WRAP));
				return new String(results, StandardCharsets.UTF_8);
			} else if (dataMode.equals("Hex")) {
				byte[] results = cipher.doFinal(hex2byte(content));
				return new String(results, StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses two hex digits per byte, e.g. "0AFF" gives {10, -1}. An odd length or null input
	 * gives null, and a non-hex digit throws NumberFormatException.
	 */
	public static byte[] hex2byte(String hexString) {
		if (hexString == null) {
			return null;
		}

		int L = hexString.length();

		if (L % 2 == 1) {
			return null;
		}

		byte[] b = new byte[L / 2];
		for (int i = 0; i != L / 2; i++) {
			b[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	public static String byte2hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		String tmp;
		for (byte aByte : bytes) {
			// 将每个字节与0xff进行与运算,然后借助于Integer转化为16进制
			tmp = Integer.toHexString(aByte & 0XFF);
			if (tmp.length() == 1) {
				// 如果转化为16进制之后只有1位,在前面补一位0
				sb.append("0").append(tmp);
			} else {
				sb.append(tmp);
			}
		}
		// The result is uppercase, e.g. bytes {10, -1} give "0AFF". An empty array gives an empty
		// string.
		return sb.toString().toUpperCase();
	}
}

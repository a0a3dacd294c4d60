/*
 * Encrypts and decrypts strings with AES under a text key padded to 16 bytes, returning the
 * ciphertext as uppercase hex. Two modes exist: an explicit "AES/ECB/PKCS5Padding" transformation
 * and the provider default for "AES". encrypt and decrypt choose the explicit one once migrated is
 * true. Loading the class runs a one-time migration that re-encrypts a stored user id from the old
 * mode to the new one and records a flag in the preferences. Every cipher method logs its errors
 * and returns null rather than throwing.
 */
package jp.valdelix.sdk.common.adid;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.valdelix.sdk.ad.RecommendConfig;
import jp.valdelix.sdk.analysis.AnalysisConfig;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.SdkModule.AdType;
import jp.valdelix.sdk.reward.RewardConfig;

public class AesCrypto {

	// 暗号化方式を変更してあるかどうかを保持するためのキー（値は暗号化してない）
	public static final String CRYPTO_FLAG_KEY = AesCrypto.encryptPkcs5("CryptoAlgoFlgKey", "CryptoAlgoFlg");

	/**
	 * Set by the static block once preferences can be reached; while it is false, encrypt and
	 * decrypt use the provider-default mode.
	 */
	private static boolean migrated = false;

	static {
		// If preferences are unavailable, migrated stays false and this process keeps the
		// provider-default mode.
		if (!migrated) {
			SharedPreferences preferences = SdkUtils.getPreferences(AdType.SDK_VALDELIX);
			if (preferences == null) {
				AppLog.logWithPrefix("####### Context is null.");
				(new Exception()).printStackTrace();
			} else {
				// The flag's preference key is itself ciphertext, and its value is the plain
				// string "1".
				boolean changed = !"1".equals(preferences.getString(CRYPTO_FLAG_KEY, null));
				if (changed) {
					String oldKey = "userid0519";
					// The old entry's key name was produced with the old mode, so it is rebuilt
					// the same way here to look it up.
					String encodedOldKey = encryptAes(oldKey, "userid");
					String oldIdEnc = preferences.getString(encodedOldKey, null);
					if (oldIdEnc != null) {
						String oldId = decryptAes("userid0519", oldIdEnc);
						if (oldId != null) {
							SharedPreferences.Editor e = preferences.edit();
							// clear() wipes every entry in this preferences file before the
							// re-encrypted id and the flag are written back in the same commit.
							e.clear();
							String newIdEnc = AesCrypto.encryptPkcs5(oldKey, oldId);
							e.putString(AppSettings.getUserIdKey(), newIdEnc);
							AppLog.logWithPrefix("####### encryption changed: " + oldIdEnc + " ==> " + newIdEnc);
							e.putString(CRYPTO_FLAG_KEY, "1");
							e.commit();

							// Once the id has moved, the other modules' preference files are
							// emptied too.
							SdkUtils.getPreferences(RewardConfig.sdkType).edit().clear().commit();
							SdkUtils.getPreferences(RecommendConfig.sdkType).edit().clear().commit();
							SdkUtils.getPreferences(AnalysisConfig.module).edit().clear().commit();
						}
					}
				}
				// Set whether or not an old id existed. Without one the flag stays unset, so the
				// next process start checks again.
				migrated = true;
			}
		}
	}

	/**
	 * ROT-13 の文字列を作る
	 */
	public static String rot13(String src) {
		// Letters rotate 13 places within their case, so a becomes n and N becomes A. Every other
		// character is copied unchanged, so applying it twice restores the input.
		StringBuilder sb = new StringBuilder();
		for (int i = 0, ii = src.length(); i < ii; i++) {
			int c = src.charAt(i);
			if (c >= 'a' && c <= 'm') {
				c += 13;
			} else if (c >= 'A' && c <= 'M') {
				c += 13;
			} else if (c >= 'n' && c <= 'z') {
				c -= 13;
			} else if (c >= 'N' && c <= 'Z') {
				c -= 13;
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * 文字列を暗号化する
	 * @param encryptKey 暗号キー
	 * @param text 平文
	 * @return 暗号文
	 */
	@SuppressLint("TrulyRandom")
	public static String encrypt(final String encryptKey, final String text) {
		// The mode follows migrated, so decrypt must run under the same state to read the text
		// back.
		if (migrated) {
			return encryptPkcs5(encryptKey, text);
		} else {
			return encryptAes(encryptKey, text);
		}
	}

	private static void appendHexByte(StringBuffer sb, byte b) {
		final String HEX_SRC = "0123456789ABCDEF";
		// The high and low nibbles each index the digit table; byte -1 (0xFF) masks to 15 and 15,
		// giving "FF".
		sb.append(HEX_SRC.charAt((b >> 4) & 0x0f)).append(HEX_SRC.charAt(b & 0x0f));
	}

	/**
	 * キーをパディングする
	 */
	private static byte[] padToKeyLength(byte[] src) {
		// Always 16 bytes, so AES-128. The first 16 key bytes are copied and any shortfall is
		// filled with the character '0', so "abc" becomes "abc" followed by thirteen '0' bytes;
		// longer keys are cut.
		byte[] dst = new byte[16];
		for (int i = 0; i < dst.length; ++i) {
			if (src.length >= i + 1) {
				dst[i] = src[i];
			} else {
				dst[i] = '0';
			}
		}
		return dst;
	}

	/**
	 * 文字列を復号する
	 * @param encryptKey 暗号キー
	 * @param codeString 暗号文
	 * @return 平文、失敗すると null を返す
	 */
	public static String decrypt(final String encryptKey, final String codeString) {
		// Follows migrated like encrypt. A null result means the hex was malformed, the key was
		// wrong or the padding was invalid.
		if (migrated) {
			return decryptPkcs5(encryptKey, codeString);
		} else {
			return decryptAes(encryptKey, codeString);
		}
	}

	private static String toHex(final byte[] data) {
		String hexString = "";
		if (data == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			appendHexByte(sb, data[i]);
		}
		hexString = sb.toString();
		return hexString;
	}

	private static byte[] fromHex(final String source) {
		// An odd-length input drops its last character. A non-hex pair throws
		// NumberFormatException, which the calling cipher methods catch.
		byte[] dst = new byte[source.length() / 2];
		for (int i = 0; i < dst.length; ++i) {
			// Each pair parses as 0 to 255, and byteValue wraps values above 127, so "FF" becomes
			// -1.
			dst[i] = Integer.valueOf(source.substring(i * 2, i * 2 + 2), 16).byteValue();
		}
		return dst;
	}

	/**
	 * 文字列を暗号化する(PKCS7 相当)
	 * @param encryptKey 暗号キー
	 * @param text 平文
	 * @return 暗号文
	 */
	public static String encryptPkcs5(final String encryptKey, final String text) {
		String encryptedString = null;

		try {
			String secKey = "";

			String useText = text;
			// Null text is encrypted as the empty string, which PKCS5 padding still turns into one
			// 16-byte block, or 32 hex characters.
			if (useText == null) {
				useText = "";
			}

			secKey = encryptKey;
			// A null key throws here, and the method returns null.
			byte[] key = padToKeyLength(secKey.getBytes("UTF-8"));

			String algorithm = "AES/ECB/PKCS5Padding";
			SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
			byte[] encrypted = cipher.doFinal(useText.getBytes("UTF-8"));
			encryptedString = toHex(encrypted);
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return encryptedString;
	}

	/**
	 * 文字列を復号する(PKCS7 相当)
	 * @param encryptKey 暗号キー
	 * @param codeString 暗号文
	 * @return 平文、失敗すると null を返す
	 */
	public static String decryptPkcs5(final String encryptKey, final String codeString) {
		String decryptedString = null;
		try {
			String secKey = encryptKey;
			byte[] key = padToKeyLength(secKey.getBytes("UTF-8"));
			byte[] enc = fromHex(codeString);

			String algorithm = "AES/ECB/PKCS5Padding";
			SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, sksSpec);
			byte[] decryptedData = cipher.doFinal(enc);
			decryptedString = new String(decryptedData);
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return decryptedString;
	}

	/**
	 * 文字列を暗号化する
	 * @param encryptKey 暗号キー
	 * @param text 平文
	 * @return 暗号文
	 */
	@SuppressLint("TrulyRandom")
	private static String encryptAes(final String encryptKey, final String text) {
		String encryptedString = null;

		try {
			String secKey = "";

			String useText = text;
			if (useText == null) {
				useText = "";
			}

			secKey = encryptKey;
			byte[] key = padToKeyLength(secKey.getBytes("UTF-8"));

			// "AES" alone leaves the mode and padding to the security provider's defaults.
			String algorithm = "AES";
			SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
			byte[] encrypted = cipher.doFinal(useText.getBytes("UTF-8"));
			encryptedString = toHex(encrypted);
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return encryptedString;
	}

	/**
	 * 文字列を復号する
	 * @param encryptKey 暗号キー
	 * @param codeString 暗号文
	 * @return 平文、失敗すると null を返す
	 */
	private static String decryptAes(final String encryptKey, final String codeString) {
		// Mirror of encryptAes, called directly only by the migration to read the old id.
		String decryptedString = null;
		try {
			String secKey = encryptKey;
			byte[] key = padToKeyLength(secKey.getBytes("UTF-8"));
			byte[] enc = fromHex(codeString);

			String algorithm = "AES";
			SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, sksSpec);
			byte[] decryptedData = cipher.doFinal(enc);
			decryptedString = new String(decryptedData);
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return decryptedString;
	}
}

/*
 * Decrypts an AES-128 encrypted payload chunk by chunk with one CBC cipher that carries chaining
 * state across calls. initialize builds the cipher from key and IV, and decrypt is then fed chunks
 * and called once more with isFinal to flush and unpad. Failures are logged and reported as false
 * or null instead of thrown.
 */
package dalvavan.library.audio.hls;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import dalvavan.library.audio.adts.AudioLogger;

class Aes128Decryptor implements Decryptor {
	private Cipher cipher;

	@Override
	public boolean initialize(byte[] key, byte[] iv) {
		try {
			SecretKeySpec skey = new SecretKeySpec(key, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);

			return true;
		} catch (NoSuchPaddingException e) {
			AudioLogger.instance.error("HLSDecryptorAes128", "unsupported padding");
		} catch (NoSuchAlgorithmException e) {
			AudioLogger.instance.error("HLSDecryptorAes128", "unsupported encryption algorithm");
		} catch (InvalidAlgorithmParameterException e) {
			AudioLogger.instance.error("HLSDecryptorAes128", "invalid algorithm parameter");
		} catch (InvalidKeyException e) {
			AudioLogger.instance.error("HLSDecryptorAes128", "invalid key");
		}

		return false;
	}

	@Override
	public byte[] decrypt(byte[] src, int length, boolean isFinal) {
		try {
			byte[] ret;
			if (isFinal) {
				// On the final call src and length are not read; only bytes buffered inside the
				// cipher are flushed and the PKCS5 padding removed, so every data chunk must go
				// through a non-final call first.
				ret = cipher.doFinal();
			} else {
				ret = cipher.update(src, 0, length);
			}

			return ret;
		} catch (BadPaddingException e) {
			AudioLogger.instance.error("HLSDecryptorAes128", "bad padding");
		} catch (IllegalBlockSizeException e) {
			AudioLogger.instance.error("HLSDecryptorAes128", "illegal block size");
		}

		return null;
	}
}

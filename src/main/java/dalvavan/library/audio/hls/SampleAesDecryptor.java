/*
 * Decrypts sample-encrypted AAC in ADTS frames: each frame's header and next 16 bytes stay clear,
 * the following whole 16-byte blocks are AES-CBC decrypted and the remainder is copied. An
 * incomplete last frame is kept in pendingBuffer and prefixed to the next chunk, so a frame split
 * across chunks is decrypted whole on the later call.
 */
package dalvavan.library.audio.hls;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import dalvavan.library.audio.adts.AdtsHeader;
import dalvavan.library.audio.adts.AudioLogger;

class SampleAesDecryptor implements Decryptor {
	private Cipher cipher;

	private final int blockSize = 16;
	private final int ivLength = 16;

	/**
	 * Input left after the last complete frame of the previous call; null until decrypt first
	 * runs, zero-length when that call ended on a frame boundary.
	 */
	private ByteBuffer pendingBuffer = null;

	@Override
	public boolean initialize(byte[] key, byte[] iv) {
		try {
			SecretKeySpec skey = new SecretKeySpec(key, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);

			return true;
		} catch (NoSuchPaddingException e) {
			AudioLogger.instance.error("HLSDecryptorSampleAes", "unsupported padding");
		} catch (NoSuchAlgorithmException e) {
			AudioLogger.instance.error("HLSDecryptorSampleAes", "unsupported encryption algorithm");
		} catch (InvalidAlgorithmParameterException e) {
			AudioLogger.instance.error("HLSDecryptorSampleAes", "invalid algorithm parameter");
		} catch (InvalidKeyException e) {
			AudioLogger.instance.error("HLSDecryptorSampleAes", "invalid key");
		}

		return false;
	}

	@Override
	public byte[] decrypt(byte[] src, int length, boolean isFinal) throws IOException {
		byte[] ret = null;

		if (src == null) {
			return null;
		}

		ByteBuffer buffer;
		if (pendingBuffer != null) {
			// set 0 on index to read the contents 
			pendingBuffer.position(0);

			// Sized for the pending tail plus the new chunk, e.g. 300 + 4096 = 4396 bytes; src and
			// length are then rebuilt from it so every index below addresses the joined bytes.
			buffer = ByteBuffer.allocateDirect((new Long(pendingBuffer.limit()).intValue()) + length);
			buffer.put(pendingBuffer);
			buffer.put(src, 0 , length);
			buffer.position(0);

			length = buffer.limit();
			src = new byte[length];
			buffer.get(src);
			// Rewound so output overwrites the joined input from the start; the capacity is enough
			// because each consumed byte is written back exactly once.
			buffer.position(0);
		} else {
			buffer = ByteBuffer.allocateDirect(length);
		}

		int srcIndex = 0;

		// find the first ADTS header
		for (; srcIndex < length - AdtsHeader.defaultHeaderLength(); srcIndex ++) {
			if (AdtsHeader.parse(src, srcIndex) != null) {
				break;
			}
		}
		// The scan stops one header length before the end, so landing on that bound means no ADTS
		// header was found and the chunk is rejected.
		if (srcIndex == length - AdtsHeader.defaultHeaderLength()) {
			AudioLogger.instance.error("HLSDecryptorSampleAes", "Non AAC ADTS format.");
			throw new IOException();
		}

		buffer.put(src, 0, srcIndex);

		while (srcIndex + AdtsHeader.defaultHeaderLength() <= length){
			if (AdtsHeader.parse(src, srcIndex) == null) {
				for (; srcIndex < length - AdtsHeader.defaultHeaderLength(); srcIndex ++) {
					if (AdtsHeader.parse(src, srcIndex) != null) {
						break;
					}
				}
				if (srcIndex == length - AdtsHeader.defaultHeaderLength()) {
					AudioLogger.instance.error("HLSDecryptorSampleAes", "Lost AAC ADTS sync word.");
					throw new IOException();
				}
			}

			AdtsHeader header = AdtsHeader.parse(src, srcIndex);
			int frameLength = header.getFrameLength();
			int headerLength = header.getHeaderLength();
			
			// Example: a 400-byte frame with a 7-byte header gives blockData 377, residualLength 9
			// and eraseLength 368, so 23 clear bytes, 23 decrypted blocks and 9 clear bytes.
			int blockData = (frameLength - headerLength - blockSize);
			int residualLength = blockData % blockSize;
			int eraseLength = blockData  - residualLength;

			// A frame running past the input ends the loop; its bytes become the pending tail for
			// the next call.
			if (srcIndex + frameLength > length) {
				break;
			}

			// A negative remainder occurs only for a negative blockData, e.g. -5 % 16 = -5 in
			// Java, and such a frame is copied unchanged.
			if (residualLength < 0) {
				buffer.put(src, srcIndex, frameLength);
				srcIndex += frameLength;
				continue;
			}

			// put header
			buffer.put(src, srcIndex, headerLength + ivLength);

			// decryption; the copied bytes are kept if decryption fails
			byte[] copySource = new byte[eraseLength];
			for (int i = 0; i < eraseLength; i++) {
				copySource[i] = src[srcIndex + headerLength + ivLength + i];
			}
			try {
				// eraseLength is a multiple of 16 as NoPadding requires, and doFinal resets the
				// cipher to its initialized state, so every frame starts from the IV given to
				// initialize.
				copySource = cipher.doFinal(src, srcIndex + + headerLength + ivLength, eraseLength);
			} catch (BadPaddingException e) {
				AudioLogger.instance.error("HLSDecryptorSampleAes", "bad padding on decryption");
			} catch (IllegalBlockSizeException e) {
				AudioLogger.instance.error("HLSDecryptorSampleAes", "illegal block size on decryption");
			}

			buffer.put(copySource);

			// put residual data
			buffer.put(src, srcIndex + headerLength + ivLength + eraseLength, residualLength);

			srcIndex += frameLength;
		}

		// save unused data to pending buffer
		pendingBuffer = ByteBuffer.allocateDirect(length - srcIndex);
		pendingBuffer.put(src, srcIndex, length - srcIndex);

		// set ret
		ret = new byte[buffer.position()];
		buffer.position(0);
		buffer.get(ret);

		return ret;
	}
}

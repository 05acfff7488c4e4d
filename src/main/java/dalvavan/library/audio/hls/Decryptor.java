/*
 * Contract for segment decryptors: initialize with key and IV, then decrypt chunks.
 */
package dalvavan.library.audio.hls;

import java.io.IOException;

interface Decryptor {
	public boolean initialize(byte[] key, byte[] iv);
	public byte[] decrypt(byte[] source, int length, boolean isFinal) throws IOException;
}

/*
 * Encryption methods a Key can carry; NONE also covers unrecognised method strings.
 */
package dalvavan.library.audio.hls;

enum KeyMethod {
	NONE,
    AES_128,
    SAMPLE_AES;
}

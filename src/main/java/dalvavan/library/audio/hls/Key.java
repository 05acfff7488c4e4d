/*
 * Holds one key entry: method, key URI and IV text. Method strings other than AES-128 and
 * SAMPLE-AES, including NONE and unknown values, map to KeyMethod.NONE.
 */
package dalvavan.library.audio.hls;

class Key {
	private KeyMethod method;
	private String uri;
	private String iv;

	Key(String method, String uri, String iv) {
		if (method.equals("NONE")){
			this.method = KeyMethod.NONE;
		} else if (method.equals("AES-128")) {
			this.method = KeyMethod.AES_128;
		} else if (method.equals("SAMPLE-AES")) {
			this.method = KeyMethod.SAMPLE_AES;
		} else {
			this.method = KeyMethod.NONE;
		}
		this.uri = uri;
		this.iv = iv;
	}

	String getIv() {
		return iv;
	}

	KeyMethod getMethod() {
		return method;
	}

	String getUri() {
		return uri;
	}
}

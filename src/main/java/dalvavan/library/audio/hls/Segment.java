/*
 * Value holder for one media segment: URI, duration, title and the key that applies to it; only
 * key and URI have getters.
 */
package dalvavan.library.audio.hls;

class Segment {
	private String uri;
	private float duration;
	private String title;
	private Key key;

	Segment(String uri, float duration, String title, Key key) {
		this.uri = uri;
		this.duration = duration;
		this.title = title;
		this.key = key;
	}

	Key getKey() {
		return key;
	}

	String getUri() {
		return uri;
	}
}

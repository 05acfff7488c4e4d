/*
 * One master-playlist entry: stream URI with bandwidth and average bandwidth. The shared
 * bandwidthComparator sorts variants in ascending bandwidth order.
 */
package dalvavan.library.audio.hls;

import java.util.Comparator;

class Variant {
    static Comparator<Variant> bandwidthComparator = new BandwidthComparator();
	private String uri;
	private int bandwidth;
	private int averageBandwidth;

	Variant(String uri, int bandwidth, int averageBandwidth) {
		this.uri = uri;
		this.bandwidth = bandwidth;
		this.averageBandwidth = averageBandwidth;
	}

	int getBandwidth() {
		return bandwidth;
	}

	String getUri() {
		return uri;
	}
}

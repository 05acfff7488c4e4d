/*
 * Orders variants by ascending bandwidth; a negative result puts arg0 first.
 */
package dalvavan.library.audio.hls;

import java.util.Comparator;

final class BandwidthComparator implements Comparator<Variant> {
    @Override
    public int compare(Variant arg0, Variant arg1) {
        return arg0.getBandwidth() - arg1.getBandwidth();
    }
}

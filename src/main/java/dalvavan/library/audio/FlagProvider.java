/*
 * Supplies one device's quirk bit mask, chosen by manufacturer first, then by model.
 */
package dalvavan.library.audio;

abstract class FlagProvider {
	public abstract long getFlags();
}

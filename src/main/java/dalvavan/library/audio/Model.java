/*
 * Abstract base whose subclasses supply a single long through property().
 */
package dalvavan.library.audio;

abstract class Model {
	public abstract long property();
}

/*
 * Sets an int destination value on the implementing object.
 */
package dalvavan.library.audio;

public interface IInit {
	public void setDestination(int destination);
}

/*
 * Callback for player events; run(int) receives a state and defaults to run().
 */
package dalvavan.library.audio;

public abstract class UIEMediaPlayerListener {
	abstract public void run();
	public void run(int state) {
		run();
	}
}

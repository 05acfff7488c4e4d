// Stand-in for the native lwIP driver (a user-space TCP/IP stack fed SLIP frames), which is not in
// the repository: it takes all input and never has output, so a bearer connects and disconnects
// but carries no traffic.
package com.dalvavan.microserver.lwipdriver;

public class LWIPDriver {

	/** The result of tcpipSlipOutput when nothing was sent within the timeout. */
	private static final int EAGAIN = -11;

	private static final LWIPDriver sInstance = new LWIPDriver();

	public static LWIPDriver getInstance() {
		return sInstance;
	}

	/**
	 * @return the number of bytes taken
	 */
	public int tcpipSlipInput(byte[] buf, int off, int len) {
		return len;
	}

	/**
	 * Waits timeoutMs for output.
	 * @return EAGAIN: nothing to send
	 */
	public int tcpipSlipOutput(byte[] buf, int timeoutMs) {
		try {
			Thread.sleep(timeoutMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return EAGAIN;
	}

	public void startPing() {
	}

	public void stopPing() {
	}
}

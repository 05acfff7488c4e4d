/*
 * Callback for SPP connection events, given codes such as CONNECTED or DISCONNECTED.
 */
package com.dalvavan.microserver;

public abstract class MicroServerSPPConnectionListener {

	public static final int CONNECTED = 0x01;
	public static final int DISCONNECTED = 0x02;

	public abstract void onConnectionEvent(int response);
}

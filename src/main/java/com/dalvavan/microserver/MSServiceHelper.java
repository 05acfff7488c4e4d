package com.dalvavan.microserver;

import android.content.Context;

import java.io.IOException;

/**
 * Starts and stops the MicroServer of an application.
 */
public class MSServiceHelper {

	private final Context context;

	public MSServiceHelper(Context context) {
		this.context = context;
	}

	/**
	 * Starts serving with the given configuration; does nothing while the server already runs.
	 */
	public void start(MSConfig config) throws IOException {
		MicroServer.getInstance().start(context, config);
	}

	public void stop() {
		MicroServer.getInstance().stop();
	}
}

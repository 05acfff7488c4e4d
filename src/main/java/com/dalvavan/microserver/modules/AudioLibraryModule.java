/*
 * Handles HTTP requests that carry a command for a shared audio library, sent either as a POST
 * body or as the cmd query parameter of a GET. It replies with the library's result text. The
 * library is created once, lazily, on a dedicated looper thread. An SPP connection listener
 * registered when the class loads passes connection status to that library. Every reply, whether
 * success or error, carries the same no-cache and CORS headers.
 */
package com.dalvavan.microserver.modules;

import android.net.Uri;
import android.os.Looper;

import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.MicroServerSPPConnectionListener;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.logging.MSLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dalvavan.library.audio.AudioLibraryImpl;

final class AudioLibraryModule extends AbstractMSModuleImpl {

	static String LOGTAG = "ALModule";

	static final String AL_COMMAND_PLAY = "play";
	static final String CUSTOM_COMMAND_STOP = "stop";
	static Header[] sCommonResponseHeaders = {
		new BasicHeader("Cache-Control", "no-cache, no-store, must-revalidate"),
		new BasicHeader("Access-Control-Allow-Origin", "*"),
		new BasicHeader("Access-Control-Allow-Methods", "GET, POST"),
		new BasicHeader("Access-Control-Allow-Headers", "*"),
		new BasicHeader("Access-Control-Allow-Credentials", "true")
	};

	private static AudioLibraryImpl sAudioLibrary;
	private static Looper sLooper = null;

	// Forwards SPP connection events to the audio library (profile 1)
	static {
		MicroServer.getInstance().registerSPPConnectionNotify(new MicroServerSPPConnectionListener() {
			@Override
			public void onConnectionEvent(int status) {
				if (sAudioLibrary != null) {
					sAudioLibrary.onConnectionStateChanged(1, status);
				}
			}
		});
	}

	/**
	 * Synchronized so that concurrent first requests start only one library thread. The caller
	 * waits up to 5 seconds; on timeout or interrupt it returns anyway, and if sAudioLibrary is
	 * still null, processAudioLibraryCommand answers with 500.
	 */
	static synchronized void setupAudioStreaming() {
		if (sAudioLibrary == null) {
			final CountDownLatch latch = new CountDownLatch(1);
			new Thread() {
				public void run() {
					// Looper.prepare gives this thread a looper before the library is created.
					// Looper.loop then keeps the thread alive, processing its message queue.
					Looper.prepare();
					sLooper = Looper.myLooper();
					sAudioLibrary = AudioLibraryImpl.getInstance(MicroServer.getInstance().getContext());
					// Released before loop, which does not return while the looper runs, so the
					// waiting caller resumes as soon as the library exists.
					latch.countDown();
					Looper.loop();
				}
			}.start();
			try {
				latch.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				MSLog.w(LOGTAG, e);
			}
		}
	}

	@Override
	protected byte[] doStart() {
		MSLog.d(LOGTAG, "doStart()");

		// A POST whose content length is not positive is not a GET either, so it ends in the 405
		// branch.
		if (this.isPostMethod() && this.getRequestInfo().getContentLength() > 0) {
			// Post command
			byte[] cmd = getWholeBody();
			// Decoded with the platform default charset; a body that decodes to an empty string
			// gets 400.
			String cmdstr = new String(cmd);
			if (cmdstr.length() > 0) {
				MSLog.d(LOGTAG, "process command::" + cmdstr);
				processAudioLibraryCommand(cmdstr);
			} else {
				MSLog.d(LOGTAG, "POST command is NULL");
				this.sendResponse(400, null, sCommonResponseHeaders, "POST command is NULL".getBytes());
			}
		} else if (this.isGetMethod()) {

			// parse query parameters
			String uri = this.getRequestInfo().getRequestUri();
			int firstQuestPos = uri.indexOf('?');
			// Requires '?' after the first character and before the last. For "/audio?cmd=play"
			// the '?' is at index 6 of 15, so the URI is parsed. For "/audio?" the '?' is last, so
			// the request gets 400 directly.
			if (firstQuestPos > 0 && firstQuestPos < uri.length() - 1) {
				// found "?" in the middle of URI
				Uri uriobj = Uri.parse(uri);
				// Uri decodes the value; a missing or empty cmd gets 400.
				String value = uriobj.getQueryParameter("cmd");
				// processing "GET?cmd=[command]"
				if (value != null && !value.equals("")) {
					MSLog.d(LOGTAG, "process command::" + value);
					processAudioLibraryCommand(value);
				} else {
					// AudioLibrary module request without query parameters
					MSLog.d(LOGTAG, "GET command has no query parameters.");
					this.sendResponse(400, null, sCommonResponseHeaders, "GET command has no query parameters.".getBytes());
				}
			} else {
				// AudioLibrary module request without query parameters
				MSLog.d(LOGTAG, "GET command has no query parameters.");
				this.sendResponse(400, null, sCommonResponseHeaders, "GET command has no query parameters.".getBytes());
			}
		} else {
			MSLog.d(LOGTAG, "AudioStreamer module can only accept a GET/POST request");
			this.sendResponse(405, null, sCommonResponseHeaders, "AudioStreamer module can only accept a GET/POST request".getBytes());
		}

		// Always null, because every branch above has already replied through sendResponse.
		return null;
	}

	/**
	 * Always returns 0. The outcome goes out as a 200 with the library's result text, or as a 500
	 * when the library was not created in time.
	 */
	int processAudioLibraryCommand(final String command) {

		setupAudioStreaming();

		if (sAudioLibrary != null) {
			String ret = sAudioLibrary.processCommand(command);
			MSLog.d(LOGTAG, "processCommand response" + ret);
			this.sendResponse(200, null, sCommonResponseHeaders, ret.getBytes());
		} else {
			this.sendResponse(500, null, sCommonResponseHeaders, "Audio Library Module error".getBytes());
		}
		return 0;
	}
}

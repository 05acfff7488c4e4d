/*
 * Forwards playback command strings to one shared LocalPlayback instance and sends back its result
 * as the response body. A POST takes the command from the whole body, a GET takes it from the text
 * after '?' in the request URI, and other methods get 405. sLocalPlayback is created once, when
 * the class loads. The static listener also sends "cmd=pause" to it whenever a connection event
 * with id 2 arrives, even when no request is active.
 */
package com.dalvavan.microserver.modules;

import com.dalvavan.localplayback.LocalPlayback;
import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.MicroServerSPPConnectionListener;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.logging.MSLog;

final class LocalPlayBackModule extends AbstractMSModuleImpl {
	static final String LOGTAG = "LPModule";
	static Header[] sCommonResponseHeaders = new Header[] {
			new BasicHeader("Cache-Control", "no-cache, no-store, must-revalidate"),
			new BasicHeader("Access-Control-Allow-Origin", "*"),
			new BasicHeader("Access-Control-Allow-Methods", "GET,POST"),
			new BasicHeader("Access-Control-Allow-Headers", "*"),
			new BasicHeader("Access-Control-Allow-Credentials", "true") 
	};
	
	/**
	 * Class loading needs MicroServer.getInstance() and its context to be ready already.
	 */
	private static final LocalPlayback sLocalPlayback = LocalPlayback.getInstance(MicroServer.getInstance().getContext());
	
	static {
		MicroServer.getInstance().registerSPPConnectionNotify(new MicroServerSPPConnectionListener() {

			@Override
			public void onConnectionEvent(int eventId) {
				switch (eventId) {
				case 2:
					sLocalPlayback.processCommand("cmd=pause");
					break;
				}
			}
		});
	}
		
	LocalPlayBackModule() {}
	
	private int processLocalPlayBackCommand(String command) {
		// Always returns 0, and doStart ignores the return value either way.
		if (sLocalPlayback != null) {
			MSLog.d(LOGTAG, "in, " + this.hashCode() + ", " + command);
			final byte[] result = sLocalPlayback.processCommand(command);
			
			MSLog.d(LOGTAG, "out, " + this.hashCode() + ", " + new String(result));
			sendResponse(200, null, sCommonResponseHeaders, result);
			
			return 0;
		} else {
			sendResponse(500, "Local PlayBack Module error");
			return 0;
		}
	}

	@Override
	protected byte[] doStart() {
		MSLog.d(LOGTAG, "Local Playback started");
		// A POST whose content length is not above zero does not take this branch and falls
		// through to the 405 branch.
		if (isPostMethod() && getRequestInfo().getContentLength() > 0) {
			// POST request
			byte postBody[] = getWholeBody();
			// Decodes the body bytes with the platform default charset.
			String command = new String(postBody);
			
			if (command.length() > 0) {
				MSLog.d(LOGTAG, "process command");
				
				processLocalPlayBackCommand(command);
			} else {
				MSLog.d(LOGTAG, "POST command is NULL");
				sendResponse(500, null, sCommonResponseHeaders, ("POST " +
						"command is NULL").getBytes());
			}
		} else if (isGetMethod()) {
			String cmdline = getRequestInfo().getRequestUri();
			int i = cmdline.indexOf('?');
			
			// Requires '?' after the first character and at least one character after it, so
			// /lp?cmd=play gives "cmd=play", while /lp? gives 500.
			if (i > 0 && i < cmdline.length() - 1) {
				String command;
				MSLog.d(LOGTAG, "process command");

				// remove '?'
				command = cmdline.substring(i + 1);
				MSLog.d(LOGTAG, command);				
				
				processLocalPlayBackCommand(command);
			} else {
				MSLog.d(LOGTAG, "GET command has no query parameters.");
				sendResponse(500, null, sCommonResponseHeaders,
						("GET command has no query parameters.").getBytes());
			}
		} else {
			MSLog.d(LOGTAG, "Local Playback module can only accept a POST request");
			String message = "Local Playback module can only accept a POST request";
			sendResponse(405, null, sCommonResponseHeaders, message.getBytes());
		}
		return null;
	}

}

/*
 * Implements the responder by forwarding every call to a ResponseSender, adding one ordering
 * guard. The response may start only once, and data may be written only after it has started. A
 * call that breaks this order is logged and returns false without reaching the sender. Close and
 * gzip calls pass through unchecked.
 */
package com.dalvavan.microserver.modulekit;

import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.http.Header;

import java.util.Arrays;

class MSHTTPResponderImpl implements MSHTTPResponder {
	
	private final ResponseSender delegate;
	
	private boolean responseStarted;
	
	private String tag = "MSHTPResponderImpl";
	
	MSHTTPResponderImpl(ResponseSender delegate) {
		this.delegate = delegate;
		this.responseStarted = false;
	}

	@Override
	public void closeResponse() {
		delegate.closeResponse();
	}


	@Override
	public void enableGzipEncoding() {
		delegate.enableGzipEncoding();
	}


	@Override
	public boolean isResponseStarted() {
		return this.responseStarted;
	}

	@Override
	public boolean startResponse(int status, Header[] headers) {
		if (isResponseStarted()) {
			MicroServer.Logger.w(tag, "already start response");
			return false;
		}
		// The flag is set before the sender call. Even a start the sender rejects therefore blocks
		// a second start and lets writes through to the sender.
		this.responseStarted = true;
		return delegate.startResponse(status, Arrays.asList(headers));
	}

	@Override
	public boolean writeResponseData(byte[] data) {
		// Writes the whole array. A null array throws NullPointerException here, before the
		// started check.
		return writeResponseData(data, 0, data.length);
	}

	@Override
	public void closeResponse(boolean closeConnection) {
		delegate.closeResponse(closeConnection);
	}

	@Override
	public boolean writeResponseData(byte[] data, int offset, int length) {
		if (!isResponseStarted()) {
			MicroServer.Logger.w(tag, "not start response, yet");
			return false;
		}
		return delegate.writeResponseData(data, offset, length);
		
	}

}

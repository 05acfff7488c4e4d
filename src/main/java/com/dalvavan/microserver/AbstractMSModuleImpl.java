package com.dalvavan.microserver;

import android.content.Context;
import android.net.Uri;

import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the processing modules: reads the request body and writes the response through the
 * queues that init hands in. A module answers once, either with sendResponse or with
 * startResponse, writeResponseData and closeResponse.
 */
public abstract class AbstractMSModuleImpl implements MSModule {

	private static final String TAG = "MSModule";

	private static volatile boolean sActiveClose = false;

	private HttpRequestInfo requestInfo;
	private InBlockingQueue inq;
	private OutBlockingQueue outq;
	private UAConnectionCloser closer;
	private DigestAuth digestAuth;
	private byte[] wholeBody;
	private volatile boolean canceled = false;
	private boolean gzip = false;
	private boolean responseStarted = false;
	private boolean responseClosed = false;

	/**
	 * Handles the request; the module sends its own response and returns null.
	 */
	protected abstract byte[] doStart();

	public static boolean isActiveClose() {
		return sActiveClose;
	}

	/**
	 * @param activeClose true: the server closes the connection after each response
	 */
	public static void setActiveClose(boolean activeClose) {
		sActiveClose = activeClose;
	}

	@Override
	public void init(HttpRequestInfo req, InBlockingQueue inq, OutBlockingQueue outq, UAConnectionCloser closer,
			String infoPath) {
		this.requestInfo = req;
		this.inq = inq;
		this.outq = outq;
		this.closer = closer;
	}

	@Override
	public void setDigestAuth(DigestAuth digestAuth) {
		this.digestAuth = digestAuth;
	}

	@Override
	public byte[] start() {
		if (digestAuth != null && !digestAuth.authenticate(requestInfo)) {
			sendResponse(401, null, new Header[] { digestAuth.challenge() }, null);
			return null;
		}
		try {
			byte[] body = doStart();
			if (body != null && !isResponseStarted()) {
				sendResponse(200, null, null, body);
			}
		} catch (Exception e) {
			MicroServer.Logger.w(TAG, "module failed: " + requestInfo, e);
			if (!isResponseStarted()) {
				sendResponse(500);
			} else {
				closeUaConnectionNow();
			}
		}
		return null;
	}

	@Override
	public void cancel() {
		canceled = true;
	}

	@Override
	public void finished() {
	}

	public boolean isCanceled() {
		return canceled;
	}

	public HttpRequestInfo getRequestInfo() {
		return requestInfo;
	}

	public Uri getRequestUri() {
		return Uri.parse(requestInfo.getRequestUri());
	}

	public Context getContext() {
		return MicroServer.getInstance().getContext();
	}

	public boolean isGetMethod() {
		return "GET".equals(requestInfo.getMethod());
	}

	public boolean isPostMethod() {
		return "POST".equals(requestInfo.getMethod());
	}

	public boolean isDeleteMethod() {
		return "DELETE".equals(requestInfo.getMethod());
	}

	/**
	 * @return the request body, empty when there is none
	 */
	public synchronized byte[] getWholeBody() {
		if (wholeBody == null) {
			try {
				wholeBody = inq.readAll();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return new byte[0];
			}
		}
		return wholeBody;
	}

	public void sendResponse(int status) {
		sendResponse(status, null, null, null);
	}

	public void sendResponse(int status, String msg) {
		sendResponse(status, msg, null, null);
	}

	/**
	 * Sends a whole response and closes it.
	 * @param msg the reason phrase; null or empty for the standard one
	 * @param body null for none
	 */
	public synchronized void sendResponse(int status, String msg, Header[] headers, byte[] body) {
		if (isResponseStarted()) {
			MicroServer.Logger.w(TAG, "response already started, dropped: " + status);
			return;
		}
		List<Header> list = new ArrayList<Header>();
		if (headers != null) {
			list.addAll(Arrays.asList(headers));
		}
		if (body == null) {
			body = new byte[0];
		}
		if (!gzip) {
			list.add(new BasicHeader("Content-Length", Integer.toString(body.length)));
		}
		startResponse(status, msg, list);
		writeResponseData(body, 0, body.length);
		closeResponse();
	}

	/**
	 * Content-Encoding: gzip for the response; call before it starts.
	 */
	public synchronized void enableGzipEncoding() {
		gzip = true;
	}

	public boolean startResponse(int status, Header[] headers) {
		return startResponse(status, Arrays.asList(headers));
	}

	/**
	 * Sends the status and headers; without a Content-Length the body is sent chunked.
	 */
	public boolean startResponse(int status, List<Header> headers) {
		return startResponse(status, null, headers);
	}

	synchronized boolean startResponse(int status, String msg, List<Header> headers) {
		if (isResponseStarted() || canceled) {
			return false;
		}
		responseStarted = true;
		outq.putHead(status, msg, new ArrayList<Header>(headers), gzip);
		return true;
	}

	public synchronized boolean writeResponseData(byte[] b, int off, int len) {
		if (!responseStarted || responseClosed || canceled) {
			return false;
		}
		if (len > 0) {
			outq.putData(b, off, len);
		}
		return true;
	}

	public void closeResponse() {
		closeResponse(false);
	}

	/**
	 * Ends the response.
	 * @param closeConnection true: close the connection afterwards
	 */
	public synchronized void closeResponse(boolean closeConnection) {
		if (!responseStarted || responseClosed) {
			return;
		}
		responseClosed = true;
		outq.putEnd(closeConnection);
	}

	/**
	 * Closes the connection to the user agent at once.
	 */
	public void closeUaConnectionNow() {
		closer.close();
	}

	private synchronized boolean isResponseStarted() {
		return responseStarted;
	}
}

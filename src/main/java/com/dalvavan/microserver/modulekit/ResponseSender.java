package com.dalvavan.microserver.modulekit;

import com.dalvavan.microserver.http.Header;

import java.util.List;

/**
 * Writes the response of one exchange; MSHTTPResponderImpl hands a delegate's calls on to it.
 */
interface ResponseSender {

	boolean startResponse(int status, List<Header> headers);

	boolean writeResponseData(byte[] data, int offset, int length);

	void closeResponse();

	void closeResponse(boolean closeConnection);

	void enableGzipEncoding();
}

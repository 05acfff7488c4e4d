/*
 * Declares how a module writes an HTTP reply. It starts the response once with a status and
 * headers, may enable gzip, writes body data in one or more chunks, and then closes the response,
 * choosing whether the connection stays open. Start and write calls report success as a boolean
 * instead of throwing, so callers must check the return value.
 */
package com.dalvavan.microserver.modulekit;

import com.dalvavan.microserver.http.Header;

public interface MSHTTPResponder {

	/**
	 * Notifies the the response is closed, when HTTP response writing is finished.
	 */
	public void closeResponse();

	/**
	 * enable gzip encoding for HTTP response.
	 */
	public void enableGzipEncoding();

	/**
	 * judge whether HTTP response writing is started.
	 * @return true:HTTP response writing is started, false:HTTP response writing is not started.
	 */
	public boolean isResponseStarted();

	/**
	 * start HTTP response writing.
	 * @param status status
	 * @param headers an array of Header.
	 * @return true:success
	 */
	public boolean startResponse(int status, Header[] headers);

	/**
	 * write the specified data to the response.
	 * @param data an array of data which you want to write
	 * @return true:success
	 */
	public boolean writeResponseData(byte[] data);

	/**
	 * write the specified data to the response.
	 * @param data an array of data which you want to write
	 * @param offset an offset of the byte array
	 * @param length a number of the byte array
	 * @return true:success
	 */
	public boolean writeResponseData(byte[] data, int offset, int length);


	/**
	 * Notifies the the response is closed, and whether the connection should be closed afterwards.
	 * @param closeConnection true:close connection, false:keep connection.
	 */
	void closeResponse(boolean closeConnection);


}

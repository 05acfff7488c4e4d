/*
 * Pairs an HTTP status code with a MicroServerException message. The one-argument constructor uses
 * an empty message, and the code is read back through getStatusCode.
 */
package com.dalvavan.microserver.modules;

import com.dalvavan.microserver.MicroServerException;

public class HttpException extends MicroServerException {
	
	private static final long serialVersionUID = 9185189038719630976L;
	
	private int statusCode;

	public HttpException(int statusCode) {
			super("");
			this.statusCode = statusCode;
	}

	public HttpException(int statusCode, String detailMessage) {
		super(detailMessage);
		this.statusCode = statusCode;
	}
	
	public int getStatusCode() {
		return this.statusCode;
	}

}

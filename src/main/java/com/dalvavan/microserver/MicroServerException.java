/*
 * Checked exception for the server; the no-argument form carries an empty message rather than
 * null.
 */
package com.dalvavan.microserver;

public class MicroServerException extends Exception {

	/**
	 * ｕｉｄ
	 */
	private static final long serialVersionUID = 6025866017249666347L;

	public MicroServerException() {
		super("");
	}

	public MicroServerException(String msg) {
		super(msg);
	}
}

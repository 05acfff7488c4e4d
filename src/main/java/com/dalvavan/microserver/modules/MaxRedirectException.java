package com.dalvavan.microserver.modules;

import com.dalvavan.microserver.MicroServerException;
import com.dalvavan.microserver.http.StatusLine;

/**
 * A MicroServerException that keeps the StatusLine given to its constructor in a private field;
 * serialVersionUID fixes its serialized form.
 */
public class MaxRedirectException extends MicroServerException {

	private static final long serialVersionUID = -7574809570008370837L;
	private StatusLine statusLine;

	public MaxRedirectException(StatusLine statusLine) {
		this.statusLine = statusLine;
	}
}

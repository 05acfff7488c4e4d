/*
 * Declares the callback a module implements to handle one dispatched request by replying through
 * the given responder.
 */
package com.dalvavan.microserver.modulekit;

public interface MSModuleDelegate {

	/**
	 * Handles a HTTP request dispatched to this module.
	 * @param request HTTP request information
	 * @param responder HTTP responder information
	 */
	void dispatch(MSHTTPRequest request, MSHTTPResponder responder);
	
}

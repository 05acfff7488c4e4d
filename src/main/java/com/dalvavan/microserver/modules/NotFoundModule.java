package com.dalvavan.microserver.modules;

import com.dalvavan.microserver.AbstractMSModuleImpl;

/**
 * Answers every request with status 404, whatever its method or path, and returns null.
 */
public class NotFoundModule extends AbstractMSModuleImpl {

	@Override
	protected byte[] doStart() {
		sendResponse(404);
		return null;
	}
}

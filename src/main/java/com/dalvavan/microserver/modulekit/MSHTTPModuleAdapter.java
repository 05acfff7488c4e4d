package com.dalvavan.microserver.modulekit;

import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MSModule;
import com.dalvavan.microserver.MSModuleFactory;

/**
 * Mounts an MSHTTPModuleFactory: each request goes to a new MSModuleDelegate, whose response stays
 * open until the delegate closes it, from any thread.
 */
public class MSHTTPModuleAdapter implements MSModuleFactory {

	private final MSHTTPModuleFactory factory;

	public MSHTTPModuleAdapter(MSHTTPModuleFactory factory) {
		this.factory = factory;
	}

	@Override
	public MSModule create() {
		return new DelegateModule(factory.create());
	}

	static class DelegateModule extends AbstractMSModuleImpl implements ResponseSender {

		private final MSModuleDelegate delegate;

		DelegateModule(MSModuleDelegate delegate) {
			this.delegate = delegate;
		}

		@Override
		protected byte[] doStart() {
			delegate.dispatch(new MSHTTPRequestImpl(getRequestInfo(), getWholeBody()), new MSHTTPResponderImpl(this));
			return null;
		}
	}
}

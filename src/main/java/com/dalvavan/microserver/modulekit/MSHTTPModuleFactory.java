/*
 * Declares a factory that returns a module delegate from each create call.
 */
package com.dalvavan.microserver.modulekit;

public interface MSHTTPModuleFactory {
	
	/**
	 * create an instance of MSModuleDelegate.
	 * @return an instance of MSModuleDelegate
	 */
	MSModuleDelegate create();

}

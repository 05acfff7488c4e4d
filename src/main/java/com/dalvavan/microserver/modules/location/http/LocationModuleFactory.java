/*
 * Supplies the module system with a new LocationModule instance on every create call.
 */
package com.dalvavan.microserver.modules.location.http;

import com.dalvavan.microserver.MSModule;
import com.dalvavan.microserver.MSModuleFactory;

public class LocationModuleFactory implements MSModuleFactory {

	@Override
	public MSModule create() {
		return new LocationModule();
	}
}

/*
 * Returns a new DebugModule instance on every create call.
 */
package com.dalvavan.microserver.modules;

import com.dalvavan.microserver.MSModule;
import com.dalvavan.microserver.MSModuleFactory;

public class DebugModuleFactory implements MSModuleFactory {
	
	@Override
	public MSModule create() {
		return new DebugModule();
	}

}

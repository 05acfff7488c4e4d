package com.dalvavan.microserver.modules;

import com.dalvavan.microserver.MSModule;
import com.dalvavan.microserver.MSModuleFactory;

public class InfoModuleFactory implements MSModuleFactory {

	@Override
	public MSModule create() {
		return new InfoModule();
	}
}

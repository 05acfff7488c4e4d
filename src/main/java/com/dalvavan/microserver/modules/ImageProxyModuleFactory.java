package com.dalvavan.microserver.modules;

import com.dalvavan.microserver.MSModule;
import com.dalvavan.microserver.MSModuleFactory;

public class ImageProxyModuleFactory implements MSModuleFactory {

	@Override
	public MSModule create() {
		return new ImageProxyModule();
	}
}

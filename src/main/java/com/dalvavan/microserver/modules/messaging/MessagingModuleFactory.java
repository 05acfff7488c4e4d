package com.dalvavan.microserver.modules.messaging;

import com.dalvavan.microserver.MSModule;
import com.dalvavan.microserver.MSModuleFactory;

public class MessagingModuleFactory implements MSModuleFactory {

	@Override
	public MSModule create() {
		return new MessagingModule();
	}

}

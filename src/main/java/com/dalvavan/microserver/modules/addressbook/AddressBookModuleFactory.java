/*
 * Gives out a new AddressBookModule instance on every create call.
 */
package com.dalvavan.microserver.modules.addressbook;

import com.dalvavan.microserver.MSModule;
import com.dalvavan.microserver.MSModuleFactory;

public class AddressBookModuleFactory implements MSModuleFactory {

	@Override
	public MSModule create() {
		return new AddressBookModule();
	}

}

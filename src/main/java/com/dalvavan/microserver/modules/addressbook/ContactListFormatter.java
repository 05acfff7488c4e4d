package com.dalvavan.microserver.modules.addressbook;

import java.util.ArrayList;
import java.util.TreeMap;

abstract class ContactListFormatter {
	protected TreeMap<String, ArrayList<Contact>> contacts;
	protected String index;
	protected int limit;
	protected int offset;
	protected String category = "all";
	
	public ContactListFormatter() {
		
	}
	
	public void setContacts(TreeMap<String, ArrayList<Contact>> contacts) {
		this.contacts = contacts;
	}
	
	public void setIndex(String index) {
		this.index = index;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
}

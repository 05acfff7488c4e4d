/*
 * Base for the JSON and XML contact list writers. The caller fills in the grouped contacts and
 * request settings through the setters, then a subclass calls selectContacts to get the page of
 * contacts it writes. Contacts are keyed by the uppercase first letter of the name, or "#".
 */
package com.dalvavan.microserver.modules.addressbook;

import java.util.ArrayList;
import java.util.TreeMap;

abstract class ContactListFormatter {
	protected TreeMap<String, ArrayList<Contact>> contacts;
	protected String index;
	protected int limit;
	protected int offset;
	/**
	 * A category of "favorites" makes selectContacts ignore the index.
	 */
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

	/**
	 * The contacts the request asks for: those under the index letters ("A" to "Z" when it names
	 * none), from the offset on, at most limit of them.
	 */
	protected ArrayList<Contact> selectContacts() {
		String i1 = "A";
		String i2 = "Z";

		if (index != null && !category.equalsIgnoreCase("favorites")) {
			String[] demandedLetters = index.split(",");
			// Example: "C,F" gives C to F and ",F" gives A to F. "C," splits to one part, so it
			// gives C only.
			if (demandedLetters.length == 2) {
				String demanded1 = demandedLetters[0];
				String demanded2 = demandedLetters[1];
				i1 = (demanded1.length() == 0) ? "A" : demanded1;
				i2 = (demanded2.length() == 0) ? "Z" : demanded2;
			}
			if (demandedLetters.length == 1) {
				i1 = demandedLetters[0];
				i2 = i1;
			}
		}

		ArrayList<Contact> selected = new ArrayList<Contact>();
		ArrayList<Contact> row;

		// count cursor
		int listCounter = 0;

		boolean done = false;
		// Only first characters are compared, and keys are read one character at a time, so the
		// "#" group is reached only when the range starts at or below '#'.
		for (char i = i1.charAt(0); i <= i2.charAt(0) && !done; i++) {
			// letter list
			row = contacts.get(Character.toString(i));
			if (row != null) {
				for (Contact contact : row) {
					// check offset
					listCounter++;
					// listCounter counts from 1 across all visited letters. Example: offset 3
					// skips the first two contacts and starts at the third; offset 1 behaves like
					// 0.
					if (offset > 0 && offset > listCounter) {
						continue;
					}
					selected.add(contact);

					// A negative limit never equals the size, so it means no limit. Limit 0 never
					// stops either, because size is at least 1 when checked.
					if (selected.size() == limit) {
						done = true;
						break;
					}
				}
			}
		}
		return selected;
	}
}

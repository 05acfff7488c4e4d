package com.dalvavan.microserver.modules.addressbook;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

class XmlContactListFormatter extends ContactListFormatter {

	public XmlContactListFormatter() {
		super();
	}

	protected byte[] formatXml() throws IllegalArgumentException,
			IllegalStateException, IOException {

		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, "addressbook");
		XmlUtils.writeTextElement(serializer, "index", index);
		XmlUtils.writeTextElement(serializer, "category", category);

		String i1 = "A";
		String i2 = "Z";

		if (index != null && !category.equalsIgnoreCase("favorites")) {
			String[] demandedLetters = index.split(",");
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

		// format process
		int count = 0;
		if (this.contacts != null) {

			serializer.startTag(null, "contacts");
			ArrayList<Contact> row;

			// count cursor
			int listCounter = 0;

			boolean done = false;
			for (char i = i1.charAt(0); i <= i2.charAt(0) && !done; i++) {
				// letter list
				row = contacts.get(Character.toString(i));
				if (row != null) {
					for (Contact contact : row) {
						// check offset
						listCounter++;
						if (offset > 0 && offset > listCounter) {
							continue;
						}
						contact.writeXml(serializer);

						count++;
						if (count == limit) {
							done = true;
							break;
						}
					}
				}
			}
			serializer.endTag(null, "contacts");

			XmlUtils.writeTextElement(serializer, "count", Integer.toString(count));
			XmlUtils.writeTextElement(serializer, "status", "0");
		} else {
			// error
			XmlUtils.writeTextElement(serializer, "status", "-1");
		}

		serializer.endTag(null, "addressbook");
		serializer.endDocument();

		return writer.toString().getBytes("UTF-8");
	}
}

package com.dalvavan.microserver.modules.addressbook;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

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

		// format process
		int count = 0;
		if (this.contacts != null) {

			serializer.startTag(null, "contacts");
			for (Contact contact : selectContacts()) {
				contact.writeXml(serializer);
				count++;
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

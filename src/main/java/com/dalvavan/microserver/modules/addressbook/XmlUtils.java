/*
 * Helpers shared by the address book classes for writing optional XML text elements and parsing
 * optional integer parameters.
 */
package com.dalvavan.microserver.modules.addressbook;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

final class XmlUtils {

	public static void writeTextElement(XmlSerializer serializer, String name,
			String value) throws IllegalArgumentException,
			IllegalStateException, IOException {
		// Null writes nothing, while "" writes an empty element.
		if (value != null) {
			serializer.startTag(null, name);
			serializer.text(value);
			serializer.endTag(null, name);
		}
	}
	
	public static int parseIntOrDefault(String value, int defval) {
		try {
			// Example: "12" gives 12. Null, "abc" and "99999999999" (too large for an int) all
			// give defval.
			return Integer.parseInt(value); 
		} catch (NumberFormatException e) {
			return defval;
		}
	}
}

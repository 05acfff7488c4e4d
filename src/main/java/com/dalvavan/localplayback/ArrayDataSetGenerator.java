package com.dalvavan.localplayback;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The answer to one command, named by its signature, in two forms: flat data (dotted keys such as
 * "Title.0.Name", each with its values) that add() collects, and a tree (maps, lists, numbers and
 * strings) that setDataForXml() gives for XML.
 * <p>
 * toXmlBytes() writes the tree inside a &lt;Response&gt; element: a map's entries as elements in
 * key order, a list as one element per item under the list's key, any other value as text. With no
 * tree it writes the flat data, one element per value, named by the key.
 * <p>
 * toUJBC() writes the flat data in this binary layout (numbers are 32-bit big-endian):
 * <pre>
 * "UJBC"              4 bytes, ASCII
 * signature           string
 * entry count         number
 * each entry, in the order add() got them:
 *   key               string
 *   value count       number
 *   each value        string
 * </pre>
 * A string is its UTF-8 byte length as a number, then those bytes; a null value is written as an
 * empty string.
 */
public class ArrayDataSetGenerator {

	private final String signature;
	private final Map<String, String[]> data = new LinkedHashMap<String, String[]>();
	private Map<String, Object> xmlData;

	public ArrayDataSetGenerator(String signature) {
		this.signature = signature;
	}

	public String getSignature() {
		return signature;
	}

	public void add(String key, String[] values) {
		data.put(key, values);
	}

	public void setDataForXml(Map<String, Object> map) {
		xmlData = map;
	}

	public byte[] toXmlBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(out, "UTF-8");
		serializer.startDocument("UTF-8", true);
		if (xmlData != null) {
			writeXml(serializer, "Response", xmlData);
		} else {
			serializer.startTag(null, "Response");
			for (Map.Entry<String, String[]> e : data.entrySet()) {
				for (String value : e.getValue()) {
					writeXml(serializer, e.getKey(), value);
				}
			}
			serializer.endTag(null, "Response");
		}
		serializer.endDocument();
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static void writeXml(XmlSerializer serializer, String tag, Object value) throws IOException {
		if (value instanceof List) {
			for (Object item : (List<Object>) value) {
				writeXml(serializer, tag, item);
			}
			return;
		}
		serializer.startTag(null, tag);
		if (value instanceof Map) {
			for (Map.Entry<String, Object> e : new TreeMap<String, Object>((Map<String, Object>) value).entrySet()) {
				writeXml(serializer, e.getKey(), e.getValue());
			}
		} else if (value != null) {
			serializer.text(value.toString());
		}
		serializer.endTag(null, tag);
	}

	public byte[] toUJBC() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("UJBC");
		writeString(out, signature);
		out.writeInt(data.size());
		for (Map.Entry<String, String[]> e : data.entrySet()) {
			writeString(out, e.getKey());
			out.writeInt(e.getValue().length);
			for (String value : e.getValue()) {
				writeString(out, value);
			}
		}
		out.flush();
		return bytes.toByteArray();
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}
}

/*
 * Holds a named string, default "", rendered as <name>value</name>. Only the value passes through
 * TextEscaper.escape; the name is inserted as given.
 */
package dalvavan.library.audio;

import dalvavan.library.audio.adts.TextEscaper;

public class StreamInfoStringItem {
	
	private String name;
	private String value;

	public StreamInfoStringItem(String n){
		this.name = n;
		this.value = "";
	}
	public StreamInfoStringItem(String n,String v){
		this.name = n;
		this.value = v;
	}
	public void set(String v) {
		value = v;
	}	
	public String get() {
		return value;
	}
	public String toString() {
		return ("<"+name +">"+TextEscaper.escape(value)+"</"+name+">");
	}
}

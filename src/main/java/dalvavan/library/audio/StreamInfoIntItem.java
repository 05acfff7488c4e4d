/*
 * Holds a named int, default 0, and renders it as <name>value</name> with neither part escaped.
 */
package dalvavan.library.audio;

public class StreamInfoIntItem {
	
	protected String name; //<name>の名前(getterタグはつけないからsetterがない)
	private int value;
	public StreamInfoIntItem(String n){
		this.name = n;
		this.value = 0;
	}
	public StreamInfoIntItem(String n, int v){
		this.name = n;
		this.value = v;
	}
	public void set(int v) {
		value = v;
	}
	public int get() {
		return value;
	}
	public String toString() {
		return ("<"+name +">"+new Integer(value).toString()+"</"+name+">");
	}
}

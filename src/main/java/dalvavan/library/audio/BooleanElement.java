/*
 * Holds a named boolean and renders it as an XML-like element whose text is 1 or 0, e.g.
 * <autopop>1</autopop>.
 */
package dalvavan.library.audio;

public class BooleanElement {	
	private boolean value;
	protected String name;
	
	public BooleanElement(String name,boolean t) {
		this.name = name;
		this.value = t;
	}
	
	public void setValue(boolean value) {
		this.value = value;
	}
	
	public String toString() {
		return 	"<" + this.name + ">" + 
				(this.value ? "1" : "0") + 
				"</" + this.name + ">";
	}
	
	public boolean getValue() {
		return this.value;
	}
}

/*
 * Holds a tag name and an int that defaults to 0, and renders them as a single XML element.
 */
package dalvavan.library.audio;

/**
 * Internal XML representation of an int value.
 */
public class IntElement {
    /**
     * Protected so that subclasses such as StreamTypeInfo can write their own wrapping tag.
     */
    protected String tagName;
    private int value;

    public IntElement(String tagName) {
        this.tagName = tagName;
        this.value = 0;
    }

    public void setValue ( int value ) {
        this.value = value;
    }

    /**
     * Neither the tag nor the value is escaped; tag "bitrate" with value 128 yields
     * <bitrate>128</bitrate>.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("<");
        sb.append(this.tagName);
        sb.append(">");
        sb.append( new Integer(this.value).toString());
        sb.append("</");
        sb.append(this.tagName);
        sb.append(">");

        return sb.toString();
    }

    public int getValue() {
        return this.value;
    }

    public IntElement(String tagName, int value) {
        this.tagName = tagName;
        this.value = value;
    }
}

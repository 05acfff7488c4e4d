/*
 * Holds a tag name and a string value that starts empty, and renders them as one XML element.
 */
package dalvavan.library.audio;

import dalvavan.library.audio.adts.TextEscaper;

/**
 * Internal XML element with a string value.
 */
public class StringElement {
    private String tagName;
    private String value;

    public StringElement(String tagName) {
        this.tagName = tagName;
        this.value = "";
    }

    public void setValue ( String value ) {
        this.value = value;
    }

    /**
     * Only the value passes through TextEscaper; the tag name is inserted exactly as given.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("<");
        sb.append(this.tagName);
        sb.append(">");
        sb.append(TextEscaper.escape(this.value));
        sb.append("</");
        sb.append(this.tagName);
        sb.append(">");

        return sb.toString();
    }

    public String getValue()
    {
        return value;
    }

}

/*
 * Builds a streamtypeinfo XML element that wraps four child elements: format text, plus bitrate,
 * bit depth and coding type integers.
 */
package dalvavan.library.audio;

/**
 * Internal XML element with stream type information.
 */
public class StreamTypeInfo extends IntElement {
    private StringElement format;
    private IntElement bitrate;
    private IntElement bitDepth;
    private IntElement codingType;


    public StreamTypeInfo() {
        super("streamtypeinfo");
        this.format = new StringElement("format");
        this.bitrate = new IntElement("bitrate");
        this.bitDepth = new IntElement("bitdepth");
        this.codingType = new IntElement("codingtype");
    }

    @Deprecated	
    public void setCodingType ( int value ) {
    	this.codingType.setValue(value);
    }

    /**
     * Children are emitted in the fixed order format, bitrate, bitdepth, codingtype. The int value
     * inherited from IntElement is never written, and any int left unset appears as 0.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer()
            .append("<" + this.tagName + ">")
            .append( this.format.toString() )
            .append( this.bitrate.toString() )
            .append( this.bitDepth.toString() )
            .append( this.codingType.toString() )
            .append( "</" + this.tagName + ">" );

        return buffer.toString();
    }
}

/*
 * Maps integer format ids to display strings through three independent lookups: a codec name, a
 * MIME type for some of those codecs, and a protocol name whose ids 1–6 form a separate table.
 * Each lookup falls back to a fixed default for ids it does not list, so callers never get null.
 */
package dalvavan.library.audio;

/**
 * Static helper for resolving codec names for formats and associated mime types.
 */
public class AudioFormatNames {

    /**
     * Ids 1–23 each have a name; 0, negatives and anything above 23 give "unknown".
     */
    static public String codecName (int formatId){
        switch ( formatId ){
            case 1:     return "PCM";
            case 2:     return "WMA";
            case 3:     return "WMA9Professional";
            case 4:     return "WMA9Lossless";
            case 5:     return "GsmAmrCbr";
            case 6:     return "GsmAmrVbr";
            case 7:     return "AIFF";
            case 8:     return "AIFC";
            case 9:     return "WAVE";
            case 10:    return "SoundDesigner2";
            case 11:    return "Next";
            case 12:    return "MP3";
            case 13:    return "MP2";
            case 14:    return "MP1";
            case 15:    return "AC3";
            case 16:    return "AAC";
            case 17:    return "MPEG4";
            case 18:    return "M4A";
            case 19:    return "M4B";
            case 20:    return "CAF";
            case 21:    return "3GP";
            case 22:    return "3GP2";
            case 23:    return "AMR";
            default:    return "unknown";
       }
    }

    static public String mimeType (int formatId) {
	// The result starts as the generic binary type, so ids with a codec name but no entry here,
	// such as 2 (WMA) or 23 (AMR), return "application/octet-stream". PCM (1) and WAVE (9) map to
	// different wav types.
	String mimeType = "application/octet-stream";
	if( formatId == 1 ) //PCM
	    mimeType = "audio/x-wav"; 
	else if( formatId == 12 ) //MP3
	    mimeType = "audio/mpeg";
	else if( formatId == 7 ) //AIFF
	    mimeType = "audio/aiff";
	else if( formatId == 8 ) //AIFC
	    mimeType = "audio/aifc";
	else if( formatId == 9 ) //WAV
	    mimeType = "audio/wav";
	else if( formatId == 15 ) //AC3
	    mimeType = "audio/ac3";
	else if( formatId == 16 ) //AAC
	    mimeType = "audio/aac";
	else if( ( formatId == 17 ) || ( formatId == 18 ) ) //MPEG4, M4A
	    mimeType = "audio/mp4";
	else if( formatId == 21 ) //3GP
	    mimeType = "audio/3gpp";
	else if( formatId == 22 ) //3GP2
	    mimeType = "audio/3gpp2";
	return mimeType;
    }

    static public String protocolName ( int formatId ){
		switch ( formatId ){
		case 1:		return "MMS";
		case 2:		return "MMSH";
		case 3:		return "RTSP";
		case 4:		return "SHOUTCast";
		case 5:		return "Icecast";
		case 6:		return "HTTP";
		default:	return "unknown";
		}
    }
}

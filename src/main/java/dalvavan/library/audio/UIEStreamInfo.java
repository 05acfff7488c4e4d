/*
 * Defines integer codes for audio codecs and stream protocols and maps them to display names and
 * MIME content types. Codec codes run 0x0 to 0x17 and protocol codes 0x0 to 0x6, so the two ranges
 * overlap and a value only has meaning together with the method it is passed to.
 */
package dalvavan.library.audio;

public class UIEStreamInfo {
	// audio codec type
	public static final int kUIEAudioCodecUnkown = 0x0;
	public static final int kUIEAudioCodecPCM = 0x1;
	public static final int kUIEAudioCodecWMA = 0x2;
	public static final int kUIEAudioCodecWMA9Professional = 0x3;
	public static final int kUIEAudioCodecWMA9Lossless = 0x4;

	public static final int kUIEAudioCodecGsmAmrCbr = 0x5;
	public static final int kUIEAudioCodecGsmAmrVbr = 0x6;

	public static final int kUIEAudioCodecAIFF = 0x7;
	public static final int kUIEAudioCodecAIFC = 0x8;
	public static final int kUIEAudioCodecWAVE = 0x9;
	public static final int kUIEAudioCodecSoundDesigner2 = 0xa;
	public static final int kUIEAudioCodecNext = 0xb;

	public static final int kUIEAudioCodecMP3 = 0xc;
	public static final int kUIEAudioCodecMP2 = 0xd;
	public static final int kUIEAudioCodecMP1 = 0xe;

	public static final int kUIEAudioCodecAC3 = 0xf;
	public static final int kUIEAudioCodecAAC = 0x10;
	public static final int kUIEAudioCodecMPEG4 = 0x11;

	public static final int kUIEAudioCodecM4A = 0x12;
	public static final int kUIEAudioCodecM4B = 0x13;
	public static final int kUIEAudioCodecCAF = 0x14;

	public static final int kUIEAudioCodec3GP = 0x15;
	public static final int kUIEAudioCodec3GP2 = 0x16;
	/**
	 * A new codec code needs a case in getCodecString, and in getContentTypeString if it has a
	 * MIME type, or it shows as unknown and application/octet-stream.
	 */
	public static final int kUIEAudioCodecAMR = 0x17;

	// protocol type
	public static final int kUIEStreamProtocolUnknown = 0x0;
	public static final int kUIEStreamProtocolMMS = 0x1;
	public static final int kUIEStreamProtocolMMSH = 0x2;
	public static final int kUIEStreamProtocolRTSP = 0x3;
	public static final int kUIEStreamProtocolSHOUTCast = 0x4;
	public static final int kUIEStreamProtocolIcecast = 0x5;
	/**
	 * A new protocol code likewise needs a case in getProtocolString.
	 */
	public static final int kUIEStreamProtocolHTTP = 0x6;


	/**
	 * A value with no case, such as 0x18 or a negative number, keeps the initial "unknown", the
	 * same text that code 0 gets.
	 */
	public static String getCodecString(int codec) {
		String s = "unknown";
		// Every case ends in break, so each code maps to exactly one name.
		switch (codec) {
		case kUIEAudioCodecUnkown:
			s = "unknown";
			break;
		case kUIEAudioCodecPCM:
			s = "PCM";
			break;
		case kUIEAudioCodecWMA:
			s = "WMA";
			break;
		case kUIEAudioCodecWMA9Professional:
			s = "WMA9Professional";
			break;
		case kUIEAudioCodecWMA9Lossless:
			s = "WMA9Lossless";
			break;
		case kUIEAudioCodecGsmAmrCbr:
			s = "GsmAmrCbr";
			break;
		case kUIEAudioCodecGsmAmrVbr:
			s = "GsmAmrVbr";
			break;
		case kUIEAudioCodecAIFF:
			s = "AIFF";
			break;
		case kUIEAudioCodecAIFC:
			s = "AIFC";
			break;
		case kUIEAudioCodecWAVE:
			s = "WAVE";
			break;
		case kUIEAudioCodecSoundDesigner2:
			s = "SoundDesigner2";
			break;
		case kUIEAudioCodecNext:
			s = "Next";
			break;
		case kUIEAudioCodecMP3:
			s = "MP3";
			break;
		case kUIEAudioCodecMP2:
			s = "MP2";
			break;
		case kUIEAudioCodecMP1:
			s = "MP1";
			break;
		case kUIEAudioCodecAC3:
			s = "AC3";
			break;
		case kUIEAudioCodecAAC:
			s = "AAC";
			break;
		case kUIEAudioCodecMPEG4:
			s = "MPEG4";
			break;
		case kUIEAudioCodecM4A:
			s = "M4A";
			break;
		case kUIEAudioCodecM4B:
			s = "M4B";
			break;
		case kUIEAudioCodecCAF:
			s = "CAF";
			break;
		case kUIEAudioCodec3GP:
			s = "3GP";
			break;
		case kUIEAudioCodec3GP2:
			s = "3GP2";
			break;
		case kUIEAudioCodecAMR:
			s = "AMR";
			break;
		}
		return s;
	}

	/**
	 * Works the same way over the protocol codes; 0x7 and above return "unknown".
	 */
	public static String getProtocolString(int type) {
		String s = "unknown";
		switch (type) {
		case kUIEStreamProtocolUnknown:
			s = "unknown";
			break;
		case kUIEStreamProtocolMMS:
			s = "MMS";
			break;
		case kUIEStreamProtocolMMSH:
			s = "MMSH";
			break;
		case kUIEStreamProtocolRTSP:
			s = "RTSP";
			break;
		case kUIEStreamProtocolSHOUTCast:
			s = "SHOUTCast";
			break;
		case kUIEStreamProtocolIcecast:
			s = "Icecast";
			break;
        case kUIEStreamProtocolHTTP:
            s = "HTTP";
            break;
		}
		return s;
	}

	/**
	 * Only ten codecs have a MIME type; every other one, including WMA, AAC, MP2, MP1, M4B, CAF,
	 * AMR and unlisted values, falls back to application/octet-stream.
	 */
	public static String getContentTypeString(int codec) {
		String mtype = "application/octet-stream";
		// PCM and WAVE map to different strings, audio/x-wav and audio/wav.
		if ( codec == kUIEAudioCodecPCM ) {
			mtype = "audio/x-wav";
		} else if ( codec == kUIEAudioCodecMP3 ) {
			mtype = "audio/mpeg";
		} else if ( codec == kUIEAudioCodecAIFF ) {
			mtype = "audio/aiff";
		} else if ( codec == kUIEAudioCodecAIFC ) {
			mtype = "audio/aifc";
		} else if ( codec == kUIEAudioCodecWAVE ) {
			mtype = "audio/wav";
		} else if ( codec == kUIEAudioCodecAC3 ) {
			mtype = "audio/ac3";
		} else if ( codec == kUIEAudioCodecMPEG4 ) {
			mtype = "audio/mp4";
		} else if ( codec == kUIEAudioCodecM4A ) {
			mtype = "audio/mp4";
		} else if ( codec == kUIEAudioCodec3GP ) {
			mtype = "audio/3gpp";
		} else if ( codec == kUIEAudioCodec3GP2 ) {
			mtype = "audio/3gpp2";
		}

		return mtype;
	}

}

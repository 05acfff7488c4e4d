/*
 * Turns one text command line into a command code plus any parameters that come with it. The
 * constructor does all the parsing and stores the results, and the accessors then read them back.
 * Batch lines are split into sub-command strings and left unparsed. addToPlaylist lines are cut
 * into pipe-separated sections that build StreamInfo entries with their StreamData lists.
 * setPosition, seek and play lines go through parsePosition for a pos value. Any line that matches
 * nothing, and a null line, yields ERROR.
 */
package dalvavan.library.audio;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProcessCommandParameterParser {
	private static final String TAG = "AudioLibrary";
	public static final int GETSTATUS = 2;
	public static final int GETCONFIGURATION = 3;
	public static final int PLAY = 4;
	public static final int PAUSE = 5;
	public  static final int RESETPLAYLIST = 6;
	public static final int SETPOSITION = 8;
	public static final int SKIP = 9;
	public static final int STOP = 10;
	public static final int DISABLEAUDIO = 11;
	public static final int ENABLEAUDIO = 12;
	public static final int GETPLAYLIST = 13;
	public static final int GETMETADATA = 14;
	public static final int GETVERSION = 15;
	public static final int SEEK = 16;
	public static final int BATCH = 17;
	public static final int ADDTOPLAYLIST = 1;
	public static final int ERROR = -1;
	
	/**
	 * Anchored with \A, so it matches only at the start of the line; the other patterns match
	 * anywhere.
	 */
	static final Pattern addToPlaylistPattern = Pattern.compile("\\AaddToPlaylist\\|", Pattern.CASE_INSENSITIVE);
	static final Pattern setPositionPattern = Pattern.compile("setPosition", Pattern.CASE_INSENSITIVE);
	static final Pattern posParamPattern = Pattern.compile("pos=\\\"(\\-?[0-9]+)\\\"", Pattern.CASE_INSENSITIVE);
	static final Pattern waitBufferingParamPattern = Pattern.compile("waitBuffering=\\\"([01])\\\"", Pattern.CASE_INSENSITIVE);
	
	static final Pattern provideridPattern = Pattern.compile("providerid=\\\"([0-9]+)\\\"", Pattern.CASE_INSENSITIVE);
	/**
	 * The leading [^r] keeps "providerid=" from matching as "id=". It also means an "id=" at the
	 * very start of a section needs some character before it.
	 */
	static final Pattern idPattern = Pattern.compile("[^r]id=\\\"([0-9]+)\\\"", Pattern.CASE_INSENSITIVE);
	static final Pattern urlPattern = Pattern.compile("url=\\\"(.*?)\\\"", Pattern.CASE_INSENSITIVE);
	static final Pattern bitratePattern = Pattern.compile("bitrate=\\\"(\\w+)\\\"", Pattern.CASE_INSENSITIVE);
	
	static final Pattern seekPattern = Pattern.compile("seek", Pattern.CASE_INSENSITIVE);
	static final Pattern playPattern = Pattern.compile("play", Pattern.CASE_INSENSITIVE);
	/**
	 * Captures everything after "=", quotes included, which valuePattern then strips.
	 */
	static final Pattern posPattern = Pattern.compile("\\s*pos\\s*=\\s*(.*)\\s*", Pattern.CASE_INSENSITIVE);
	static final Pattern valuePattern = Pattern.compile("\\\"(.*)\\\"");

	/**
	 * Builds a new array on each call; it is empty unless an addToPlaylist line added entries.
	 */
	public StreamInfo[] getStreamInfoArray() {
		return mStreamInfoArray.toArray(new StreamInfo[mStreamInfoArray.size()]);
	}

	private ArrayList<StreamInfo> mStreamInfoArray = new ArrayList<StreamInfo>();
	
	public int command() {
		return mCommand;
	}
	String[] batchCommands() {
		return mBatchCommands;
	}
	public int position() {
		return parsedPosition;
	}
	/**
	 * The pattern accepts only a quoted 0 or 1; a missing parameter leaves 0, so this returns
	 * false.
	 */
	public boolean waitBuffering() {
		return parsedWaitBuffering == 1;
	}
	public boolean isPosParameterValid() {
		return fPosParameterValid;
	}
	public boolean isPosParameterGiven() {
		return fPosParameterGiven;
	}

	private int mCommand;
	private String[] mBatchCommands;
	private int parsedPosition;
	private int parsedWaitBuffering;
	
	private boolean fPosParameterGiven;
	private boolean fPosParameterValid;

	/**
	 * Returns "" when the pattern is absent.
	 */
	private static final String findOne(Pattern p, String s) {
		Matcher m = p.matcher(s);
		if (m.find()) {
			return m.group(1);
		} else {
			return "";
		}
	}

	/**
	 * Returns 0 both when the pattern is absent and when the capture won't parse, e.g.
	 * bitrate="abc" or a number beyond int range.
	 */
	private static final int findOneInt(Pattern p, String s) {
		try {
			Matcher m = p.matcher(s);
			if (m.find()) {
				return Integer.parseInt(m.group(1));
			} else {
				return 0;
			}
		} catch( NumberFormatException e ) {
			System.out.println( e.getMessage() );
			return 0;
		}

	}

	/**
	 * Only the section after the first '|' is searched, split on commas. For example,
	 * play|pos="30" gives parsedPosition 30, with the pos marked valid and given. An unquoted
	 * pos=30 leaves the pos invalid and the position at 0.
	 */
	private void parsePosition(String cmdline) {
		Log.d( TAG, "parsePosition source=" + cmdline );
		parsedPosition =0;
		fPosParameterValid = false;
		fPosParameterGiven = false;
		String str_ary[];
		str_ary = cmdline.split("\\|");
		if( str_ary.length > 1 ) {
			String sv[] = str_ary[1].split(",");
			for( String s : sv ) {
				Matcher m = posPattern.matcher(s);
				if( m.find() ) {
					String valStr = m.group(1);
					m = valuePattern.matcher(valStr);
					if( m.find() ) {
						try {
							parsedPosition = Integer.parseInt( m.group(1) );
							fPosParameterValid = true;
							fPosParameterGiven = true;
							Log.d( TAG, "valid pos parameter specified pos=" + parsedPosition );
							break;
						} catch( NumberFormatException nfe ) {
							Log.d( TAG, "pos number format error" );
						}
					} else {
						Log.d( TAG, "value is not double quoted" );
					}
				} else {
					Log.d( TAG, "invalid pos format" );
				}
			}
		} else {
			// A matcher object is never null, so a line with no '|' always ends here as position
			// 0, valid but not given.
			if (playPattern.matcher(cmdline)!=null) {
				// only 'PLAY'
				parsedPosition = 0;
				fPosParameterValid = true;
				fPosParameterGiven = false;

			}
		}

	}
	/**
	 * The branch order matters. The exact-match checks for getPlaylist and resetPlaylist run
	 * before the play branch, because playPattern finds "play" anywhere in a line and would claim
	 * them. A null line throws NullPointerException at the first call and yields ERROR.
	 */
	ProcessCommandParameterParser(String line) {
		try {
			// For example, "batch&stop&play" gives the batch commands ["stop","play"]. With no '&'
			// the batch commands stay null.
			if(line.toLowerCase(Locale.US).startsWith("batch")) {
				mCommand = BATCH;
				String parts[] = line.split("&");
				if(parts.length >= 2) {
					mBatchCommands = new String[parts.length-1];
					System.arraycopy(parts, 1, mBatchCommands, 0, parts.length - 1);
				}
			
			} else if (addToPlaylistPattern.matcher(line).find()) {
				//addToPlaylist|streaminfo| providerid="1003" id="1003"|streamdata| url="..." bitrate="160"|/streamdata|..
				String s[] = addToPlaylistPattern.matcher(line)
						.replaceFirst("")
						.split("\\|");
				StreamInfo lastinfo = null;
				ArrayList<StreamData> datalist = null;
				for (int i = 0; i < s.length; i++) {
					String tmp = s[i];
					// A section counts as info if it has providerid or id, and as data if it has
					// url or bitrate; one section may be both.
					boolean hasInfo = provideridPattern.matcher(tmp).find() || idPattern.matcher(tmp).find();
					boolean hasData = urlPattern.matcher(tmp).find() || bitratePattern.matcher(tmp).find();
					if (!hasInfo && !hasData) {
						// marker sections such as streaminfo and streamdata carry no values
						continue;
					}
					// A data section that comes before any info section keeps provider id 0 and id
					// 0.
					int providerid = findOneInt(provideridPattern, tmp);
					int id = findOneInt(idPattern, tmp);
					if (!hasInfo && lastinfo != null) {
						// a data section belongs to the stream info before it
						providerid = lastinfo.getProviderId();
						id = lastinfo.getId();
					}
					int bitrate = findOneInt(bitratePattern, tmp);
					String url = findOne(urlPattern, tmp);
					try {
						// Decoding turns %XX escapes and '+' into characters. If decoding throws,
						// the raw url is kept.
						url = URLDecoder.decode(url, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					} catch (IllegalArgumentException e) {
					}
					StreamData data = new StreamData();
					data.setUrl(url);
					data.setTypeData(new StreamTypeInfo());
					data.getTypeData().setBitrate(bitrate);
					StreamInfo info;
					// consecutive sections with the same provider id and id share one StreamInfo
					if(lastinfo==null || lastinfo.getProviderId()!=providerid || lastinfo.getId()!=id) {
						info = new StreamInfo();
						info.setProviderId(providerid);
						info.setId(id);
						mStreamInfoArray.add(info);
						lastinfo = info;
						datalist = new ArrayList<StreamData>();
					} else {
						info = lastinfo;
					}
					if (hasData) {
						datalist.add(data);
					}
					// The streams array is replaced by a fresh copy each time, so the info holds
					// every data section seen so far. An info-only section leaves it empty.
					info.setStreams(datalist.toArray(new StreamData[datalist.size()]));
					
				}

				mCommand = ADDTOPLAYLIST;
			} else if (line.compareToIgnoreCase("enableAudio") == 0) {
				mCommand = ENABLEAUDIO;
			} else if (line.compareToIgnoreCase("disableAudio") == 0) {
				mCommand = DISABLEAUDIO;
			} else if (line.compareToIgnoreCase("getMetadata") == 0) {
				mCommand = GETMETADATA;
			} else if (line.compareToIgnoreCase("enableAudio")==0) {
				mCommand = ENABLEAUDIO;	
			} else if (line.compareToIgnoreCase("disableAudio")==0) {
				mCommand = DISABLEAUDIO;	
			} else if (line.compareToIgnoreCase("getMetadata")==0) {
				mCommand = GETMETADATA;	
			} else if (setPositionPattern.matcher(line).find()) {
				parsePosition(line);
				parsedWaitBuffering = findOneInt(waitBufferingParamPattern, line);
				mCommand = SETPOSITION;
			} else if (seekPattern.matcher(line).find()) {
				parsePosition(line);
				parsedWaitBuffering = findOneInt(waitBufferingParamPattern, line);
				mCommand = ProcessCommandParameterParser.SEEK;					
			} else if (line.compareToIgnoreCase("getStatus") == 0) {
				mCommand = GETSTATUS;
			} else if (line.compareToIgnoreCase("pause")==0) {
				mCommand = PAUSE;
			} else if (line.compareToIgnoreCase("resetPlaylist") == 0) {
				mCommand = RESETPLAYLIST;
			} else if (line.compareToIgnoreCase("skip")==0) {
				mCommand = SKIP;
			} else if (line.compareToIgnoreCase("stop")==0) {
				mCommand = STOP;
			} else if (line.compareToIgnoreCase("getPlaylist")==0) {	
				mCommand = GETPLAYLIST;
			} else if (playPattern.matcher(line).find()) {
				// play, optionally followed by a position parameter
				mCommand = PLAY;
				parsePosition(line);
			} else if (line.startsWith("getConfiguration")
					|| line.startsWith("getconfiguration")) {
				// Uses a prefix test on two exact spellings, so trailing parameters are allowed
				// but other capitalisations fall through to ERROR.
				mCommand = GETCONFIGURATION;
			} else if (line.compareToIgnoreCase("getVersion")==0) {	
					mCommand = GETVERSION;
			} else {
				mCommand = ERROR;
			}
		} catch (NullPointerException e) {
			mCommand = ERROR;
		}
	}
}

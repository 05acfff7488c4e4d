/*
 * Turns one command string into a numeric command code plus an argument remainder, then parses
 * values out of that remainder. The constructor tries the batch, addToPlaylist, exact-name and
 * substring forms in a fixed order and keeps the text left after the keyword in args.
 * getStreamInfos, getParams, getProperties, parsePosition and isWaitBuffering all read args, so
 * they need a command that set it. Unrecognized input gives code -1, and values that are present
 * but malformed raise IllegalArgumentException.
 */
package dalvavan.library.audio;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalvavan.library.audio.adts.AudioLogger;

public final class CommandParser {
	
	final static Pattern addToPlaylistPattern = Pattern.compile("\\AaddToPlaylist\\|", Pattern.CASE_INSENSITIVE);
	
	final static Pattern autopopKeyPattern = Pattern.compile("autopop=", Pattern.CASE_INSENSITIVE);
	final static Pattern autopopValuePattern = Pattern.compile("autopop=\\\"(.*?)\\\"", Pattern.CASE_INSENSITIVE);
	
	final static Pattern setPositionPattern = Pattern.compile("setPosition", Pattern.CASE_INSENSITIVE);
	final static Pattern posPattern = Pattern.compile("pos=\\\"(\\-?[0-9]+)\\\"", Pattern.CASE_INSENSITIVE);

	final static Pattern waitBufferingPattern = Pattern.compile("waitBuffering=", Pattern.CASE_INSENSITIVE);
	final static Pattern waitBufferingValuePattern = Pattern.compile("waitBuffering=\\\"(.*?)\\\"", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Group 2 holds the digits. The character before id must not be r, or id must start the text,
	 * so rid="5" alone does not match.
	 */
	final static Pattern idPattern = Pattern.compile("([^r]id|^id)=\\\"([0-9]+)\\\"", Pattern.CASE_INSENSITIVE);
	final static Pattern urlPattern = Pattern.compile("url=\\\"(.*?)\\\"", Pattern.CASE_INSENSITIVE);
	
	final static Pattern seekPattern = Pattern.compile("seek", Pattern.CASE_INSENSITIVE);
	final static Pattern playPattern = Pattern.compile("play", Pattern.CASE_INSENSITIVE);

	/**
	 * Group 1 keeps the leading ampersand: "batch&a&b" stores "&a&b", which paramPattern later
	 * splits.
	 */
	final static Pattern batchPattern = Pattern.compile("batch(&.+)", Pattern.CASE_INSENSITIVE);
	final static Pattern paramPattern = Pattern.compile("&([^&]+)", Pattern.CASE_INSENSITIVE);

	final static Pattern setPropertiesPattern = Pattern.compile("setProperties", Pattern.CASE_INSENSITIVE);
	final static Pattern propertiesPattern = Pattern.compile("properties=\\\"([0-9]+)\\\"", Pattern.CASE_INSENSITIVE);

	/**
	 * Group 1 runs greedily to the end of the piece, and quotedPattern then takes everything
	 * between the first and last double quote.
	 */
	final static Pattern posParamPattern = Pattern.compile("\\s*pos\\s*=\\s*(.*)\\s*", Pattern.CASE_INSENSITIVE);
	final static Pattern quotedPattern = Pattern.compile("\\\"(.*)\\\"");
	
	private int command;
	private String args;
	
	//ヘッダ付きコマンドの取得
	CommandParser(String command) {
		// Each recognized form returns early. Anything that falls through, including a null
		// command that raises NullPointerException, ends with code -1.
		try {
			Matcher mat;

			mat = batchPattern.matcher(command);
			if (mat.find()) {
				args = mat.group(1);
				this.command = 18;
				return;
			}

			// Anchored to the start and requiring the pipe, so args becomes everything after
			// "addToPlaylist|".
			mat = addToPlaylistPattern.matcher(command);
			if (mat.find()) {
				args = mat.replaceFirst("");
				this.command = 1;
				return;
			}
			
			if (command.compareToIgnoreCase("enableAudio") == 0) {
				this.command = 12;
				return;
			}

			if (command.compareToIgnoreCase("disableAudio") == 0) {
				this.command = 11;
				return;
			}
			
			if (command.compareToIgnoreCase("getMetadata") == 0) {
				this.command = 14;
				return;
			}
			
			if (command.compareToIgnoreCase("enableAudio") == 0) {
				this.command = 12;
				return;
			}
			if (command.compareToIgnoreCase("disableAudio") == 0) {
				this.command = 11;
				return;
			}
			if (command.compareToIgnoreCase("getMetadata") == 0) {
				this.command = 14;
				return;
			}
			
			// The substring forms use find, so the keyword may appear anywhere; args is the input
			// with its first occurrence removed.
			mat = setPropertiesPattern.matcher(command);
			if (mat.find()) {
				args = mat.replaceFirst("");
				this.command = 50;
				return;
			}

			mat = setPositionPattern.matcher(command);
			if (mat.find()) {
				args = mat.replaceFirst("");
				this.command = 8;
				return;
			}
			
			mat = seekPattern.matcher(command);
			if (mat.find()) {
				args = mat.replaceFirst("");
				this.command = 16;
				return;
			}
					
			if (command.compareToIgnoreCase("getStatus") == 0) {
				this.command = 2;
				return;
			}
			if (command.compareToIgnoreCase("pause") == 0) {
				this.command = 5;
				return;
			}
			if (command.compareToIgnoreCase("resetPlaylist") == 0) {
				this.command = 6;
				return;
			}
			if (command.compareToIgnoreCase("skip") == 0) {
				this.command = 9;
				return;
			}
			if (command.compareToIgnoreCase("skipToPrev") == 0) {
				this.command = 17;
				return;
			}
			if (command.compareToIgnoreCase("stop") == 0) {
				this.command = 10;
				return;
			}
			// getPlaylist and resetPlaylist must be tested before playPattern. Both contain
			// "Play", and the case-insensitive search would otherwise give code 4.
			if (command.compareToIgnoreCase("getPlaylist") == 0) {
				this.command = 13;
				return;
			}
			
			//playコマンド解析
			mat = playPattern.matcher(command);
			// "play|pos=\"10\"" leaves args "|pos=\"10\"". Since batch and addToPlaylist were
			// tested earlier, their inputs never reach this check.
			if (mat.find()) {
				args = mat.replaceFirst("");
				this.command = 4;
				return;
			}
			// Only these two spellings are accepted as a prefix, and trailing text after them is
			// allowed.
			if (command.startsWith("getConfiguration")
				|| command.startsWith("getconfiguration")) {
				this.command = 3;
				return;
			}
			//getVersionコマンド解析
			if (command.compareToIgnoreCase("getVersion") == 0) {
				this.command = 15;
				return;
			}
		} catch (NullPointerException npe) {
			this.command = -1;
		}
		
		//途中にnullのものは、エラーとする
		this.command = -1;
	}
	
	//識別コマンドの取得
	public int getCommand() {
		return this.command;
	}
	
	/**
	 * Splits args on "|" and builds one StreamInfo per segment. A segment lacking id or url throws
	 * IllegalArgumentException, so a single bad entry rejects the whole list.
	 */
	ArrayList<StreamInfo> getStreamInfos() {
		ArrayList<StreamInfo> ret = new ArrayList<StreamInfo>();
		String[] infos = this.args.split("\\|");
		for (int i = 0; i < infos.length; i++) {
			String streamInfo = infos[i];
			
			int id;
			try {
				id = extractInt(idPattern, streamInfo, 2);
			} catch(NoMatchException nme) {
				throw new IllegalArgumentException();
			}

			// In non-strict mode a missing autopop key gives false, but a key whose value does not
			// parse throws.
			boolean autopop = hasAutopop(streamInfo, false);

			String url = "";
			try {
				url = extractGroup(urlPattern, streamInfo);
			} catch(NoMatchException nme) {
				throw new IllegalArgumentException();
			}
			
			// 先頭付近にスキームが見当たらない場合はURLエンコード済みとみなしてデコードする
			int i2 = url.indexOf("://");
			if (i2 < 0 || i2 > 10) {
				try {
					url = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			// Each entry gets its own StreamData with a fresh, empty StreamTypeInfo as metadata.
			StreamData streamData = new StreamData();
			streamData.setUrl(url);
			streamData.setMetadata(new StreamTypeInfo());

			StreamInfo si = new StreamInfo();
			si.setId(id);
			si.setAutopop(autopop);
			ret.add(si);
			si.setStreamData(streamData);
		}
		return ret;
	}
	
	/**
	 * Returns every ampersand-separated piece, e.g. "&a=1&b=2" gives {"a=1", "b=2"}.
	 */
	String[] getParams() {
		ArrayList<String> aryList = new ArrayList<String>();
		Matcher mat = paramPattern.matcher(this.args);
		while (mat.find()) {
			aryList.add(mat.group(1));
		}
		return (String[]) aryList.toArray(new String[aryList.size()]);
	}
	
	/**
	 * Returns -1 when no properties="digits" pair exists. A digit run too long for an int raises
	 * IllegalArgumentException through extractInt.
	 */
	int getProperties() {
		try {
			return extractInt(propertiesPattern, args, 1);
		} catch(NoMatchException nme) {
			return -1;
		}
	}
	
	private final static String extractGroup(Pattern pat, String command) throws NoMatchException {
		Matcher mat = pat.matcher(command);
		if (mat.find() == false) {
			throw new NoMatchException();
		}
		return mat.group(1);
	}
	
	/**
	 * Separates absence (NoMatchException) from a value that is present but not a valid int
	 * (IllegalArgumentException).
	 */
	private final static int extractInt(Pattern pat, String command, int group) throws NoMatchException {
		try {
			Matcher mat = pat.matcher(command);
			if (mat.find() == false) {
				throw new NoMatchException();
			}
			return Integer.parseInt(mat.group(group));
		} catch (NumberFormatException e) {
			System.out.println(e.getMessage());
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Reads the first comma-separated piece of the second "|" segment as pos="N". For
	 * "setPosition|pos=\"-5\"", args is "|pos=\"-5\"", which splits into "" and pos="-5", giving
	 * -5, or 0 when negativeCorrection is set. With no second segment it throws
	 * NoParameterException if useNmp, else IllegalArgumentException.
	 */
	int parsePosition(boolean negativeCorrection, boolean useNmp) throws NoParameterException {
		int position = 0;
		AudioLogger.instance.debug("AudioLibrary","parsePosition param="+this.args);
		String[] infos = this.args.split("\\|");
		if(infos.length> 1) {
			String[] posInfo = infos[1].split(",");
			if (posInfo.length > 0) {
				Matcher mat = posParamPattern.matcher(posInfo[0]);
				if (mat.find() == false) {
					AudioLogger.instance.debug("AudioLibrary","invalid pos format");
					throw new IllegalArgumentException();
				}
				String quotedStr = mat.group(1);
				Matcher qm = quotedPattern.matcher(quotedStr);
				if (qm.find() == false) {
					AudioLogger.instance.debug("AudioLibrary","value is not double quoted");
					throw new IllegalArgumentException();
				}
				String posStr = qm.group(1);
				try {
					position = Integer.parseInt(posStr);
					AudioLogger.instance.debug("AudioLibrary","valid pos parameter specified pos="+position);
					if(negativeCorrection) {
						if(position <0) {
							position = 0;
						}
					}
					return position;
				} catch (NumberFormatException e) {
					AudioLogger.instance.debug("AudioLibrary","pos number format error");
					throw new IllegalArgumentException();
				}
			}
		}
		if(useNmp) {
			throw new NoParameterException();
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * Any integer other than 0 means true. In strict mode a missing value throws; otherwise a
	 * missing key gives false, and a key without a numeric quoted value throws.
	 */
	boolean isWaitBuffering(boolean strict) {
		try {
			return (extractInt(waitBufferingValuePattern, args, 1) != 0);
		} catch(NoMatchException nme) {
			if(strict) {
				throw new IllegalArgumentException();
			} else {
				if(waitBufferingPattern.matcher(args).find()) {
					throw new IllegalArgumentException();
				} else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Same rules as isWaitBuffering, applied to one playlist segment instead of args.
	 */
	boolean hasAutopop(String streamInfo, boolean strict) {
		try {
			Pattern pat = autopopValuePattern;
			extractInt(pat, streamInfo, 1);
			return (extractInt(pat, streamInfo, 1) != 0);
		} catch(NoMatchException nme) {
			if(strict) {
				throw new IllegalArgumentException();
			} else {
				if(autopopKeyPattern.matcher(streamInfo).find()) {
					throw new IllegalArgumentException();
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Lets parsePosition callers tell a missing position apart from a malformed one.
	 */
	static class NoParameterException extends Exception {
		NoParameterException() {
			super("NoParameter");
		}
	}
	static class NoMatchException extends Exception {
		NoMatchException() {
			super("NoMatchException");
		}
	}
}

/*
 * Serves the stream to a player through a local HTTP server inherited from HttpServerLooper. start
 * opens the server and, through a StreamTimerTask run after 20 ms, asks the player to open the
 * local URL for the source handle; the feed loop then accepts that client, answers its GET with a
 * synthetic HTTP/1.0 response header and writes each chunk from Streamer.readStreamData to the
 * socket. With device quirk flag 2, written chunks are kept in request.chunkList and replayed to a
 * client that reconnects after a socket failure. Streams and server are closed whenever the loop
 * exits.
 */
package dalvavan.library.audio.player;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalvavan.library.audio.AudioDeviceQuirks;
import dalvavan.library.audio.AudioFormatNames;
import dalvavan.library.audio.adts.AudioLogger;

public class GeneralLooper extends HttpServerLooper {

	/**
	 * Matches a request line such as "GET /42 " in any letter case and captures the number as the
	 * requested handle; the HEAD pattern has no start anchor, so it may match anywhere in the
	 * header.
	 */
	private Pattern getPattern = Pattern.compile("^[Gg][Ee][Tt]\\s+/(\\d+)\\s");
	private Pattern headPattern = Pattern.compile("[Hh][Ee][Aa][Dd]\\s+/(\\d+)\\s");
	/**
	 * Holds the client's request header; only the first read of up to 4096 bytes is examined.
	 */
	private byte[] buffer;

	public GeneralLooper(PlayerContext request) {
		super(request);
	}

	@Override
	public boolean start(byte[] data) {
		// initServer must run before the player and session are used, and buffer must exist before
		// connectClient reads into it.
		initServer();
		player = session.getPlayer();
		buffer = new byte[4096];
		return playWithMediaPlayer(session, data, session.getCodec());
	}

	@Override
	public void cancel() {
		AudioLogger.instance.debug("GeneralLooper", "canceled");
		canceled = true;
	}

	private boolean playWithMediaPlayer(final PlayerContext request, byte[] data, int codec) {
		AudioLogger.instance.debug("GeneralLooper", "using mediaplayer to play");
		Timer pausedTask = new Timer();
		// have the player open the local stream URL shortly
		pausedTask.schedule(new StreamTimerTask(this, request), 20);

		// Counts connection attempts; at most 20 calls to connectClient are made before the loop
		// gives up.
		int retryCounter = 0;
		boolean clientAlreadySendDummyData = false;
		boolean result = false;
		AudioLogger.instance.debug("GeneralLooper", "entering to the streaming data feed loop");
		while (true) {
			if (canceled) {
				result = true;
				break;
			}
			try {
				if (!isConnected()) {
					AudioLogger.instance.debug("GeneralLooper", "media_player_loop retrycounter=" + retryCounter);
					if (++retryCounter > 20) {
						AudioLogger.instance.debug("GeneralLooper", "media_player_loop too gave up to connect client");
						break;
					}
					if (!connectClient(request)) {
						AudioLogger.instance.debug("GeneralLooper", "failed to connect with mediaplayer");
						break;
					}
					// NOW CONNECTED!
					int contentLength = request.isCancelled() ? request.sizeHint : 0;
					byte[] emuPacket = buildHeader(codec, contentLength);
					output.write(emuPacket);
					AudioLogger.instance.debug("GeneralLooper", new String(emuPacket));

					// Remembers that a length was sent so the early-end case below does not
					// reconnect again.
					if (contentLength > 0)
						clientAlreadySendDummyData = true;
					// With flag 2, a reconnecting client first receives every chunk cached so far.
					if (AudioDeviceQuirks.hasFlag(2L)) {
						synchronized (request.chunkList) {
							if (request.chunkList.size() > 0) {
								AudioLogger.instance.debug("GeneralLooper", "sending cached streaming data");
								for (byte[] streamData : request.chunkList) {
									output.write(streamData);
								}
							}
						}
					}
					// data is null when start got no first chunk or after the early-end reconnect
					// below; the header and any replayed chunks are then all the client gets.
					if (data == null) {
						result = true;
						break;
					}
				} // been to connect

				if (data != null) {
					output.write(data, 0, data.length);
					// Chunks are cached only while the request is not paused.
					if (AudioDeviceQuirks.hasFlag(2L) && !request.isPaused()) {
						synchronized (request.chunkList) {
							request.chunkList.add(data);
						}
					}
				}
			} catch (IOException e) {
				AudioLogger.instance.debug("GeneralLooper", "exception while sending data to media player socket");
				// Without flag 2, or when this handle is no longer current, a write failure ends
				// the loop; otherwise the streams are closed and the next pass reconnects, replays
				// the cache and resends the same chunk.
				if (!AudioDeviceQuirks.hasFlag(2L) || !streamer.isCurrentHandle(request.getSourceHandle())) {
					AudioLogger.instance.debug("GeneralLooper", "leaving media_player_loop");
					break;
				}
				AudioLogger.instance.debug("GeneralLooper", "retry connect");
				closeStreams();
				continue;
			}

			data = streamer.readStreamData(request, true);
			if (data == null) {
				// With flag 2, a cancelled, unpaused request that never sent a length closes the
				// client and loops to reconnect, so the new client gets a header with
				// Content-Length and the cached chunks, then the loop ends.
				if (AudioDeviceQuirks.hasFlag(2L) && request.isCancelled() && !request.isPaused() && !clientAlreadySendDummyData) {
					AudioLogger.instance.debug("GeneralLooper", "stream completed before getting prepared");
					closeStreams();
				} else {
					result = true;
					break;
				}
			}
		}
		AudioLogger.instance.debug("GeneralLooper", "exit loop");
		closeStreams();
		closeServer();
		AudioLogger.instance.debug("GeneralLooper", "leaving media_player_loop result=" + result);
		return result;
	}

	/**
	 * Makes up to 10 accept attempts and stops early on a GET for the source handle or when the
	 * request is finished or no longer current; returns whether a client socket is held at the
	 * end.
	 */
	private boolean connectClient(final PlayerContext request) {
		AudioLogger.instance.debug("GeneralLooper", "connectClient() request.getHandle()=" + request.getSourceHandle());
		int maxRetry = 10;
		int retryCount = 0;
		while (maxRetry > retryCount++) {
			AudioLogger.instance.debug("GeneralLooper", "connectClient retrycounter=" + retryCount);
			closeStreams();
			if (request.isFinished() || !streamer.isCurrentHandle(request.getSourceHandle())) {
				AudioLogger.instance.debug("GeneralLooper", "connectClient canceled");
				break;
			}
			try {
				// Each accept waits at most 180 ms, so one attempt is short and the retry limit
				// bounds the total wait.
				serverSocket.setSoTimeout(180);
				clientSocket = serverSocket.accept();
				AudioLogger.instance.debug("GeneralLooper", "connectClient MediaPlayer connected");
				// Reads from the client time out after 150 ms, so a client that sends nothing
				// raises an IOException and the attempt is retried or abandoned below.
				clientSocket.setSoTimeout(150);
				input = clientSocket.getInputStream();
				output = clientSocket.getOutputStream();

				int bytesRead = input.read(buffer, 0, 4096);
				String requestHeader = null;
				if (bytesRead > 0) {
					requestHeader = new String(buffer, 0, bytesRead, "iso8859-1");
					AudioLogger.instance.debug("GeneralLooper", "got requestHeader from mediaplayer:");
					AudioLogger.instance.debug("GeneralLooper", requestHeader);
				} else {
					AudioLogger.instance.debug("GeneralLooper", "media player socket error or closed()");
					requestHeader = null;
				}
				// A header counts only when this single read contains the blank line ending it.
				if (requestHeader != null && requestHeader.indexOf("\r\n\r\n") > 0) {
					if (matchRequest(requestHeader, getPattern, request.getSourceHandle())) {
						AudioLogger.instance.debug("GeneralLooper", "connectClient valid GET request");
						break;
					}
					// A non-matching request leads to a new accept; with flag 4, a HEAD for this
					// handle is first answered with a bare 200 status before moving on.
					if (!AudioDeviceQuirks.hasFlag(4L)) {
						AudioLogger.instance.debug("GeneralLooper", "invalid request from mediaplayer");
						continue;
					}
					if (matchRequest(requestHeader, headPattern, request.getSourceHandle())) {
						byte[] emuHttpHeader = "HTTP/1.0 200 OK\r\n\r\n".getBytes("iso8859-1");
						output.write(emuHttpHeader);
						output.flush();
					}
				}
			} catch (IOException e) {
				AudioLogger.instance.debug("GeneralLooper", "IOException while getting connected with media player");
				// Errors are retried after 500 ms only with flag 2 and while the request is
				// unfinished and its handle current.
				if (!AudioDeviceQuirks.hasFlag(2L) || request.isFinished() || !streamer.isCurrentHandle(request.getSourceHandle())) {
					closeStreams();
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
				}
				continue;
			}
		}
		return clientSocket != null;
	}

	/**
	 * Example: for a codec with a known MIME type and contentLength 1000, the header is the status
	 * line, two no-cache lines, Accept-Ranges: none, Content-Type, Content-Length: 1000 and a
	 * blank line; flag 16 adds icy-metaint: 0. ISO-8859-1 keeps one byte per character, with the
	 * platform charset as fallback.
	 */
	private byte[] buildHeader(int codec, int contentLength) {
		StringBuffer headerBuffer = new StringBuffer("HTTP/1.0 200 OK\r\n" + "Cache-Control: no-cache\r\n" + "Pragma: no-cache\r\n");
		headerBuffer.append("Accept-Ranges: none\r\n");
		String contentType = AudioFormatNames.mimeType(codec);
		if (contentType != null)
			headerBuffer.append("Content-Type: " + contentType + "\r\n");
		if (contentLength > 0) {
			headerBuffer.append("Content-Length: " + contentLength + "\r\n");
		}
		if (AudioDeviceQuirks.hasFlag(16L)) {
			headerBuffer.append("icy-metaint: 0\r\n");
		}
		headerBuffer.append("\r\n");
		byte[] result;
		try {
			result = headerBuffer.toString().getBytes("iso8859-1");
		} catch (UnsupportedEncodingException e) {
			result = headerBuffer.toString().getBytes();
		}
		return result;
	}

	/**
	 * Example: "GET /7 HTTP/1.1" matches handle 7; a number too large for int parses as 0 and so
	 * matches only handle 0.
	 */
	private boolean matchRequest(String str, Pattern pat, int handle) {
		Matcher matcher = pat.matcher(str);
		if (matcher.find()) {
			String requestMediaId = matcher.group(1);
			int streamId = 0;
			try {
				if (requestMediaId != null)
					streamId = Integer.parseInt(requestMediaId);
			} catch (NumberFormatException e) {
				streamId = 0;
			}
			if (streamId == handle) {
				return true;
			}
		}
		return false;
	}
}

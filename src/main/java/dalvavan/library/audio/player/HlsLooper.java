package dalvavan.library.audio.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Timer;

import dalvavan.library.audio.adts.AudioLogger;

/**
 * Serves an HLS playlist to the player over the loopback server: the playlist is fetched from the
 * stream's URL with its entries made absolute, so segments are still fetched from their origin.
 */
public class HlsLooper extends HttpServerLooper {

	public HlsLooper(PlayerContext request) {
		super(request);
	}

	@Override
	public boolean start(byte[] data) {
		byte[] playlist = fetchPlaylist(session.getUrl());
		if (playlist == null || !initServer()) {
			return false;
		}
		player = session.getPlayer();
		// have the player open the local playlist URL shortly
		new Timer().schedule(new PlaylistTimerTask(this, session.getSourceHandle()), 20);
		while (!canceled) {
			try {
				clientSocket = serverSocket.accept();
				clientSocket.setSoTimeout(150);
				input = clientSocket.getInputStream();
				output = clientSocket.getOutputStream();
				// a live playlist changes, so each request gets a fresh copy when one can be had
				byte[] fresh = fetchPlaylist(session.getUrl());
				if (fresh != null) {
					playlist = fresh;
				}
				serve(playlist);
			} catch (IOException e) {
				// accept timed out or the player went away; wait for the next request
			} finally {
				closeStreams();
			}
		}
		closeServer();
		AudioLogger.instance.debug("HlsLooper", "leaving hls loop handle=" + session.getSourceHandle());
		return true;
	}

	@Override
	public void cancel() {
		AudioLogger.instance.debug("HlsLooper", "canceled");
		canceled = true;
	}

	/**
	 * Answers a GET or HEAD for this stream's handle with the playlist, anything else with 400.
	 */
	private void serve(byte[] playlist) throws IOException {
		byte[] buffer = new byte[4096];
		int n = input.read(buffer);
		String request = n > 0 ? new String(buffer, 0, n, "iso8859-1") : "";
		String[] line = request.split("\\s+");
		String prefix = "/" + session.getSourceHandle();
		boolean head = line[0].equalsIgnoreCase("HEAD");
		if (line.length > 1 && (head || line[0].equalsIgnoreCase("GET")) && line[1].startsWith(prefix)) {
			output.write(("HTTP/1.0 200 OK\r\nContent-Length: " + playlist.length
					+ "\r\nContent-Type: audio/mpegurl\r\n\r\n").getBytes("iso8859-1"));
			if (!head) {
				output.write(playlist);
			}
		} else {
			output.write("HTTP/1.0 400 NG\r\n\r\n".getBytes("iso8859-1"));
		}
		output.flush();
	}

	/**
	 * Returns the playlist with every URI line made absolute against url, or null if it cannot be
	 * read.
	 */
	private byte[] fetchPlaylist(String url) {
		StringBuilder out = new StringBuilder();
		try {
			URL base = new URL(url);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.startsWith("#") && !line.trim().isEmpty()) {
						line = new URL(base, line.trim()).toString();
					}
					out.append(line).append('\n');
				}
			}
		} catch (IOException e) {
			AudioLogger.instance.debug("HlsLooper", "error while getting m3u8 file");
			return null;
		}
		return out.toString().getBytes();
	}
}

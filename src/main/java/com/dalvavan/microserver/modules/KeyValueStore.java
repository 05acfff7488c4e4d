package com.dalvavan.microserver.modules;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.dalvavan.microserver.utils.Utils;

/**
 * Byte values under string keys, each kept in a file of the app's private "kvs" directory. A key
 * may hold any character, '/' included: the file name is the key, URL-encoded.
 */
public class KeyValueStore {

	private static KeyValueStore sInstance;

	private final File dir;

	private KeyValueStore(File dir) {
		this.dir = dir;
	}

	public static synchronized KeyValueStore getInstance(Context context) {
		File dir = context.getDir("kvs", Context.MODE_PRIVATE);
		if (sInstance == null || !sInstance.dir.equals(dir)) {
			sInstance = new KeyValueStore(dir);
		}
		return sInstance;
	}

	/**
	 * @return the value of key, or null when none is saved
	 */
	public synchronized byte[] getData(String key) throws KVSException {
		File file = fileOf(key);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			for (int n; off < data.length && (n = in.read(data, off, data.length - off)) >= 0;) {
				off += n;
			}
			return data;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			throw new KVSException(500, e.getMessage());
		} finally {
			Utils.closeQuietly(in);
		}
	}

	public synchronized boolean saveData(byte[] data, String key) throws KVSException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileOf(key));
			out.write(data);
			return true;
		} catch (IOException e) {
			throw new KVSException(500, e.getMessage());
		} finally {
			Utils.closeQuietly(out);
		}
	}

	/**
	 * @return false when no value was saved under key
	 */
	public synchronized boolean deleteData(String key) throws KVSException {
		return fileOf(key).delete();
	}

	public synchronized boolean deleteAllData() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		return true;
	}

	private File fileOf(String key) throws KVSException {
		try {
			// the prefix keeps keys such as ".." plain file names
			return new File(dir, "k" + URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new KVSException(500, e.getMessage());
		}
	}

	/**
	 * A failure with the HTTP status that reports it.
	 */
	public static class KVSException extends Exception {

		private static final long serialVersionUID = 1L;

		private final int statusCode;

		public KVSException(int statusCode, String message) {
			super(message);
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}
}

/*
 * Host services the playback code calls into: logging at four levels, a storage path, and a media
 * database query that returns Long values for a list type, cursor position and seed values.
 */
package com.dalvavan.localplayback;

public interface MediaProvider {
	//Log
	void v(String tag, String msg);
	void d(String tag, String msg);
	void w(String tag, String msg);
	void e(String tag, String msg);
	//Parameter
	String getStoragePath();
	//MediaDB
	Long[] selectTitles(int listType, int cursorPosition, 
			long seedAlbum, long seedArtist, long seedGenre, 
			long seedPlaylist, long seedTitle);
}

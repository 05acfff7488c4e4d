package com.sellevia.android.appmgr;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The phone's music, as the host holds it for the tests and the start command: MediaStore's rows
 * (the "media" provider) for n tracks, a file for each that the media player's shadow knows when it
 * is opened, and a cover per album. Track k is "Track k" by "Artist a" (a = 1 + k % 2) on
 * "Album b" (b = (k + 1) / 2), genre "Genre a", 180 s long; the playlist "Favourites" holds the odd
 * tracks. Reading it needs READ_MEDIA_AUDIO, as on a phone.
 */
public class PhoneMusic extends ContentProvider {

	private static final String[][] VIEWS = {
			{ "media", "audio" },
			{ "albums", "(SELECT album_id AS _id, album, artist, count(*) AS numsongs FROM audio GROUP BY album_id)" },
			{ "artists", "(SELECT artist_id AS _id, artist FROM audio GROUP BY artist_id)" },
			{ "genres", "(SELECT genre_id AS _id, genre AS name FROM audio GROUP BY genre_id)" },
			{ "playlists", "(SELECT 1 AS _id, 'Favourites' AS name)" },
			{ "genres/members", "(SELECT * FROM audio WHERE genre_id = %d)" },
			{ "playlists/members", "(SELECT *, _id AS audio_id FROM audio WHERE %d = 1 AND _id %% 2 = 1)" },
			{ "artists/albums", "(SELECT album_id AS _id, album, artist FROM audio WHERE artist_id = %d GROUP BY album_id)" } };

	private SQLiteDatabase db;

	/**
	 * Puts n tracks on the phone.
	 */
	public static void install(int n) throws IOException {
		PhoneMusic provider = Robolectric.setupContentProvider(PhoneMusic.class, "media");
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		for (int k = 1; k <= n; k++) {
			File file = new File(music, "track" + k + ".mp3");
			file.createNewFile();
			int a = 1 + k % 2;
			int b = (k + 1) / 2;
			ContentValues v = new ContentValues();
			v.put("_id", k);
			v.put("_data", file.getPath());
			v.put("title", "Track " + k);
			v.put("track", k);
			v.put("duration", 180000);
			v.put("is_music", 1);
			v.put("date_added", k);
			v.put("artist_id", a);
			v.put("artist", "Artist " + a);
			v.put("album_id", b);
			v.put("album", "Album " + b);
			v.put("genre_id", a);
			v.put("genre", "Genre " + a);
			provider.db.insert("audio", null, v);
			File cover = new File(music, "album" + b + ".png");
			if (!cover.exists()) {
				Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(b % 2 == 0 ? Color.BLUE : Color.RED);
				try (FileOutputStream out = new FileOutputStream(cover)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		}
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, track INTEGER, duration INTEGER,"
				+ " is_music INTEGER, date_added INTEGER, artist_id INTEGER, artist TEXT, album_id INTEGER, album TEXT,"
				+ " genre_id INTEGER, genre TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("READ_MEDIA_AUDIO not granted");
		}
		// external/audio/<table>[/<id>/<members|albums>]
		List<String> path = uri.getPathSegments();
		String name = path.size() < 3 ? "" : path.size() == 5 ? path.get(2) + "/" + path.get(4) : path.get(2);
		for (String[] view : VIEWS) {
			if (view[0].equals(name) && path.size() != 4) {
				String table = path.size() == 5 ? String.format(view[1], Long.parseLong(path.get(3))) : view[1];
				return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
			}
		}
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// external/audio/media/<id> or external/audio/albumart/<album id>
		List<String> path = uri.getPathSegments();
		if (path.size() == 4 && path.get(2).equals("albumart")) {
			File cover = new File(Environment.getExternalStorageDirectory(), "Music/album" + path.get(3) + ".png");
			return ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		try (Cursor c = query(uri.buildUpon().path("external/audio/media").build(), null, "_id = ?",
				new String[] { path.get(path.size() - 1) }, null)) {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(c.getString(c.getColumnIndex("_data"))),
					ParcelFileDescriptor.MODE_READ_ONLY);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pfd.getFileDescriptor()),
					new ShadowMediaPlayer.MediaInfo(c.getInt(c.getColumnIndex("duration")), 0));
			return pfd;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}

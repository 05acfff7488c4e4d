/*
 * Buffers the first MPEG frame after an ID3v2 tag from a stream fed in consecutive chunks, then
 * identifies the format from it. As soon as four bytes are held the frame header is parsed for its
 * size, copying continues until the frame is complete, and on the following call
 * MediaFileInfo.getMediaFileInfo replaces the plain header result with a Xing, VBRI or frame
 * result.
 */
package dalvavan.library.audio.MediaFileParser;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MediaFileParser {

	/**
	 * ID3V2 tag length
	 */
	private int mID3TagLength;

	/**
	 * file total length (byte)
	 */
	private int mTotalLength;


	/**
	 * current offset
	 */
	private int mOffset;


	private final String TAG = "AudioLibraryMediaFileParser";

	/**
	 * first frame  size
	 */
	private int mFrameSize = -1;

	public MediaFileParser( int aTotalLength, int aID3TagLength ) {

		mTotalLength = aTotalLength;
		mID3TagLength = aID3TagLength;

		mOffset = 0;
		fFramebufCaptured = false;
		mFrameSize = -1;
		framebuf = new ByteArrayOutputStream();

		Log.d(TAG, "MediaFileParser totaleLength=" + aTotalLength + " ID3TagLength="+ aID3TagLength );
	}


	/**
	 * the framebuf is completed to parse MP3Header
	 */
	private boolean   fFramebufCaptured;
	private ByteArrayOutputStream framebuf;
	final int MPEGHEADER_SIZE_OF_4_BYTES = 4;

	/**
	 * parsed MediaFileInfo
	 */
	private MediaFileInfo mMediaFileInfo = null;

	/**
	 * update duration based on new unparsed data
	 *
	 * @param input new data
	 */
	public void feed( byte[] input ) {

		if ( ! fFramebufCaptured )
		{
			// mOffset counts the bytes of earlier chunks, so the first mID3TagLength - mOffset
			// bytes of this one still belong to the tag.
			if( mOffset <= mID3TagLength )//IDV3tag
			{
				int offset = mID3TagLength - mOffset;
				if( offset < input.length )
				{
					Log.d(TAG, "capture the first data count=" + ( input.length - offset ));
					framebuf.write( input, offset, input.length - offset );
				}
			}
			else if( mFrameSize > 0 )// completed header reading,
			{
				// Bytes still missing from the frame: with a 100-byte tag, a 418-byte frame and
				// 256-byte chunks, calls store 156, 256 and 6 bytes, and the fourth call gets -250
				// and finishes without using its chunk.
				int copylen = mID3TagLength + mFrameSize - mOffset;
				if( copylen > 0 )
				{
					copylen = Math.min( copylen, input.length);
					Log.d(TAG, "capture the rest of data count=" + copylen);
					framebuf.write( input, 0, copylen );
				}
				else
				{
					Log.d(TAG, "completed to capture data");
					fFramebufCaptured = true;
					mMediaFileInfo = MediaFileInfo.getMediaFileInfo( framebuf.toByteArray(), mTotalLength-mID3TagLength );
					if ( mMediaFileInfo != null) {
						Utils.log( "duration=" + mMediaFileInfo.getDuration() );
						Utils.log( "datasize=" + mMediaFileInfo.getLength() );
					}
					try {
						framebuf.close();
					} catch (IOException e) {
					}
				}
			}
			else if ( mFrameSize < 0)//mframesize not yet read
			{
				Log.d(TAG, "mFrameSize is still unknown,  copy whole data in the input buffer");
				framebuf.write( input, 0, input.length );
			}
			else // mFramesize == 0, no valid Frame
			{
				// Header parsing failed earlier, so capture ends with mMediaFileInfo null.
				fFramebufCaptured = true;
			}

			// parse only once
			if( mFrameSize < 0 && framebuf.size() >= MPEGHEADER_SIZE_OF_4_BYTES )
			{
				Log.d(TAG, "paring MP3Header");
				mMediaFileInfo = MP3Header.parse( framebuf.toByteArray(), this.mTotalLength - this.mID3TagLength );
				if( mMediaFileInfo != null )
				{
					Log.d(TAG, "found MP3Header");
					mFrameSize = mMediaFileInfo.getFrameSize();
				}
				else
				{
					// mFrameSize == 0, no valid Frame
					mFrameSize = 0;
					Log.d(TAG, "no MP3Header");
				}
			}
			mOffset += input.length;
		}
	}

	public MediaFileInfo getMediaFileInfo() {
		return mMediaFileInfo;
	}

}

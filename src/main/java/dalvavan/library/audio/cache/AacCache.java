/*
 * Keeps a partly downloaded ADTS AAC stream readable as if it were whole. On its first call,
 * prepare measures the average frame size of the downloaded frames and fills the rest of the
 * pre-sized file with synthetic frames that have a header and zero bytes after it. Later calls
 * rewrite one frame at the download frontier so that its length reaches the next parseable header.
 * onResume zeroes the header at the frontier while the download is unfinished. All of these edits
 * work on the RandomAccessFile and the bufferedSize frontier from GeneralCache, under the object's
 * lock.
 */
package dalvavan.library.audio.cache;

import android.content.Context;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import dalvavan.library.audio.adts.AdtsHeader;
import dalvavan.library.audio.adts.AudioLogger;

// AAC file cache which is validate for linear read  
public class AacCache extends GeneralCache {
    private static final String TAG = "AacCache";
    public AacCache(Context context, long contentLength, String fileName) {
        super(context, contentLength, fileName);
    }

    /**
     * Stays -1 until padWithDummyFrames has measured the frames; prepare uses the sign to choose
     * between padding and updating.
     */
    private int averageFrameSize = -1;

    /**
     * Copies the template header and splices framelen, clamped to 0x3fff, into its length bits,
     * keeping the other bits. Bits 11–12 go into the low two bits of byte 3, bits 3–10 into byte
     * 4, and bits 0–2 into the top three bits of byte 5. For framelen 400 (0x190), byte 4 gets
     * 0x32 and the two spliced fields get 0.
     */
    private byte [] makeFrameHeader(byte [] dummydata, int length, long framelen) {
        byte [] frame = new byte[length];
        int i;
        for(i=0; i < length ; i++) {
            frame[i] = dummydata[i];
        }

        // rewrite framelength
        long max = 0x3fff;
        if(framelen > max) {
            framelen = max;
        }

        frame[3] = (byte)(((dummydata[3]&0xfcL) + ((0x1800L & framelen)>>11))&0xffL);
        frame[4] = (byte)(((max & framelen)>>3)&0xffL);
        frame[5] = (byte)(((dummydata[5]&0x1fL) + ((0x7L &framelen)<<5))&0xffL);

        return frame;
    }

    // fixme: optimize loop
    private synchronized boolean padWithDummyFrames() {
        boolean result = true;
        if(file == null) {
            return false;
        }

        int headerlen = AdtsHeader.defaultHeaderLength();
        // dummy data
        byte [] dummyData = new byte[headerlen];
        try {
            // before padding, we have to make sure it is aac.
            if(  file.length() < AdtsHeader.defaultHeaderLength() ) {
                return false;
            }

            int position = 0;
            int framecount = 0;
            AdtsHeader header = null;
            file.seek(position);
            // Hops from header to header from offset 0, over at most 100 frames, inside the
            // downloaded part. dummyData ends up holding the last parsed header, which becomes the
            // template for every synthetic frame.
            while(framecount < 100 && position < bufferedSize ) { // avoid too long loop
                file.read(dummyData);
                header = AdtsHeader.parse(dummyData,0);
                if(header == null) {
                    AudioLogger.Log2.debug(TAG, "sync lost");
                    return false;
                }
                position += header.getFrameLength();
                file.seek(position);
                ++framecount;
            }

            if(framecount == 0) {
                // no sample
                AudioLogger.Log2.debug(TAG, "no aac sample was found");
                return false;
            }

            headerlen = header.getHeaderLength();
            // position is the sum of the frame lengths walked, so 100 frames ending at offset
            // 40000 give 400 bytes per frame.
            averageFrameSize = (int)position / framecount;

            long contentlen = file.length();
            long blocklen = ((contentlen - bufferedSize));

            // fill records at max upto 1M.
            int maxBlockSize = 1024*1024; // fixme: efficiency
            // Rounds the 1 MiB block down to whole frames: with 400-byte frames it becomes 2621 ×
            // 400 = 1048400 bytes.
            maxBlockSize = (int)(maxBlockSize / averageFrameSize) * averageFrameSize;
            int fullBlockCount = (int)blocklen / maxBlockSize;

            ByteBuffer buffer = ByteBuffer.allocateDirect(maxBlockSize);
            // Builds the block once in memory as repeated header-plus-zeros frames, so the same
            // bytes can be written for every full block.
            for(int i=0; i < maxBlockSize/averageFrameSize; ++i) {
                byte [] frame = makeFrameHeader(dummyData, headerlen, averageFrameSize);
                buffer.put(frame);
                buffer.put(new byte[averageFrameSize-headerlen]);
            }

            byte [] blocks = new byte[maxBlockSize];
            ((Buffer) buffer).position(0);
            buffer.get(blocks);

            for(int i = 0; i < fullBlockCount; ++i) { // fill upto 1M
                // contentlen - blocklen is the start of the region still unfilled, and it moves
                // forward one block on each pass.
                file.seek(contentlen - blocklen);
                file.write(blocks);
                blocklen -= maxBlockSize;
            }

            // remainder
            while(blocklen > headerlen) {
                int framelen = Math.min(averageFrameSize, (int)blocklen);
                file.seek(contentlen - blocklen);

                file.write(makeFrameHeader(dummyData, headerlen, framelen));
                file.write(new byte[framelen-headerlen]);
                blocklen -= framelen;
            }

            // A tail no longer than a header cannot hold a frame, so the last frame is written
            // again, starting averageFrameSize + blocklen before the end. For example, a 5-byte
            // tail with 400-byte frames gives one 405-byte frame laid over the previous frame.
            if(blocklen > 0 && blocklen <= headerlen) {
                AudioLogger.Log2.debug(TAG, "!!! remaining="+blocklen+" headerLength="+headerlen);

                // blocklen is near the end of file. extends
                long extendLen = (int)blocklen + averageFrameSize;
                file.seek(contentlen - extendLen);

                file.write(makeFrameHeader(dummyData, headerlen, extendLen));
                file.write(new byte[(int)extendLen - headerlen]);
            }

            file.seek((long)(bufferedSize));

        }
        catch (IOException e ) {
            AudioLogger.Log2.debug(TAG, "seekable_file_loop failed to append dummy aac data");
            //exception is treated as nomal state.
            result = true;
        }

        return result;
    }

    /**
     * Searches byte by byte from the frontier for a parseable header at least half an average
     * frame beyond it. It then writes one frame at the frontier whose length reaches that header,
     * so a reader crossing the frontier lands on the padding frames.
     */
    private synchronized void updateDummyFrame() {
        if(file == null) {
            return ;
        }

        try {
            int dummylen  = AdtsHeader.defaultHeaderLength();
            byte [] dummyData = new byte[dummylen];
            long position = bufferedSize;

            // prevent from long loop
            while(position + dummylen < (int)file.length()) {
                file.seek(position);
                file.read(dummyData);

                if(AdtsHeader.parse(dummyData, 0) != null) {
                    if( position - bufferedSize >= (averageFrameSize/2)) {
                        break;
                    }
                }
                ++position;
            }

            if((position - bufferedSize) < dummylen) {
                // no free space.
                return;
            }

            // i found a sync word. however does not mean this is real aac.
            byte [] framebuf = makeFrameHeader(dummyData, dummylen, position - bufferedSize);

            file.seek(bufferedSize);
            file.write(framebuf);

            //fill with dummy data
            dummyData = new byte[(int)position-(int)bufferedSize-dummylen];
            file.write(dummyData);
            // seek back
            file.seek(bufferedSize);
        }
        catch (IOException e ) {
            //exception is treated as nomal state.
            AudioLogger.Log2.debug(TAG, "seekable_file_loop failed to modify dummy aac data");
        }

    }

    /**
     * Zeroes one header's worth of bytes at the frontier so that no sync word sits there; later
     * appends overwrite these bytes with real data.
     */
    private synchronized void clearDummyFrame() {
        if(file == null) {
            return ;
        }

        byte [] dirty = new byte[AdtsHeader.defaultHeaderLength()];

        try {

            AudioLogger.Log2.debug(TAG,"pollute the top of the dummy frame");
            file.seek(bufferedSize);
            file.write(dirty);
            file.seek(bufferedSize);
        }
        catch (IOException e) {
            AudioLogger.Log2.error(TAG, "failed to polute");
            // discard
        }
    }


    /**
     * Clears the pause flag that append waits on; an unfinished download first loses its frontier
     * header.
     */
    @Override
    public synchronized void onResume() {
        if(!isComplete()) {
            clearDummyFrame();
        }
        paused = false;
    }

    @Override
    public synchronized void onPause() {
    	paused = true;
    }

    // After appending dummy frame to the end of the file,
    // it should update the frame to make random access possible.
    @Override
    public synchronized void prepare() {
        if(isComplete()) {
            return;
        }

        // The first call pads the whole remainder; later calls only refresh the frame at the
        // frontier.
        if(averageFrameSize < 0) {
            padWithDummyFrames();
        }else {
            updateDummyFrame();
        }
    }
}

/*
 * Mirrors a download into a file in the app's cache directory. open sizes the file to the expected
 * content length, where a negative length means unknown. append writes each chunk at the
 * bufferedSize frontier, then notifies a completion listener and a one-shot threshold listener.
 * read copies bytes from any offset and puts the file pointer back. The readiness checks compare
 * bufferedSize with fileSize, a margin that can grow, and the ID3 header length measured in close.
 * Subclasses override the prepare, pause, validate and readiness hooks for their formats, and
 * create picks the class from a numeric media type.
 */
package dalvavan.library.audio.cache;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import dalvavan.library.audio.adts.AudioLogger;
import dalvavan.library.audio.adts.Id3Reader;

/**
 * A general implementation of the cache.
 */
public class GeneralCache {
    private static final String TAG = "GeneralCache";
    protected String fileName;
    protected RandomAccessFile file;
    protected Context context;
    
    
    /**
     * Expected content length. A negative value means the length is unknown, which keeps
     * isComplete and the buffering checks false.
     */
    protected long fileSize;
    /**
     * Size of a leading ID3 tag; it is measured only in close and stays 0 until then.
     */
    protected long headerLength;
    /**
     * Number of bytes written so far, which is also the offset for the next append.
     */
    protected long bufferedSize;
    /**
     * Bytes held back from the readable amount: 128 KiB at the start, and doubled by
     * increaseBufferMargin.
     */
    protected long bufferMargin;
    protected long threshold; // byte count

    public interface ThresholdListener {
        void onThreshold();
    }
    protected ThresholdListener thresholdListener;

    public interface CompleteListener {
        void onComplete();
    }
    protected CompleteListener completeListener;

    protected boolean paused;

    public GeneralCache(Context context, long contentSize) {
    	this.context = context;
        fileSize = contentSize;
        headerLength = 0;
        bufferedSize = 0;
        bufferMargin = 128 * 1024;
        threshold = 0;
        fileName = "al.cache";
        paused = false;
        completeListener = null;
    }

    public GeneralCache(Context context, long contentSize, String fileName) {
    	this(context, contentSize);
        this.fileName = fileName;
    }

    public boolean validate(byte[] rawdata) {
        return true;
    }

    public synchronized void onResume(){}; //stubbed for AacCache

    public synchronized void onPause(){}; //stubbed for AacCache

    public synchronized void prepare(){}; //stubbed for AacCache and Mpeg4Cache

    public synchronized void close() {

        // Shrinks the recorded size to what was actually downloaded, so the file is truncated to
        // real data and any padding past the frontier is dropped.
        if(fileSize != bufferedSize) {
            AudioLogger.Log2.debug(TAG, "file size is updated. fileSize="+fileSize+" bufferedSize="+bufferedSize);
            fileSize = bufferedSize;
        }

        // set file length
        if (file != null) {
            try {
                if (fileSize < 0) {
                    file.setLength(0);
                }else {
                    file.setLength(fileSize);
                }

                byte[] head = new byte[10];

                file.seek(0);
                file.read(head);
                // Measured after truncation, so from then on getBufferedContentSize reports
                // downloaded bytes minus the ID3 tag.
                headerLength = Id3Reader.getId3HeaderSize(head);

                file.close();
            }
            catch (IOException e) {
            }
        }
        file = null;
    }

    public synchronized void deleteFile() {
        boolean deleteresult = getCacheFile().delete();
        AudioLogger.Log2.debug(TAG, "cache file is deleted: " + deleteresult);
    }

    // returns the size of buffered data.
    public long getBufferedContentSize() {
        return bufferedSize - headerLength;
    }

    public long getReadableSize() {
        // For example, 300000 bytes with no tag and the default margin give 300000 − 131072 =
        // 168928 readable bytes; a negative surplus is reported as 0.
        return Math.max(0, getBufferSurplus());
    }
    protected long getBufferSurplus() {
        // how much readable data we have?
        return getBufferedContentSize() - bufferMargin;
    }

    public synchronized File getCacheFile() {
    	File dir = context.getCacheDir();
        return new File(dir, fileName);
    }

    public long getHeaderLength() {
        return headerLength;
    }

    public long getRemaining() {
        return fileSize - headerLength;
    }

    public void increaseBufferMargin() {
        // Doubling stops once the margin reaches half the content length. With an unknown
        // (negative) length, fileSize/2 is negative, so no doubling happens.
        if(bufferMargin < fileSize/2) {
            bufferMargin *= 2;
            AudioLogger.Log2.debug(TAG, "new buffer margin= " + bufferMargin);
        }
    }

    public boolean isComplete() {
        if(fileSize < 0) { return false; }
        return bufferedSize >= fileSize;
    }

    public void resume() {
        paused = false;
    }

    public boolean open() {
        try {
            getCacheFile().setReadable(true, false);

            file = new RandomAccessFile(getCacheFile(), "rw");
            StatFs stat = new StatFs(context.getCacheDir().getAbsolutePath());
            // Content over 500 MiB is refused; the file has already been opened by this point.
            if(fileSize > (500) * 1024 * 1024) {
                return false;
            }

            // The whole file is allocated at full length up front, so the free blocks must cover
            // all of it.
            if(stat.getAvailableBlocks() < fileSize / stat.getBlockSize()) {
                AudioLogger.Log2.error(TAG, "content size exceeds free storage. content-length=" + fileSize);
                return false;
            }

            if (fileSize < 0) {
                file.setLength(0);
            }
            else {
                file.setLength(fileSize);
            }
        }
        catch (IOException e) {
            AudioLogger.Log2.error(TAG, "failed to open cache file");
            return false;
        }
        // Returns true only when the file was opened and sized without an IOException.
        return true;
    }

    /**
     * Sets a new expected size and restarts the frontier at 0; a negative size empties the file
     * and marks the length unknown.
     */
    public boolean truncate(long size) {
        if (file == null) { return false; }

        try {
            if (size < 0) {
                file.setLength(0);
            }
            else {
                file.setLength(size);
            }
            file.seek(0);

            fileSize = size;
            bufferedSize = 0;
        }
        catch (IOException e) {
            AudioLogger.Log2.error(TAG, "failed to set length");
            return false;
        }
        return true;
    }

    public synchronized boolean write(byte [] data) {
        return append(data, 0, data.length);
    }

    public boolean append(byte [] data, int offset, int length) {
        // Waits in 100 ms steps while paused; wait releases the monitor, so onResume can take it
        // and clear the flag.
        synchronized (this) {
            while(paused) {
                try {
                    wait(100);
                }
                catch (InterruptedException e) { }
            }
        }

        synchronized (this) {
            try {
                file.seek(bufferedSize);
                file.write(data, offset, length);
                bufferedSize += length;
            }
            catch (IOException e) {
                AudioLogger.Log2.error(TAG, "failed to write to cache file");
                return false;
            }
        }

        // Inform completeness.
        if (isComplete()) {
            if (completeListener != null) {
                completeListener.onComplete();
            }
        }

        // Inform condition satisfying.
        if (hasBufferedFor(threshold)) {
            if (thresholdListener != null) {
                ThresholdListener listener = thresholdListener;
                // Cleared before the call, so the listener fires once even if it re-enters the
                // cache; setThreshold arms it again.
                thresholdListener = null; // call once only.
                listener.onThreshold();
            }
        }

        return true;
    }

    // having the amout of data, or is download complete?
    public boolean hasBufferedAtLeast(int size) {
        if (fileSize < 0) { return false; }
        if (isComplete()) { return true; }

        return getBufferSurplus() >= size;
    }

    /**
     * offset is a file position, and the data always lands at buffer[0]. The method returns -1 at
     * end of file, and 0 if an IOException occurs.
     */
    public synchronized int read(byte [] buffer, int offset, int length) {
        int readSize=0;
        {
            try {
            	long position = file.getFilePointer();

                file.seek(offset);
                readSize = file.read(buffer, 0, length);
                file.seek(position);
            }
            catch (IOException e) {
                AudioLogger.Log2.error(TAG, "failed to read cache file");
            }
        }

        return readSize;

    }

    public boolean hasBufferedFor(long reqsize) {
        if(fileSize < 0) { return false; }
        // Needs 1.2 times the request plus the margin, capped at the whole file. A 100000-byte
        // request with the default margin needs 120000 + 131072 = 251072 bytes.
        return bufferedSize >= Math.min(fileSize, reqsize * 1.2 + bufferMargin);
    }

    public void setCompleteListener(CompleteListener listener) {
        completeListener = listener;
    }

    public void setThreshold(ThresholdListener listener, long byteCount) {
        thresholdListener = listener;
        threshold = byteCount;
    }

    /**
     * Type 16 gives AacCache, type 17 gives Mpeg4Cache, and any other type gives GeneralCache. The
     * cacheIndex suffix keeps the file names distinct.
     */
    public static GeneralCache create(Context context, int MediaType, int cacheIndex, long contentLength) {
        GeneralCache cache;
        String filename="al.cache."+String.valueOf(cacheIndex);
        switch (MediaType) {
        case 16:
               cache = new AacCache(context, contentLength, filename);
            break;
        case 17:
            cache = new Mpeg4Cache(context, contentLength, filename);
            break;
        default:
        	cache = new GeneralCache(context, contentLength, filename);
        	break;
       		
        }
        return cache;
    }

}

/*
 * Estimates how much of a partly downloaded MP4 is playable by walking its top-level boxes. The
 * walk starts at the ftyp box, records where moov ends and where mdat starts, and resumes from
 * scanPosition on each getBufferSurplus call. Once both positions are known, the readable and
 * threshold amounts are counted from the end of moov rather than from the start of the file. Until
 * then, nothing counts as readable and the threshold waits for the whole file. prepare zero-fills
 * the part not yet downloaded, and validate rejects chunks that are all zero.
 */
package dalvavan.library.audio.cache;

import android.content.Context;

import java.io.IOException;

import dalvavan.library.audio.adts.AudioLogger;

public class Mpeg4Cache extends GeneralCache {
    private static final String TAG = "Mpeg4Cache";

    public Mpeg4Cache(Context context, long contentLength, String fileName) {
        super(context, contentLength, fileName);
    }

    private void appendDummyData()
    {
        try {
            // Zero-fills from the frontier to the expected size in 1 MiB writes plus one remainder
            // write, then returns the pointer to the frontier so appends overwrite the zeros.
            long remaining = fileSize - bufferedSize;
            file.seek(bufferedSize);

            for (int i = 0; i < (remaining / (1024 * 1024)); i++) {
                byte[] content = new byte[1024 * 1024];
                file.write(content, 0, 1024 * 1024);
            }

            byte[] content = new byte[(int)remaining % (1024 * 1024)];
            file.write(content, 0, (int)remaining % (1024 * 1024));
            file.seek(bufferedSize);
        }
        catch(IOException e) {
            AudioLogger.Log2.error(TAG, "failed to append dummy data");
        }
    }

    /**
     * Returns the offset four bytes before the first "ftyp" bytes, which is where that box's size
     * field starts. It returns -1 if none is downloaded or reading fails, and the file pointer is
     * restored.
     */
    private long getFileType()
    {
        try {
            long curr = file.getFilePointer();
            long fileTypePos = -1;

            for (int i = 0; i < bufferedSize - 4; i++) {
                byte[] buffer = new byte[4];
                file.seek(i);
                file.read(buffer);
                String fileType = new String(buffer, "UTF-8");

                if ("ftyp".equals(fileType)) {
                    fileTypePos = i - 4;
                    break;
                }
            }
            file.seek(curr);
            return fileTypePos;
        }
        catch (IOException e) {
            AudioLogger.Log2.error(TAG, "failed to read cache file");
        }
        return -1;
    }

    /**
     * Long.MAX_VALUE means no moov box has been walked yet.
     */
    private long moovEnd = Long.MAX_VALUE;

    @Override
    public boolean hasBufferedFor(long reqsize) {
        if (this.fileSize < 0) {
            return false;
        }

        // For MP4 the wait counts from the end of moov, not from a 1.2 factor on the request;
        // while moov's end is unknown, the whole file is waited for.
        long required = moovEnd == Long.MAX_VALUE ? fileSize : reqsize + moovEnd + bufferMargin;
        // For example, moov ending at 5032 and a 100000-byte request with the default margin need
        // 100000 + 5032 + 131072 = 236104 bytes, capped at fileSize.
        return bufferedSize >= Math.min(fileSize, required);
    }

    // after moov part is obtained, and mdat is needed from this point
    private long mdatPosition = Long.MAX_VALUE;
    /**
     * Offset of the next box header to read; 0 means ftyp has not been located yet, so the next
     * call searches for it again.
     */
    private long scanPosition = 0;

    @Override
    protected long getBufferSurplus() {
        long ret;

        ret = getSeekableSize();
        if (ret != Long.MIN_VALUE) { // completed already
            return ret;
        }

        // Long.MIN_VALUE is returned whenever the amount cannot be known yet, and getReadableSize
        // turns it into 0.
        if ((bufferedSize >= scanPosition) && (bufferedSize >= 8)) {
            if (scanPosition == 0) {
                long fileTypePos = getFileType();

                if (fileTypePos < 0) {
                    return Long.MIN_VALUE;
                }
                scanPosition = fileTypePos;
            }

            try {
                long now = file.getFilePointer();

                // Each box starts with a 4-byte big-endian size and a 4-byte type. The walk stops
                // when the next header is not fully downloaded.
                while (scanPosition + 8 <= bufferedSize) {
                    byte[] sizeBuffer = new byte[4];
                    file.seek(scanPosition);
                    file.read(sizeBuffer);
                    long size = ((sizeBuffer[0] & 0xff) << 24)
                            + ((sizeBuffer[1] & 0xff) << 16)
                            + ((sizeBuffer[2] & 0xff) << 8)
                            + ((sizeBuffer[3] & 0xff) << 0);

                    byte[] typeBuffer = new byte[4];
                    file.read(typeBuffer);
                    String type = new String(typeBuffer, "UTF-8");

                    if ("moov".equals(type)) {
                        moovEnd = scanPosition + size;
                    }
                    else if ("mdat".equals(type)) {
                        // Size 1 means a 64-bit size follows the type. If those 8 bytes are not
                        // downloaded yet, the walk stops and retries this box next time.
                        if (size == 1) {
                            if (scanPosition + 8 + 8 <= bufferedSize) {
                                byte[] largesizeBuffer = new byte[8];
                                file.read(largesizeBuffer);
                                size = ((largesizeBuffer[0] & 0xff) << 56)
                                        + ((largesizeBuffer[1] & 0xff) << 48)
                                        + ((largesizeBuffer[2] & 0xff) << 40)
                                        + ((largesizeBuffer[3] & 0xff) << 32)
                                        + ((largesizeBuffer[4] & 0xff) << 24)
                                        + ((largesizeBuffer[5] & 0xff) << 16)
                                        + ((largesizeBuffer[6] & 0xff) << 8)
                                        + ((largesizeBuffer[7] & 0xff) << 0);

                            } else {
                                break; // reading has been finished.
                            }
                        }
                        mdatPosition = scanPosition;
                    }

                    // A size of 0 or less would not advance scanPosition, so the walk stops.
                    if (size <= 0) {
                        break;
                    }
                    scanPosition += size;

                    // For example, a 32-byte ftyp at 0 followed by a 5000-byte moov gives moovEnd
                    // 5032. Reaching mdat at 5032 then lets the surplus be computed as downloaded
                    // content − 5032 − margin.
                    ret = getSeekableSize();
                    if (ret != Long.MIN_VALUE) { // completed already
                        return ret;
                    }
                }

                file.seek(now);

            }
            catch (IOException e) {
                AudioLogger.Log2.error(TAG, "failed to read cache file");
            }
        }
        return Long.MIN_VALUE;
    }

    @Override
    public synchronized void prepare() {
        appendDummyData();
    }

    /**
     * Once the download is complete, all downloaded content counts; before that, both moovEnd and
     * mdatPosition must be known.
     */
    protected long getSeekableSize() {
        long ret = Long.MIN_VALUE;

        if (bufferedSize >= fileSize) {
            ret = getBufferedContentSize();
        } else {
            // if there is no mdat information, getting area after mdat is impossible
            if ((moovEnd == Long.MAX_VALUE) || (mdatPosition == Long.MAX_VALUE)) {
                return Long.MIN_VALUE;
            }
            return getBufferedContentSize() - moovEnd - bufferMargin;
        }
        return ret;
    }

    @Override
    public boolean validate(byte [] rawdata) {
        boolean ok = false;
        for(byte c: rawdata){
            if(c != 0) {
                ok = true; // not simple header
                break;
            }
        }
        return ok;
    }
}

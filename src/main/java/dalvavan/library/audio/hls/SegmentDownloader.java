/*
 * Fetches an HLS playlist, follows a master playlist to one variant, and downloads segments into a
 * three-slot ring of cache files that the player drains. AES-128 and SAMPLE-AES segments are
 * decrypted on the way in. start must come first: it fetches and parses the playlist with one
 * retry, downloads at most one segment, then runs the callback. refreshPlaylist re-fetches only a
 * playlist whose last parse ended at EOF, and updateSegmentIndex then realigns the download
 * position with the new media sequence. mediaSequence counts downloaded segments and consumedCount
 * counts buffers handed out, and isFinished compares the second with the ended list's last
 * sequence number.
 */
package dalvavan.library.audio.hls;

import android.content.Context;

import dalvavan.library.audio.cache.GeneralCache;
import dalvavan.library.audio.cache.Mpeg2TsCache;
import dalvavan.library.audio.adts.AudioLogger;
import dalvavan.library.audio.adts.TextEscaper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

/**
 * Downloads and parses the m3u8 playlist and downloads its segments into a ring of cache buffers
 */
class SegmentDownloader {
    /**
     * buffer ring
     */
    BufferRing bufferRing;
    /**
     * Segment list from the latest media playlist parse; segmentIndex points into it.
     */
    List<Segment> segments;
    /**
     * Position in segments of the next one to download; updateSegmentIndex recomputes it after
     * every parse.
     */
    int segmentIndex = 0;
    /**
     * The URL given to start; each retry resets currentUrl to it, while currentUrl itself may move
     * on to a variant URI.
     */
    private String playlistUrl;
    private String currentUrl;
    /**
     * A single file in the app cache directory, overwritten by every playlist download and deleted
     * by clearCache.
     */
    private File cacheFile = null;
    private List<Variant> variants;
    private M3u8Parser parser;
    private Timer refreshTimer = null;
    /**
     * Result of the last parse. EOF marks a playlist that refreshPlaylist may fetch again, and
     * ENDLIST marks one that has ended.
     */
    private TagType status;
    /**
     * The request in progress, kept so that cancel can disconnect it.
     */
    private HttpURLConnection connection = null;
    /**
     * Media sequence number of segments[0] in the last parse.
     */
    private long firstSegmentIndex = 0;
    /**
     * Media sequence number of the next segment to download; it also supplies the default IV when
     * a key carries none.
     */
    private long mediaSequence = 0;
    /**
     * Sequence number past the last buffer handed to the player, compared against the playlist's
     * last sequence number to detect the end.
     */
    private long consumedCount = 0;
    private Context context;
    /**
     * origin and basePath are set by setBaseUrls from the latest http playlist URL and used by
     * resolveUrl for relative URIs. Both stay empty until that happens.
     */
    private String origin = "";
    private String basePath = "";
    private Decryptor decryptor;

    SegmentDownloader(Context context) {
        this.context = context;
        cacheFile = new File(context.getCacheDir().getAbsolutePath() + "/hls_cache.m3u8");
        bufferRing = new BufferRing(context);
    }

    /**
     * At most one segment is fetched per call, because the first successful downloadNextSegment
     * ends the loop. A failed attempt is retried once after 2.5 s. A full ring or a list with
     * nothing left counts as success, so false means both attempts failed.
     */
    final boolean downloadSegments() {
        int maxCount = 2;

        for (int i = 0; i < maxCount; i++) {
            if (downloadNextSegment()) {
                break;
            }
            AudioLogger.INSTANCE.debug("HLSDownloader", "failed to download audio file, cnt=" + i);
            if (i == maxCount - 1) {
                AudioLogger.INSTANCE.debug("HLSDownloader", "retry failed");
                return false;
            }

            try {
                // An interrupt only shortens the pause; the retry still runs.
                Thread.sleep(2500);
            } catch (InterruptedException ignored) {
            }
        }

        return true;
    }

    /**
     * Streams segments[segmentIndex] into the ring's current download slot, then moves the slot,
     * segmentIndex and mediaSequence forward together. It returns true without downloading when
     * every listed segment has been fetched or when the download slot has reached the play slot.
     * On any exception it returns false with the indexes unchanged, so the same segment is tried
     * again.
     */
    private boolean downloadNextSegment() {
        GeneralCache buffer = bufferRing.currentDownloadBuffer();
        try {
            if (segmentIndex < segments.size()) {
                // Equal indexes mean the next slot to write is the one being played, so
                // downloading waits.
                if (!bufferRing.hasPendingDownload()) {
                    return true;
                }
                Segment segment = segments.get(segmentIndex);
                String localAudioUrl = resolveUrl(segment.getUri());

                URL url = new URL(localAudioUrl);
                AudioLogger.INSTANCE.debug("HLSDownloader", "playIndex: " + bufferRing.getPlayIndex() + " downloadIndex: " + bufferRing.getDownloadIndex()
                        + " url: " + TextEscaper.escape(url.toString()));
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(10000); // 10 seconds
                // HttpURLConnection reports -1 when the server sends no length; the value goes to
                // truncate as given.
                int contentLen = connection.getContentLength();

                String contentType = connection.getContentType();
                // A missing content type is treated as MPEG-2 TS. In that case the slot gets a new
                // Mpeg2TsCache object; otherwise the GeneralCache already in the slot is reused.
                if (contentType == null || contentType.toLowerCase().equals("video/mp2t")) {
                    AudioLogger.INSTANCE.debug("HLSDownloader", "MPEG2TS is detected:" + contentType);
                    buffer = bufferRing.createBuffer(contentType);
                }
                buffer.open();
                buffer.truncate(contentLen);

                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                byte[] data = new byte[1024];
                int count;
                Key key = segment.getKey();
                // Segments with no key, or with a method other than AES_128 and SAMPLE_AES, are
                // copied as received.
                if (key == null || (key.getMethod() != KeyMethod.AES_128 && key.getMethod() != KeyMethod.SAMPLE_AES)) {
                    while ((count = in.read(data)) > 0) {
                        buffer.append(data, 0, count);
                    }
                } else {
                    // encrypted file
                    if (!prepareDecryptor(key, key.getMethod())) {
                        AudioLogger.INSTANCE.error("HLSDownloader", "Prepare decryptor fails. return.");
                        buffer.close();
                        // Thrown to reach the IOException handler, so the method returns false and
                        // the segment is retried.
                        throw new IOException();
                    }
                    while ((count = in.read(data)) > 0) {
                        // A chunk may decrypt to null. The closing call with the final flag set
                        // writes whatever output remains.
                        byte[] decrypted = decryptor.decrypt(data, count, false);
                        if (decrypted != null) {
                            buffer.write(decrypted);
                        }
                    }
                    byte[] decrypted = decryptor.decrypt(null, 0, true);
                    if (decrypted != null) {
                        buffer.write(decrypted);
                    }
                }
                buffer.close();

                in.close();
                connection.disconnect();
                connection = null;

                bufferRing.advanceDownload();
                segmentIndex++;
                // mediaSequence now holds the next segment's sequence number. updateSegmentIndex
                // uses it after a refresh, and ivBytes uses it as the default IV.
                mediaSequence++;
            }
            return true;
        } catch (IOException ex) {
            AudioLogger.INSTANCE.error("HLSDownloader", "failed to download audio files");
        } catch (Exception e) {
            AudioLogger.INSTANCE.error("HLSDownloader", "audio terminated" + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the body at currentUrl into cacheFile. Base URLs are updated first, so relative
     * variant and segment URIs resolve against this playlist.
     */
    private boolean downloadPlaylist() {
        AudioLogger.INSTANCE.debug("HLSDownloader", "downloadM3U8: " + TextEscaper.escape(currentUrl));

        try {
            setBaseUrls(currentUrl);
            String localM3u8Url = resolveUrl(currentUrl);

            URL url = new URL(localM3u8Url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000); // 10 seconds

            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
            byte[] data = new byte[1024];
            int count;
            while ((count = bis.read(data)) > 0) {
                bos.write(data, 0, count);
            }

            bos.close();
            bis.close();
            connection.disconnect();
            connection = null;

            return true;
        } catch (IOException e) {
            AudioLogger.INSTANCE.error("HLSDownloader", "failed to download m3u8 file: " +
                    e.getLocalizedMessage());
        } catch (Exception e) {
            AudioLogger.INSTANCE.error("HLSDownloader", "m3u8 download terminated: " + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    private void setBaseUrls(String currentUrl) {
        if (!currentUrl.toLowerCase().startsWith("http")) {
            return;
        }
        try {
            URL url = new URL(currentUrl);
            origin = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/").toString();
            origin = origin.substring(0, origin.length() - 1); // remove '/'
            basePath = url.getPath();
            basePath = basePath.substring(0, basePath.lastIndexOf("/"));
        } catch (MalformedURLException e) {
            AudioLogger.INSTANCE.error("HLSDownloader", "URL is invalid");
        }
    }

    /**
     * After ENDLIST or ERROR this returns false without any network access.
     */
    final boolean refreshPlaylist() {
        return (status == TagType.EOF && fetchPlaylistWithRetry());
    }

    /**
     * downloads and parses the m3u8 file
     *
     * @return true:download success, false:download failed
     */
    private boolean fetchPlaylistWithRetry() {
        final int maxCount = 2;
        for (int i = 0; i < maxCount; i++) {
            if (fetchAndParse()) {
                break;
            }
            AudioLogger.INSTANCE.debug("HLSDownloader", "failed to download m3u8 and parse it, cnt=" + i);
            if (i == maxCount - 1) {
                AudioLogger.INSTANCE.error("HLSDownloader", "retry failed");
                return false;
            }

            try {
                Thread.sleep(2500);
                // The retry starts again from the original URL, since a failed attempt may have
                // left currentUrl at a variant. If the sleep is interrupted, the reset is skipped.
                currentUrl = playlistUrl;
            } catch (InterruptedException ignored) {
            }
        }
        return true;
    }

    /**
     * downloads and parses the m3u8 file
     *
     * @return true:success, false:failure(download, parse)
     */
    private boolean fetchAndParse() {
        if (!downloadPlaylist()) {
            return false;
        }
        // A new parser for each download, so the lists reflect only the latest copy.
        parser = new M3u8Parser(cacheFile);

        status = parser.parse();
        if (status == TagType.ERROR) {
            AudioLogger.INSTANCE.error("HLSDownloader", "parse status is error");
            return false;
        }

        if (status == TagType.MASTER) {
            variants = parser.getVariants();
            if (variants.size() <= 0) {
                return false;
            }
            Collections.sort(variants, Variant.bandwidthComparator);

            // Takes the variant just before the first one above 150000 in the sorted order. That
            // is index 0 if the first already exceeds it, and the last variant if none does. For
            // example, sorted bandwidths 64000, 128000, 256000 stop at index 2 and step back to
            // index 1.
            int i = 0;
            for (; i < variants.size(); i++) {
                if (variants.get(i).getBandwidth() > 150000) {
                    break;
                }
            }
            if (i != 0)
                i--;

            currentUrl = variants.get(i).getUri();
            // Fetches the chosen variant by recursion; a variant that is itself a master playlist
            // recurses again.
            return fetchAndParse();
        }
        segments = parser.getSegments();
        if (segments.size() <= 0) {
            AudioLogger.INSTANCE.error("HLSDownloader", "segment uri info list size is invalid");
            return false;
        }

        // The playlist's media sequence numbers segments[0]; updateSegmentIndex uses it to find
        // where downloading left off.
        firstSegmentIndex = parser.getMediaSequence();
        updateSegmentIndex(firstSegmentIndex);

        return true;
    }

    /**
     * "http..." URIs pass through unchanged. "/seg.ts" becomes origin + "/seg.ts", and "seg.ts"
     * becomes origin + basePath + "/seg.ts".
     */
    private String resolveUrl(String uri) {
        if (uri.toLowerCase().startsWith("http")) {
            return uri;
        }
        if (uri.startsWith("/")) {
            return origin + uri;
        }
        return origin + basePath + "/" + uri;
    }

    /**
     * Runs on the caller's thread and blocks on the network. It fetches and parses the playlist,
     * downloads at most the first segment, and calls the callback synchronously before returning
     * true. A false return means the callback never ran.
     */
    boolean start(String url, Callback callback) {
        currentUrl = url;
        playlistUrl = url;
        if (!fetchPlaylistWithRetry()) {
            return false;
        }
        if (!downloadSegments()) {
            return false;
        }
        callback.call();
        return true;
    }

    boolean isEndList() {
        return (status == TagType.ENDLIST);
    }

    boolean isFinished() {
        // Example: an ended list with media sequence 5 and 4 segments ends at 9.
        // updateSegmentIndex lifts consumedCount to 5, and after four nextDownloadBuffer calls it
        // is 9, so the fifth call throws.
        return isEndList() && firstSegmentIndex + segments.size() <= consumedCount;
    }

    void scheduleRefresh() {
        refreshTimer = new Timer(true); // schedule every half of the "target duration"
        // Daemon timer whose first run comes after 100 ms and then repeats every half target
        // duration; a target duration of 10 gives 5000 ms. A target duration of 0 gives period 0,
        // which Timer rejects with IllegalArgumentException.
        refreshTimer.scheduleAtFixedRate(new PlaylistRefreshTask(this),
                100, parser.getTargetDuration() * 1000 / 2);
    }

    /**
     * Disconnects the stored connection, if any, and stops the refresh timer. The ring and cache
     * files are left for clearCache.
     */
    void cancel() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    private byte[] ivBytes(String iv) {
        if (iv == null) {
            // Without an IV, the segment's sequence number becomes 32 uppercase hex digits;
            // sequence 26 ends in "1A", giving 16 bytes with a last byte of 26.
            iv = String.format("%032X", mediaSequence);
            AudioLogger.INSTANCE.debug("HLSDownloader", "IV does not exist. use media sequence instead: " + iv);
        }
        return hexToBytes(iv, 16);
    }

    /**
     * converts hexadecimal string to byte array
     *
     * @param hex    hexadecimal string
     * @param length the length of conversion result.
     * @return returns converted byte array. NULL if any error occurred
     */
    private byte[] hexToBytes(String hex, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            try {
                // The radix is length, which is 16 at the only call site, so each two-character
                // pair is read as hex. Input shorter than 2*length characters yields null, and
                // extra characters are ignored.
                result[i] = (byte) (Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), length) & 0xff);
            } catch (NumberFormatException e) {
                AudioLogger.INSTANCE.error("HLSDownloader", "Not a valid number");
                return null;
            } catch (IndexOutOfBoundsException e) {
                AudioLogger.INSTANCE.error("HLSDownloader", "length is not enough");
                return null;
            }
        }

        return result;
    }

    /**
     * updates index of segment that should be downloaded
     *
     * @param firstIndex the index of the first element in m3u8 segment list
     */
    private void updateSegmentIndex(long firstIndex) {
        long top;
        segmentIndex = 0;

        if (mediaSequence < firstIndex) {
            consumedCount += firstIndex - mediaSequence;
            mediaSequence = firstIndex;
        }
        top = (mediaSequence - firstIndex > 0) ? firstIndex : mediaSequence;
        segmentIndex = (segments.size() < (int) (mediaSequence - top)) ? segments.size() : (int) (mediaSequence - top);
    }

    /**
     * safely provides the next buffer to be played
     *
     * @return the buffer to be consumed
     * @throws ReachEndListException if all segments of the ended list are consumed
     */
    GeneralCache nextDownloadBuffer() throws ReachEndListException {
        if (isFinished()) {
            throw new ReachEndListException(consumedCount);
        }
        consumedCount++;

        // Steps the play slot forward; the slot's content is whatever the download side has
        // written there.
        return bufferRing.advancePlay();
    }

    /**
     * Fetches decryption key and IV and makes a decryptor
     *
     * @param seg             key information of the encrypted segment
     * @param encryptedMethod encryption method
     * @return true:success, false:failure
     */
    private boolean prepareDecryptor(Key seg, KeyMethod encryptedMethod) {
        byte[] key = fetchKey(seg.getUri());
        if (key == null) {
            return false;
        }

        byte[] IV = ivBytes(seg.getIv());
        if (IV == null) {
            return false;
        }
        // Only AES_128 and SAMPLE_AES reach here, because downloadNextSegment filters out every
        // other method.
        switch (encryptedMethod) {
            case AES_128:
                decryptor = new Aes128Decryptor();
                break;
            case SAMPLE_AES:
                decryptor = new SampleAesDecryptor();
                break;
        }

        if (!decryptor.initialize(key, IV)) {
            return false;
        }
        return true;
    }

    /**
     * downloads a key file and returns its data
     *
     * @param uri file URI
     * @return byte array containing the content of key, or null if failed
     */
    private byte[] fetchKey(String uri) {
        byte[] key = new byte[16];

        try {
            // Key URIs resolve against the same origin and base path as segments.
            String localKeyUrl = resolveUrl(uri);
            URL url = new URL(localKeyUrl);
            BufferedInputStream bis = new BufferedInputStream(url.openStream());
            try {
                bis.read(key);
            } finally {
                bis.close();
            }
        } catch (MalformedURLException e) {
            AudioLogger.INSTANCE.error("HLSDownloader", "Key URL is invalid");
            return null;
        } catch (IOException e) {
            AudioLogger.INSTANCE.error("HLSDownloader", "Key file cannot be downloaded");
            return null;
        }

        return key;
    }

    /**
     * Deletes the playlist copy, then closes and deletes every ring file.
     */
    void clearCache() {
        AudioLogger.INSTANCE.debug("HLSDownloader", "clear HLS cache files");
        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        bufferRing.releaseAll();
    }

    /**
     * Manages 3 buffers for 2 workers.
     */
    class BufferRing {
        final int capacity = 3;
        GeneralCache[] buffers = new GeneralCache[capacity];
        /**
         * Play starts at slot 2, so the first advancePlay lands on slot 0, the first slot
         * downloaded. With playIndex 0 and downloadIndex 1, slots 1 and 2 can be filled, after
         * which downloadIndex wraps to 0 and downloads wait.
         */
        int playIndex = 2, downloadIndex = 0;

        BufferRing(Context context) {
            for (int i = 0; i < capacity; ++i) {
                buffers[i] = new GeneralCache(context, 0, "hls_cache." + i);
            }
        }

        /**
         * Replaces the current download slot's cache object with a new one; MPEG-2 TS or a missing
         * type gets an Mpeg2TsCache.
         */
        GeneralCache createBuffer(String contentType) {
            if (contentType == null || contentType.toLowerCase().equals("video/mp2t")) {
                return buffers[downloadIndex] = new Mpeg2TsCache(context, 0, "hls_cache." + downloadIndex);
            }
            return buffers[downloadIndex] = new GeneralCache(context, 0, "hls_cache." + downloadIndex);
        }

        GeneralCache currentDownloadBuffer() {
            return buffers[downloadIndex];
        }

        int getDownloadIndex() {
            return downloadIndex;
        }

        synchronized GeneralCache advanceDownload() {
            // Wraps modulo 3, so slot 2 advances to 0.
            return buffers[downloadIndex = (downloadIndex + 1) % capacity];
        }

        synchronized GeneralCache advancePlay() {
            return buffers[playIndex = (playIndex + 1) % capacity];
        }

        int getPlayIndex() {
            return playIndex;
        }

        boolean hasPendingDownload() {
            return playIndex != downloadIndex;
        }

        synchronized void releaseAll() {
            for (int i = 0; i < capacity; ++i) {
                GeneralCache cache = buffers[i];
                cache.close();
                cache.deleteFile();
            }
        }
    }
}

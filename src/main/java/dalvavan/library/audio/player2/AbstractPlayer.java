/*
 * Plays a cached audio source by pulling samples through a MediaExtractor into a MediaCodec
 * decoder and writing the decoded PCM to an AudioTrackPlayer sink. prepare() or prepareAsync()
 * opens the extractor over the cache file, picks its first audio track and publishes that track's
 * format under extractorLock. start() then runs a DecodeTask on its own thread, which owns the
 * codec and loops while state is RUNNING or PAUSED. Control calls reach that thread only through
 * shared fields: state is polled for pause and stop, and a change to positionUs under seekLock
 * signals a seek. The decode thread holds bufferLock through its loop and cleanup, releases codec,
 * sink and extractor, then reports completion or error and returns the state to INIT. Subclasses
 * decide in resolveEndState what end of input leads to.
 */
package dalvavan.library.audio.player2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.PowerManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import dalvavan.library.audio.AudioDeviceQuirks;
import dalvavan.library.audio.adts.AudioLogger;
import dalvavan.library.audio.cache.GeneralCache;
import dalvavan.library.audio.cache.Mpeg2TsCache;

/**
 * MediaExtractor and MediaCodec player. Callbacks go through the listener fields.
 */
public abstract class AbstractPlayer implements AudioPlayer {
    protected int streamType = AudioManager.STREAM_MUSIC;
    /**
     * Replaced by prepareExtractor(true), read and advanced by the decode thread during playback,
     * and released and nulled by that thread when its loop ends.
     */
    protected MediaExtractor extractor;
    /**
     * Guards format, which prepareExtractor() writes on the caller's thread while a DecodeTask
     * constructor may be polling it.
     */
    protected final Object extractorLock = new Object();
    protected MediaFormat format;
    /**
     * Held by DecodeTask.run() from its first iteration through cleanup; stop() takes it to zero
     * the position, so stop() returns only once a running decode loop has finished and released
     * its resources.
     */
    protected final Object bufferLock = new Object();
    /**
     * Guards positionUs between seekTo() and the decode loop, which treats any change in it as a
     * seek request.
     */
    protected final Object seekLock = new Object();
    public Context context;
    protected int wakeMode;
    protected PowerManager.WakeLock wakeLock;
    /**
     * Kept so a sink created later, on the codec's first output format change, starts with the
     * volume set earlier.
     */
    protected float leftVolume;
    protected float rightVolume;
    public GeneralCache dataSource;
    /**
     * Playback position in microseconds: set by seekTo(), zeroed by stop(), and otherwise moved by
     * the decode loop to each queued sample's timestamp.
     */
    protected long positionUs;
    /**
     * Taken from the selected track's KEY_DURATION, in microseconds; 0 if it could not be read.
     */
    protected long durationUs;
    protected AudioPlayer.Listener startListener = null;
    protected AudioPlayer.CompletionListener completionListener = null;
    protected AudioPlayer.ErrorListener errorListener = null;
    protected AudioPlayer.InfoListener infoListener = null;
    protected AudioPlayer.PreparedListener preparedListener = null;
    protected AudioPlayer.SeekCompleteListener seekListener = null;
    protected AudioPlayer.DataListener dataExhaustedListener = null;
    /**
     * Running total of compressed input bytes queued into the codec, not of decoded PCM bytes.
     */
    protected int bytesDecoded;
    /**
     * Written from caller threads and read by the decode thread to pause, stop or end its loop;
     * changes go through setState(), except in resetFields().
     */
    protected PlayState state;
    /**
     * Created by the decode loop when the codec first reports its output format.
     */
    protected AudioTrackPlayer audioSink;

    public enum PlayState {
        INIT, RUNNING, PAUSED, STOPPED, COMPLETED, ERROR
    }

    /**
     * Each instance owns one decoder for one playback run: it is built on the thread that calls
     * start(), then driven by run() on its own thread until the loop ends, after which the codec
     * is released and the reference cleared.
     */
    protected class DecodeTask implements Runnable {
        ByteBuffer[] inputBuffers;
        ByteBuffer[] outputBuffers;
        MediaCodec codec;

        public DecodeTask() {
            // Waits up to 10 tries of 100 ms, about one second, for prepareExtractor() to publish
            // the track format; an interrupt stops the wait early.
            int i = 0;
            MediaFormat fmt = null;
            while (i < 10 && fmt == null) {
                synchronized (AbstractPlayer.this.extractorLock) {
                    fmt = AbstractPlayer.this.format;
                }
                if (fmt == null) {
                    AudioLogger.instance.debug("AbstractMediaCodecPlayer", "format is null. wait to set format.");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        AudioLogger.instance.error("AbstractMediaCodecPlayer", "Thread.sleep: " + ex);
                        break;
                    }
                }
                i++;
            }
            // Without a format no codec is created, so the codec and both buffer arrays stay null
            // for run().
            if (fmt == null) {
                AudioLogger.instance.error("AbstractMediaCodecPlayer", "format is null");
                return;
            }
            try {
                // The decoder is chosen by the track's MIME type and configured without a surface,
                // so output arrives in ByteBuffers that the loop copies to the sink.
                this.codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
                this.codec.configure(fmt, null, null, 0);
                this.codec.start();
                // These arrays are indexed by the values the dequeue calls return; the output
                // array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
                this.inputBuffers = this.codec.getInputBuffers();
                this.outputBuffers = this.codec.getOutputBuffers();
            } catch (IOException e) {
                AudioLogger.instance.debug("AbstractMediaCodecPlayer", "Exception");
            } catch (IllegalArgumentException e2) {
                AudioLogger.instance.debug("AbstractMediaCodecPlayer", "mime type is invalid (" + AbstractPlayer.this.format.getString(MediaFormat.KEY_MIME));
            }
        }

        @Override
        public void run() {
            // prev_pos holds the position this thread last applied; it starts at 0, so a nonzero
            // seek set before the first iteration is applied right away.
            long prev_pos = 0;
            // Counts consecutive output polls that returned INFO_TRY_AGAIN_LATER; it is reset at
            // the end of every iteration that gets past that poll.
            int retry_count = 0;
            synchronized (AbstractPlayer.this.bufferLock) {
                do {
                    Object threadLock = new Object();
                    // While paused the thread sleeps in 100 ms steps without touching the codec or
                    // extractor, still holding bufferLock; start() resumes it by setting RUNNING.
                    while (AbstractPlayer.this.state == PlayState.PAUSED) {
                        synchronized (threadLock) {
                            try {
                                threadLock.wait(100);
                            } catch (InterruptedException e2) {
                            }
                        }
                    }
                    try {
                        synchronized (AbstractPlayer.this.seekLock) {
                            // A seek requested by seekTo(). The codec is flushed so decoded audio
                            // from before the seek is not played; the extractor then seeks with
                            // SEEK_TO_CLOSEST_SYNC.
                            if (prev_pos != AbstractPlayer.this.positionUs) {
                                this.codec.flush();
                                AbstractPlayer.this.extractor.seekTo(AbstractPlayer.this.positionUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                prev_pos = AbstractPlayer.this.positionUs;
                            }
                        }
                        // Waits up to 10 ms (the timeout is in microseconds) for a free input
                        // buffer; on timeout the step goes straight to draining output.
                        int inBufIdx = this.codec.dequeueInputBuffer(10000);
                        if (inBufIdx >= 0) {
                            ByteBuffer buffer = this.inputBuffers[inBufIdx];
                            int sampleSize = AbstractPlayer.this.extractor.readSampleData(buffer, 0);
                            // A negative size means the extractor has no more samples; the
                            // subclass gets the codec and the unfilled buffer index and picks the
                            // next state, and a RUNNING or PAUSED result keeps the loop going.
                            if (sampleSize < 0) {
                                AbstractPlayer.this.setState(AbstractPlayer.this.resolveEndState(this.codec, inBufIdx));
                                if (AbstractPlayer.this.state == PlayState.ERROR) {
                                    break;
                                }
                            } else {
                                // Copies the sample for dataSource.validate(); the length is
                                // capped at the buffer's limit so get() cannot run past it, and
                                // the position is put back afterwards.
                                byte[] inData = new byte[Math.min(sampleSize, buffer.limit())];
                                int prev_position = buffer.position();
                                buffer.get(inData);
                                ((Buffer) buffer).position(prev_position);
                                // Sample data that fails validation ends playback as COMPLETED,
                                // not ERROR.
                                if (AbstractPlayer.this.dataSource.validate(inData)) {
                                    synchronized (AbstractPlayer.this.seekLock) {
                                        // If no seek arrived since the top of this iteration, the
                                        // position follows the sample's timestamp; otherwise
                                        // prev_pos takes the sample time, so the new positionUs
                                        // still differs and the seek is applied on the next
                                        // iteration.
                                        if (prev_pos == AbstractPlayer.this.positionUs) {
                                            AbstractPlayer.this.positionUs = AbstractPlayer.this.extractor.getSampleTime();
                                            prev_pos = AbstractPlayer.this.positionUs;
                                        } else {
                                            prev_pos = AbstractPlayer.this.extractor.getSampleTime();
                                        }
                                    }
                                    // The whole sample is queued with positionUs as its
                                    // presentation time, then the extractor moves on to the next
                                    // sample.
                                    this.codec.queueInputBuffer(inBufIdx, 0, sampleSize, AbstractPlayer.this.positionUs, 0);
                                    AbstractPlayer.this.bytesDecoded = AbstractPlayer.this.bytesDecoded + sampleSize;
                                    AbstractPlayer.this.extractor.advance();
                                } else {
                                    AudioLogger.instance.debug("AbstractMediaCodecPlayer", "data is invalid");
                                    AbstractPlayer.this.setState(PlayState.COMPLETED);
                                    break;
                                }
                            }
                        }
                        MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
                        int outBufIdx = this.codec.dequeueOutputBuffer(bufInfo, 10000);
                        if (outBufIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // no output yet; give up after too many empty polls in a row
                            // continue skips the reset at the loop's end but still checks the loop
                            // condition.
                            if (retry_count <= 15) {
                                retry_count++;
                                continue;
                            } else {
                                AudioLogger.instance.error("AbstractMediaCodecPlayer", "some error occured in decoder");
                                AbstractPlayer.this.setState(PlayState.ERROR);
                                break;
                            }
                        }
                        if (outBufIdx >= 0) {
                            ByteBuffer buffer = this.outputBuffers[outBufIdx];
                            // The decoded bytes are copied out before clear() and
                            // releaseOutputBuffer() hand the buffer back to the codec.
                            byte[] outData = new byte[bufInfo.size];
                            buffer.get(outData);
                            int buflen = bufInfo.size;
                            ((Buffer) buffer).clear();
                            // Output that arrives before a sink exists, or that is empty, is
                            // dropped, but its buffer is still released.
                            if (!(AbstractPlayer.this.audioSink == null || buflen <= 0)) {
                                AbstractPlayer.this.audioSink.writeData(outData, 0, buflen);
                            }
                            this.codec.releaseOutputBuffer(outBufIdx, false);
                        } else if (outBufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            AudioLogger.instance.debug("AbstractMediaCodecPlayer", "INFO_OUTPUT_BUFFERS_CHANGED");
                            this.outputBuffers = this.codec.getOutputBuffers();
                        } else if (outBufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            AudioLogger.instance.debug("AbstractMediaCodecPlayer", "INFO_OUTPUT_FORMAT_CHANGED");
                            // The sink is created on the first format change and reconfigured on
                            // later ones; if it cannot take the format, playback ends in ERROR.
                            if (AbstractPlayer.this.audioSink == null) {
                                AbstractPlayer.this.audioSink = new AudioTrackPlayer();
                            }
                            if (!AbstractPlayer.this.audioSink.configureFromFormat(this.codec.getOutputFormat())) {
                                AbstractPlayer.this.setState(PlayState.ERROR);
                                break;
                            }
                            AbstractPlayer.this.audioSink.setVolume(AbstractPlayer.this.leftVolume, AbstractPlayer.this.rightVolume);
                        }
                    } catch (IllegalStateException e3) {
                        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "IllegalStateException occured in decoder");
                        e3.printStackTrace();
                        AbstractPlayer.this.setState(PlayState.ERROR);
                        break;
                    } catch (NullPointerException e4) {
                        AudioLogger.instance.error("AbstractMediaCodecPlayer", "MediaExtractor may be null");
                        e4.printStackTrace();
                        AbstractPlayer.this.setState(PlayState.ERROR);
                        break;
                    }
                    retry_count = 0;
                } while (AbstractPlayer.this.state == PlayState.RUNNING || AbstractPlayer.this.state == PlayState.PAUSED);
                try {
                    if (this.codec != null) {
                        this.codec.stop();
                        this.codec.release();
                    }
                } catch (IllegalStateException e) {
                    AudioLogger.instance.error("AbstractMediaCodecPlayer", "Illegal state on closing codec");
                } finally {
                    this.codec = null;
                }
                // After a normal completion, waits 500 ms before the sink is released.
                if (AbstractPlayer.this.state == PlayState.COMPLETED) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        AudioLogger.instance.error("AbstractMediaCodecPlayer", "InterruptedException");
                        AudioLogger.instance.error("AbstractMediaCodecPlayer", ex.getStackTrace().toString());
                    }
                }
                if (AbstractPlayer.this.audioSink != null) {
                    AbstractPlayer.this.audioSink.release();
                }
                // Releasing the extractor and clearing format means the next start() needs a fresh
                // prepare(); start() only logs while extractor is null.
                if (AbstractPlayer.this.extractor != null) {
                    AbstractPlayer.this.extractor.release();
                    AbstractPlayer.this.extractor = null;
                    synchronized (AbstractPlayer.this.extractorLock) {
                        AbstractPlayer.this.format = null;
                    }
                }
            }
            // Reporting happens after bufferLock is released. Only COMPLETED and ERROR produce a
            // callback, ERROR as code 108, while a stop ends silently; both callbacks reset the
            // player, clearing its listeners and data source.
            switch (AbstractPlayer.this.state) {
                case COMPLETED:
                    AbstractPlayer.this.notifyCompletion();
                    break;
                case INIT:
                case RUNNING:
                case PAUSED:
                case STOPPED:
                    break;
                default:
                    AbstractPlayer.this.notifyError(108);
                    break;
            }
            // setState() accepts INIT even after COMPLETED, so this puts the player back to INIT
            // whichever way the loop ended.
            AbstractPlayer.this.setState(PlayState.INIT);
        }
    }

    /**
     * resetFields() clears dataSource, so the source must be assigned after it.
     */
    public AbstractPlayer(GeneralCache dataSource) {
        resetFields();
        this.dataSource = dataSource;
    }

    /**
     * Reports through errorListener with extra 1. It then resets the player, which clears every
     * listener and dataSource.
     */
    public void notifyError(int what) {
        // The wake lock is released before the listener runs; every caller shown passes 108 as
        // what.
        releaseWakeLock();
        AudioPlayer.ErrorListener listener = this.errorListener;
        if (listener != null) {
            listener.onError(this, what, 1);
        }
        reset();
    }

    /**
     * Restores each field's default: full volume on both channels, PARTIAL_WAKE_LOCK, position and
     * duration 0, state INIT, and no listeners, source, extractor, format or sink.
     */
    protected synchronized void resetFields() {
        this.streamType = AudioManager.STREAM_MUSIC;
        this.context = null;
        this.wakeMode = PowerManager.PARTIAL_WAKE_LOCK;
        this.wakeLock = null;
        this.leftVolume = 1.0f;
        this.rightVolume = 1.0f;
        this.dataSource = null;
        this.positionUs = 0;
        this.durationUs = 0;
        this.bytesDecoded = 0;
        this.state = PlayState.INIT;
        this.extractor = null;
        this.format = null;
        this.audioSink = null;
        this.startListener = null;
        this.completionListener = null;
        this.errorListener = null;
        this.infoListener = null;
        this.preparedListener = null;
        this.seekListener = null;
        this.dataExhaustedListener = null;
    }

    /**
     * The reset after completion clears the listeners.
     */
    protected void notifyCompletion() {
        releaseWakeLock();
        AudioPlayer.CompletionListener listener = this.completionListener;
        if (listener != null) {
            listener.onCompletion(this);
        }
        reset();
    }

    protected void notifyPrepared() {
        AudioPlayer.PreparedListener listener = this.preparedListener;
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    protected void notifySeekComplete() {
        AudioPlayer.SeekCompleteListener listener = this.seekListener;
        if (listener != null) {
            listener.onSeekComplete(this);
        }
    }

    protected void releaseWakeLock() {
        // The field is read once so a concurrent reset cannot null it between the check and the
        // lock; inside, release() is called only while the lock is held.
        PowerManager.WakeLock lock = this.wakeLock;
        if (lock != null) {
            synchronized (lock) {
                if (this.wakeLock != null && this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        // Converts microseconds to milliseconds, truncating: 1,234,567 µs reports 1234.
        return (int) (this.positionUs / 1000);
    }

    @Override
    public int getDuration() {
        return (int) (this.durationUs / 1000);
    }

    public synchronized void stop() {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "stop");
        // Setting STOPPED first lets the decode loop exit at its next condition check; zeroing the
        // position under bufferLock then waits for that loop's cleanup to finish.
        setState(PlayState.STOPPED);
        synchronized (this.bufferLock) {
            this.positionUs = 0;
        }
        releaseWakeLock();
    }

    @Override
    public boolean isPlaying() {
        // COMPLETED counts as playing, so this stays true from end of data until the decode thread
        // sets the state back to INIT.
        PlayState current = this.state;
        return current == PlayState.RUNNING || current == PlayState.COMPLETED;
    }

    @Override
    public synchronized void pause() {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "pause");
        setState(PlayState.PAUSED);
        // The decode thread notices PAUSED at the top of its next iteration; here only the wake
        // lock is touched.
        PowerManager.WakeLock lock = this.wakeLock;
        if (lock != null) {
            lock.release();
        }
    }

    @Override
    public void prepare() {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "prepare");
        // A failure with no data source is taken as the result of a stop or reset and is only
        // logged; any other failure is reported as error 108, which resets the player.
        if (prepareExtractor(true)) {
            notifyPrepared();
        } else if (this.dataSource == null) {
            AudioLogger.instance.debug("AbstractMediaCodecPlayer", "cache file is removed because of stop action.");
        } else {
            notifyError(108);
        }
    }

    @Override
    public synchronized void release() {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "release");
        // Stopping ends the decode loop, which itself frees the codec, extractor and sink;
        // listeners and other fields stay set.
        stop();
    }

    @Override
    public synchronized void reset() {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "reset");
        // release() stops any decode loop before resetFields() clears the fields, so a later
        // prepare() has no data source until dataSource is assigned again.
        release();
        resetFields();
    }

    @Override
    public synchronized void seekTo(int positionMs) {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "seekTo " + positionMs);
        synchronized (this.seekLock) {
            // Converts to microseconds, e.g. 1500 ms becomes 1,500,000; the decode loop sees the
            // changed value and flushes and seeks on its next iteration.
            this.positionUs = ((long) positionMs) * 1000;
        }
        // The callback fires right away, before the decode thread has applied the seek.
        notifySeekComplete();
    }

    @Override
    public synchronized void start() {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "start");
        // Resuming from PAUSED reuses the thread that is already waiting; any other start needs a
        // prepared extractor.
        if (this.state == PlayState.PAUSED) {
            setState(PlayState.RUNNING);
        } else if (this.extractor == null) {
            AudioLogger.instance.error("AbstractMediaCodecPlayer", "extractor is null");
        } else {
            // The DecodeTask constructor runs on this thread, so start() can block for up to about
            // a second waiting for the format, plus the time to create the codec.
            new Thread(new DecodeTask()).start();
            setState(PlayState.RUNNING);
        }
    }

    protected boolean dispatchData(byte[] data) {
        // Returns the listener's filter result, or false when no listener is set.
        AudioPlayer.DataListener listener = this.dataExhaustedListener;
        if (listener != null) {
            return listener.filter(this, data);
        }
        return false;
    }

    /**
     * With blocking true the new extractor replaces, and releases, the current one; with false it
     * is only probed, though format and durationUs are still updated.
     */
    protected boolean prepareExtractor(boolean blocking) {
        boolean prepared = false;
        MediaExtractor extractor = createExtractor();
        if (extractor == null) {
            AudioLogger.instance.error("AbstractMediaCodecPlayer", "extractor is null. return");
        } else {
            if (blocking && this.extractor != null) {
                this.extractor.release();
            }
            if (blocking) {
                this.extractor = extractor;
            }
            int trackCount = extractor.getTrackCount();
            synchronized (this.extractorLock) {
                this.format = null;
                // Picks the first track whose MIME type starts with audio/, ignoring case, and
                // selects only that track; format stays null if none matches.
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat fmt = extractor.getTrackFormat(i);
                    if (fmt.getString(MediaFormat.KEY_MIME).toLowerCase().startsWith("audio/")) {
                        this.format = fmt;
                        extractor.selectTrack(i);
                        break;
                    }
                }
            }
            MediaFormat selected = this.format;
            if (selected == null) {
                AudioLogger.instance.error("AbstractMediaCodecPlayer", "no audio track");
            } else {
                // If reading KEY_DURATION throws NullPointerException, duration is left at 0 and
                // the track still counts as prepared.
                try {
                    this.durationUs = selected.getLong(MediaFormat.KEY_DURATION);
                } catch (NullPointerException e) {
                    AudioLogger.instance.error("AbstractMediaCodecPlayer", "failed to get duration");
                    this.durationUs = 0;
                }
                prepared = true;
            }
        }
        return prepared;
    }

    protected MediaExtractor createExtractor() {
        MediaExtractor extractor = new MediaExtractor();
        try {
            // The stream is opened only for its descriptor, which setDataSource uses before the
            // stream is closed.
            FileInputStream fis = new FileInputStream(this.dataSource.getCacheFile());
            // An empty cache (no remaining bytes) is treated like an I/O failure and yields null.
            if (this.dataSource.getRemaining() > 0) {
                FileDescriptor fd = fis.getFD();
                // Mpeg2TsCache sources use the whole file, by descriptor or by path depending on a
                // device flag; other caches pass a region past the header, e.g. header 100 and
                // remaining 5000 read bytes 100 to 5099.
                if (this.dataSource instanceof Mpeg2TsCache) {
                    if (AudioDeviceQuirks.hasFlag(64L)) {
                        extractor.setDataSource(fd);
                    } else {
                        extractor.setDataSource(this.dataSource.getCacheFile().getPath());
                    }
                } else {
                    extractor.setDataSource(fd, this.dataSource.getHeaderLength(), this.dataSource.getRemaining());
                }
                fis.close();
            } else {
                fis.close();
                throw new IOException();
            }
        } catch (IOException e) {
            AudioLogger.instance.error("AbstractMediaCodecPlayer", "failed to create extractor");
            return null;
        } catch (NullPointerException e) {
            AudioLogger.instance.error("AbstractMediaCodecPlayer", "cache file does not exist. maybe stopped");
            return null;
        }
        // An extractor that found no tracks is also refused.
        if (extractor.getTrackCount() > 0) {
            return extractor;
        }
        AudioLogger.instance.error("AbstractMediaCodecPlayer", "track count error. count=" + extractor.getTrackCount());
        return null;
    }

    /**
     * Called when the extractor runs out of samples, with the codec and the input buffer index
     * dequeued but not filled; ERROR stops the loop at once, RUNNING or PAUSED keeps decoding, and
     * any other state ends it at the loop check.
     */
    protected abstract PlayState resolveEndState(MediaCodec mediaCodec, int i);

    // once COMPLETED, only a return to INIT changes the state
    private void setState(PlayState state) {
        if (this.state != PlayState.COMPLETED || state == PlayState.INIT) {
            this.state = state;
        }
    }

    @Override
    public void prepareAsync() {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "prepareAsync");
        // Runs the same blocking preparation on a new thread, so the prepared or error callback
        // arrives on that thread.
        new Thread(new PrepareAsyncTask(this)).start();
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "setAudioStreamType");
        this.streamType = streamtype;
    }

    @Override
    public void setDataSourcePath(String path) {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "setDataSource");
    }

    @Override
    public void setDataSourceFileDescriptor(FileDescriptor fd, long offset, long length) {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "setDataSource");
    }

    @Override
    public void setOnCompletionListener(AudioPlayer.CompletionListener listener) {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "setOnCompletionListener");
        this.completionListener = listener;
    }

    @Override
    public void setOnErrorListener(AudioPlayer.ErrorListener listener) {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "setOnErrorListener");
        this.errorListener = listener;
    }

    @Override
    public void setOnInfoListener(AudioPlayer.InfoListener listener) {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "setOnInfoListener");
        this.infoListener = listener;
    }

    @Override
    public void setOnPreparedListener(AudioPlayer.PreparedListener listener) {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "setOnPreparedListener");
        this.preparedListener = listener;
    }

    @Override
    public void setOnDataListener(AudioPlayer.DataListener listener) {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "setOnDataExhaustedListener");
        this.dataExhaustedListener = listener;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "setVolume");
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        AudioTrackPlayer sink = this.audioSink;
        if (sink != null) {
            sink.setVolume(leftVolume, rightVolume);
        }
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        AudioLogger.instance.debug("AbstractMediaCodecPlayer", "setWakeMode");
        // Only stored; reset() returns wakeMode to PARTIAL_WAKE_LOCK and clears context.
        this.context = context;
        this.wakeMode = mode;
    }
}

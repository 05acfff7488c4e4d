/*
 * Holds the parameters and shared objects of one playback request and builds its pipeline.
 * prepareStream asks the session factory for the cache, then the player, then the looper. That
 * order matters because the player and looper constructors read the cache from this context, and
 * StreamingWorker reads the player in start. finish wakes a waiter on chunkQueue, cancels the
 * looper and marks the request finished.
 */
package dalvavan.library.audio.player;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import dalvavan.library.audio.AudioDeviceQuirks;
import dalvavan.library.audio.Streamer;
import dalvavan.library.audio.cache.GeneralCache;

public class PlayerContext {
	private Streamer streamer;
	
	private int sourceHandle;
	
	private int startPosition;
	
	private int sampleRate;
	
	private int streamNumber;
	private int contentSize;
	private int protocolType;
	private int channelCount;
	private int codec;
	
	private String url;
	
	private boolean paused;
	
	private boolean finished;
	private boolean cancelled;
	private PlayerFactory sessionFactory = null;
	/**
	 * Shared by all contexts and advanced only through nextHandle.
	 */
	private static int handleCounter = 0;
	
	private Looper2 looper = null;
    private Player player = null;
    private GeneralCache cache = null;

    public int sizeHint = 0;

    /**
     * Created for every context; chunkList exists only when quirk flag 2 is set and is null
     * otherwise.
     */
    public Queue<byte[]> chunkQueue = null;
    public ArrayList<byte[]> chunkList = null;

    public static int nextHandle() {
    	// Values cycle through 1 to 0xFFFE: after 0xFFFE the increment reaches 0xFFFF and the
    	// counter restarts at 1, so 0 is never returned.
    	handleCounter++;
    	if (handleCounter >= 0xFFFF) {
    		handleCounter = 1;
    	}
    	return handleCounter;
    }
    
    public PlayerContext(Streamer streamer, String url, int sourceHandle, int startPosition) {
		this.streamer = streamer;
		this.sourceHandle = sourceHandle;
		this.url = url;
		this.startPosition = startPosition;
		this.finished = false;
		this.paused = false;
		this.cancelled = false;
		this.chunkQueue = new ConcurrentLinkedQueue<>();
		if (AudioDeviceQuirks.hasFlag(2L)) {
			chunkList = new ArrayList<>();
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCodec(int codec) {
		this.codec = codec;
	}

	public void setContentSize(int contentSize) {
		this.contentSize = contentSize;
	}

	public void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}

	public int getCodec() {
		return codec;
	}

	public void setStreamNumber(int streamNumber) {
		this.streamNumber = streamNumber;
	}

	public int getSourceHandle() {
		return sourceHandle;
	}

	public Player getPlayer() {
		return player;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public int getProtocolType() {
		return protocolType;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getStreamNumber() {
		return streamNumber;
	}

	Streamer getStreamer() {
		return streamer;
	}

	public String getUrl() {
		return url;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isPaused() {
		return paused;
	}

	public void markPaused() {
		this.paused = true;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public void markCancelled() {
		this.cancelled = true;
	}

	GeneralCache getCache() {
		return cache;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getContentSize() {
		return contentSize;
	}

	public void setSessionFactory(PlayerFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Wakes any thread waiting on chunkQueue before cancelling the looper.
	 */
	public void finish() {
		// notify wakes a single thread waiting on the queue's monitor.
		synchronized (chunkQueue) {
			chunkQueue.notify();
		}
		if (looper != null) {
			looper.cancel();
		}
		finished = true;
	}

	public boolean prepareStream(final byte[] initialData, int contentLength) {
		// sessionFactory must be set first. The result is whatever the looper's start reports, and
		// for StreamingWorker that call blocks until the looper is cancelled.
		cache = sessionFactory.createCache(this, contentLength);
		player = sessionFactory.createPlayer(this);
		looper = sessionFactory.createLooper(this);
		return looper.start(initialData);
	}
}

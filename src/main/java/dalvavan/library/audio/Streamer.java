/*
 * Drives a native streaming library for one request at a time and hands its data to a Java player.
 * openStream queues a PlayerContext. PlaybackThread takes it, makes it currentRequest and calls
 * UIEStreamerPlay, while FeedThread waits for that new currentRequest, reads its first chunk and
 * prepares a player with a session factory chosen from that chunk. Public play, seek, pause and
 * stop lock the Streamer itself, stateLock guards clearing currentRequest, and player events reach
 * listeners only for the current handle.
 */
package dalvavan.library.audio;

import android.content.Context;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import dalvavan.library.audio.adts.AudioLogger;
import dalvavan.library.audio.player.DefaultFactory;
import dalvavan.library.audio.player.DefaultPlayerFactory;
import dalvavan.library.audio.player.DefaultSessionFactory;
import dalvavan.library.audio.player.Player;
import dalvavan.library.audio.player.PlayerContext;

/**
 * Internal streamer library interface.
 */
public final class Streamer {
    private static Streamer instance;
    private static Context context;
    private static String [] buildConfiguration;

    static { 
    	
    	// The Windows Media decoder is optional and a failure to load it is only logged; a failure
    	// loading UIEStreamer below propagates and fails class initialization.
    	try {
    		System.loadLibrary("wma10dec"); // Windows Media decoder
    	} catch (UnsatisfiedLinkError e) {
    		AudioLogger.instance.info("Streamer", "libwma10dec.so is not loaded");

    	}
    	System.loadLibrary("UIEStreamer"); // UIE Streaming Library
    	// Creating the singleton here starts both worker threads as soon as the class loads,
    	// before getInstance is first called.
    	instance = new Streamer();
    	buildConfiguration = instance.UIEStreamerBuildConfiguration();
    	AudioLogger.instance.debug("Streamer", "UIEStreamer Build Configuration:");
    	for (String line : buildConfiguration) {
        	AudioLogger.instance.debug("Streamer", "    " + line);
    	}
    	
    	AudioDeviceQuirks.hasFlag(0L);

	};
	
    
    private static final int STREAMER_WAITING				= 0; // waiting for request
    private static final int STREAMER_STARTING				= 1; // request received and is getting started
    private static final int STREAMER_PLAYING				= 2; // currently playing
    private static final int STREAMER_TERMINATING			= 3; // current request is being terminated
    private static final int STREAMER_CANCELED				= 4; // current request is canceled
 
	private static final int STREAMER_RESULT_STOPPED		= 0;
	private static final int STREAMER_RESULT_ERROR			= 1; // error
	private static final int STREAMER_RESULT_COMPLETED		= -1; // completed
	private static final int STREAMER_RESULT_HLS_DETECTED	= -2; // HLS detected

    /**
     * The PlaybackThread object is also the monitor that FeedThread waits on in waitForRequest.
     */
    private PlaybackThread playbackThread;
    private FeedThread feedThread;
    private StreamListener prepareListener;
    private StreamListener errorListener;
    private StreamListener completionListener;
    private StreamListener seekListener;
    private StreamListener bufferingListener;
    /**
     * takeNextRequest sets WAITING and then STARTING; stopStream sets CANCELED. openStream queues
     * new requests only when the state is neither STARTING nor PLAYING.
     */
    private int state = STREAMER_WAITING;
    /**
     * 1 while a handoff to a new request is pending. stop(int) spins until waitForRequest clears it to
     * 0.
     */
    private int handoffFlag = 1;
    /**
     * Reset to STREAMER_RESULT_STOPPED when a request is taken, then set to what UIEStreamerPlay
     * returned, or to 1 when play was skipped.
     */
    private int lastResult = 0;
    /**
     * Other threads replace or clear this field, so most readers copy it into a local before using
     * it.
     */
    private PlayerContext currentRequest = null;
    private Object requestLock = new Object();
    /**
     * Held by stopCurrent while it clears currentRequest, and by putStreamingData and
     * waitForRequest while they read it.
     */
    private Object stateLock = new Object();
    private Queue<PlayerContext> requestQueue = new ConcurrentLinkedQueue<PlayerContext>();
    

    public native int UIEStreamerStop();
    public native int UIEStreamerInfo()[];
    public native int UIEStreamerPlay(String url);
    public native byte[][] UIEStreamerGetMetadata();
    public native String[] UIEStreamerBuildConfiguration();

	private Streamer() {
		playbackThread = new PlaybackThread(this);
		playbackThread.start();
		feedThread = new FeedThread(this);
		feedThread.start();
		return;
	}
	
	private int getState() {
		return state;
	}
	
    private class PlaybackThread extends Thread {
        private Streamer streamer;

        public PlaybackThread(Streamer streamer) {
            this.streamer = streamer;
        	AudioLogger.instance.debug("StreamerThread", "UIEStreamer Worker Thread created");
        }
        
        public void run() {
        	AudioLogger.instance.debug("StreamerThread", "worker thread START");
        	while (true) {
        		// Starts at 1, so a request skipped below counts as a positive result and can
        		// reach the error path.
        		int r = 1;
        		final PlayerContext request = streamer.takeNextRequest();
        		// Wakes FeedThread if it is waiting on this thread's monitor, so it sees the new
        		// currentRequest without sitting out its 50 ms poll.
        		synchronized (this) {
        			this.notify();
        		}
        		lastResult = STREAMER_RESULT_STOPPED;
        		// Native playback is skipped when the request was cancelled, replaced or finished
        		// between being taken and reaching this check.
        		if (streamer.getState() != STREAMER_CANCELED &&
        		    currentRequest == request &&
        		    !request.isFinished()) {
            		r = streamer.UIEStreamerPlay(request.getUrl());
            		NativeHeapLogger.logHeap("after UIEStreamerPlay(size,allocated,free)");
        		}
        		AudioLogger.instance.debug("StreamerThread", "finished playing result=" + r + " handle=" + request.getSourceHandle());
        		lastResult = r;
        		// A positive result while the player is not playing is treated as failure: the
        		// request is finished and an error is sent. Results 4, 6 and 8 send code 108;
        		// every other positive result sends 107.
        		if (r > 0 && !streamer.isPlaying(request.getSourceHandle())) { 
        			// individual reader does get an event when it's normally completed playing
        			// so this indicates possible error
        			request.finish();
        			if (r == 4 || r == 6 || r == 8) {
        				streamer.notifyError(request.getSourceHandle(), 108);
        			} else {
        				streamer.notifyError(request.getSourceHandle(), 107);
        			}
        		}
        		
        		// at this point worker thread is done with streaming data.
        		// wake up a reader waiting for streaming data.
    			synchronized (request.chunkQueue) {
    				// Wakes a readStreamData call waiting on this queue, so it rechecks the
    				// request at once rather than after its 100 ms timeout.
    				request.chunkQueue.notify();
    			}
        	}
        }
    } 
    

    /**
     * True only when there is a current request and findPlayer finds a player for its handle;
     * public controls check this before calling getPlayer.
     */
    private boolean hasCurrentRequest() {
		final PlayerContext r = currentRequest;
		return r == null ? false : hasPlayer(r.getSourceHandle());

	}
    /**
     * Appends one chunk to the current request and adds its length to sizeHint. When no request is
     * current it returns false and the data is dropped.
     */
    private boolean putStreamingData(final byte[] data, final boolean streamingCompleted) {
    	synchronized (stateLock) {
        	PlayerContext r = currentRequest;
        	if (r == null) {
        		return false;
        	}
        	
    		synchronized (r.chunkQueue) {
    			currentRequest.sizeHint += data.length;
    			currentRequest.chunkQueue.add(data);
    			if (streamingCompleted) {
    				// Marking the request cancelled signals the end of data: readStreamData stops
    				// once such a request's queue is empty.
    				currentRequest.markCancelled();
	        		AudioLogger.instance.debug("Streamer", "putStreamingData fStreamingCompleted=true");
    			}
    			
    			currentRequest.chunkQueue.notify();
    		}
    		return true;
    	}
    }

    /**
     * The info indices match those FeedThread reads, and info needs at least 9 entries.
     */
    private int setStreamerInfo(int[] info, String url) {
		AudioLogger.instance.debug("Streamer", "setStreamerInfo called");
    	final PlayerContext r = currentRequest;
    	if (r != null) {
    		r.setUrl(url);
    		r.setCodec(info[2]);
    		r.setStreamNumber(info[3]);
    		r.setProtocolType(info[4]);
    		r.setChannelCount(info[5]);
    		r.setSampleRate(info[7]);
    		r.setContentSize(info[8]);
    		AudioLogger.instance.debug("Streamer", "url=" + r.getUrl());
    		AudioLogger.instance.debug("Streamer", "codec=" + r.getCodec());
    		AudioLogger.instance.debug("Streamer", "channels=" + r.getChannelCount());
    		AudioLogger.instance.debug("Streamer", "samples=" + r.getSampleRate());
    		AudioLogger.instance.debug("Streamer", "contentSize=" + r.getContentSize());
    	}
    	return 0;
    }
    
    private class FeedThread extends Thread implements WorkerTask {
        private Streamer streamer;
        private String threadName = "AudioThread";

        public FeedThread(Streamer streamer) {
        	this.streamer = streamer;
        }
        
        public void run() {
			AudioLogger.instance.debug(threadName, "HTTPServerThread starting");
			PlayerContext request = null;
			while (true) {
				AudioLogger.instance.debug(threadName, "waiting for UIEStreamer to start handling request");
				// Passing in the previous request makes it wait for a different one, so each
				// request is set up only once.
				request = streamer.waitForRequest(request);
				
				AudioLogger.instance.debug(threadName, "waiting for the UIEStreamer to get streaming data");
				byte[] data = streamer.readStreamData(request, true);
				
				// Null means the request ended or was replaced before sending data, so the thread
				// goes back to waiting.
				if (data == null) {
					continue;
				}
				
				AudioLogger.instance.debug(threadName, "url=" + request.getUrl());
				AudioLogger.instance.debug(threadName, "got the first streaming data length=" + data.length);
				
				// Data that starts with the bytes H, L, S marks an HLS stream. It gets a
				// DefaultFactory and is prepared with the chunk length, and the native info query
				// is skipped.
				if (data.length >= 3 && data[0] == 'H' && data[1] == 'L' && data[2] == 'S') {
					AudioLogger.instance.debug(threadName, "setDirectUrlPlay true for HLS");
					request.setSessionFactory(new DefaultFactory());
					request.prepareStream(data, data.length); // play current data first and continue
					AudioLogger.instance.debug(threadName, "hls done for handle=" + request.getSourceHandle());
					continue;
				}
				
				int[] info = streamer.UIEStreamerInfo();
				// A 0 in slot 0 means the info is valid; slots 2–5, 7 and 8 hold codec, stream
				// number, protocol, channels, sample rate and content size.
				if (info[0] == 0) {
					// success
					request.setCodec(info[2]);
					request.setStreamNumber(info[3]);
					request.setProtocolType(info[4]);
					request.setChannelCount(info[5]);
					request.setSampleRate(info[7]);
					request.setContentSize(info[8]);
					AudioLogger.instance.debug(threadName, "codec=" + AudioFormatNames.codecName(request.getCodec()));
					AudioLogger.instance.debug(threadName, "streamNumber=" + request.getStreamNumber() + " protocolType=" + 
							request.getProtocolType() + " channels=" + request.getChannelCount() + 
							" samples=" + request.getSampleRate() + " contentSize=" + request.getContentSize());
					boolean success;
					// A positive value from getContentSize marks a media file and sets the prepare
					// size; zero or less is treated as a live stream sized by the first chunk.
					if (request.getContentSize() > 0) {
						AudioLogger.instance.debug(threadName, "media file");
						request.setSessionFactory(new DefaultPlayerFactory());
						success = request.prepareStream(data, request.getContentSize()); // play current data first and continue
					} else {
						AudioLogger.instance.debug(threadName, "streaming");
						request.setSessionFactory(new DefaultSessionFactory());
						success = request.prepareStream(data, data.length); // play current data first and continue
					}

					// A failed prepare goes through notifyError with code 107, which also stops
					// the stream if it is still current.
					if (!success)
						streamer.notifyError(request.getSourceHandle(), 107);
				} else {
					AudioLogger.instance.debug(threadName, "unable to get streamer info");
				}
			}

		}
    }

    /**
     * Polls every 50 ms until a current request other than r appears, then sets handoffFlag to
     * release stop(int).
     */
    private PlayerContext waitForRequest(PlayerContext r) {
        // Clearing the flag lets a stop(int) call that is spinning return once this thread is back
        // to waiting.
        handoffFlag = 0;
		synchronized (playbackThread) {
			while (true) {
				// first wait for worker thread consumes all current stream
				synchronized (stateLock) {
				    final PlayerContext current = currentRequest;
				    if (current != null &&
				    	current != r) {
				    	// Setting the flag again makes the next stop(int) wait until this thread
				    	// has handled the new request and returned here.
				    	handoffFlag = 1;
				    	break;
				    }
				}
				try {
					// A timed wait, so currentRequest is rechecked at least every 50 ms even
					// without a notify from PlaybackThread.
					playbackThread.wait(50);
				} catch (InterruptedException e) {
				}
			}
			
			AudioLogger.instance.debug("Streamer", "audio thread found a new request handle=" + currentRequest.getSourceHandle());
		}
		return currentRequest;
    }
    
    /**
     * Cancels the stream with the given handle according to the streamer state, where a handle of
     * 0 means the current request. Only request flags, the queue and the native stop are touched;
     * callers stop the Java player themselves.
     */
    public void stopStream(int handle) {
		AudioLogger.instance.debug("Streamer", "stopStream:" + handle);

    	final PlayerContext r = currentRequest;
    	if (r == null) {
    		AudioLogger.instance.debug("Streamer", "stopStream found no request");
    	} else {
			if (handle == 0) {
				handle = r.getSourceHandle();
			}
			synchronized (Streamer.this) {
				int state = getState();
				switch (state) {
				// While idle or already ending, the head of the queue is dropped and the current
				// request is finished if it matches. The state becomes CANCELED whatever the
				// handle.
				case STREAMER_WAITING:
				case STREAMER_TERMINATING:
				case STREAMER_CANCELED:
					// remove the request from the queue if it's still there
					final PlayerContext w = requestQueue.peek();
					if (w != null) {
						requestQueue.poll();
					}

					if (isCurrentHandle(handle)) {
						currentRequest.finish();
					}
					setStreamerState(STREAMER_CANCELED);
					break;
				// While starting, only a matching handle finishes the request and cancels, which
				// makes PlaybackThread skip the native play call.
				case STREAMER_STARTING:
					// time to start free up either audio or streaming thread, or both
					if (isCurrentHandle(handle)) {
						currentRequest.finish();
						setStreamerState(STREAMER_CANCELED);
					}
					break;
				// While playing, a matching handle also makes the native stop call.
				case STREAMER_PLAYING:
					if (isCurrentHandle(handle)) {
						setStreamerState(STREAMER_CANCELED);
						AudioLogger.instance.debug("Streamer", "calling UIEStreamerStop");
						currentRequest.finish();
						UIEStreamerStop();
					}
					break;
				}
			}
    	}
    }
    
    /**
     * Acts only for the current handle: with device quirk flag 2 the request's chunkList is
     * emptied, then the prepare listener runs and the request is marked paused.
     */
    public void notifyPrepared(int sourceHandle) {
		AudioLogger.instance.debug("Streamer", "notifyPrepared handle=" + sourceHandle);

    	if (isCurrentHandle(sourceHandle)) {
    		final PlayerContext r = currentRequest;
    		
    		if (AudioDeviceQuirks.hasFlag(2L)) {
        		synchronized (r.chunkList) {
        			r.chunkList.clear();
        		}
    		}
    		final StreamListener listener = prepareListener;
    		if (listener != null) {
	    		listener.onEvent();
	    	}
    		r.markPaused();
    	}
    }
    
    /**
     * Same steps as notifyPrepared, except that result goes to the listener through
     * onEventWithCode, whose default just calls onEvent.
     */
    public void notifyPreparedResult(int sourceHandle, int result) {
		AudioLogger.instance.debug("Streamer", "notifyPrepared handle=" + sourceHandle);

    	if (isCurrentHandle(sourceHandle)) {
    		final PlayerContext r = currentRequest;
    		
    		if (AudioDeviceQuirks.hasFlag(2L)) {
        		synchronized (r.chunkList) {
        			r.chunkList.clear();
        		}
    		}
    		final StreamListener listener = prepareListener;
    		if (listener != null) {
	    		listener.onEventWithCode(result);
	    	}
    		r.markPaused();
    	}
    }
    
    public void notifyBufferingStart(int sourceHandle) {
        AudioLogger.instance.debug("Streamer", "notifyBufferingInitiation handle=" + sourceHandle);

        if (isCurrentHandle(sourceHandle)) {
            final StreamListener listener = bufferingListener;
            if (listener != null)
                listener.onEvent();
        }
    }

    public void notifySeekComplete(int sourceHandle) {
        AudioLogger.instance.debug("Streamer", "notifySeekComplete handle=" + sourceHandle);

        if (isCurrentHandle(sourceHandle)) {
            final StreamListener listener = seekListener;
            if (listener != null)
                listener.onEvent();
        }
    }

    /**
     * Notifies the listener first, then stops the player and the stream. Events for other handles
     * are ignored. The player is stopped only while the stream is still current: the listener may
     * have started the next one (autopop).
     */
    public void notifyCompletion(int sourceHandle, int result) {
		AudioLogger.instance.debug("Streamer", "notifyCompletion handle=" + sourceHandle + " reason" + result);
    	if (isCurrentHandle(sourceHandle)) {
    		final StreamListener listener = completionListener;
    		if (listener != null) {
    			listener.onEventWithCode(result);
    		}
    		if (isCurrentHandle(sourceHandle) && getPlayer() != null) {
    			getPlayer().stop();
    		}
    		stopStream(sourceHandle);
    	}
    }

    /**
     * Runs the error listener with the reason, then stops the player and the stream; events for
     * other handles are ignored. Unlike notifyCompletion, it does not recheck the handle after the
     * listener, so the player stopped is whichever one is current then.
     */
    public void notifyError(int sourceHandle,int reason) {
		AudioLogger.instance.debug("Streamer", "notifyError handle=" + sourceHandle + " reason" + reason);
    	if (isCurrentHandle(sourceHandle)) {
    		final StreamListener listener = errorListener;
    		if (listener != null) {
	    		listener.onEventWithCode(reason);
	    	}
    		if (getPlayer() != null) {
	    		getPlayer().stop();
	    	}
    		stopStream(sourceHandle);
    	}
    }

    /**
     * Checks the current request first, then scans the queue by handle; returns null when no
     * request has that handle.
     */
    private Player findPlayer(int sourceHandle) {
    	final PlayerContext current = currentRequest;
    	if (current != null && sourceHandle == current.getSourceHandle()) {
    		return currentRequest.getPlayer();
    	}
    	
		for (PlayerContext r : requestQueue) {
			if (r.getSourceHandle() == sourceHandle) {
				return r.getPlayer();
			}
		}
		return null;
    }
    
    private Player getPlayer() {
    	final PlayerContext r = currentRequest;
    	if (r == null) {
    		return null;
    	}
    	return findPlayer(r.getSourceHandle());
    }
    
    private boolean hasPlayer(int sourceHandle) {
    	return findPlayer(sourceHandle) != null;
    }

    public boolean isCurrentHandle(int sourceHandle) {
    	final PlayerContext r = currentRequest;
    	return r != null && r.getSourceHandle() == sourceHandle;
    }

    public Context getContext() {
    	return context;
    }
    
    /**
     * Synchronized so that state changes from both worker threads and from callers happen one at a
     * time. Returns the previous state and refuses to move CANCELED to PLAYING, so a late start
     * cannot overwrite a cancel.
     */
    private synchronized int setStreamerState(int state) {
		AudioLogger.instance.debug("Streamer", "setStreamerState:" + state);
		AudioLogger.instance.debug("Streamer", "current state=" + this.state);

    	int olds = this.state;
    	if (olds == STREAMER_CANCELED && state == STREAMER_PLAYING) {
    		return olds;
    	}
    	this.state = state;
		AudioLogger.instance.debug("Streamer", "new state=" + this.state);
    	return olds;
    }
    
    /**
     * Returns the next chunk for request, or null once the request is no longer current, is
     * finished, or the wait is interrupted. A cancelled or finished request with an empty queue
     * also ends the loop, but a chunk taken just as the queue emptied is still returned. Blocking
     * mode loops until data arrives.
     */
    public byte[] readStreamData(final PlayerContext request, boolean blocking) {
    	int count = 0;
    	byte[] data = null;
    	while (true) {
	    	// note:stopCurrent() also changes state of PlayerContext
	    	if (currentRequest != request) {
	    		AudioLogger.instance.debug("Streamer", "getStreamingData returns null:currentRequest != request");
	    		return null; // if this is already done
	    	}
	    	if (request.isFinished()) {
	    		AudioLogger.instance.debug("Streamer", "request canceled");
	    		return null; // if this is already done
	    	}
	    	
    		synchronized (request.chunkQueue) {
    			data = request.chunkQueue.poll();
    			if (data == null) {
	    			try {
	    				// The 100 ms timeout limits how long a missed notify can delay the checks
	    				// at the top of the loop.
	    				request.chunkQueue.wait(100);
	    			} catch (InterruptedException e) {
	            		AudioLogger.instance.debug("Streamer", "getStreamingData interrupted");
	    				break;
	    			}
    			}
    		}
    		if ((request.isCancelled() || request.isFinished()) && request.chunkQueue.size() == 0) {
        		AudioLogger.instance.debug("Streamer", "getStreamingData returns null:streamingCompleted");
    			break;
    		}
    		
        	if (!blocking) {
	        	// count++ > 50 is false for counts 0 to 50, so a non-blocking call ends by its
	        	// 52nd pass.
	        	if (count++ > 50) {
	        		break;
	        	}
        	}
        	if (data != null) {
        		break;
        	}
    	}
    	return data;
	}
    
    /**
     * While the current player is buffering, the call goes straight to that player, even with a
     * null streamInfo, and its result is returned. Otherwise the URL is queued through openStream
     * and 110 is returned once a handle is assigned. It returns -1 if openStream refuses, for
     * example while the streamer is STARTING.
     */
    public int play(StreamInfo streamInfo, int startPos) {
        int handle;
        synchronized (this) {
            AudioLogger.instance.debug("Streamer", "play() startPos=" + startPos + " ThreadID=" + Thread.currentThread().getId());
            if (hasCurrentRequest() && getPlayer().isBuffering()) {
				int result = getPlayer().play(streamInfo, startPos);
				return result;
            }
            if (streamInfo == null) {
            	return -1;
            }
            handle = openStream(streamInfo.getStreamData().getUrl(), startPos);
        }
        if (handle >= 0) {
        	return 110;
        }
		return -1;
    }
    
    public synchronized int seek(int newpos, boolean play) {
        AudioLogger.instance.debug("Streamer", "seek() newpos=" + newpos + " waitBuffering=" + play);
		int result = -1;
		if (hasCurrentRequest()) {
			result = getPlayer().seek(newpos, play);
			// A seek result of 300 from the player tears the whole request down through
			// stopCurrent.
			if (result == 300) {
				stopCurrent();
			}
		}
		return result;
    }
    
    public synchronized int pause() {
        AudioLogger.instance.debug("Streamer", "pause() ThreadID=" + Thread.currentThread().getId());
		int result = -1;
		if (hasCurrentRequest()) {
			result = getPlayer().pause();
		}
		return result;
    }
    
    /**
     * Cancels the stream and stops the player, then waits until FeedThread sets handoffFlag to 0.
     * wait(10) releases this object's monitor, so other synchronized calls can run during the
     * wait.
     */
    public synchronized void stop(int handle) {
        AudioLogger.instance.debug("Streamer", "stop() ThreadID=" + Thread.currentThread().getId());
        if (currentRequest != null) {
	        stopStream(handle);
			if (hasCurrentRequest()) {
				getPlayer().stop();
			}
	        while(handoffFlag == 1) {
	        	try {
					wait(10);
				} catch (InterruptedException e) {
				}
	        }
        }
    }
    
    /**
     * False unless handle belongs to the current request and that request has a player; the
     * player's own flag then decides.
     */
    public boolean isPlaying(int handle) {
    	if (isCurrentHandle(handle) && hasCurrentRequest()) {
    		return getPlayer().isPlaying();
    	} else {
    		return false;
    	}
    }
    
    public synchronized void setVolume(float left, float right) {
    	if (hasCurrentRequest()) {
    		getPlayer().setVolume(left, right);
    	}
    }

    /**
     * Clears currentRequest only after stop(int) returns, while holding stateLock.
     */
    public synchronized void stopCurrent() {
    	synchronized (stateLock) {
    		final PlayerContext r = currentRequest;
    		if (r == null) {
    			return;
    		}
    		stop(r.getSourceHandle());
    		currentRequest = null;
    	}
    }
    
    public byte[][] fetchMetadata(String[] urls) {
    	PlayerContext current = currentRequest;
    	if (current != null) {
    		AudioFormatNames.codecName(current.getCodec());
    		AudioFormatNames.protocolName(currentRequest.getProtocolType());
    	}
    	
    	
        return UIEStreamerGetMetadata();
    }
    
    /**
     * Copies position, length and buffered length from the current player's source, or sets all
     * three to 0 when there is no current request.
     */
    public synchronized void fillPlayInfo(StreamInfo playInfo) {
    	if (hasCurrentRequest()) {
			StreamInfo info = getPlayer().getSource();
			playInfo.setPosition(info.getPosition());
			playInfo.setLength(info.getLength());
			playInfo.setBufferedLength(info.getBufferedLength());
    	} else {
    		playInfo.setPosition(0);
    		playInfo.setBufferedLength(0);
    		playInfo.setLength(0);
    	}
    }

    public int getLastResult() {
    	return lastResult;
    }
    
    /**
     * Runs on PlaybackThread. It marks the streamer WAITING and polls the queue, sleeping up to
     * 100 ms on requestLock after each empty poll. It then marks the streamer STARTING and sets
     * the request as currentRequest.
     */
    private PlayerContext takeNextRequest() {
		AudioLogger.instance.debug("Streamer", "getRequest");
    	PlayerContext r;
    	
    	setStreamerState(STREAMER_WAITING);
		while (true) {
			r = requestQueue.poll();
			if (r == null) {
				synchronized (requestLock) {
					try {
						requestLock.wait(100);
					} catch (InterruptedException e) {
					}
				}
			}
			if (r != null)
				break;
		}
		setStreamerState(STREAMER_STARTING);
		currentRequest = r;
		AudioLogger.instance.debug("Streamer", "worker thread found a new request handle=" + r.getSourceHandle());
		return r;
	}
   
    /**
     * Queues a new PlayerContext with a fresh handle and returns that handle. It returns -1 for a
     * null URL, or when the streamer is STARTING or PLAYING, in which case nothing is queued.
     */
    public int openStream(final String url, int startPos) {
		AudioLogger.instance.debug("Streamer", "playStream");
    	int handle = -1;
    	if (url == null) {
    		AudioLogger.instance.debug("Streamer", "url empty");
    		return -1;
    	}
    	synchronized (this) {
	    	int state = getState();
	    	switch (state) {
	    	case STREAMER_STARTING:
	    	case STREAMER_PLAYING:
	    		break;
	    	case STREAMER_WAITING:
	    	case STREAMER_TERMINATING:
	    	case STREAMER_CANCELED:
	    		// queue the request
	    		final PlayerContext r = new PlayerContext(this, url, PlayerContext.nextHandle(), startPos);
	    		requestQueue.add(r);
	    		AudioLogger.instance.debug("Streamer", "url:" + url);
		    	// Wakes PlaybackThread if it is sleeping in takeNextRequest, so the request is
		    	// taken without waiting out the 100 ms poll.
		    	synchronized (requestLock) {
		    		requestLock.notify();
		    	}
	    		handle = r.getSourceHandle();
	    	}    		
    	}
		AudioLogger.instance.debug("Streamer", "playStream return:" + handle);
    	return handle;
	}
    
	/**
	 * Each call replaces the shared static Context with the one passed in; the instance returned
	 * is the one created during class loading.
	 */
	public static Streamer getInstance(Context context) {
		Streamer.context = context;
		return instance;
	}

    /**
     * Listeners are plain fields: each event method copies its field to a local and checks it for
     * null, so setting null turns that event off.
     */
    public void setPrepareListener(StreamListener l) {
    	prepareListener = l;
    }

    public void setErrorListener(StreamListener l) {
    	errorListener = l;
    }
    
    public void setCompletionListener(StreamListener l) {
    	completionListener = l;
    }

    public void setSeekListener(StreamListener l) {
    	seekListener = l;
    }

    public void setBufferingListener(StreamListener l) {
        bufferingListener = l;
    }

}

package dalvavan.library.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalvavan.library.audio.MediaFileParser.ID3V2Header;
import dalvavan.library.audio.MediaFileParser.MediaFileInfo;
import dalvavan.library.audio.MediaFileParser.MediaFileParser;

public final class UIEStreamerProxy {

  private static final String TAG = "UIEStreamerProxy";

  private static final int STREAMER_RESULT_COMPLETED  = -1;
  private static final int STREAMER_RESULT_ERROR      = 1;
  private static final int STREAMER_RESULT_STOPPED    = 0;
  private static final int STREAMER_RESULT_HLS_DETECTED  = -2;

  private static final int STREAMER_WAITING           = 0;
  private static final int STREAMER_STARTING          = 1;
  private static final int STREAMER_PLAYING           = 2;
  private static final int STREAMER_TERMINATING      = 3;
  private static final int STREAMER_CANCELED          = 4;

  private static UIEStreamerProxy instance;
  private static UIEMediaPlayer uieMedia = null;
  private static Context mContext;
  private static String[] buildConf;
  private static int MEDIAPLAYER_CONNECTION_TIMEOUT_IN_MSEC = 180;
  private static int MEDIAPLAYER_READ_TIMEOUT_IN_MSEC = 150;

  /* singleton class, constructor shouldn't be called */
  private UIEStreamerProxy() {
    /* this is a singleton class, constructor shouldn't be called */

    // start worker thread, this thread will execute UIEStreamerPlay()
    // for current request handle.
    streamerThread.start();

    // start HTTP server thread, this thread handles data feed for mediaplayer
    // and usually access UIEStreamerProxy's public method from this thread.
    httpServerThread = new HTTPServerThread(this);
    httpServerThread.start();
  }

  private static class PlayRequest {
    private String[] urls;
    private int handle;
    private int msecStartPos;
    private boolean fDirectUrlPlay;
    private boolean fCanceled;

    PlayRequest(String[] requestUrls, int requestHandle, int startPos) {
      urls = requestUrls;
      handle = requestHandle;
      msecStartPos = startPos;
      fDirectUrlPlay = false;
      fCanceled = false;
      // Each request owns its queue, so native data for a replaced request cannot reach the new
      // one.
      mStreamingDataQueue = new ConcurrentLinkedQueue<byte[]>();
      // Property 2 enables the resend cache and the reconnect retries. Without it,
      // mStreamingDataCache stays null and must not be locked.
      if (DeviceProperties.getProperty(2L)) {
        mStreamingDataCache = new ArrayList<byte[]>();
      }
    }

    private boolean isDirectUrlPlay() {
      return fDirectUrlPlay;
    }
    private void setDirectUrlPlay(boolean f) {
      fDirectUrlPlay = f;
      Log.d(TAG,"fDirectUrlPlay="+f);
    }
    private int contentSize;
    private String url;
    private int streamNumber;
    private int codec;
    private int protocolType;
    private int channels;
    private int samples;
    private boolean fStreamerInfoAvailable = false;

    private int mStreamingDataTotalSize = 0;

    private boolean fStreamingCompleted = false;

    private boolean fPrepared = false;

    private Queue<byte[]> mStreamingDataQueue = null;

    private ArrayList<byte[]> mStreamingDataCache = null;

    private static int streamerHandleSequence = 0;
    private static final int A_POSITIVE_NUMBER = 0xFFFF;
    public static int getNextHandleSequence() {
      // Handles wrap from 0xFFFE back to 1, so they stay positive and never hit 0, which
      // StreamStop reads as the current request.
      streamerHandleSequence++;
      if (streamerHandleSequence >= A_POSITIVE_NUMBER) {
        streamerHandleSequence = 1;
      }
      return streamerHandleSequence;
    }
  }

  private int streamerState = STREAMER_WAITING;
  private int LastResult = STREAMER_RESULT_STOPPED;

  private PlayRequest mRequestCurrent = null;
  private Queue<PlayRequest> requestQueue = new ConcurrentLinkedQueue<PlayRequest>();
  private UIEStreamerThread streamerThread = new UIEStreamerThread(this);
  private HTTPServerThread httpServerThread = null;

  public static UIEStreamerProxy getInstance(UIEMediaPlayer media, Context context) {
    uieMedia = media;
    mContext = context;
    return instance;
  }

  static{
    try {
      System.loadLibrary("wma10dec");
    } catch(java.lang.UnsatisfiedLinkError e) {
      Log.i(TAG,"libwma10dec.so is not loaded");
    }
    // The native library must load before the singleton is built. The decoder library is optional,
    // but a failure to load this one stops class initialization.
    System.loadLibrary("UIEStreamer");
    instance = new UIEStreamerProxy();
    buildConf = instance.UIEStreamerBuildConfiguration();
    Log.d(TAG, "UIEStreamer Build Configuration:");
    for (String entry : buildConf) {
      Log.d(TAG, "    " + entry);
    }
    // Presumably this reads device properties once, before any play request.
    DeviceProperties.getProperty(0L);
  }

  public void notifyPrepared(int handle) {
    Log.d(TAG,"notifyPrepared handle="+handle);
    if (isCurrentRequest(handle)) {
      PlayRequest request = mRequestCurrent;
      if (DeviceProperties.getProperty(2L)) {
        // discard cache
        synchronized (request.mStreamingDataCache) {
          request.mStreamingDataCache.clear();
        }
      }
      request.fPrepared = true;
    }
  }
  private boolean isCurrentRequest(int handle) {
    return ( mRequestCurrent != null && mRequestCurrent.handle == handle);
  }

  // request the streamer to play music
  // returns request handle, or -1 if the request is not accepted
  public int StreamPlay(String[] urls, int msecStartPos) {
    Log.d(TAG, "StreamPlay");
    int result = -1;
    if (urls.length == 0) {
      Log.d(TAG, "urls empty");
    } else {
      synchronized(this) {
        switch(getStreamerState()) {
        // A new play is accepted only when the worker is idle, stopping or canceled. While it is
        // STARTING or PLAYING, -1 is returned.
        case STREAMER_WAITING:
        case STREAMER_TERMINATING:
        case STREAMER_CANCELED:
          PlayRequest request = new PlayRequest(urls, PlayRequest.getNextHandleSequence(), msecStartPos);
          requestQueue.add(request);
          for (String url : urls) {
            Log.d(TAG, "url:" + url);
          }

          // wake up worker thread
          notify();
          result = request.handle;
          break;
        case STREAMER_STARTING:
        case STREAMER_PLAYING:
        default:
          result = -1;
          break;
        }
      }
      Log.d(TAG, "StreamPlay return:"+result);
    }
    return result;
  }

  public String[] info() {
    int[] si = UIEStreamerInfo();
    String[] ret = new String[2];
    if ( si[0] == 0 ) {
      ret[0] = UIEStreamInfo.getCodecString( si[2] );
      ret[1] = UIEStreamInfo.getProtocolString( si[4] );
    } else {
      ret[0] = ""; ret[1] = "";
    }
    Log.d(TAG,"UIEStreamerProxy.info codec="+ret[0]+" type="+ret[1]);
    return ret;
  }

  /**
   * StreamStop() will stop PlayRequest which is specified by handle
   */
  public void StreamStop(int handle) {
    Log.d(TAG, "StreamStop:" + handle);
    if (mRequestCurrent == null) {
       Log.d(TAG, "StreamStop found no request");
    } else {
       synchronized(mRequestCurrent) {
         // A handle of 0 means the current request.
         if (handle == 0) {
           handle = mRequestCurrent.handle;
         }
         switch(getStreamerState()) {
         case STREAMER_WAITING:
         case STREAMER_TERMINATING:
         case STREAMER_CANCELED:

           // discard request in request queue
           PlayRequest request = requestQueue.peek();
           // Only the head of the queue is checked. A matching request further back is left
           // queued.
           if(request != null && handle == request.handle) {
             requestQueue.poll();
           }

           // if current request is specified by handle, cancel it
           if ( isCurrentRequest(handle)) {
             mRequestCurrent.fCanceled = true;
           }
           setStreamerState(STREAMER_CANCELED);
           break;
         case STREAMER_STARTING:

           // if current request is specified by handle, cancel it
           if (isCurrentRequest(handle)) {
             mRequestCurrent.fCanceled = true;
             setStreamerState(STREAMER_CANCELED);
           }
           break;
         case STREAMER_PLAYING:

           // if current request is specified by handle, cancel it
           if (isCurrentRequest(handle)) {
             setStreamerState(STREAMER_CANCELED);
              Log.d(TAG, "calling UIEStreamerStop");
             mRequestCurrent.fCanceled = true;
             UIEStreamerStop();
           }
           break;
         }
       }
    }
  }

  public int getLastResult() {
    return LastResult;
  }

  public byte[][] getStreamMetadata() {
    return UIEStreamerGetMetadata();
  }

  private synchronized int setStreamerState(int newState) {
    Log.d(TAG,"setStreamerState:"+newState);
    Log.d(TAG, "current state="+streamerState);
    int previous = streamerState;

    // if canceled, you are not allowed to change state back to playing
    if (! (previous == STREAMER_CANCELED && newState == STREAMER_PLAYING)) {
      previous = streamerState;
      streamerState = newState;
      Log.d(TAG, "new state="+streamerState);
    }
    return previous;
  }

  private int getStreamerState() {
    return streamerState;
  }


  /* called from native code */

  private boolean putStreamingData(byte[] data, boolean fCompleted ) {

    // This assumes mRequestCurrent is non-null whenever native code delivers data.
    synchronized(mRequestCurrent.mStreamingDataQueue) {
      mRequestCurrent.mStreamingDataTotalSize += data.length;
      mRequestCurrent.mStreamingDataQueue.add(data);
      if (fCompleted) {
        mRequestCurrent.fStreamingCompleted = true;
        Log.d(TAG, "putStreamingData fStreamingCompleted="+true);
      }
      // This wakes getStreamingData waiting on the same queue monitor.
      mRequestCurrent.mStreamingDataQueue.notify();
    }

    return true;
  }

  private int setStreamerInfo(int[] si, String streamerurl)
  {
    Log.d(TAG,"setStreamerInfo called");
    if (mRequestCurrent != null) {
      PlayRequest r = mRequestCurrent;
      r.url = streamerurl;
      r.codec = si[2];
      r.streamNumber = si[3];
      r.protocolType = si[4];
      r.channels = si[5];
      r.samples = si[7];
      r.contentSize = si[8];
      r.fStreamerInfoAvailable = true;
      Log.d(TAG,"url="+r.url);
      Log.d(TAG,"codec="+r.codec);
      Log.d(TAG,"channels="+r.channels);
      Log.d(TAG,"samples="+r.samples);
      Log.d(TAG,"contentSize="+r.contentSize);
    }
    return 0;
  }

  // blocking method for getting streaming data.
  // UIEStreamerProxy.StreamStop() will cancel this method's execution
  private byte[] getStreamingData(PlayRequest request) {

    // if the request is canceled or is no longer the current one,
    // this method returns null so that the calling thread just terminates.
    //
    byte[] data = null;
    // This loop runs only while the request is still current. If it is replaced by another
    // request, the method returns null, even when data is queued.
    while (mRequestCurrent == request) {
      if (request.fCanceled) {
        Log.d(TAG, "request canceled");
        return data;
      }
      synchronized(request.mStreamingDataQueue) {
        data = request.mStreamingDataQueue.poll();
        if(data == null) {
          try {
            // The 100 ms timed wait lets the loop re-check cancellation and replacement, even when
            // no notify arrives.
            request.mStreamingDataQueue.wait(100);
          } catch(InterruptedException e) {
            Log.d(TAG,"getStreamingData interrupted");
            return data;
          }
        }
      }

      // queue exhausted, and streaming completed?
      if(request.fStreamingCompleted && request.mStreamingDataQueue.size() == 0) {
        Log.d(TAG, "getStreamingData returns null:streamingCompleted");
        return data;
      }

      // got data?
      if(data != null) {
        return data;
      }
    }

    Log.d(TAG, "getStreamingData returns null:mRequestCurrent != request");

    return data;
  }

  /**
   * waitForRequest() let caller wait for a new PlayRequest to be issued.
   * On call, aRequest is a parameter to specify which PlayRequest should be
   * NOT returned because it is a PlayRequest caled caller is already handling.
   * It is also possible to pass aRequest=null, when caller want to wait
   * for a new PlayRequest.
   *
   * @see UIEStreamerProxy.getRequest
   *
   * @param aRequest PlayRequest which should be NOT returned.
   * @return PlayRequest which is different from aRequest
   */
  private PlayRequest waitForRequest(PlayRequest aRequest) {
    PlayRequest request = null;
    synchronized(streamerThread) {
      // This polls every 50 ms until the current request differs from the one the caller has just
      // finished. The same request is never returned twice in a row.
      while(((request = mRequestCurrent) == null || request == aRequest)) {
        try {
          streamerThread.wait(50);
        } catch(InterruptedException e) {

          // null
        }
      }
      Log.d(TAG,"HTTP server thread found a new request handle="+request.handle);
    }
    return request;
  }

  /**
   * getRequest() let caller wait for a new PlayRequest to be issued.
   * This method is called in the work thread to get new PlayRequest from request queue.
   * If there is no PlayRequest in the request queue, the caller (worker thread) will be
   * suspended by wait().
   * This method, when it got PlayRequest from request queue, set instance property mRequestCurrent,
   * which can be initially null when this method is called.
   * You can see UIEStreamerProxy.waitForRequest to see how the newly issued mRequestCurrent is used.
   *
   * @see UIEStreamerProxy.waitForRequest
   *
   * @return PlayRequest drawn from request queue.  It could never return null.
   */
  private PlayRequest getRequest() {
    PlayRequest request;
    Log.d(TAG,"getRequest");
    synchronized(this) {

      while(true) {
        Log.d(TAG, "getting new request from the queue");
        // A request that was polled skips the wait. A wakeup with an empty queue loops back, and
        // the state is set to WAITING again.
        if ((request = requestQueue.poll() ) == null) {
          setStreamerState(STREAMER_WAITING);
          Log.d(TAG, "request queue empty:worker thread is being suspended");
          try {
            wait();
          } catch(InterruptedException e) {
            // null
          }
        }

        // hmm if still null, woke up by spurious wakeup?
        if (request == null) {
          continue;
        } else {
          // The state is set to STARTING before mRequestCurrent is published, so StreamPlay
          // rejects new requests until this one is running or has been canceled.
          setStreamerState(STREAMER_STARTING);
          mRequestCurrent = request;
          break;
        }
      }
    }
    Log.d(TAG,"worker thread found a new request handle="+request.handle);
    return request;
  }

  public native String[] UIEStreamerBuildConfiguration();
  public native int UIEStreamerPlay(String[] urls);
  public native int UIEStreamerStop();
  public native int[] UIEStreamerInfo();
  public native String UIEStreamerGetStreamUrlString();
  public native byte[][] UIEStreamerGetMetadata();

  /**
   * This is worker thread.  This thread runs continiously until process
   * ends.  It is allocated singletonly during UIEStreamerProxy's
   * initialization.
   * This thread draws request from request queue, and run UIEStreamerPlay()
   * for the request, which let the UIEStreamer retrieve streaming data into
   * the buffer for PlayRequest, which will be used by HTTP server thread
   * to feed mediaplayer.
   */
  private class UIEStreamerThread extends Thread {
    private UIEStreamerProxy mUIEStreamer = null;

    public UIEStreamerThread(UIEStreamerProxy streamer) {
      mUIEStreamer = streamer;
      Log.d(TAG, "UIEStreamer Worker Thread created");
    }

    public void run() {
      Log.d(TAG, "worker thread START");
      while(true) {

        PlayRequest request = mUIEStreamer.getRequest();

        // wake up the HTTP server thread waiting in waitForRequest()
        synchronized(this) {
          // This lock is the same streamerThread monitor that waitForRequest waits on.
          this.notify();
        }

        // call native method UIEStreamerPlay
        // In the following process, this thread can be interrupted by StreamStop()
        int result = STREAMER_RESULT_ERROR;
        // The request is skipped without calling native play if it was canceled, or replaced,
        // between being dequeued and this point.
        if ( mUIEStreamer.getStreamerState() != STREAMER_CANCELED && mRequestCurrent == request && ! request.fCanceled) {
          result = mUIEStreamer.UIEStreamerPlay(request.urls);
          NativeHeapDebug.log("after UIEStreamerPlay(size,allocated,free)");
        } // otherwise the request has been canceled
        Log.d(TAG, "finished playing result="+result+" handle="+request.handle);
        LastResult = result;
        // A negative result such as COMPLETED or HLS_DETECTED does not trigger this callback.
        // Direct-URL playback hands the stopped callback over to the player path.
        if (result >= 0 && !request.isDirectUrlPlay()) {    // stopped or error (direct URL play is an exception)
          request.fCanceled = true;
          uieMedia.onUIEStreamerStopped( request.handle, result );
        }

        // wake up the HTTP server thread waiting in getStreamingData()
        synchronized(request.mStreamingDataQueue) {
          request.mStreamingDataQueue.notify();
        }
      }
    }
  }  // private class UIEStreamerThread

  /**
   * this is a thread for handling HTTP server requests from MediaPlayer
   */
  private class HTTPServerThread extends Thread {

    private int mPort;
    private String TAG = "UIEStreamerHTTPServerThread";
    private Socket mSocket = null;
    private OutputStream mOutput = null;
    private InputStream mInput = null;
    private ServerSocket mServerSocket = null;

    private static final int kUIESuccess = 0;
    private static final int kUIEPlaybackError = 6;

    private UIEStreamerProxy mUIEStreamer;
    private final int INPUT_BUFFER_SIZE = 4096;
    private byte[] mInputBuffer = null;

    private Pattern mGetPattern;
    private Pattern mHeadPattern;


    /**
     * HTTP server thread gets a start up information, which should be passed
     * as a parameter to constructor.
     */
    public HTTPServerThread(UIEStreamerProxy streamerProxy) {
      mUIEStreamer = streamerProxy;
      mInputBuffer = new byte[INPUT_BUFFER_SIZE];
      // The GET pattern is anchored at the start of the header. The HEAD pattern is not anchored
      // and can match anywhere in the text.
      mGetPattern = Pattern.compile("^[Gg][Ee][Tt]\\s+/(\\d+)\\s");
      mHeadPattern = Pattern.compile("[Hh][Ee][Aa][Dd]\\s+/(\\d+)\\s");
    }

    public String getUri(int handle) {
      return new String("http://127.0.0.1:" + mPort +"/"+handle);
    }

    public boolean isMediaplayerConnected() {
      return (mSocket != null);
    }


    private boolean initHttpServer() {
      boolean result = true;

      try{
        if ( mServerSocket != null ) mServerSocket.close();
        // Binding to port 0 on loopback only lets the system pick a free port, which getUri then
        // embeds.
        mServerSocket = new ServerSocket( 0, 0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1} ));
        mPort = mServerSocket.getLocalPort();
        mServerSocket.setReuseAddress(true);
        mServerSocket.setSoTimeout(MEDIAPLAYER_CONNECTION_TIMEOUT_IN_MSEC);
      } catch( IOException e ) {
        Log.e( TAG, "IOException in initHTTPServer" );
        mServerSocket = null;
        result = false;
      }

      return result;
    }

    private void cleanupSocket() {

      try { if (mInput != null) mInput.close(); } catch(IOException e) {}
      try { if (mOutput != null) mOutput.close(); } catch(IOException e) {}
      try { if (mSocket != null) mSocket.close(); } catch(IOException e) {}

      mInput = null; mOutput = null; mSocket = null;
    }


    private boolean parseRequest(String requestHeader, Pattern p, int expectedHandle) {
      boolean success = true;
      Matcher m = p.matcher(requestHeader);
      int handle = 0;
      if (m.find()) {
        String s = m.group(1);
        if (s != null) {
          try {
            handle = Integer.parseInt(s);
          } catch(NumberFormatException e) {}
        }

        // A missing or unparsable number leaves the handle at 0, which never equals a real handle
        // because handles start at 1.
        if (handle == expectedHandle) {
          return success;
        }
      }
      success = false;
      return success;
    }


    /**
     * connectClient method waits for mediaplayer to connect and send
     * a GET request for the handle of the given request.
     */
    private boolean connectClient(PlayRequest request) {
      boolean result = false;
      Log.d(TAG,"connectClient() request.handle="+request.handle);

      // check if there is a request which receives streaming data from server to mediaplayer
      for (int retrycounter = 0; retrycounter < 10; retrycounter++) {
        Log.d(TAG,"connectClient retrycounter="+(retrycounter+1));// for debug
        cleanupSocket();

        // request can be canceled by StreamStop() or replaced by a new request
        if (request.fCanceled || mUIEStreamer.mRequestCurrent != request) { // canceled!
          Log.d(TAG,"connectClient canceled");
          break;
        }

        try {
          // wait for the client to connect
          mServerSocket.setSoTimeout(MEDIAPLAYER_CONNECTION_TIMEOUT_IN_MSEC);
          mSocket = mServerSocket.accept();

          Log.d(TAG,"connectClient MediaPlayer connected");
          mSocket.setSoTimeout(MEDIAPLAYER_READ_TIMEOUT_IN_MSEC);
          mInput = mSocket.getInputStream();
          mOutput = mSocket.getOutputStream();
          String requestHeader = null;

          // get the request from media player
          int bytesRead = mInput.read( mInputBuffer, 0, INPUT_BUFFER_SIZE );

          if (bytesRead > 0) {
            requestHeader = new String(mInputBuffer,0,bytesRead,"iso8859-1");
            Log.d(TAG,"got requestHeader from mediaplayer:");
            Log.d(TAG, requestHeader);
          } else {
            Log.d(TAG,"media player socket error or closed()");
          }

          // parse the request to get handle pair and check if it is GET request
          if (requestHeader != null && requestHeader.indexOf("\r\n\r\n") > 0) {
            if (parseRequest(requestHeader, mGetPattern, request.handle)) {
              Log.d(TAG,"connectClient valid GET request");
              result = true;
              break;
            } else if(DeviceProperties.getProperty(4L)) {
              if (parseRequest(requestHeader, mHeadPattern, request.handle)) {
                // mediaplayer send HEAD request, send back 200OK
                byte[] data = "HTTP/1.0 200 OK\r\n\r\n".getBytes("iso8859-1");
                mOutput.write(data);
                mOutput.flush();
              }
            } else {
              Log.d(TAG,"invalid request from mediaplayer");
            }
          }
        } catch( IOException e ) {

          Log.d(TAG,"IOException while getting connected with media player");

          if (DeviceProperties.getProperty(2L)
              && ! request.fCanceled    // if the request is already canceled, don't try to re-connet
              && mUIEStreamer.mRequestCurrent == request  // same reason as above
              ) {

            // wait a bit before retrying
            try { Thread.sleep(500); } catch( InterruptedException ex ){}
            continue;

          } else {
            cleanupSocket();
            break;
          }
        }
      }

      // A socket left open after a HEAD reply or an invalid request still counts as connected
      // here.
      if ( mSocket != null ) result = true;
      return result;
    }


    /**
     *
     * returns bytes in ISO8859-1
     *
     */
    private byte[] generateResponseHeaders(int codec, int contentlength) {
      StringBuffer sb = new StringBuffer();
      sb.append("HTTP/1.0 200 OK\r\n");
      sb.append("Cache-Control: no-cache\r\n");
      sb.append("Pragma: no-cache\r\n");
      sb.append("Accept-Ranges: none\r\n");
      String mtype = UIEStreamInfo.getContentTypeString(codec);
      if (mtype != null) {
        sb.append("Content-Type: " + mtype + "\r\n");
      }
      if (contentlength > 0) {
        sb.append("Content-Length: " + contentlength + "\r\n");
      }
      sb.append( "\r\n" );
      byte[] result;
      try {
        result = sb.toString().getBytes("iso8859-1");
      } catch(UnsupportedEncodingException e) {
        result = sb.toString().getBytes();
      }
      return result;
    }

    /**
     * this method sends HTTP data (wrapping UIE raw data) to mediaplayer,
     * until the streaming reaches end.
     */
    private boolean media_player_loop(final PlayRequest request, byte[] first_data, int codec) {
      int retrycounter = 0;
      byte[] data = null;
      boolean result = true;
      boolean hasSentContentLengthHeader = false;

      Log.d(TAG,"using mediaplayer to play");

      // give a bit of time to generate response
      new Timer().schedule(
          new TimerTask() {
            @Override
            public void run() {
              uieMedia.prepare(getUri( request.handle ), request.handle);
            }
          },
          20
          );

      Log.d(TAG, "entering to the streaming data feed loop");
      data = first_data;

      // feed data to media player
      while (! request.fCanceled) {
        try {

          // if media player is not connected, connect
          if ( ! isMediaplayerConnected()) {
            Log.d(TAG,"media_player_loop retrycounter="+retrycounter);
            // There are at most 20 reconnects over the life of the loop, and each reconnect calls
            // connectClient with its own 10 tries.
            if (++retrycounter > 20) {
              Log.d(TAG,"media_player_loop too gave up to connect client");
              result = false;
              break;
            }
            if (! connectClient(request)) {
              Log.d(TAG,"failed to connect with mediaplayer");
              result = false;
              break;
            }

            int contentlength = 0;
            // Content-Length is sent only if streaming had already completed by the time of the
            // connect. Otherwise the body is sent without a length.
            if (request.fStreamingCompleted) {
              contentlength = request.mStreamingDataTotalSize;
            }

            // send HTTP header
            byte [] responseHeaders = generateResponseHeaders(codec, contentlength);
            mOutput.write(responseHeaders);
            Log.d(TAG, new String(responseHeaders));

            if (contentlength > 0) hasSentContentLengthHeader = true;

            if (DeviceProperties.getProperty(2L)) {
              // if streamer has feed data into cache, pump them into mediaplayer
              synchronized(request.mStreamingDataCache) {
                if(request.mStreamingDataCache.size() > 0) {
                  Log.d(TAG,"sending cached streaming data");
                  // After a reconnect, every chunk sent before prepare is replayed, so the player
                  // receives the stream from its start.
                  for (byte[] d : request.mStreamingDataCache) {
                    mOutput.write(d);
                  }
                } // have mStreamingDataCache contents
              } // synchronized
            }

            // got streaming data from streamer?
            if (data == null) break;
          }

          // write data to media player socket
          if (data != null) {

            mOutput.write(data, 0, data.length);

          }

          // Chunks are cached until prepared, including the current one, so a reconnect can resend
          // them.
          if (DeviceProperties.getProperty(2L)) {
            if ( ! request.fPrepared ) {
              // store data in cache in case of failure and we need to resend
              synchronized(request.mStreamingDataCache) {
                request.mStreamingDataCache.add(data);
              }
            }
          }
        }

        catch(IOException e) {
          Log.d(TAG,"exception while sending data to media player socket");

          if (DeviceProperties.getProperty(2L)
              && mUIEStreamer.isCurrentRequest(request.handle)) {
            Log.d(TAG,"retry connect");
            cleanupSocket();
            continue;
          } else {
            Log.d(TAG, "leaving media_player_loop");
            result = false;
            break;
          }
        }
        data = mUIEStreamer.getStreamingData(request);
        if ( data != null ) continue;

        // If the stream ends before the player is prepared and no length was sent, the socket is
        // closed. The loop then reconnects and sends Content-Length along with the cached data.
        if(DeviceProperties.getProperty(2L) &&
            request.fStreamingCompleted              // and streaming completed
            && ! request.fPrepared && ! hasSentContentLengthHeader) {   // still not prepared

          // need to close media player.
          Log.d(TAG, "stream completed before getting prepared");
          cleanupSocket();

        }  else {

          // normal loop exit
          result = true;
          break;
        }
      }

      cleanupSocket();

      Log.d(TAG, "leaving media_player_loop result="+result);
      return result;
    }

    /**
     * this decodes a couple of items from http request
     */
    private boolean decodeRequest(String in, HashMap<String, String> req, HashMap<String, String> headers) {
      boolean success = false;

      String[] lines = in.split("\r\n");

      if (lines.length >= 1 ) {
        String[] inline = lines[0].split(" ");
        if (inline.length >= 3) {
          req.put("method", inline[0]);
          req.put("uri", inline[1]);
          for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if (0 < line.trim().length()) {
              int p = line.indexOf(':');
              if (p >= 0) headers.put(line.substring(0, p).trim().toLowerCase(Locale.ENGLISH),line.substring(p+1).trim());
            }
          }
          success = true;
        }
      }
      return success;
    }

    /**
     * this sends m3u8buf to m3u8 file request,
     * use seekable_file_loop if you need media file streaming.
     */
    private boolean hls_http_session(int handle, byte[] m3u8buf) {
      boolean result = false;
      Log.d(TAG,"hls_http_session");

      // get the request from media player
      int bytesRead;
      try {
        bytesRead = mInput.read( mInputBuffer, 0, INPUT_BUFFER_SIZE );
      } catch(IOException e) {
        Log.d(TAG, "read error or timeout (this is not fatal)");
        return result;
      }

      if (bytesRead > 0) {
        String reqStr;
        try {
          reqStr = new String(mInputBuffer,0,bytesRead,"iso8859-1");
        } catch(UnsupportedEncodingException e1) {
          e1.printStackTrace();
          return result;
        }
        Log.d(TAG, reqStr);

        HashMap<String, String> req = new HashMap<String, String>();
        HashMap<String, String> headers = new HashMap<String, String>();
        if (! decodeRequest(reqStr, req, headers)) {
          Log.d(TAG, "invalid request");
        } else {
          String uri = req.get("uri");
          // The handle is matched as a prefix of the path, which lets the ".m3u8" suffix through.
          if (uri != null && uri.startsWith("/") && uri.length() >= 2) {
            if (! uri.substring(1).startsWith( String.valueOf(handle))) {
              Log.d(TAG, "invalid uri no such handle");
            } else {

              // send response back to mediaplayer
              if (req.get("method").equalsIgnoreCase("get") || req.get("method").equalsIgnoreCase("head")) {
                StringBuffer sb = new StringBuffer();
                sb.append("HTTP/1.0 200 OK\r\n");

                sb.append("Content-Length: " + m3u8buf.length + "\r\n");
                sb.append("Content-Type: " + "audio/mpegurl" + "\r\n");
                sb.append("\r\n");  // end of header

                try {
                  result = true;
                  mOutput.write( sb.toString().getBytes() );    // response header in iso8859-1
                  if (req.get("method").equalsIgnoreCase("get")) {
                    mOutput.write(m3u8buf);
                  }
                  mOutput.flush();
                } catch(IOException e) {
                  Log.d(TAG,"IOException in hls_http_session");
                  result = false;
                }
              }
              Log.d(TAG, "leaving hls_http_session");
            }
          } else {
            Log.d(TAG, "invalid uri");
          }
        } // end of if ! decodeRequest()
      } else {
        Log.d(TAG,"media player socket error or closed()");
      }
      return result;
    }

    /**
     * retrieve_m3u8 method retrieves m3u8 file's contents from web server and
     * creates m3u8buf contents to be sent to MediaPlayer (via hls_http_session, for example)
     *
     * [m3u8file] -- retrieve_m3u8() --> [m3u8buf]
     *
     * current impl: net layer is in application layer, do not use native UIEStreamer.
     */
    private byte[] retrieve_m3u8(String url) {
      byte[] m3u8buf = null;
      StringWriter writer = null;
      BufferedReader reader = null;

      try {

        Log.d(TAG,"retrieving m3u8 url="+url);
        String line;
        writer = new StringWriter();

        String hostString;  // root path for full uri reference
        String pathString;    // full path for relative path reference

        try {
          URL u = new URL(url);
          hostString = new URL(u.getProtocol(), u.getHost(), u.getPort(), "/").toString();
          hostString = hostString.substring(0, hostString.length()-1);
          pathString = u.getPath();

          // cut off the file name to get the directory path
          int index = pathString.lastIndexOf('/');
          // A path with no slash at all is left whole as the directory part.
          if (index >= 0) {
            pathString = pathString.substring(0,index);
          }

          Log.d(TAG,"hostString="+hostString);
          Log.d(TAG,"pathString="+pathString);

          reader = new BufferedReader(new InputStreamReader(u.openStream()));

          while((line = reader.readLine()) != null) {
            // Lines are rewritten into absolute URLs so the player can resolve segments against
            // the original server rather than the loopback proxy.
            if (line.startsWith("#")) {
              writer.write(line); // hls directive, don't modify
            } else if (line.toLowerCase().startsWith("http")) {
              writer.write(line); // meida file, and it's full uri, don't modify
            } else if (line.startsWith("/")) {
              writer.write(hostString); // absolute path, prepend scheme://host:port
              writer.write(line);
            } else {
              writer.write(hostString);
              writer.write(pathString);
              writer.write("/");
              writer.write(line);
            }
            writer.write('\n');
          }
          m3u8buf = writer.getBuffer().toString().getBytes();
        }
        catch(MalformedURLException e) {
          Log.e(TAG,"invalid url:"+url);
        }
        catch(IOException e) {
          Log.e(TAG,"error while getting m3u8 file:"+url);
        }
      } finally {
        try {
          if (writer != null) writer.close();
          if (reader != null) reader.close();
        } catch(IOException ioe) {}
      }
      return m3u8buf;
    }

    /**
     * serves the m3u8 manifest of the streaming media to MediaPlayer
     * and lets it handle the playback.
     *
     * returns the result of the last hls_http_session, or false if error occurs
     *
     */
    private boolean hls_loop(PlayRequest request, String url) {
      boolean result = false;
      Log.d(TAG,"hls_loop url="+url+" thread="+Thread.currentThread().getId());

      int handle = request.handle;
      byte[] m3u8buf = retrieve_m3u8(url);

      if (m3u8buf == null || m3u8buf.length == 0) {
        return result;
      }

      Log.d(TAG, "retrieved m3u8 file size="+m3u8buf.length);

      // give a bit of time before letting mediaplayer connect
      new Timer().schedule(
          new TimerTask() {
            @Override
            public void run() {
              boolean fSeekSupport = true;
              boolean fHLS = true;
              uieMedia.prepareUrl(getUri( handle )+".m3u8", handle, fSeekSupport, request.msecStartPos, fHLS);
            }
          },
          20
          );

      // feed data to media player
      while (! request.fCanceled && mUIEStreamer.isCurrentRequest(handle)) {
        try {
          mServerSocket.setSoTimeout(MEDIAPLAYER_CONNECTION_TIMEOUT_IN_MSEC);
          mSocket = mServerSocket.accept();

          Log.d(TAG,"hls_loop MediaPlayer connected");
          mSocket.setSoTimeout(MEDIAPLAYER_READ_TIMEOUT_IN_MSEC);
          mInput = mSocket.getInputStream();
          mOutput = mSocket.getOutputStream();
          result = hls_http_session(handle, m3u8buf);
          if (! result) {
            mOutput.write("HTTP/1.0 400 NG\r\n\r\n".getBytes() );
          }
          Log.d(TAG,"hls_http_session result="+result);
        }
        catch (SocketTimeoutException ste) {
          result = false;

        } catch( IOException e ) {

          Log.d(TAG,"could not connect to mediaplayer" );
          result = false;
        } finally {
          cleanupSocket();
        }
      }
      Log.d(TAG,"terminating hls_loop handle="+handle);
      return result;
    }

    /**
     * state of the local cache file used by seekable_file_loop,
     * which lets mediaplayer play back the media from the cache file.
     */

    private int mCacheFileOffset = 0;
    private int mCacheFileLength = 0;
    private int mID3TagLength = 0;
    private int mCacheFileDataLength = 0;
    private MediaFileParser mMediaFileParser = null;
    private final int SEEKABLE_CACHE_FILE_INITIAL_BUFFER_SIZE_MINIMUM = 256*1024;

    /**
     * notifies mediaplayer how much of the cache file has been buffered, in permil.
     */

    private void notifyCacheFileBufferedLength() {
      int permil = -1;
      // Once the whole content length has been written, the buffered amount is reported as 1000
      // permil, without consulting the parser.
      if (mCacheFileOffset >= mCacheFileLength) {
        permil = 1000;
      }
      else{
        if (mMediaFileParser != null) {
          MediaFileInfo info = mMediaFileParser.getMediaFileInfo();
          if (info != null) {
            permil = info.permilTime(mCacheFileOffset-mID3TagLength);
          }
        }

        // This falls back to a byte ratio when the parser cannot map the offset to time. For
        // example, an offset of 300000 with a 10000-byte tag and 1000000 data bytes gives 290
        // permil.
        if (permil < 0) {
         permil = (int)(1000 * ((double)(mCacheFileOffset-mID3TagLength) / mCacheFileDataLength));
        }
      }
      uieMedia.setCacheFileBufferedLength(permil);
    }

    private boolean seekable_file_loop(PlayRequest request, byte[] first_data, int contentSize, int msecStartPos) {

      boolean result = true;  // this should be false when mediaplayer failed to play back
      RandomAccessFile file = null;
      byte[] readbuf = null;
      mCacheFileOffset = 0;
      mCacheFileLength = contentSize;
      mCacheFileDataLength = contentSize;   // at this moment we don't know if it is ID3Tag-stripped
      mID3TagLength = 0;

      boolean fHasCalledPrepareFD = false;

      Log.d(TAG,"seekable_file_loop contentSize="+contentSize+" firstsize="+first_data.length);

      File cachefile = new File(mContext.getFilesDir(), "cache.mp3");       // user data directory
      ID3V2Header id3v2Header = null;

      if (Build.VERSION.SDK_INT >= 9) {
        // Mode bits that allow other readers are set on API 9 and later only; older levels leave
        // the default permissions.
        cachefile.setReadable( true, false);  // let mediaplayer read the cache file
      }

      readbuf = first_data;
      try {

        try {
          // write cache
          id3v2Header = ID3V2Header.parse(first_data);
          if (id3v2Header != null) {
            id3v2Header.dump();
            mID3TagLength = id3v2Header.size;
            mCacheFileDataLength = mCacheFileLength - mID3TagLength;
          }

          file = new RandomAccessFile(cachefile, "rw");
          // The file is sized to the full content length up front, so the player sees the final
          // length while the file is still being filled.
          file.setLength(mCacheFileLength);
          mMediaFileParser = new MediaFileParser(mCacheFileLength, mID3TagLength);
          // prepareFD is triggered after 256 KiB of audio data, or after all of the data if the
          // content is smaller than that. The ID3 tag bytes are not counted.
          int initialBufferSize = Math.min( SEEKABLE_CACHE_FILE_INITIAL_BUFFER_SIZE_MINIMUM,mCacheFileDataLength );
          Log.d(TAG,"initialBufferSize="+initialBufferSize);

          // calling prepareFD as soon as possible when streamer produces enough amount of data
          while (! request.fCanceled) {
            // Chunks are appended in order at the running offset, and the parser is fed the same
            // bytes in the same order.
            file.seek(mCacheFileOffset);
            file.write(readbuf, 0, readbuf.length);
            mMediaFileParser.feed(readbuf);
            mCacheFileOffset += readbuf.length;
            if (! fHasCalledPrepareFD && mCacheFileOffset - mID3TagLength >= initialBufferSize) {

              Log.d(TAG,"calling prepareFD =" + mCacheFileOffset);
              FileInputStream is = new FileInputStream(cachefile);
              result = uieMedia.prepareFD(is.getFD(), request.handle, mCacheFileLength, msecStartPos);
              is.close();
              if (result) {
                fHasCalledPrepareFD = true;
              } else {
                Log.e(TAG,"prepareFD failed");
                // Returning here still runs the finally block, which closes and deletes the cache
                // file.
                return result;
              }
            }

            if(fHasCalledPrepareFD) {
              notifyCacheFileBufferedLength();
            }

            // got next streaming data
            readbuf = mUIEStreamer.getStreamingData(request);
            if (readbuf == null) {
              break;
            }
          }

          // not fHasCalledPrepareFD happens when the audio has not sufficient length
          // or the request was canceled.
          if (! fHasCalledPrepareFD) {
            Log.d(TAG,"ERROR:leaving the loop without calling prepareFD");
            Log.d(TAG,"mCacheFileOffset="+mCacheFileOffset);
            Log.d(TAG,"initialBufferSize="+initialBufferSize);
          }
        } // end of try
        catch(FileNotFoundException e) {
          e.printStackTrace();
        }
        catch(IOException e) {
          e.printStackTrace();
        }
      } finally {
        Log.d(TAG,"seekable_file_loop clean up cachefile");
        if (file != null) {
          try { file.close(); } catch (IOException e) {e.printStackTrace();}
        }
        // The cache file is deleted on every exit path, including cancellation and after a
        // successful prepareFD.
        if (cachefile != null) cachefile.delete();
      }
      return result;

    }

    private boolean audio_track_loop(PlayRequest request, byte[] first_data, int channels, int samples) {
      Log.d(TAG,"using audiotrack to play sound");

      boolean result = true;
      AudioTrack audiotrack = createAudioTrack(samples, channels);

      try{
        audiotrack.play();
        uieMedia.prepare(null, request.handle);
        byte[] data = null;

        // A RIFF header of 44 bytes is stripped only from the first chunk, and only when it is
        // longer than 44 bytes. Later chunks are written unchanged.
        if (first_data.length > 44 && first_data[0] == 'R' && first_data[1] == 'I' && first_data[2] == 'F' && first_data[3] == 'F') 
        {
          data = new byte[first_data.length - 44];    // skip the 44-byte WAV header
          System.arraycopy(first_data, 44, data, 0, first_data.length-44);
        } else {
          data = first_data;        // defensive coding, just to make sure
        }
        do {
          audiotrack.write(data, 0, data.length);
          data = mUIEStreamer.getStreamingData(request);

          if ( data == null || data.length <= 0 || request.fCanceled) break;

        } while(true);

        Log.d(TAG, "releasing audiotrack");
        audiotrack.stop();
        audiotrack.flush();
        audiotrack.release();

      } catch(IllegalStateException e) {
        Log.d(TAG, e.getMessage());
        Log.d(TAG, "audio_track_loop: unexpected error in AudioTrack");
        result = false;
      }
      return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean media_codec_loop(final PlayRequest request, byte[] first_data) {

      Log.d(TAG,"using MediaCodec and AudioTrack to play sound");

      boolean result = true;

      if (Build.VERSION.SDK_INT >= 16) {
        byte[] data = null;
        ByteBuffer dataBuffer = ByteBuffer.allocateDirect(1024);

        data = first_data;
        AudioTrack audiotrack = null;

        File cacheFile = null;
        RandomAccessFile cacheRAF = null;

        try {
          cacheFile = File.createTempFile("UIEAudioLibrary", "tmp", mContext.getCacheDir());
          cacheRAF = new RandomAccessFile(cacheFile, "rw");
          Log.d(TAG,"creating a temporary file in "+mContext.getCacheDir());
        } catch(FileNotFoundException e) {
          Log.e(TAG,"could not create cache file");
          return false;
        } catch(IOException e) {
          Log.e(TAG,"IOException while creating cache file");
          return false;
        }

        MediaCodec.BufferInfo bufferinfo = new MediaCodec.BufferInfo();

        // media_codec loop
        mediaCodecLoop:
        while(true) {
          Log.d(TAG,"MediaCodec LOOP data.length="+data.length+", "+dataBuffer.position());

          // write the residual of the previous round and the new data into the cache file
          try {
            int len = data.length;

            // The cache file is rewritten from offset 0 each round, so it holds only the carried
            // residual followed by the new chunk. setLength trims whatever was left over from a
            // longer earlier round.
            cacheRAF.seek(0);
            if (dataBuffer.position() > 0) {
              len += dataBuffer.position();
              // the buffer is direct, so it is written through the file's channel, which shares
              // the file pointer, rather than through an array it need not have
              dataBuffer.flip();
              cacheRAF.getChannel().write(dataBuffer);
              dataBuffer.clear();
            }
            cacheRAF.write(data);
            cacheRAF.setLength(len);
            // the carried residual and the new data, as laid out in the cache file
            data = new byte[len];
            cacheRAF.seek(0);
            cacheRAF.readFully(data);
          } catch(IOException e) {
            Log.d(TAG,"IOException on cache file");
            result = false;
            break;
          }


          // A fresh extractor and decoder are built for every chunk, because the cache file
          // content is replaced each round.
          MediaExtractor extractor;
          try {
            extractor = new MediaExtractor();
            extractor.setDataSource(cacheRAF.getFD());
            extractor.selectTrack(0);
          } catch(IOException e) {
            Log.d(TAG,"IOException setDataSource");
            result =false;
            break;
          }

          MediaFormat format = extractor.getTrackFormat(0);
          MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
          codec.configure(format, null, null, 0);
          codec.start();

          ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
          ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

          int sampleSize = 0;
          int totalSamples = 0;
          do {
            int inputBufIndex = codec.dequeueInputBuffer(10000);        // wait for an input buffer
            if (inputBufIndex >= 0) {
              ByteBuffer buf = codecInputBuffers[inputBufIndex];
              sampleSize = extractor.readSampleData(buf, 0);
              if (sampleSize < 0) {
                Log.d(TAG,"extractor readSampleData EOS");
              } else {
                codec.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                totalSamples += sampleSize;
                extractor.advance();
              }
            }
            int outputBufIndex = codec.dequeueOutputBuffer(bufferinfo,10000);
            if (outputBufIndex >= 0) {
              ByteBuffer buffer = codecOutputBuffers[outputBufIndex];

              byte[] decodedData = new byte[bufferinfo.size];
              buffer.get(decodedData);

              // clear the output buffer
              buffer.clear();

              // audiotrack is null until the output format is known (see below)
              if (audiotrack != null && decodedData.length > 0) {
                audiotrack.write(decodedData, 0, decodedData.length);
              }
              codec.releaseOutputBuffer(outputBufIndex, false);

            }

            else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
              Log.d(TAG,"INFO_OUTPUT_BUFFERS_CHANGED");
              codecOutputBuffers = codec.getOutputBuffers();

            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
              Log.d(TAG,"INFO_OUTPUT_FORMAT_CHANGED: "+codec.getOutputFormat());
              // The AudioTrack is created once, from the first reported output format. Later
              // format changes do not rebuild it.
              if (audiotrack == null) {
                MediaFormat mf = codec.getOutputFormat();
                try {
                  audiotrack = createAudioTrack(mf.getInteger(MediaFormat.KEY_SAMPLE_RATE), mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                  audiotrack.play();
                  uieMedia.prepare(null, request.handle);
                } catch(IllegalStateException e) {
                  // this happens, for example when track type specified at createAudioTrack is incompatible
                  Log.d(TAG, e.getMessage());
                  Log.d(TAG, "media_codec_loop: unexpected error on AudioTrack in the getStreamingData loop");
                  break mediaCodecLoop;
                }
              }
            }

            // no sample have left for decoding, or the request is no longer active?
            if (sampleSize <= 0 || ! mUIEStreamer.isCurrentRequest(request.handle) || request.fCanceled) {
              // Bytes of data the extractor never read out as samples. For example, data of 10000
              // bytes with 9200 bytes queued leaves 800 bytes, which are carried to the front of
              // the next round's cache file.
              int residual = data.length - totalSamples;

              // The direct buffer only grows. A residual larger than its current capacity gets a
              // new buffer of exactly that size, so put() cannot overflow.
              if (dataBuffer.capacity() < residual) {
                dataBuffer = ByteBuffer.allocateDirect(residual);
              }

              // keep the undecoded residual for the next round
              if ( residual > 0 ) {
                dataBuffer.put(data, totalSamples, residual);
                dataBuffer.position(residual);
              }
              break;
            }
          } while(true);

          extractor.unselectTrack(0);
          extractor.release();
          codec.stop();
          codec.release();


          // get next streaming data
          data = mUIEStreamer.getStreamingData(request);
          if (data == null || data.length <= 0 || request.fCanceled) break;
        }

        if (audiotrack != null) {
          Log.d(TAG, "releasing audiotrack");
          try {
            audiotrack.stop();
            audiotrack.flush();
            audiotrack.release();
          } catch(IllegalStateException e) {}
        } else {
          // If no output format was ever reported, no AudioTrack was created and nothing was
          // played, so this counts as a failure.
          result = false;
        }

        try {
          if (cacheRAF != null) cacheRAF.close();
          if (cacheFile != null) cacheFile.delete();
        }
        catch(IOException e) {
          Log.d(TAG,"error while deleting cache file");
        }

      } else {
        Log.e(TAG,"media_codec_loop requires JB");
        result = false;
      }

      return result;
    }

    private AudioTrack createAudioTrack(int samples, int channels) {

      int channelconfig;
      if(channels==1) {
        channelconfig = AudioFormat.CHANNEL_OUT_MONO;
      } else {
        channelconfig = AudioFormat.CHANNEL_OUT_STEREO;
      }

      // A sample rate of 0 is replaced with 44100. Any channel count other than 1 is treated as
      // stereo.
      if (samples == 0) samples = 44100;
      final int PCM_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
      int bufsize = AudioTrack.getMinBufferSize(samples, channelconfig, PCM_FORMAT);
      // Doubling the minimum size reported by the platform leaves headroom against underruns.
      bufsize *= 2;	// give some margin
      Log.d(TAG,"creating AudioTrack sample rate="+samples+" channels="+channels+" bufsize="+bufsize);

      // create an audio track
      AudioTrack audiotrack =  new AudioTrack(AudioManager.STREAM_MUSIC,
          samples,
          channelconfig,
          PCM_FORMAT,
          bufsize,
          AudioTrack.MODE_STREAM
          );

      audiotrack.setPlaybackRate(samples);
      return audiotrack;
    }

    @Override
    public void run() {

      Log.d(TAG, "HTTPServerThread starting");

      // init HTTP Server
      if( ! initHttpServer()) return;    // nothing can be done, HTTP server could not be setup

      PlayRequest request = null;
      while (true) {
        Log.d(TAG,"waiting for UIEStreamer to start handling request");
        // Passing the previous request makes the thread wait until the worker has published a
        // different one.
        request = mUIEStreamer.waitForRequest(request);
        byte[] data;

        Log.d(TAG,"waiting for the UIEStreamer to get streaming data");
        data = mUIEStreamer.getStreamingData(request);
        if (data == null) {
          Log.d(TAG,"UIEStreamer has not provided streaming data");
          continue;
        }

        // got streaming data for the current request
        Log.d(TAG,"got the first streaming data");

        // UIEStreamerGetStreamUrlString might return null, that is the indication of
        // erroneous situation.
        if(! request.fStreamerInfoAvailable) {
          request.url = mUIEStreamer.UIEStreamerGetStreamUrlString();
        }
        // A URL shorter than 4 characters is treated as missing, and the request is abandoned
        // without playback.
        if( request.url == null || request.url.length() < 4) {
          Log.d(TAG,"failed to retrieve url, UIEStreamer might be canceled");
          continue;
        }

        Log.d(TAG,"url="+request.url);

        // A first chunk beginning with "HLS" marks an HLS stream instead of media bytes.
        if (data.length >= 3 && data[0] == 'H' && data[1] == 'L' && data[2] == 'S') {
          Log.d(TAG,"setDirectUrlPlay true for HLS");
          request.setDirectUrlPlay(true);

          // API 17 and below get the rewritten playlist through the loopback server. Newer levels
          // let the player open the URL directly.
          if (Build.VERSION.SDK_INT <= 17) {
            Log.d(TAG,"detect HLS, calling hls_loop handle="+request.handle);
            hls_loop(request, request.url);
          } else {

            Log.d(TAG,"detect HLS, calling prepareUrl");
            if (mUIEStreamer.isCurrentRequest(request.handle) && request.url != null) {
              boolean fSeekSupport = true;
              boolean fHLS = true;
              uieMedia.prepareUrl(request.url, request.handle, fSeekSupport, request.msecStartPos, fHLS);
            }
          }

          // The native streamer is stopped after the HLS handoff, because the player now fetches
          // the stream itself.
          mUIEStreamer.StreamStop(request.handle);
          Log.d(TAG,"hls done for handle="+request.handle);
        } else {
          boolean result = false;
          int errorCode = 0;

          if (! request.fStreamerInfoAvailable) {
            int[] si = mUIEStreamer.UIEStreamerInfo();
            if (si[0] == 0) {   // UIE api returns error code
              request.codec = si[2];
              request.streamNumber = si[3];
              request.protocolType = si[4];
              request.channels = si[5];
              request.samples = si[7];
              request.contentSize = si[8];
            } else {
              Log.d(TAG,"unable to get streamer info");
              continue;
            }
          }

          Log.d(TAG, "codec="+UIEStreamInfo.getCodecString(request.codec));
          Log.d(TAG, "streamNumber="+request.streamNumber
              +" protocolType="+request.protocolType+" channels="+request.channels
              +" samples="+request.samples+" contentSize="+request.contentSize);

          // play back with AudioTrack
          if (request.codec == 1 && DeviceProperties.getProperty(1L)) {
            result = audio_track_loop(request, data, request.channels, request.samples);
            if ( ! result )  errorCode = kUIEPlaybackError;

            // call onUIEStreamerStopped
            uieMedia.onUIEStreamerStopped(request.handle, errorCode);
          }

          // stage 1 caching: non-streaming media file playback
          else if (request.contentSize > 0) {

            // Codec 0, or a large content size when property 32 is set, is handed to the player as
            // a URL. The native stream is stopped first.
            if (request.codec == 0
                || (request.contentSize >= SEEKABLE_CACHE_FILE_INITIAL_BUFFER_SIZE_MINIMUM
                    && DeviceProperties.getProperty(32L))
              ) {

              // let mediaplayer play the url directly
              Log.d(TAG,"calling prepareUrl");
              request.setDirectUrlPlay(true);
              mUIEStreamer.StreamStop(request.handle); // force streamer stop

              if (request.url != null && request.url.length() > 4) {
                boolean fSeekSupport = true;
                boolean fHLS = false;
                result = uieMedia.prepareUrl(request.url, request.handle, fSeekSupport, request.msecStartPos, fHLS);
              }
            } else {
              result = seekable_file_loop(request, data, request.contentSize, request.msecStartPos);
              if ( ! result ) {
                errorCode = kUIEPlaybackError;
                uieMedia.onUIEStreamerStopped(request.handle, errorCode);
              }
            }
          }

          // decode with MediaCodec and play back with AudioTrack
          else if (request.codec == 12 &&
              DeviceProperties.getProperty(16L)
              && Build.VERSION.SDK_INT >= 16) {

            result = media_codec_loop(request,data);
            if ( ! result )  errorCode = kUIEPlaybackError;

            // call onUIEStreamerStopped
            uieMedia.onUIEStreamerStopped(request.handle, errorCode);
          }

          // otherwise, stage 2 streaming non-seekable playback
          else {
            // This path reports no stop callback itself. On failure, only StreamStop below runs.
            result = media_player_loop(request, data, request.codec);
          }

          if ( ! result ) {
            // release native resources
            mUIEStreamer.StreamStop(request.handle);
          }
        }
      } // while(true)
    }
  }
}

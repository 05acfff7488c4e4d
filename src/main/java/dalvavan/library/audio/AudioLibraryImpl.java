package dalvavan.library.audio;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Timer;

import dalvavan.library.audio.adts.AudioLogger;

/**
 * This class implements the Audio Library.
 */
public final class AudioLibraryImpl implements AudioLibrary, AudioCommandProcessor, PlaybackStateCallback,
        ConnectionStateListener {

    /** Audio Library capabilities. */
    static private int capabilities;

    /** The return code to notify there has been success. */
    public static final int RET_SUCCESS = 0;

    /** The return code to notify something is wrong with arguments. */
    public static final int RET_INVALID_ARGS = 1;

    /** The return code to notify the driver was not found. */
    public static final int RET_DRIVER_NOT_FOUND = 2;

    /** The return code to notify the driver has failed to open. */
    public static final int RET_OPEN_FAILED = 3;

    /** The return code to notify something unexpected has happened. */
    public static final int RET_UNKNOWN_ERROR = 4;

    /** The return code to notify the driver has failed to start. */
    public static final int RET_START_FAILED = 5;

    /** The return code to notify the driver has failed to pause. */
    public static final int RET_PAUSE_FAILED = 6;

    /** The return code to notify the driver has failed to stop. */
    public static final int RET_STOP_FAILED = 13;

    /** The return code to notify the driver has failed to set position. */
    public static final int RET_SET_POSITION_FAILED = 11;

    /** The return code to notify the driver was given an invalid url. */
    public static final int RET_INVALID_URL = 7;

    /** The return code to notify the driver was unable to execute operation. */
    public static final int RET_INVALID_OPERAION = 8;

    /** The return code to notify the driver has lost coverage. */
    public static final int RET_NO_COVERAGE = 9;

    /** The return code to notify the driver has lost an output device. */
    public static final int RET_DEVICE_UNAVAILABLE = 10;

    /** The return state of the driver being ready. */
    public static final int RET_READY = 400;

    /** The return state of the driver playing. */
    public static final int RET_PLAY = 100;

    /** The return state of the driver is initializing. */
    public static final int RET_INITIALIZING = 110;

    /** The return state of the driver paused. */
    public static final int RET_PAUSE = 200;

    /** The return state of the driver being stopped. */
    public static final int RET_STOP = 300;

    /** The return state of the driver being disabled. */
    public static final int RET_DISABLED = 500;

    /** The return state of the driver being getting operations disabled. */
    public static final int RET_CODE_DISABLED = 12;
    
    /** The return code to notify the operation is restricted during a phone call. */
    public static final int RET_IN_PHONE_CALL = 14;

    /**
     * Automatically resume the audio if a phone call has ended.
     */
    public static final int CAPS_AUTOMATIC_RESUME_AFTER_PHONE_CALL = 1 << 0;

    /** The caps none. */
    public static final int CAPS_NONE = 0;

    /** Restrict control in phone call **/
    public static final int CAPS_RISTRICT_CONTROL_IN_PHONE_CALL = 1 << 1;

    /** The Constant CONNECTION_TYPE_SPP. */
    public static final int CONNECTION_TYPE_SPP = 1;

    /** The Constant CODING_TYPE_NORMAL. */
    public static final int CODING_TYPE_NORMAL = 0;

    /** The Constant CODING_TYPE_SHOUTCAST. */
    public static final int CODING_TYPE_SHOUTCAST = 1;

    /** The Constant CODING_TYPE_AAC. */
    public static final int CODING_TYPE_AAC = 2;

    /** The Constant PRVID_RESERVED. */
    @Deprecated
    public static final int PRVID_RESERVED = 0;

    /** The Constant PRVID_IHEART_RADIO. */
    @Deprecated
    public static final int PRVID_IHEART_RADIO = 1;

    /** The Constant PRVID_NPR. */
    @Deprecated
    public static final int PRVID_NPR = 2;

    /** The Constant PRVID_SUONO_DOLCE. */
    @Deprecated
    public static final int PRVID_SUONO_DOLCE = 3;

    /** The A2DP audio destination. */
    public static final int destA2DP = 0;

    /** The speaker audio destination. */
    public static final int destSpeaker = 1;

    /** The playlist. */
    static ArrayList<StreamInfo> playlist = new ArrayList<StreamInfo>();

    /** The current index. */
    static int currentIndex = 0;

    /** This holds the only AudioLibraryImpl instance. */
    private static AudioLibraryImpl instance = null;

    /** Map command IDs to their functions. */
    private static SparseArray<Command> commands;

    private static TelephonyManager telephonyManager;
    
    /** This is the playback state machine. */
    static AudioLibraryStateMachine player;
    
    /**
     * With no TelephonyManager this reports no call, so the phone-call restriction never blocks.
     */
    private static boolean isNotInPhoneCall() {
  	  if (telephonyManager == null) {
  		  return true;
  	  }
  	  return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    public interface OnStateChangedListener {
    }

    /** The state listener. */
    private OnStateChangedListener stateListener = null;

    /**
     * This constructor populates the commands Map, keyed by the command IDs of processCommand requests.
     */
    private AudioLibraryImpl() {
        super();
        AudioLogger.instance.info("AudioLibraryImpl", "AudioLibraryImpl constructor");
        AudioLogger.instance.info("AudioLibraryImpl", "AudioLibrary Version: " + this.getVersion());
        commands = new SparseArray<Command>();
        commands.put(1, new AddToPlaylistCommand());
        commands.put(14, new GetMetadataCommand());
        commands.put(13, new GetPlaylistCommand());
        commands.put(11, new DisableAudioCommand());
        commands.put(12, new EnableAudioCommand());
        commands.put(2, new GetStatusCommand());
        commands.put(6, new ResetPlaylistCommand());
        commands.put(15, new GetVersionCommand());
        commands.put(4, new PlayCommand());
        commands.put(5, new PauseCommand());
        commands.put(10, new StopCommand());
        commands.put(8, new SetPositionCommand());
        commands.put(9, new SkipCommand());
        commands.put(17, new SkipToPrevCommand());
        commands.put(16, new SeekCommand());
        commands.put(18, new BatchCommand());
        commands.put(50, new SetPropertiesCommand());
    }

    /**
     * The command that adds songs to the playlist.
     */
    private class AddToPlaylistCommand extends Command {

        /**
         * Instantiates a new adds the to playlist command.
         */
        public AddToPlaylistCommand() {
            super();
            this.name = "addToPlaylist";
            this.locking = true;
        }

        @Override
        protected String buildData() {
            return "<data></data>";
        }

        @Override
        protected int run() {
            if (request == null)
                return RET_UNKNOWN_ERROR;
            // An empty list throws IllegalArgumentException, which doProcessCommand turns into
            // RET_INVALID_ARGS.
            ArrayList<StreamInfo> streamInfoList = request.getStreamInfos();
            if (streamInfoList.isEmpty()) {
                throw new IllegalArgumentException();
            }

            for (StreamInfo streamInfo : streamInfoList) {
                playlist.add(streamInfo);
            }
            return RET_SUCCESS;
        }
    }

    /**
     * This command will enable playback if it is disabled.
     */
    private class EnableAudioCommand extends Command {

        /**
         * Instantiates a new enable audio command.
         */
        public EnableAudioCommand() {
            super();
            this.name = "enableAudio";
            this.bypassDisabled = true;
        }

        @Override
        protected String buildData() {
            return "<data></data>";
        }

        @Override
        protected int run() {
            if (player.enableAudio() < 0) {
                return RET_INVALID_OPERAION;
            }
            return RET_SUCCESS;
        }
    }

    /**
     * This command will disable playback.
     */
    private class DisableAudioCommand extends Command {

        /**
         * Instantiates a new disable audio command.
         */
        public DisableAudioCommand() {
            super();
            this.name = "disableAudio";
            this.bypassDisabled = true;
        }

        @Override
        protected String buildData() {
            return "<data></data>";
        }

        @Override
        protected int run() {
            // Disabling while already disabled succeeds without calling the player, so repeated
            // disable requests are idempotent.
            if (player.getState() == RET_DISABLED) {
                return RET_SUCCESS;
            }
            if (player.disableAudio() < 0) {
                return RET_INVALID_OPERAION;
            }
            return RET_SUCCESS;
        }
    }

    /**
     * The command to get the playlist.
     */
    private class GetPlaylistCommand extends Command {

        /**
         * Instantiates a new gets the playlist command.
         */
        public GetPlaylistCommand() {
            super();
            this.name = "getPlaylist";
        }

        @Override
        protected String buildData() {
            Iterator<StreamInfo> iterator = playlist.iterator();
            String out = "<data><playlist>";
            while (iterator.hasNext()) {
                StreamInfo temp = iterator.next();
                out += temp.toString();
            }
            out += "</playlist>";
            out += "</data>";
            return out;
        }

        @Override
        protected int run() {
            return RET_SUCCESS;
        }
    }

    /**
     * The command to get metadata.
     */
    private class GetMetadataCommand extends Command {

        /**
         * Instantiates a new gets the metadata command.
         */
        public GetMetadataCommand() {
            super();
            this.name = "getMetadata";
            this.locking = true;
        }

        private String title = ""; // Title
        private String artist = ""; // Artist

        @Override
        protected String buildData() {
            String out = "<data>";
            out += "<metadata>";
            out += "<title>" + title + "</title>";
            out += "<artist>" + artist + "</artist>";
            out += "</metadata>";
            out += "</data>";

            return out;
        }

        /**
         * The metadata fields are merged and checked as a whole, so one charset is used for both
         * the title and the artist.
         */
        private String detectCharset(byte input[][]) {
            String charsets[] = {"UTF-8", "UTF-16LE", "Shift_JIS", "EUC-JP"};
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                for (int i = 0; i < input.length; i++) {
                    if (input[i] != null) {
                        baos.write(input[i]);
                    }
                }
            } catch (Exception e) {
                AudioLogger.instance.info("AudioLibraryImpl", "EXCEPTION(getMetadataCharEncoding): " + e);
            }
            byte merged[] = baos.toByteArray();
            // A charset is accepted only if decoding and then re-encoding gives back the exact
            // input bytes. Candidates are tried in array order, so UTF-8 wins whenever it
            // round-trips.
            if (merged.length > 0) {
                for (int i = 0; i < charsets.length; i++) {
                    try {
                        String s = new String(merged, charsets[i]);
                        Charset c = Charset.forName(charsets[i]);
                        ByteBuffer encoded = c.encode(s);
                        if (encoded.limit() != merged.length) {
                            continue;
                        }
                        byte check[] = new byte[encoded.limit()];
                        encoded.get(check, 0, encoded.limit());
                        if (!Arrays.equals(check, merged)) {
                            continue;
                        }
                        AudioLogger.instance.info("AudioLibraryImpl", "FOUND CHARSET: " + charsets[i]);
                        return new String(charsets[i]);
                    } catch (Exception e) {
                        AudioLogger.instance.info("AudioLibraryImpl", "EXCEPTION(getMetadataCharEncoding): " + e);
                    }
                }
                // null means no candidate round-tripped or there were no bytes; callers then fall
                // back to the platform default charset.
                return null;
            }
            return null;
        }

        protected int run() {
            byte[][] byteMetadata = player.getMetadata((String[]) null);
            String charset = null;

            if (byteMetadata != null) {
                charset = this.detectCharset(byteMetadata);
            }

            // This dereferences byteMetadata even when the null check above skipped charset
            // detection.
            if (byteMetadata[0] != null) {
                this.title = normalizeMetadataItem(byteMetadata[0], charset);
            }
            if (byteMetadata[1] != null) {
                this.artist = normalizeMetadataItem(byteMetadata[1], charset);
            }
            return RET_SUCCESS;
        }

        /**
         * To metadata xml.
         * 
         * @return the string
         */
        public String toMetadataXml() {
            String out = "";
            out += "<metadata>";
            out += "<title>" + this.title + "</title>";
            out += "<artist>" + this.artist + "</artist>";
            out += "</metadata>";
            return out;
        }

        /**
         * The XML special characters are escaped so the title and artist can be embedded in the
         * response. '&' must be replaced first, or the '&' in the entities added later would be
         * escaped a second time.
         */
        private String normalizeMetadataItem(byte bytes[], String charset) {
            String item = null;
            try {
                if (charset != null) {
                    item = new String(bytes, charset);
                }
            } catch (Exception e) {
                AudioLogger.instance.info("AudioLibraryImpl", "EXCEPTION(normalizeMetadataItem): " + e);
            }

            if (item == null) {
                item = new String(bytes);
            }
            if (item.indexOf('&') > -1) {
                item = item.replace("&", "&amp;");
            }
            if (item.indexOf('"') > -1) {
                item = item.replace("\"", "&quot;");
            }
            if (item.indexOf('\'') > -1) {
                item = item.replace("'", "&apos;");
            }
            if (item.indexOf('<') > -1) {
                item = item.replace("<", "&lt;");
            }
            if (item.indexOf('>') > -1) {
                item = item.replace(">", "&gt;");
            }
            return item;
        }
    }

    /**
     * The command to get the version.
     */
    private class GetVersionCommand extends Command {
        private String[] versionInfo = null;

        /**
         * Instantiates a new gets the version command.
         */
        public GetVersionCommand() {
            super();
            this.name = "getVersion";
        }

        @Override
        protected String buildData() {
            String out = "<version><major>2</major><minor>5</minor>";
            out += "<patch>79</patch>";
            out += "<revision>ada17e5</revision>";
            out += "</version>";
            out += "<buildconf>";
            out += "<date>" + versionInfo[0] + "</date>";
            out += "<time>" + versionInfo[1] + "</time>";
            out += "<options>";
            out += "<option>" + versionInfo[2] + "</option>";
            out += "</options>";
            out += "</buildconf>";
            return out;
        }

        @Override
        protected int run() {
            versionInfo = player.getBuildConfiguration();
            return RET_SUCCESS;
        }

    }

    /**
     * The command to get the current status.
     */
    private class GetStatusCommand extends PlaylistCommand {

        /**
         * Instantiates a new gets the status command.
         */
        public GetStatusCommand() {
            super();
            this.name = "getStatus";
        }

        @Override
        protected int run() {
            this.syncCurrentItem();
            return RET_SUCCESS;
        }
    }

    /**
     * This command resets the playlist.
     */
    private class ResetPlaylistCommand extends Command {

        /**
         * Instantiates a new reset playlist command.
         */
        public ResetPlaylistCommand() {
            super();
            this.name = "resetPlaylist";
        }

        @Override
        protected String buildData() {
            return "<data></data>";
        }

        @Override
        protected int run() {
            // The player's pending request is also cleared and the index is reset to 0, so the
            // next play starts at the first item added.
            playlist.clear();
            AudioLibraryImpl.player.clearRequest();
            currentIndex = 0;
            return RET_SUCCESS;
        }

    }

    /**
     * The command to pause the audio.
     */
    private class PauseCommand extends PlaylistCommand {

        /**
         * Instantiates a new pause command.
         */
        public PauseCommand() {
            super();
            this.name = "pause";
        }

        @Override
        protected int run() {
            if (playlist.isEmpty()) {
                return RET_PAUSE_FAILED;
            }
            if (player.pause(true) < 0) {
                return RET_PAUSE_FAILED;
            }
            this.syncCurrentItem();
            return RET_SUCCESS;
        }
    }

    /**
     * This command starts playback.
     */
    private class PlayCommand extends Command {

        /** The start position. */
        private int startPosition = 0;

        /**
         * Instantiates a new play command.
         */
        public PlayCommand() {
            super();
            this.name = "play";
            this.locking = true;
        }

        /**
         * Sets the start position.
         *
         * @param msecStartPos the new start position
         */
        public void setStartPosition(int msecStartPos) {
            this.startPosition = msecStartPos;
        }

        @Override
        protected String buildData() {
            return "<data></data>";
        }

        @Override
        protected int run() {
            if (playlist.isEmpty()) {
                return RET_START_FAILED;
            }

            // A request is only present when the command comes through processCommand; API calls
            // keep the value set by setStartPosition. The request is cleared once processCommand
            // has finished with the command.
            if (request != null) {
                try {
                    this.startPosition = request.parsePosition(true, true);
                } catch (CommandParser.NoParameterException e) {
                    // A missing position parameter gives -1, the same value play() passes when no
                    // start position is given.
                    this.startPosition = -1;
                }
            }
			// This phone-call check comes after the start position has been parsed but before the
			// player is touched, so a refused play leaves the player unchanged.
			if (((capabilities & CAPS_RISTRICT_CONTROL_IN_PHONE_CALL) != 0)
					&& !isNotInPhoneCall()) {
				return RET_IN_PHONE_CALL;
			}
			// currentIndex is not range-checked here; it relies on skip, reset and autopop keeping
			// it inside the playlist.
			StreamInfo info = playlist.get(currentIndex);
			int ret = player.play(info, startPosition);
			// -2 maps to RET_INVALID_URL. Any other negative result is RET_START_FAILED, unless the
			// player is already active: its playing and starting states refuse play with -1.
			if (ret < 0) {
				if (ret == -2) {
					return RET_INVALID_URL;
				}
				if (!player.isActive()) {
					return RET_START_FAILED;
				}
			}
			return RET_SUCCESS;
        }
    }

    /**
     * The command to end playback.
     */
    private class StopCommand extends PlaylistCommand {

        /**
         * Instantiates a new stop command.
         */
        public StopCommand() {
            super();
            this.name = "stop";
        }

        @Override
        protected int run() {
            if (player.stop(true) < 0) {
                return RET_STOP_FAILED;
            }
            this.syncCurrentItem();
            return RET_SUCCESS;
        }
    }

    /**
     * The command to set the position within a segment.
     */
    private class SetPositionCommand extends PlaylistCommand {

        /** The track position. */
        private int targetPosition = 0;

        /** The wait buffering. */
        private boolean waitBuffering = false;

        /**
         * Instantiates a new sets the position command.
         */
        public SetPositionCommand() {
            super();
            this.name = "setPosition";
            this.locking = true;
        }

        /**
         * Sets the position.
         *
         * @param pos the new position
         */
        public void setTargetPosition(int pos) {
            this.targetPosition = pos;
        }

        @Override
        protected int run() {
            if (request != null) {
                if (playlist.isEmpty()) {
                    return RET_SET_POSITION_FAILED;
                }
                // When the position parameter is missing, the previous targetPosition is kept
                // rather than reset to 0.
                try {
                    this.targetPosition = request.parsePosition(true, false);
                } catch (CommandParser.NoParameterException e) {
                    // Use retrieved values for failsafe operation.
                }
                // Through processCommand, setPosition defaults to not waiting for buffering, while
                // seek defaults to waiting.
                this.waitBuffering = request.isWaitBuffering(false);
            }
            if (((capabilities & CAPS_RISTRICT_CONTROL_IN_PHONE_CALL) != 0)
					&& !isNotInPhoneCall()) {
				return RET_IN_PHONE_CALL;
			}
            if (player.seek(this.targetPosition, this.waitBuffering) < 0) {
                return RET_SET_POSITION_FAILED;
            }
            this.syncCurrentItem();
            return RET_SUCCESS;
        }

        /**
         * Sets if waiting on buffering.
         * 
         * @param waitBuffering true if waiting to buffer.
         */
        public void setWaitBuffering(boolean waitBuffering) {
            this.waitBuffering = waitBuffering;
        }

    }

    /**
     * The command to skip items in the playlist.
     */
    private class SkipCommand extends PlaylistCommand {
        /** The skip length. */
        protected int step = 0;

        /**
         * Instantiates a new skip command.
         */
        public SkipCommand() {
            super();
            this.name = "skip";
            step = 1;
        }

        @Override
        protected int run() {
			// When the restricted-control capability is set, skipping is refused during a phone
			// call before the playlist or player is touched.
			if (((capabilities & CAPS_RISTRICT_CONTROL_IN_PHONE_CALL) != 0)
					&& !isNotInPhoneCall()) {
				return RET_IN_PHONE_CALL;
			}
			int pos = step;
            boolean found = !playlist.isEmpty();
            int result = RET_SUCCESS;

            if (found) {
                StreamInfo item = playlist.get(currentIndex);
                // An autopop item is removed when skipping forward, and the step becomes 0, so the
                // item that slid into currentIndex becomes the target. For example, with 3 items
                // and currentIndex 1, removing item 1 leaves 2 items and index 1 now names the old
                // item 2.
                if (item.isAutopop()) {
                    if (pos > 0) {
                        playlist.remove(currentIndex);
                        pos = 0;
                    }
                }
                int index = currentIndex + pos;
                int target;
                // The target index is clamped to the playlist. For example, with 3 items,
                // currentIndex 2 and step 1, index 3 is clamped to target 2, and found becomes
                // false, so playback is not restarted.
                if (index < 0) {
                    target = 0;
                } else if (index >= playlist.size()) {
                    // The autopop removal can empty the playlist, so size 0 must give target 0
                    // rather than -1.
                    if (playlist.size() != 0) {
                        target = playlist.size() - 1;
                    } else {
                        target = 0;
                    }
                } else {
                    target = index;
                }
                // False if the step went past either end of the playlist.
                found = index == target;
                currentIndex = target;
            }

            // The skip is applied to the player according to its state: a paused player is only
            // stopped, while a playing or initializing player is stopped and then restarted on the
            // new item at position 0.
            int playerState = player.getState();
            switch (playerState) {
                case RET_PAUSE:
                    player.stop(true);
                    break;
                case RET_PLAY:
                case RET_INITIALIZING:
                // Further player states in which playback is restarted.
                case 700:
                case 800:
                    player.stop(true);
                    // Playback restarts only when the step landed inside the playlist; when it ran
                    // past an end, the player stays stopped.
                    if (!playlist.isEmpty() && found) {
                        int ret = player.play(playlist.get(currentIndex), 0);
                        // A return of 0 also counts as a start failure here, which differs from
                        // PlayCommand, where only negative values are checked.
                        if (ret <= 0) {
                            if (ret == -2) {
                                return RET_INVALID_URL;
                            }
                            result = RET_START_FAILED;
                        }
                    }
                // There is no break after the restart case, so it falls through to the break of
                // the default group; keep that order if cases are added.
                default:
                case RET_STOP:
                case RET_READY:
                    break;
            }
            this.syncCurrentItem();
            return result;
        }
    }

    /**
     * The command to skip to previous items in the playlist.
     */
    private class SkipToPrevCommand extends SkipCommand {

        /**
         * Instantiates a new skip to prev command.
         */
        public SkipToPrevCommand() {
            super();
            this.name = "skipToPrev";
            step = -1;
        }
    }

    /**
     * The command to seek to a relative 'target' within a segment.
     */
    private class SeekCommand extends PlaylistCommand {

        /** The track relative offset. */
        private int offset = 0;

        /** The wait buffering. */
        private boolean waitBuffering = false;

        /**
         * Instantiates a new seek command.
         */
        public SeekCommand() {
            super();
            this.name = "seek";
            this.locking = true;
        }

        /**
         * Sets the offset.
         *
         * @param msec the new offset
         */
        public void setOffset(int msec) {
            this.offset = msec;
        }

        @Override
        protected int run() {
            if (request != null) {
                if (playlist.isEmpty()) {
                    return RET_SET_POSITION_FAILED;
                }
                try {
                    // The request's relative offset is added to the current position and clamped
                    // at 0. For example, a position of 5000 ms with an offset of -8000 ms seeks to
                    // 0.
                    this.offset = Math.max(0, request.parsePosition(false, false) + this.getPosition());
                } catch (CommandParser.NoParameterException e) {
                    // Do nothing; use retrieved values of failsafe operation.
                }
                this.waitBuffering = request.isWaitBuffering(true);
            }

            if (((capabilities & CAPS_RISTRICT_CONTROL_IN_PHONE_CALL) != 0)
					&& !isNotInPhoneCall()) {
				return RET_IN_PHONE_CALL;
			}
            if (player.seek(this.offset, this.waitBuffering) < 0) {
                return RET_SET_POSITION_FAILED;
            }
            return RET_SUCCESS;
        }

        /**
         * Gets the position in the stream, calling sync.
         * 
         * @return The stream position.
         */
        public int getPosition() {
            // Syncing first makes the position reflect the player's current playback, not the last
            // value stored in the item.
            this.syncCurrentItem();
            StreamInfo info = this.getCurrentItem();
            if (info != null) {
                return info.getPosition();
            }
            return 0;
        }

        /**
         * Sets whether waiting on buffering.
         * 
         * @param waitBuffering True if waiting on buffering.
         */
        public void setWaitBuffering(boolean waitBuffering) {
            this.waitBuffering = waitBuffering;
        }
    }

    /**
     * The command to set/unset properties.
     */
    private class SetPropertiesCommand extends Command {

        private int propertyValue = -1;

        public SetPropertiesCommand() {
            super();
            this.name = "setProperty";
        }

        public void setPropertyValue(int val) {
            propertyValue = val;
        }

        @Override
        protected String buildData() {
            String out = "<data>";
            java.util.List<String> val = AudioDeviceQuirks.getFlagNames();

            out += "<properties>";
            for (String item : val) {
                out += "<property>";
                out += item;
                out += "</property>";
            }
            out += "</properties>";
            out += "</data>";
            return out;
        }

        @Override
        protected int run() {
            if (request != null) {
                propertyValue = request.getProperties();
            }
            // -1 means no value was given, so the quirk flags are left unchanged.
            if (propertyValue != -1) {
                AudioDeviceQuirks.setFlags(propertyValue);
            }
            return RET_SUCCESS;
        }
    }

    /**
     * The command to execute a batch of commands
     */
    private class BatchCommand extends Command {

        private ArrayList<String> commandOutputs = null;

        public BatchCommand() {
            super();
            this.name = "batch";
            this.bypassDisabled = true;
            this.locking = true;
        }

        @Override
        protected String buildData() {
            if (commandOutputs == null) {
                return "";
            }
            String ret = "";
            Iterator<String> iterator = commandOutputs.iterator();
            while (iterator.hasNext()) {
                String out = iterator.next();
                ret += out;
            }
            return ret;
        }

        @Override
        protected int run() {
            commandOutputs = new ArrayList<String>();
            // request is only set through doProcessCommand, so this command is meant for
            // processCommand; a null param list gives RET_INVALID_ARGS.
            String[] commands = request.getParams();
            if (commands == null) {
                return RET_INVALID_ARGS;
            }
            for (String command : commands) {
                CommandParser parser = new CommandParser(command);
                StringBuilder out = new StringBuilder();
                // Each batch entry runs through the same dispatch as a single request, so each
                // entry locks and unlocks its own command. The batch stops at the first entry
                // whose code is not RET_SUCCESS, but the batch itself still reports RET_SUCCESS.
                int ret = AudioLibraryImpl.this.doProcessCommand(parser, out);
                // The output of the failing entry is still kept, so the response holds every entry
                // up to and including the first failure.
                commandOutputs.add(out.toString());
                if (ret != RET_SUCCESS) {
                    break;
                }
            }
            return RET_SUCCESS;
        }
    }

    /**
     * This is an abstract class run by the playlist command to build XML.
     */
    private abstract class PlaylistCommand extends Command {
        @Override
        protected String buildData() {
            String out = "<data>";
            StreamInfo currentItem = null;
            this.syncCurrentItem();
            // currentIndex is reported only when there is an item, so an empty playlist yields an
            // empty data element.
            if (!playlist.isEmpty()) {
                currentItem = playlist.get(currentIndex);
                if (currentItem != null) {
                    out += "<currentindex>" + String.valueOf(currentIndex) + "</currentindex>";
                    out += currentItem.toString();
                }
            }
            out += "</data>";
            return out;
        }

        /**
         * Gets the current item.
         *
         * @return the current item
         */
        public StreamInfo getCurrentItem() {
            if (playlist.isEmpty()) {
                return null;
            }
            return playlist.get(currentIndex);
        }

        /**
         * Updates the current item with the player's playback info.
         * 
         * @return the int
         */
        protected int syncCurrentItem() {
            // The playlist is rechecked before each access; with an empty playlist, nothing is
            // synced and the player is not queried.
            if (playlist.isEmpty()) {
                return 0;
            }

            StreamInfo currentItem = null;
            if (!playlist.isEmpty()) {
                currentItem = playlist.get(currentIndex);
                if (currentItem != null && !playlist.isEmpty()) {
                    currentItem.copyFrom(playlist.get(currentIndex));
                }
            }
            // The player writes its playback info into the live playlist item, so the stored item
            // reflects the current position and status.
            player.getPlaybackInfo(currentItem);
            return 0;
        }
    }

    /**
     * Base class of the commands run by processCommand and by the API methods.
     */
    private abstract class Command {

        /** The command name reported in responses. */
        protected String name = null;

        /** True if the command also runs while audio is disabled. */
        protected boolean bypassDisabled = false;

        /** The parsed request, or null when called through the API. */
        protected CommandParser request = null;

        /** True if runs of this command wait for each other. */
        protected boolean locking = false;

        private boolean locked = false;

        public String getName() {
            return name;
        }

        public String getResponseData() {
            // While audio is disabled, commands without bypassDisabled return empty data, which
            // matches execute() refusing to run them.
            if (!bypassDisabled && player.getState() == RET_DISABLED) {
                return "<data></data>";
            }
            return buildData();
        }

        public void lock() {
            synchronized (this) {
                if (locking) {
                    // Only commands with locking set ever wait here; for the rest, locked is set
                    // but unlock() never clears it, so the flag has no effect for them.
                    while (locked) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    AudioLogger.instance.debug("AudioLibraryImpl", "Lock the command");
                }
                locked = true;
            }
        }

        public int execute() {
            // The enable, disable and batch commands bypass this check; otherwise audio could
            // never be re-enabled, and each batch entry is checked on its own.
            if (!bypassDisabled && player.getState() == RET_DISABLED) {
                return RET_CODE_DISABLED;
            }
            return run();
        }

        public void unlock() {
            if (locking) {
                AudioLogger.instance.debug("AudioLibraryImpl", "Unlock the command");
                locked = false;
                // locked is cleared before taking the monitor, so a waiter that wakes re-checks
                // the flag in its loop; notify() wakes just one waiting caller, which then takes
                // the lock in turn.
                synchronized (this) {
                    notify();
                }
            }
        }

        public void setRequest(CommandParser request) {
            this.request = request;
        }

        protected abstract String buildData();

        protected abstract int run();
    }

    /**
     * Gets the singleton, creating it on first use. Also sets the logging context.
     *
     * @param context the context
     * @return a reference to the singleton.
     */
    public static AudioLibraryImpl getInstance(Context context) {
        // This check is not synchronized, so concurrent first calls could each construct an
        // instance. The constructor also replaces the static commands map.
        if (instance == null) {
            AudioLogger.initialize(context);
            instance = new AudioLibraryImpl();
            AudioLogger.instance.info("AudioLibraryImpl", "call getInstance");
            capabilities = CAPS_AUTOMATIC_RESUME_AFTER_PHONE_CALL | CAPS_RISTRICT_CONTROL_IN_PHONE_CALL;
            // player is created after the instance and receives it as the callback, so the
            // constructor itself must not use player.
            player = new AudioLibraryStateMachine(context, AudioLibraryImpl.instance);
            
            // If the telephony service is not available, the field stays null and
            // isNotInPhoneCall() treats that as not in a call.
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return instance;
    }

    /**
     * Gets the caps.
     *
     * @return the caps
     */
    @Override
    public int getCaps() {
        // The capabilities reported here are the player's resume flags, not the static
        // capabilities field that controls the phone-call restriction.
        if (player != null) {
            return player.getResumeFlags();
        }
        return CAPS_NONE;
    }

    /**
     * This is a noop.
     */
    @Override
    public void setDestination(int destination) {
        AudioLogger.instance.info("AudioLibraryImpl", "call setDestination");
    }

    /**
     * Sets the state listener.
     *
     * @param listener the listener
     */
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateListener = listener;
    }

    /**
     * Add a set of tracks to the playlist.
     *
     * @param infos array of stream info. objects
     * @return RET_SUCCESS, RET_INVALID_ARGS or RET_CODE_DISABLED
     */
    @Override
    public int addToPlaylist(StreamInfo[] infos) {
        if (player.getState() == RET_DISABLED) {
            return RET_CODE_DISABLED;
        }
        try {
            // Passing a null array throws NullPointerException, since only
            // IllegalArgumentException is caught here.
            if (infos.length == 0) {
                return RET_INVALID_ARGS;
            }
            for (StreamInfo info : infos) {
                playlist.add(info);
            }
        } catch (IllegalArgumentException e) {
            return RET_INVALID_ARGS;
        }
        return RET_SUCCESS;
    }

    /**
     * This is deprecated and always returns null.
     *
     * @param name the configuration name
     * @return null
     */
    @Deprecated
    public StreamTypeInfo[] getConfiguration(String name) {
        AudioLogger.instance.info("AudioLibraryImpl", "getConfiguration is deprecated");
        return null;
    }

    /**
     * Returns an empty string when no metadata is available; throws a NullPointerException otherwise.
     *
     * @return An empty string.
     */
    @Override
    public String getMetadata() {
        AudioLogger.instance.info("AudioLibraryImpl", "getMetadata");
        String rtrn = "";
        byte byteMetadata[][] = player.getMetadata((String[]) null);

        // If either metadata field is present, this throws; it only returns the empty string when
        // both fields are null.
        if ((byteMetadata[0] != null) || (byteMetadata[1] != null)) {
            throw new NullPointerException();
        }
        return rtrn;
    }

    /**
     * @return the playlist
     */
    @Override
    public StreamInfo[] getPlaylist() {
        AudioLogger.instance.info("AudioLibraryImpl", "call getPlaylist");
		// While audio is disabled, an empty array is returned rather than the stored playlist.
		if (player.getState() == RET_DISABLED) {
			return new StreamInfo[0];
		}

        StreamInfo[] list = new StreamInfo[playlist.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = playlist.get(i);
        }
        return list;
    }

    /**
     * This is deprecated and no longer needed.
     *
     * @return the scheme
     */
    @Override
    @Deprecated
    public String getScheme() {
        AudioLogger.instance.info("AudioLibraryImpl", "call getScheme");
        AudioLogger.instance.info("AudioLibraryImpl", "getScheme returns uie-audio");
        return "uie-audio";
    }

    /**
     * Gets information about the current Audio source.
     *
     * @param info A object handle to copy the current status of the audio to.
     * @return The state ID for the current location of the audio.
     */
    @Override
    public int getStatus(StreamInfo info) {
		if (player.getState() == RET_DISABLED) {
			return RET_DISABLED;
		}
		GetStatusCommand command = (GetStatusCommand) commands.get(2);
		command.execute();
		// copyFrom's result decides between the item's status code and RET_STOP; with an empty
		// playlist, getCurrentItem() gives null.
		if (info.copyFrom(command.getCurrentItem())) {
			return info.getStatusCode();
		}
		return RET_STOP;
    }

    @Override
    public String getVersion() {
        AudioLogger.instance.info("AudioLibraryImpl", "getVersion");
        String ver = "2";
        ver += "." + "5";
        ver += "." + "79";
        ver += "." + "ada17e5";
        return ver;
    }

    /**
     * Deprecated; does nothing.
     *
     * @param logLevel the log level
     */
    @Deprecated
    public static void setLogLevel(int logLevel) {};

    /**
     * Skips to the next item if the current one is marked for autopop.
     */
    public void notifyOnCompletion() {
        AudioLogger.instance.info("AudioLibraryImpl", "notifyOnCompletion");

        try {
            // An empty playlist throws IndexOutOfBoundsException, which is caught below as
            // "nothing to play next".
            StreamInfo currentItem = playlist.get(currentIndex);
            if (currentItem.isAutopop()) {
                AudioLogger.instance.info("AudioLibraryImpl", "execute autopop");
                skip(null);
            }
        } catch (IndexOutOfBoundsException e) {
            // nothing to do here because the playlist is empty
        }
    }

    /* Reports the state change from a timer task after 500 ms. */
    @Override
    public void notifyStateChange(int state, int reason) {
        // Each notification creates its own Timer, and the report is delayed by 500 ms.
        Timer timer = new Timer();
        timer.schedule(new StateChangeTask(this, state, reason), 500);
    }

    /**
     * This starts playback. play() {@link dalvavan.library.audio.AudioLibraryImpl#play(int)}
     */
    @Override
    public int play() {
        int ret = play(-1);
        return ret;
    }

    /**
     * This starts playback from a specified point.
     *
     * @param msecStartPos the msec start pos
     * @return the int
     */
    @Override
    public int play(int msecStartPos) {
        AudioLogger.instance.info("AudioLibraryImpl", "play msecStartPos=" + msecStartPos);

        PlayCommand command = (PlayCommand) commands.get(4);
        command.setStartPosition(msecStartPos);
        int rval = command.execute();
        AudioLogger.instance.info("AudioLibraryImpl", "play returns " + String.valueOf(rval));
        return rval;
    }

    /**
     * Deprecated form of {@link #processCommand(String)}.
     *
     * @param uri ignored
     * @param token ignored
     * @param request the request
     * @return the response
     */
    @Deprecated
    public String processCommand(URI uri, String token, String request) {
        return processCommand(request);
    }

    /**
     * This method accepts a request encoded in XML, routes it to the proper function, and encodes
     * the response in XML.
     *
     * @param request the request
     * @return the string
     */
    @Override
	public synchronized String processCommand(String request) {
		AudioLogger.instance.info("AudioLibraryImpl",
				"call New processCommand:" + request);
		CommandParser parser = new CommandParser(request);
		int commandID = parser.getCommand();
		StringBuilder out = new StringBuilder();

		AudioLogger.instance.info("AudioLibraryImpl",
				"New processCommand number is " + String.valueOf(commandID));

		doProcessCommand(parser, out);
		return out.toString();
	}

    /**
     * A wrapper to access java functions from script (for testing)
     * @param parser Indicates what command to parse and how.
     * @param out Writes to the response buffer.
     * @return return code for command operation.
     */
    int doProcessCommand(CommandParser parser, StringBuilder out) {
        int ret = RET_INVALID_ARGS;
        int commandID = parser.getCommand();
        Command command = null;
        StringBuilder cmdXML = new StringBuilder();

        try {
            command = commands.get(commandID);
            if (command != null) {
                // Wrapped in a try/finally block so the command is always unlocked.
                try {
                    command.lock();
                    command.setRequest(parser);
                    int code = command.execute();
                    cmdXML.append("<cmdname>" + command.getName() + "</cmdname>");
                    cmdXML.append("<retcode>" + String.valueOf(code) + "</retcode>");
                    if (code == RET_SUCCESS) {
                        cmdXML.append(command.getResponseData());
                    } else {
                        cmdXML.append("<data></data>");
                    }
                    ret = code;
                } finally {
                    command.setRequest(null);
                    command.unlock();
                }
            } else {
                // An unknown command ID is routed through the IndexOutOfBoundsException handler,
                // so it gets an error response with the name "unknown" and RET_INVALID_ARGS.
                throw new IndexOutOfBoundsException();
            }

        } catch (IndexOutOfBoundsException e) {
            AudioLogger.instance.error("AudioLibraryImpl", "IndexOutOfBoundsException", e);
            out.append(this.buildErrorResponse(command, RET_INVALID_ARGS));
        } catch (NullPointerException e) {
            AudioLogger.instance.error("AudioLibraryImpl", "NullPointerException", e);
            out.append(this.buildErrorResponse(command, RET_INVALID_ARGS));
        } catch (IllegalArgumentException e) {
            AudioLogger.instance.error("AudioLibraryImpl", "IllegalArgumentExeption", e);
            out.append(this.buildErrorResponse(command, RET_INVALID_ARGS));
        }

        // When an exception was caught, the error response has already been written to out, so the
        // normal response is only added when out is still empty.
        if (out.length() == 0) {
            out.append("<return><cmd>" + cmdXML.toString() + "</cmd></return>");
        }
        AudioLogger.instance.info("AudioLibraryImpl", "doProcessCommand returns " + out.toString());
        return ret;
    }

    /**
     * Calls setPosition with no waitForBuffering.
     *
     * @param streamInfo the streamInfo with an updated playback position.
     * @return RET_SUCCESS on success, an error code otherwise.
     */
    @Override
    public int setPosition(StreamInfo streamInfo) {
        AudioLogger.instance.info("AudioLibraryImpl", "setPosition");
        int ret = setPosition(streamInfo, false);
        return ret;
    }

    /**
     * Sets the playback position to the position of the given streamInfo.
     *
     * @param streamInfo the streamInfo with an updated playback position.
     * @return RET_SUCCESS on success, an error code otherwise.
     */
    @Override
    public int setPosition(StreamInfo streamInfo, boolean waitForBuffering) {
        AudioLogger.instance.info("AudioLibraryImpl", "setPosition");

        // get the position and call setPosition on the command with it, and wait
        // for buffering
        int msec = streamInfo.getPosition();

        SetPositionCommand command = (SetPositionCommand) commands.get(8);
        command.setTargetPosition(msec);
        command.setWaitBuffering(waitForBuffering);
        int ret = command.execute();
        streamInfo.copyFrom(command.getCurrentItem());
        return ret;
    }

    /**
     * Convenience method that wraps the url and coding type into a StreamInfo and adds it to the
     * playlist.
     *
     * @param url the url
     * @param codingType the coding type
     */
    @Override
    public void addToPlaylist(String url, int codingType) {
        StreamInfo[] infos = {new StreamInfo()};
        StreamData sd = new StreamData();
        sd.setUrl(url);
        sd.setMetadata(new StreamTypeInfo());
        sd.getMetadata().setCodingType(codingType);
        infos[0].setStreamData(sd);
        addToPlaylist(infos);
    }

    /**
     * Method to build an error response for processCommand.
     *
     * @param command The command that was called.
     * @param retCode the ret code
     * @return A string representing Error.
     */
    private String buildErrorResponse(Command command, int retCode) {
        String response = "";
        response += "<return>";
        response += "<cmd>";
        response += "<cmdname>";
        String cmdName = "unknown";

        if (command != null) {
            cmdName = command.getName();
        }
        response += cmdName;
        response += "</cmdname>";
        response += "<retcode>";
        response += retCode;
        response += "</retcode>";
        response += "<data>";
        response += "</data>";
        response += "</cmd>";
        response += "</return>";
        return response;
    }

    /**
     * Notifies the player of an interruption when the SPP connection reports state 2.
     */
    @Override
    public void onConnectionStateChanged(int connectionType, int connectionState) {
        AudioLogger.instance
                .info("AudioLibraryImpl", "onConnectionStateChanged type=" + connectionType + " state=" + connectionState);
        // Only SPP connections in state 2 count as an interruption; other types and states are
        // only logged.
        if (connectionType == CONNECTION_TYPE_SPP && connectionState == 2) {
            player.onInterruption();
        }
    }

    /**
     * Pause the audio.
     *
     * @param streamInfo A StreamInfo to put the current location of the audio.
     * @return Success or failure of pausing the audio.
     */
    @Override
    public int pause(StreamInfo streamInfo) {
        AudioLogger.instance.info("AudioLibraryImpl", "pause");

        PauseCommand command = (PauseCommand) commands.get(5);
        int ret = command.execute();
        streamInfo.copyFrom(command.getCurrentItem());
        return ret;
    }

    /**
     * Resets the playlist.
     *
     * @return Success or failure of resetting the order.
     */
    @Override
    public int resetPlaylist() {
        AudioLogger.instance.info("AudioLibraryImpl", "resetPlaylist");

        int ret = ((ResetPlaylistCommand) commands.get(6)).execute();
        AudioLogger.instance.info("AudioLibraryImpl", "resetPlaylist returns " + String.valueOf(ret));
        return ret;
    }

    /**
     * Enable audio.
     * 
     * @return Success on being able to enable audio.
     */
    @Override
    public int enableAudio() {
        AudioLogger.instance.info("AudioLibraryImpl", "call enableAudio");

        int ret = ((EnableAudioCommand) commands.get(12)).execute();
        AudioLogger.instance.info("AudioLibraryImpl", "enableAudio returns " + String.valueOf(ret));

        return ret;
    }

    /**
     * Disable audio.
     *
     * @return Success on being able to disable audio.
     */
    @Override
    public int disableAudio() {
        AudioLogger.instance.info("AudioLibraryImpl", "call disableAudio");

        int ret = ((DisableAudioCommand) commands.get(11)).execute();
        AudioLogger.instance.info("AudioLibraryImpl", "disableAudio returns " + String.valueOf(ret));

        return ret;
    }

    /**
     * Skip sets the state with the shift added to the current index.
     * 
     * @param streamInfo A StreamInfo to put the current location of the audio.
     * @return Success or failure of updating the playlist.
     */
    @Override
    public int skip(StreamInfo streamInfo) {
        AudioLogger.instance.info("AudioLibraryImpl", "skip");

        int ret = ((SkipCommand) commands.get(9)).execute();
        if (streamInfo != null) {
            if (!playlist.isEmpty()) {
                streamInfo.copyFrom(playlist.get(currentIndex));
            }
        }
        return ret;
    }

    /**
     * Skip sets the state with the shift added to the current index.
     * 
     * @param streamInfo A StreamInfo to put the current location of the audio.
     * @return Success or failure of updating the playlist.
     */
    @Override
    public int skipToPrev(StreamInfo streamInfo) {
        AudioLogger.instance.info("AudioLibraryImpl", "skip");

        int ret = commands.get(17).execute();
        if (streamInfo != null) {
            if (!playlist.isEmpty()) {
                streamInfo.copyFrom(playlist.get(currentIndex));
            }
        }
        return ret;
    }

    /**
     * Seeks relative to the current position within the track.
     * 
     * @param relative_offset The relative offset to seek to.
     * @param waitForBuffering True if the process should wait for buffering to complete.
     * @return RET_SUCCESS on success, an error code otherwise.
     */
    @Override
    public int seek(int relative_offset, boolean waitForBuffering) {
        AudioLogger.instance.info("AudioLibraryImpl", "seek relative_offset=" + relative_offset + " waitBuffering="
                + waitForBuffering);
        if (!playlist.isEmpty()) {
            SeekCommand command = (SeekCommand) commands.get(16);
            // The offset is turned into an absolute position here, clamped at 0, and SeekCommand
            // passes it to seek as is.
            command.setOffset(Math.max(0, command.getPosition() + relative_offset));
            command.setWaitBuffering(waitForBuffering);
            int ret = command.execute();
            return ret;
        }
        return RET_SUCCESS;
    }

    /**
     * Stops playback.
     * 
     * @param streamInfo A StreamInfo to put the current location of the audio.
     * @return Success or failure of the driver stopping.
     */
    @Override
    public int stop(StreamInfo streamInfo) {
        AudioLogger.instance.info("AudioLibraryImpl", "stop");

        StopCommand command = (StopCommand) commands.get(10);
        int ret = command.execute();
        if (streamInfo != null) {
            StreamInfo currentItem = command.getCurrentItem();
            streamInfo.copyFrom(currentItem);
        }
        return ret;
    }

    /**
     * Sets the caps on the player.
     *
     * @param caps the new caps
     */
    @Override
    public void setCaps(int caps) {
        if (player != null) {
            player.setResumeFlags(caps);
        }
    }

    @Override
    public int setProperties(int properties) {
        AudioLogger.instance.info("AudioLibraryImpl", "setProperties");
        SetPropertiesCommand command =
            (SetPropertiesCommand) commands.get(50);
        command.setPropertyValue(properties);
        int ret = command.execute();
        return ret;
    }


}

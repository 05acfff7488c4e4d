/*
 * Reads a locally cached m3u8 playlist line by line and collects its segments, stream variants and
 * header numbers. Each tag line goes to the current ParserState, which returns the next state or
 * throws InvalidTransitionException when the tag is not allowed there. A non-tag line is handed to
 * the current state's tag, so a preceding #EXTINF or #EXT-X-STREAM-INF turns it into a Segment or
 * a Variant. The most recent #EXT-X-KEY is attached to every later segment, and the getters expose
 * the results once parse returns.
 */
package dalvavan.library.audio.hls;

import dalvavan.library.audio.adts.AudioLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class M3u8Parser {
    private int version;
    private int targetDuration;
    private int mediaSequence;
    private List<Segment> segments;
    private List<Variant> variants;
    /**
     * Starts at InitState, and each recognized tag replaces it with whatever state the matching
     * transition returns.
     */
    private ParserState tagState;
    private File file;
    /**
     * Null until an #EXT-X-KEY tag is read, so segments listed before any key get a null key.
     */
    private Key key;

    /**
     * Set to MASTER_PLAYLIST by any accepted #EXT-X-STREAM-INF tag, which makes parse report
     * MASTER instead of EOF.
     */
    private PlaylistType playlistType = PlaylistType.PLAYLIST;

    M3u8Parser(File file) {
        segments = new ArrayList<>();
        variants = new ArrayList<>();
        this.file = file;

        tagState = new InitState(new ExtM3uTag(""));
    }

    int getMediaSequence() {
        return mediaSequence;
    }

    List<Segment> getSegments() {
        return segments;
    }

    int getTargetDuration() {
        return targetDuration;
    }

    List<Variant> getVariants() {
        return variants;
    }

    /**
     * Returns ENDLIST as soon as #EXT-X-ENDLIST reaches EndListState and stops reading there.
     * Reading to the end gives EOF for a media playlist or MASTER for a master playlist. A missing
     * file, a read failure or an invalid tag order gives ERROR, while anything collected before
     * the failure stays in the lists.
     */
    TagType parse() {
        String line;
        BufferedReader reader;
        TagType status = TagType.ON_GOING;
        try {
            reader = new BufferedReader(new FileReader(file));

            try {
                while ((line = reader.readLine()) != null) {
                    status = parseLine(line);
                    if (status == TagType.ENDLIST) {
                        reader.close();
                        return status;
                    }
                }
                status = TagType.EOF;
                if (playlistType == PlaylistType.MASTER_PLAYLIST) {
                    status = TagType.MASTER;
                }
                reader.close();
            } catch (IOException e) {
                AudioLogger.INSTANCE.error("HLSParser", "m3u8 file cannot be read");
                status = TagType.ERROR;
            } catch (InvalidTransitionException e) {
                AudioLogger.INSTANCE.error("HLSParser", "m3u8 format is invalid");
                status = TagType.ERROR;
            }
        } catch (FileNotFoundException e) {
            AudioLogger.INSTANCE.error("HLSParser", "m3u8 file not found");
            status = TagType.ERROR;
        }
        return status;
    }

    private TagType parseLine(String line) throws InvalidTransitionException {
        TagType status = TagType.ON_GOING;

        // Spaces are removed from the whole line, titles and URIs included, before it is split.
        line = line.replaceAll(" ", "");
        String name = "", param = "";
        // Splits at the first colon only: "#EXT-X-VERSION:3" gives name "#EXT-X-VERSION" and param
        // "3". A URI line with a colon also splits, but its name lacks '#', so the last branch
        // still receives the whole line.
        int pos = line.indexOf(":");
        try {
            if (pos == -1) {
                name = line;
            } else {
                name = line.substring(0, pos);
                param = line.substring(pos + 1);
            }

            if (name.equals("#EXTM3U")) {
                tagState = tagState.parseHeader(param);
            } else if (name.equals("#EXT-X-STREAM-INF")) {
                tagState = tagState.parseStreamInf(param);
                // Set only after the transition succeeds, so a rejected stream-inf tag does not
                // mark the playlist as master.
                playlistType = PlaylistType.MASTER_PLAYLIST;
            } else if (name.equals("#EXT-X-VERSION")) {
                tagState = tagState.parseVersion(param);
                // The value is read back from the tag the new state holds. A non-numeric value
                // makes Integer.parseInt throw NumberFormatException out of parseLine.
                version = Integer.parseInt((String) tagState.getTag().getAttributes().get("version"));
            } else if (name.equals("#EXT-X-TARGETDURATION")) {
                tagState = tagState.parseTargetDuration(param);
                targetDuration = Integer.parseInt((String) tagState.getTag().getAttributes().get("target_duration"));
            } else if (name.equals("#EXT-X-MEDIA-SEQUENCE")) {
                tagState = tagState.parseMediaSequence(param);
                mediaSequence = Integer.parseInt((String) tagState.getTag().getAttributes().get("media_sequence"));
            } else if (name.equals("#EXTINF")) {
                tagState = tagState.parseExtInf(param);
            } else if (name.equals("#EXT-X-KEY")) {
                tagState = tagState.parseKey(param);
                Map<String, String> attributes = this.tagState.getTag().getAttributes();
                key = new Key(
                        attributes.get("method"),
                        attributes.get("uri"),
                        attributes.get("iv")
                );
            } else if (name.equals("#EXT-X-ENDLIST")) {
                tagState = tagState.parseEndList(param);
                // ENDLIST is reported only when the transition actually lands in EndListState.
                if (tagState instanceof EndListState) {
                    status = TagType.ENDLIST;
                }
            } else if (name.startsWith("#")) {
                // Ignore unsupported tags
                System.out.println("unsupported tag: " + name);
            } else {
                // A non-tag line is treated as the URI that follows the current tag. Only
                // ExtInfTag and StreamInfTag turn it into a list entry; with any other tag it goes
                // to parseLine and nothing is recorded.
                TagAttributes t = tagState.getTag();
                t.parseLine(line);
                if (t instanceof ExtInfTag) {
                    String uri = (String) t.getAttributes().get("uri");
                    String dur = (String) t.getAttributes().get("duration");
                    String title = (String) t.getAttributes().get("title");
                    segments.add(new Segment(
                            uri, dur == null ? 0.0f : new Float(dur),
                            title, key));
                } else if (t instanceof StreamInfTag) {
                    String uri = (String) t.getAttributes().get("uri");
                    String b = (String) t.getAttributes().get("bandwidth");
                    String avg = (String) t.getAttributes().get("averate_bandwidth");
                    // Missing bandwidth attributes become 0, but a non-numeric value throws
                    // NumberFormatException.
                    variants.add(new Variant(uri,
                            b == null ? 0 : new Integer(b),
                            avg == null ? 0 : new Integer(avg)));
                }
            }
        } catch (InvalidTransitionException e) {
            // A throwing transition leaves tagState unassigned, so the message names the state
            // that rejected the tag.
            throw new InvalidTransitionException(tagState.toString(), tagState.getTag().toString());
        }

        return status;
    }

    private enum PlaylistType {
        PLAYLIST, MASTER_PLAYLIST
    }
}

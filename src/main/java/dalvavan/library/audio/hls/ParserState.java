/*
 * Base of the playlist parser's state machine. Each state keeps the tag it last parsed, and every
 * transition method rejects by default, throwing InvalidTransitionException with this state's
 * toString and its tag. Subclasses override only the transitions they permit and return the next
 * state, so any tag order they do not list fails on its own.
 */
package dalvavan.library.audio.hls;

abstract class ParserState {
    /**
     * Read through getTag by M3u8Parser, both for attributes after a transition and to receive the
     * URI line that follows.
     */
    protected TagAttributes tag;

    ParserState(TagAttributes tag) {
        this.tag = tag;
    }

    TagAttributes getTag() {
        return tag;
    }

    @Override
    public abstract String toString();

    ParserState parseExtInf(String param) throws InvalidTransitionException {
        throw new InvalidTransitionException(toString(), tag.toString());
    }

    ParserState parseHeader(String param) throws InvalidTransitionException {
        throw new InvalidTransitionException(toString(), tag.toString());
    }

    ParserState parseKey(String param) throws InvalidTransitionException {
        throw new InvalidTransitionException(toString(), tag.toString());
    }

    ParserState parseMediaSequence(String param) throws InvalidTransitionException {
        throw new InvalidTransitionException(toString(), tag.toString());
    }

    ParserState parseStreamInf(String param) throws InvalidTransitionException {
        throw new InvalidTransitionException(toString(), tag.toString());
    }

    ParserState parseTargetDuration(String param) throws InvalidTransitionException {
        throw new InvalidTransitionException(toString(), tag.toString());
    }

    ParserState parseVersion(String param) throws InvalidTransitionException {
        throw new InvalidTransitionException(toString(), tag.toString());
    }

    ParserState parseEndList(String param) throws InvalidTransitionException {
        throw new InvalidTransitionException(toString(), tag.toString());
    }
}

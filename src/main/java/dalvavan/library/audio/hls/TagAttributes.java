/*
 * Base for parsed playlist tags. The constructor passes the tag's parameter text to
 * parseAttributes to fill the map, and parseLine ignores following lines unless a subclass
 * overrides it.
 */
package dalvavan.library.audio.hls;

import java.util.HashMap;
import java.util.Map;

abstract class TagAttributes {
    protected Map<String, String> attributes;

    TagAttributes(String param) {
        attributes = new HashMap<>();

        parseAttributes(param);
    }

    protected abstract boolean parseAttributes(String param);

    Map getAttributes() {
        return attributes;
    }

    void parseLine(String param) {
        // do nothing
    }

    @Override
    public abstract String toString();
}

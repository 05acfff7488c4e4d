/*
 * Handles commands given either as a URI with POST data and a boundary, or as one command line,
 * returning a string result.
 */
package dalvavan.library.audio;

import java.net.URI;

public interface IProcessCmd {
	public String processCommand(URI u, String postData, String boundary);
	public String processCommand(String cmdline);
	public abstract String getScheme();
}

package dalvavan.library.audio;

/**
 * Takes one text command and answers with its XML response.
 */
public interface AudioCommandProcessor {
    String processCommand(String request);
    String getScheme();
}

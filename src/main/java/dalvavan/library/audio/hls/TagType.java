/*
 * Status constants for playlist parsing: ongoing, end list, master, end of file and error.
 */
package dalvavan.library.audio.hls;

enum TagType {
	ON_GOING,
    ENDLIST,
    MASTER,
    EOF,
    ERROR
}

package dalvavan.library.audio;

// marker interface
public interface AudioMarkerI {
}

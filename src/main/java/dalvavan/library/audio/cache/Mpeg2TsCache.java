/*
 * Once a transport-stream download is complete, appends one extra 188-byte packet. It is copied
 * from the last packet that starts a payload unit and carries an adaptation field with the PCR
 * flag, and its continuity counter is set one past the last packet's counter. write and append
 * first call the base write, then run this step under the same lock. The step sets fileSize and
 * bufferedSize to the grown length, so the cache stays complete.
 */
package dalvavan.library.audio.cache;

import android.content.Context;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import dalvavan.library.audio.adts.AudioLogger;

public class Mpeg2TsCache extends GeneralCache {
    private static final String TAG = "Mpeg2TsCache";

    public Mpeg2TsCache(Context context, long contentLength, String fileName) {
        super(context, contentLength, fileName);
    }

    private void fixTsPacket() {
        try {
            // need at least three packets
            if (file.length() < 564) {
                return;
            }
            file.seek(0);
            byte first_header = file.readByte();

            file.seek(188);
            byte second_header = file.readByte();

            if(first_header == 0x47 && second_header == 0x47)
            {
                AudioLogger.Log2.debug(TAG, "TS file need to be modified");
                // is TS and need to append replacement packet

                // get netry/exit point
                byte [] header;
                byte [] adaptation_field;
                byte [] adaptation_field_header;
                int wd = 4;
                int ra;
                int pf;
                byte [] payload;

                // continuity counter of the last packet
                int continuity_counter;
                long pos = file.length() - 188;
                {
                    header = new byte[wd];
                    file.seek(pos);
                    file.read(header);
                    // The continuity counter is the low nibble of the last packet's fourth header
                    // byte.
                    continuity_counter = header[3] & 0xf;
                }
                // get adaptation field
                int adaptation_field_size = 6;
                int adaptation_field_size_plus_header = 8;
                int subpacket_size = 188;
                adaptation_field_header = new byte[adaptation_field_size_plus_header];
                adaptation_field = new byte[adaptation_field_size];
                // 188 − 4 − 8 − 6 leaves 170 payload bytes, so the four parts together rebuild
                // exactly one packet.
                payload = new byte[188 - wd - adaptation_field_size_plus_header - adaptation_field_size];

                // Steps back one packet at a time from the last packet and never examines offset
                // 0. If no packet matches, header holds the last bytes read, and adaptation_field
                // and payload stay zero-filled.
                for (; pos > 0; pos -= subpacket_size) {
                    //pre-reading
                    file.seek(pos);
                    file.read(header);
                    file.read(adaptation_field_header);

                    // (byte)0xf0 sign-extends, so pf is 48 only when the top nibble is exactly 3:
                    // adaptation field plus payload, with no scrambling bits set.
                    ra     = (header[1]&(byte)0x40);
                    pf     = (header[3]&(byte)0xf0);
                    {
                        if ( ra != 64 ) { continue; }
                        if ( pf != 48 ) { continue; }
                        // The byte after the adaptation field length holds the flags, and 0x10 is
                        // the PCR flag.
                        ra     = (adaptation_field_header[1]&(byte)0x10);
                        if ( ra != 16 ) { continue; }
                    }

                    file.read(adaptation_field);
                    file.read(payload);
                    break;
                }

                file.seek(file.length()); //append

                //create pad packet
                file.write(buildPaddingPacket(continuity_counter, header, adaptation_field_header, adaptation_field, payload));
                // Both sizes follow the grown file, so isComplete stays true and readers see the
                // extra packet.
                this.bufferedSize = this.fileSize = file.length();
                return;
            }
        }
        catch (IOException e) {
            AudioLogger.Log2.error(TAG, "error on TS packet handling");
            e.printStackTrace();
        }
    }

    @Override
    public synchronized boolean write(byte[] data) {
        boolean result = super.write(data); // not allow asynchronous access.
        if (isComplete()) {
            fixTsPacket();
        }
        return result;
    }

    @Override
    public synchronized boolean append(byte[] data, int offset, int length) {
        boolean result = super.append(data, offset, length); // not allow asynchronous access.
        if (isComplete()) {
            fixTsPacket();
        }
        return result;
    }

    private byte[] buildPaddingPacket(int continuity_counter, byte[] header,
        byte[] adaptation_field_header,
        byte[] adaptation_field, byte[] payload) {
        //create pad packet
        byte[] padding = new byte[188];
        {
            // Keeps the upper nibble of the copied header and sets the counter to the last value
            // plus one, modulo 16, so 15 wraps to 0.
            header[3] = (byte) ((byte)(header[3] & (byte)0xf0)
                    + (byte)((continuity_counter + 1) % 16));

            adaptation_field[4] = (byte) (0x00);
            adaptation_field[5] = (byte) (0xaa);

            payload[1] &= (byte) 0xc0;

            // ready for write
            ByteBuffer buffer;
            buffer = ByteBuffer.allocateDirect(188);
            buffer.put(header);
            buffer.put(adaptation_field_header);
            buffer.put(adaptation_field);
            buffer.put(payload);

            ((Buffer) buffer).position(0);
            buffer.get(padding);
        }
        return padding;
    }
}

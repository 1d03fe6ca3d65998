package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the values of the XDEF and PhysDB entries from the stream handed to each call: big-endian
 * ints and strings as DataOutputStream writes them.
 */
public class ArchiveReader {

    public int readInt(InputStream in) throws IOException {
        return new DataInputStream(in).readInt();
    }

    public String readString(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    /** Reads one message of the prototype's kind. The route header is the only kind. */
    public PhysDBMessages.RouteHeader readMessage(InputStream in, PhysDBMessages.RouteHeader prototype) throws IOException {
        return new PhysDBMessages.RouteHeader(readInt(in));
    }
}

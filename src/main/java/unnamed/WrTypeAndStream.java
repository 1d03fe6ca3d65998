package unnamed;

import com.xilinx.rapidwright.util.a;

/**
 * One result of the parallel writers: the dcp.xml file type and its precompressed data, or a null
 * stream when the entry was written straight into the archive.
 */
final class WrTypeAndStream {
    final String type;
    final a stream;

    WrTypeAndStream(String type, a stream) {
        this.type = type;
        this.stream = stream;
    }
}

/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access to a file. Mode 1 reads, 2 and 3 read and write. The operating system's buffering
 * is relied on, so flush has nothing of its own to write.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {

    public BufferedRandomAccessFile(File file, int mode, int bufferSize) throws IOException {
        super(file, mode == 1 ? "r" : "rw");
    }

    public long getLength() throws IOException {
        return length();
    }

    public void flush() throws IOException {
    }
}

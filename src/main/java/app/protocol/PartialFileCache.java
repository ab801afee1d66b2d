package app.protocol;

import com.prisavia.service.SessionBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Encapsulates a possibly partially received file.
 */
public class PartialFileCache {

    private final String fileName;
    private final int size;
    private byte[] data;

    /**
     * size is the expected full size; getDataLength reports how much restore actually read.
     */
    public PartialFileCache(String mid, String fileName, int offset, int size) {
        this.fileName = fileName;
        this.size = size;
        data = null;
    }

    boolean restore(SessionBase session) {
        // Read a stored PARTIAL file into the memory cache
        boolean result = false;
        // The stored file name is derived from the file name
        String tempFile = "PARTIAL_" + fileName;
        // Opened from the service's private file storage; both streams are closed on every path.
        try (FileInputStream inputStream = session.getService().openFileInput(tempFile); FileChannel inputChannel = inputStream.getChannel()) {
            // This local size is the stored file's length and shadows the expected size field.
            int size = (int) inputChannel.size();
            data = new byte[size];
            // A single read must return the whole file; a short read counts as failure and drops
            // the data.
            int check = inputStream.read(data, 0, size);
            result = (check == size);
        } catch (IOException e) {
            // A missing or unreadable file leaves the cache empty
        }
        if (!result) {
            data = null;
        }
        return result;
    }

    public String getFileName() {
        return fileName;
    }

    byte[] getData() {
        return data;
    }

    /**
     * Only valid after restore returned true; data is null otherwise.
     */
    int getDataLength() {
        return data.length;
    }

    int getSize() {
        return size;
    }
}

/*
 * Loads a whole object stream into memory and serves it as a seekable byte-array stream. The
 * Builder drains the source in fixed-size chunks into one array, and seek then moves the read
 * position anywhere within it.
 */
package io.confluent.connect.cloud.storage.inputstream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CloudObjectInputStream extends ByteArrayInputStream {

    private static final int MAX_BYTES_TO_READ = 16 * 1024;

    public CloudObjectInputStream(byte[] byteBuffer) {
        super(byteBuffer);
    }

    public void seek(int pos) {
        // Sets the position without bounds checks; a value at or past the data length makes reads
        // report end of stream.
        super.pos = pos;
    }

    public static class Builder {

        private final InputStream inputStream;

        public Builder(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public CloudObjectInputStream build() throws IOException {
            return  new CloudObjectInputStream(readAsByteArray(inputStream));
        }

        private byte[] readAsByteArray(InputStream inputStream) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[MAX_BYTES_TO_READ];
            int numBytesRead;

            // Reads until end of stream; the source is not closed here, so the caller still owns
            // it.
            while ((numBytesRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, numBytesRead);
            }
            return buffer.toByteArray();
        }
    }

}

/*
 * Writes one remote sftp file. The constructor opens a dedicated channel from the shared
 * connection, walks or creates each directory of the path under the configured home directory,
 * creates or truncates the file, and then keeps an upload stream to it open. Writers send raw
 * bytes here or through the lazily built compression wrapper. commit finalizes compression and
 * then closes the upload and disconnects the channel; any commit after that is only logged.
 */
package io.confluent.connect.sftp.sink.storage;

import com.google.common.base.Preconditions;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import io.confluent.connect.sftp.connection.SftpConnection;
import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpOutputStream extends OutputStream {

	private static final Logger log = LoggerFactory.getLogger(SftpOutputStream.class);

	/**
	 * Created once, on demand. The field is volatile so that a wrapper built on one thread is seen
	 * by others.
	 */
	private volatile OutputStream compressionFilter;

	private final CompressionType compressionType;

	private boolean closed;

	private final String fullPath;

	private String filename;

	private SftpConnection sftpConnection;
	
	private ChannelSftp sftpFileChannel;

	private OutputStream output;


	public SftpOutputStream(String path, SftpSinkConnectorConfig conf, SftpConnection sftpConnection) {
		this.fullPath = path;
		closed = false;
		compressionType = conf.compressionType();
		// Keeps the text after the last slash: "topics/t1/part.json" gives "part.json". A path
		// with no slash yields itself, since lastIndexOf returns -1.
		filename = path.substring(path.lastIndexOf("/") + 1);
		this.sftpConnection = sftpConnection;
		createPath(conf);
	}

	private void createPath(SftpSinkConnectorConfig conf) {
		sftpFileChannel = sftpConnection.newChannelFromSession();
		try {
			// navigate to home directory of sftp service to perform all other
			// relative operations
			sftpFileChannel.cd(conf.sftpHomeDirConfig());
			// The last segment is the file name, so it is dropped: "topics/t1/part.json" walks
			// "topics" and then "t1". Empty segments from leading or doubled slashes are skipped.
			String[] tempFolders = fullPath.split("/");
			String[] folders = Arrays.copyOfRange(tempFolders, 0, tempFolders.length - 1);
			for (String folder : folders) {
				if (folder.length() > 0) {
					try {
						// A failed cd is taken to mean the directory is absent, so it is created
						// and entered. A failed mkdir ends construction with a ConnectException.
						sftpFileChannel.cd(folder);
					} catch (SftpException e) {
						createAndChangeDirectory(folder, sftpFileChannel);
					}
				}
			}

			// create the file by opening a stream to it and closing it
			OutputStream os = sftpFileChannel.put(filename);
			try {
				os.close();
			} catch (IOException e) {
				throw new ConnectException("Could not close file when attempting to create/overwrite", e);
			}
			// The walk left the channel in the file's directory. Going to root and then home makes
			// the full relative path resolve from the home directory again.
			sftpFileChannel.cd("/");
			sftpFileChannel.cd(conf.sftpHomeDirConfig());
			// This upload stream stays open until close and receives every write.
			output = sftpFileChannel.put(fullPath);
			log.debug("Created: {}", filename);
		} catch (SftpException e) {
			throw new ConnectException("Failed to create sftp file", e);
		}

	}

	private void createAndChangeDirectory(String folder, ChannelSftp channel) {
		try {
			channel.mkdir(folder);
			channel.cd(folder);
		} catch (SftpException e) {
			throw new ConnectException("Failed to create sftp directory", e);
		}
	}

	@Override
	public void write(int b) {
		try {
			output.write(b);
			log.trace("Writing to {}", fullPath);
		} catch (IOException e) {
			throw new ConnectException("Failed to write sftp file", e);
		}
	}

	@Override
	public void write(byte[] bytes, int off, int len) throws IOException {
		// Null arrays and out-of-range offsets or lengths are rejected with Guava exceptions
		// before the remote stream is touched.
		preconditions(bytes, off, len);

		if (len == 0) {
			return;
		} else {
			output.write(bytes, off, len);
		}
	}

	private void preconditions(byte[] bytes, int off, int len) {
		Preconditions.checkNotNull(bytes, "Byte Array b to write to OutputStream should not be null.");
		Preconditions.checkArgument(isNotOutOfRange(off, bytes.length),
				"The variables should follow this rule : 0 <= off <= b.length .");
		Preconditions.checkArgument(len >= 0, "The length to write should be >= 0.");
		// If off + len overflows int, the sum is negative and fails this check. With an array of
		// length 10, off 8 and len 3 give 11, which is rejected.
		Preconditions.checkArgument(isNotOutOfRange(off + len, bytes.length),
				"The variables should follow this rule : 0 <= (off + len) <= b.length .");
	}

	private static boolean isNotOutOfRange(int off, int len) {
		return (off >= 0 && off <= len);
	}

	public OutputStream wrapForCompression() {
		if (compressionFilter == null) {
			// The wrapper writes into this stream, so compressed bytes also pass through the range
			// checks above.
			compressionFilter = compressionType.wrapForOutput(this);
		}
		return compressionFilter;

	}

	public void commit() throws IOException {
		if (closed) {
			if (log.isDebugEnabled()) {
				log.warn("Tried to commit data for path '{}' on a closed stream. Ignoring.", fullPath);
			} else {
				log.warn("Tried to commit data on a closed stream. Ignoring.");
			}
			return;
		}

		// close runs in finally, so the channel is released even when finalizing compression
		// fails; that failure is rethrown as a DataException.
		try {
			finalizeCompression();
		} catch (Exception e) {
			throw new DataException(e);
		} finally {
			close();
		}
	}

	public void finalizeCompression() {
		compressionType.finalize(compressionFilter);
	}

	public void close() throws IOException {
		super.close();
		output.close();
		sftpFileChannel.disconnect();
		closed = true;
	}

}

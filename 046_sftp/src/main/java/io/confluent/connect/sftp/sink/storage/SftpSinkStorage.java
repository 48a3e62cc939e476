/*
 * Implements the sink's storage interface over sftp, holding one connection built from the common
 * sftp settings for its whole life. The working operations are creating an overwriting output
 * stream, returning the config, a name check, and closing the connection; the rest throw
 * UnsupportedOperationException. Each created SftpOutputStream opens its own channel on the shared
 * connection, so closing this storage ends the session every stream relies on.
 */
package io.confluent.connect.sftp.sink.storage;

import io.confluent.connect.sftp.connection.SftpConnection;
import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.storage.Storage;
import io.confluent.connect.storage.common.util.StringUtils;

import java.io.OutputStream;

import org.apache.avro.file.SeekableInput;

public class SftpSinkStorage implements Storage<SftpSinkConnectorConfig, SftpOutputStream> {

	private final SftpSinkConnectorConfig conf;
	private final SftpConnection sftpConnection;

	public SftpSinkStorage(SftpSinkConnectorConfig conf, String url) {
		this.conf = conf;
		this.sftpConnection = new SftpConnection(conf.sftpCommonConfig());
	}

	public OutputStream append(String filename) {
		throw new UnsupportedOperationException("This functionality is currently not supported");
	}

	public void close() {
		sftpConnection.close();
	}

	@Override
	public SftpSinkConnectorConfig conf() {
		return conf;
	}

	public boolean create(String name) {
		throw new UnsupportedOperationException("This functionality is currently not supported");
	}

	public OutputStream create(String path, SftpSinkConnectorConfig conf, boolean overwrite) {
		// The conf argument is not used; streams always take the config held by this storage.
		return this.create(path, overwrite);
	}

	public SftpOutputStream create(String path, boolean overwrite) {
		// Only overwriting is supported, because the stream creates or truncates the file as it
		// opens.
		if (!overwrite) {
			throw new UnsupportedOperationException("Creating a file without overwriting is "
					+ "not currently supported in Sftp Connector");
		}
		// Blank paths are rejected before any channel is opened.
		if (StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("Path can not be empty!");
		}
		return new SftpOutputStream(path, conf, sftpConnection);
	}

	public void delete(String path) {
		throw new UnsupportedOperationException("This functionality is currently not supported");
	}

	public boolean exists(String name) {
		// Only checks that the name is non-blank; the server is not queried.
		return StringUtils.isNotBlank(name);
	}

	@Override
	public SftpOutputStream list(String path) {
		throw new UnsupportedOperationException("This functionality is currently not supported");
	}

	@Override
	public SeekableInput open(String filename, SftpSinkConnectorConfig conf) {
		throw new UnsupportedOperationException("This functionality is currently not supported");
	}

	public String url() {
		throw new UnsupportedOperationException("This functionality is currently not supported");
	}
}

/*
 * Chooses how the sinks' output stream is wrapped and which extension is added to the file name.
 * NONE passes the stream through and does nothing on finalize, while GZIP wraps the stream and
 * later finishes it.
 */
package io.confluent.connect.azure.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.kafka.connect.errors.ConnectException;

/**
 * Compression of the files the Azure sinks write: none, or gzip with the ".gz" extension.
 */
public enum CompressionType {
  NONE(""),
  GZIP(".gz") {
    @Override
    public OutputStream wrapForOutput(OutputStream out) {
      try {
        // The constructor already writes the gzip header to out, which is why it can throw
        // IOException.
        return new GZIPOutputStream(out);
      } catch (IOException e) {
        throw new ConnectException("Failed to open a gzip stream", e);
      }
    }

    @Override
    public void finalize(OutputStream compressed) {
      if (compressed != null) {
        // finish writes the remaining deflated data and the gzip trailer but leaves the underlying
        // stream open; the cast holds for streams returned by GZIP's wrapForOutput.
        try {
          ((DeflaterOutputStream) compressed).finish();
        } catch (IOException e) {
          throw new ConnectException("Failed to finish the gzip stream", e);
        }
      }
    }
  };

  /**
   * Appended after the format's own extension, so ".json" becomes ".json.gz" with GZIP.
   */
  public final String extension;

  CompressionType(String extension) {
    this.extension = extension;
  }

  public OutputStream wrapForOutput(OutputStream out) {
    return out;
  }

  /**
   * Writes what the compression still holds; the stream is null when it was never wrapped.
   */
  public void finalize(OutputStream compressed) {
  }
}

/*
 * Defines what a sink writer needs beyond plain OutputStream: committing now or on close, a
 * compressed view of the same stream, and the count of bytes written. Subclasses decide how bytes
 * reach the store.
 */
package io.confluent.connect.azure.storage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A file being written to an Azure store. Its bytes are complete in the store only after
 * {@link #commit()}; {@link #close()} commits only when {@link #setCommit()} was called.
 */
public abstract class AzureStorageOutputStream extends OutputStream {

  public abstract void commit() throws IOException;

  public abstract void setCommit();

  /**
   * This stream behind the compression of the config; the same wrapper on every call.
   */
  public abstract OutputStream wrapForCompression();

  /**
   * The number of bytes written so far.
   */
  public abstract long getPos() throws IOException;
}

/*
 * Holds the key material for a public-key SFTP login in one of two shapes, depending on the
 * constructor: a key pair given as text, or the path of a PEM file, each with a passphrase. The
 * fields of the other shape stay null.
 */
package io.confluent.connect.sftp.connection;

/**
 * The key material for an SFTP login by public key: either a private/public key pair given as
 * text, or a PEM file on the worker's disk, each with its passphrase.
 */
public class TlsConfig {
  private final String privateKey;
  private final String publicKey;
  private final String pemFile;
  private final String passphrase;

  public TlsConfig(String privateKey, String publicKey, String passphrase) {
    this.privateKey = privateKey;
    this.publicKey = publicKey;
    this.pemFile = null;
    this.passphrase = passphrase;
  }

  public TlsConfig(String pemFile, String passphrase) {
    this.privateKey = null;
    this.publicKey = null;
    this.pemFile = pemFile;
    this.passphrase = passphrase;
  }

  /**
   * Both checks return false when the key-pair constructor got a null private key or the PEM
   * constructor got a null path.
   */
  public boolean usesKeys() {
    return privateKey != null;
  }

  public boolean usesPemFile() {
    return pemFile != null;
  }

  public String privateKey() {
    return privateKey;
  }

  public String publicKey() {
    return publicKey;
  }

  public String passphrase() {
    return passphrase;
  }

  public String pemFile() {
    return pemFile;
  }
}

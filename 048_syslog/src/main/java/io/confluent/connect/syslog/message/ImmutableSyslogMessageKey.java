package io.confluent.connect.syslog.message;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.avro.reflect.Nullable;

/**
 * Immutable implementation of {@link SyslogMessageKey}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableSyslogMessageKey.builder()}.
 */
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@CheckReturnValue
@SuppressFBWarnings
@Immutable
public final class ImmutableSyslogMessageKey implements SyslogMessageKey {
  // Both attributes are optional. Every path into the constructor passes null through unchanged,
  // and null means the value is absent.
  private final @Nullable String remoteAddress;
  private final @Nullable String host;

  private ImmutableSyslogMessageKey(@Nullable String remoteAddress, @Nullable String host) {
    this.remoteAddress = remoteAddress;
    this.host = host;
  }

  /**
   * @return The value of the {@code remoteAddress} attribute
   */
  @JsonProperty(required = false)
  @Override
  public @Nullable String remoteAddress() {
    return remoteAddress;
  }

  /**
   * @return The value of the {@code host} attribute
   */
  @JsonProperty(required = false)
  @Override
  public @Nullable String host() {
    return host;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link SyslogMessageKey#remoteAddress() remoteAddress} attribute.
   * An equality check is used on attribute value to prevent copying of similar value.
   * @param value A new value for remoteAddress (can be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableSyslogMessageKey withRemoteAddress(@Nullable String value) {
    // Objects.equals treats two nulls as equal. Setting null on a key whose remoteAddress is
    // already null therefore returns this without allocating.
    if (Objects.equals(this.remoteAddress, value)) return this;
    return new ImmutableSyslogMessageKey(value, this.host);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link SyslogMessageKey#host() host} attribute.
   * An equality check is used on attribute value to prevent copying of similar value.
   * @param value A new value for host (can be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableSyslogMessageKey withHost(@Nullable String value) {
    // The same null-tolerant check as withRemoteAddress, so an unchanged host returns this.
    if (Objects.equals(this.host, value)) return this;
    return new ImmutableSyslogMessageKey(this.remoteAddress, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableSyslogMessageKey} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@javax.annotation.Nullable Object another) {
    // The identity check short-circuits self-comparison before the field-by-field comparison runs.
    if (this == another) return true;
    return another instanceof ImmutableSyslogMessageKey
        && equalTo((ImmutableSyslogMessageKey) another);
  }

  private boolean equalTo(ImmutableSyslogMessageKey another) {
    // Either field may be null on either side, so Objects.equals is used instead of calling equals
    // on the field.
    return Objects.equals(remoteAddress, another.remoteAddress)
        && Objects.equals(host, another.host);
  }

  /**
   * Computes a hash code from attributes: {@code remoteAddress}, {@code host}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step computes h = 33 * h + hash(field). With both fields null: 5381 * 33 = 177573, then
    // 177573 * 33 = 5859909. Overflow wraps silently as ordinary int arithmetic.
    int h = 5381;
    h += (h << 5) + Objects.hashCode(remoteAddress);
    h += (h << 5) + Objects.hashCode(host);
    return h;
  }

  /**
   * Prints the immutable value {@code SyslogMessageKey} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // Plain concatenation prints absent attributes as the text "null".
    return "SyslogMessageKey{"
        + "remoteAddress=" + remoteAddress
        + ", host=" + host
        + "}";
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  static final class Json implements SyslogMessageKey {
    /**
     * Jackson fills these through the setters. Any property missing from the JSON stays null.
     */
    @javax.annotation.Nullable String remoteAddress;
    @javax.annotation.Nullable String host;
    @JsonProperty(required = false)
    public void setRemoteAddress(@Nullable String remoteAddress) {
      this.remoteAddress = remoteAddress;
    }
    @JsonProperty(required = false)
    public void setHost(@Nullable String host) {
      this.host = host;
    }
    @Override
    public String remoteAddress() { throw new UnsupportedOperationException(); }
    @Override
    public String host() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableSyslogMessageKey fromJson(Json json) {
    ImmutableSyslogMessageKey.Builder builder = ImmutableSyslogMessageKey.builder();
    // The builder already defaults to null. A missing property and an explicit JSON null both end
    // up as null in the key.
    if (json.remoteAddress != null) {
      builder.remoteAddress(json.remoteAddress);
    }
    if (json.host != null) {
      builder.host(json.host);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link SyslogMessageKey} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable SyslogMessageKey instance
   */
  public static ImmutableSyslogMessageKey copyOf(SyslogMessageKey instance) {
    // An existing immutable instance is shared as-is. Any other implementation is copied through
    // its accessors.
    if (instance instanceof ImmutableSyslogMessageKey) {
      return (ImmutableSyslogMessageKey) instance;
    }
    return ImmutableSyslogMessageKey.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableSyslogMessageKey ImmutableSyslogMessageKey}.
   * @return A new ImmutableSyslogMessageKey builder
   */
  public static ImmutableSyslogMessageKey.Builder builder() {
    return new ImmutableSyslogMessageKey.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableSyslogMessageKey ImmutableSyslogMessageKey}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @NotThreadSafe
  public static final class Builder {
    /**
     * Nothing here is required. build() never rejects, so an untouched builder yields a key with
     * both attributes null.
     */
    private @javax.annotation.Nullable String remoteAddress;
    private @javax.annotation.Nullable String host;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code MessageKey} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder from(MessageKey instance) {
      // SyslogMessageKey extends MessageKey, so both overloads reject null and then take the same
      // private path.
      Objects.requireNonNull(instance, "instance");
      from((Object) instance);
      return this;
    }

    /**
     * Fill a builder with attribute values from the provided {@code SyslogMessageKey} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder from(SyslogMessageKey instance) {
      Objects.requireNonNull(instance, "instance");
      from((Object) instance);
      return this;
    }

    /**
     * Only non-null source values overwrite the builder. A host set earlier survives a source
     * whose host() returns null.
     */
    private void from(Object object) {
      if (object instanceof MessageKey) {
        MessageKey instance = (MessageKey) object;
        String hostValue = instance.host();
        if (hostValue != null) {
          host(hostValue);
        }
        String remoteAddressValue = instance.remoteAddress();
        if (remoteAddressValue != null) {
          remoteAddress(remoteAddressValue);
        }
      }
    }

    /**
     * Initializes the value for the {@link SyslogMessageKey#remoteAddress() remoteAddress} attribute.
     * @param remoteAddress The value for remoteAddress (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(required = false)
    @CanIgnoreReturnValue
    public final Builder remoteAddress(@Nullable String remoteAddress) {
      this.remoteAddress = remoteAddress;
      return this;
    }

    /**
     * Initializes the value for the {@link SyslogMessageKey#host() host} attribute.
     * @param host The value for host (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(required = false)
    @CanIgnoreReturnValue
    public final Builder host(@Nullable String host) {
      this.host = host;
      return this;
    }

    /**
     * Builds a new {@link ImmutableSyslogMessageKey ImmutableSyslogMessageKey}.
     * @return An immutable instance of SyslogMessageKey
     */
    public ImmutableSyslogMessageKey build() {
      return new ImmutableSyslogMessageKey(remoteAddress, host);
    }
  }
}

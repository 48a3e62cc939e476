package io.confluent.connect.syslog.message;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable implementation of {@link SyslogRequest}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableSyslogRequest.builder()}.
 */
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@CheckReturnValue
@SuppressFBWarnings
@Immutable
final class ImmutableSyslogRequest implements SyslogRequest {
  // All three attributes are required and never null once built. The builder setters and the
  // with-methods reject null.
  private final LocalDateTime receivedDate;
  private final InetAddress remoteAddress;
  private final String rawMessage;

  private ImmutableSyslogRequest(
      LocalDateTime receivedDate,
      InetAddress remoteAddress,
      String rawMessage) {
    this.receivedDate = receivedDate;
    this.remoteAddress = remoteAddress;
    this.rawMessage = rawMessage;
  }

  /**
   * @return The value of the {@code receivedDate} attribute
   */
  @JsonProperty(required = true)
  @Override
  public LocalDateTime receivedDate() {
    return receivedDate;
  }

  /**
   * @return The value of the {@code remoteAddress} attribute
   */
  @JsonProperty(required = true)
  @Override
  public InetAddress remoteAddress() {
    return remoteAddress;
  }

  /**
   * @return The value of the {@code rawMessage} attribute
   */
  @JsonProperty(required = true)
  @Override
  public String rawMessage() {
    return rawMessage;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link SyslogRequest#receivedDate() receivedDate} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for receivedDate
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableSyslogRequest withReceivedDate(LocalDateTime value) {
    // Reference equality is checked before the null check. A distinct but equal LocalDateTime
    // still produces a copy, and null throws NullPointerException.
    if (this.receivedDate == value) return this;
    LocalDateTime newValue = Objects.requireNonNull(value, "receivedDate");
    return new ImmutableSyslogRequest(newValue, this.remoteAddress, this.rawMessage);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link SyslogRequest#remoteAddress() remoteAddress} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for remoteAddress
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableSyslogRequest withRemoteAddress(InetAddress value) {
    if (this.remoteAddress == value) return this;
    InetAddress newValue = Objects.requireNonNull(value, "remoteAddress");
    return new ImmutableSyslogRequest(this.receivedDate, newValue, this.rawMessage);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link SyslogRequest#rawMessage() rawMessage} attribute.
   * An equality check is used on attribute value to prevent copying of the same value by returning {@code this}.
   * @param value A new value for rawMessage
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableSyslogRequest withRawMessage(String value) {
    // Value equality is used here. rawMessage.equals(null) is false, so null falls through to
    // requireNonNull and throws.
    if (this.rawMessage.equals(value)) return this;
    String newValue = Objects.requireNonNull(value, "rawMessage");
    return new ImmutableSyslogRequest(this.receivedDate, this.remoteAddress, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableSyslogRequest} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableSyslogRequest
        && equalTo((ImmutableSyslogRequest) another);
  }

  private boolean equalTo(ImmutableSyslogRequest another) {
    // Fields are never null in a built instance, so equals is called on them directly.
    return receivedDate.equals(another.receivedDate)
        && remoteAddress.equals(another.remoteAddress)
        && rawMessage.equals(another.rawMessage);
  }

  /**
   * Computes a hash code from attributes: {@code receivedDate}, {@code remoteAddress}, {@code rawMessage}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // This uses the same 33-multiplier scheme as the key class. All three fields are non-null, so
    // no null guard is needed.
    int h = 5381;
    h += (h << 5) + receivedDate.hashCode();
    h += (h << 5) + remoteAddress.hashCode();
    h += (h << 5) + rawMessage.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code SyslogRequest} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // Built instances have no null fields, so omitNullValues never drops an entry here.
    return MoreObjects.toStringHelper("SyslogRequest")
        .omitNullValues()
        .add("receivedDate", receivedDate)
        .add("remoteAddress", remoteAddress)
        .add("rawMessage", rawMessage)
        .toString();
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  static final class Json implements SyslogRequest {
    /**
     * These are nullable because Jackson may leave any of them unset before fromJson runs.
     */
    @Nullable LocalDateTime receivedDate;
    @Nullable InetAddress remoteAddress;
    @Nullable String rawMessage;
    @JsonProperty(required = true)
    public void setReceivedDate(LocalDateTime receivedDate) {
      this.receivedDate = receivedDate;
    }
    @JsonProperty(required = true)
    public void setRemoteAddress(InetAddress remoteAddress) {
      this.remoteAddress = remoteAddress;
    }
    @JsonProperty(required = true)
    public void setRawMessage(String rawMessage) {
      this.rawMessage = rawMessage;
    }
    @Override
    public LocalDateTime receivedDate() { throw new UnsupportedOperationException(); }
    @Override
    public InetAddress remoteAddress() { throw new UnsupportedOperationException(); }
    @Override
    public String rawMessage() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableSyslogRequest fromJson(Json json) {
    ImmutableSyslogRequest.Builder builder = ImmutableSyslogRequest.builder();
    // Skipping null leaves that attribute's init bit set. build() then fails with
    // IllegalStateException naming it, rather than a NullPointerException from the setter.
    if (json.receivedDate != null) {
      builder.receivedDate(json.receivedDate);
    }
    if (json.remoteAddress != null) {
      builder.remoteAddress(json.remoteAddress);
    }
    if (json.rawMessage != null) {
      builder.rawMessage(json.rawMessage);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link SyslogRequest} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable SyslogRequest instance
   */
  public static ImmutableSyslogRequest copyOf(SyslogRequest instance) {
    // An existing immutable instance is returned unchanged. Others are copied, and a null accessor
    // result throws NullPointerException.
    if (instance instanceof ImmutableSyslogRequest) {
      return (ImmutableSyslogRequest) instance;
    }
    return ImmutableSyslogRequest.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableSyslogRequest ImmutableSyslogRequest}.
   * @return A new ImmutableSyslogRequest builder
   */
  public static ImmutableSyslogRequest.Builder builder() {
    return new ImmutableSyslogRequest.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableSyslogRequest ImmutableSyslogRequest}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @NotThreadSafe
  public static final class Builder {
    /**
     * Each required attribute owns one bit. initBits starts at 0x7 (1 | 2 | 4), and each setter
     * clears its own bit.
     */
    private static final long INIT_BIT_RECEIVED_DATE = 0x1L;
    private static final long INIT_BIT_REMOTE_ADDRESS = 0x2L;
    private static final long INIT_BIT_RAW_MESSAGE = 0x4L;
    private long initBits = 0x7L;

    private @Nullable LocalDateTime receivedDate;
    private @Nullable InetAddress remoteAddress;
    private @Nullable String rawMessage;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code SyslogRequest} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder from(SyslogRequest instance) {
      // All three values are copied unconditionally. Any null from the source's accessors throws
      // NullPointerException.
      Objects.requireNonNull(instance, "instance");
      receivedDate(instance.receivedDate());
      remoteAddress(instance.remoteAddress());
      rawMessage(instance.rawMessage());
      return this;
    }

    /**
     * Initializes the value for the {@link SyslogRequest#receivedDate() receivedDate} attribute.
     * @param receivedDate The value for receivedDate 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(required = true)
    @CanIgnoreReturnValue
    public final Builder receivedDate(LocalDateTime receivedDate) {
      this.receivedDate = Objects.requireNonNull(receivedDate, "receivedDate");
      // Clearing is idempotent. Calling a setter twice keeps the last value.
      initBits &= ~INIT_BIT_RECEIVED_DATE;
      return this;
    }

    /**
     * Initializes the value for the {@link SyslogRequest#remoteAddress() remoteAddress} attribute.
     * @param remoteAddress The value for remoteAddress 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(required = true)
    @CanIgnoreReturnValue
    public final Builder remoteAddress(InetAddress remoteAddress) {
      this.remoteAddress = Objects.requireNonNull(remoteAddress, "remoteAddress");
      initBits &= ~INIT_BIT_REMOTE_ADDRESS;
      return this;
    }

    /**
     * Initializes the value for the {@link SyslogRequest#rawMessage() rawMessage} attribute.
     * @param rawMessage The value for rawMessage 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(required = true)
    @CanIgnoreReturnValue
    public final Builder rawMessage(String rawMessage) {
      this.rawMessage = Objects.requireNonNull(rawMessage, "rawMessage");
      initBits &= ~INIT_BIT_RAW_MESSAGE;
      return this;
    }

    /**
     * Builds a new {@link ImmutableSyslogRequest ImmutableSyslogRequest}.
     * @return An immutable instance of SyslogRequest
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableSyslogRequest build() {
      // Any bit still set marks a required attribute that was never assigned.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableSyslogRequest(receivedDate, remoteAddress, rawMessage);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = Lists.newArrayList();
      // Example: only receivedDate set leaves initBits at 0x6, so the message lists
      // [remoteAddress, rawMessage].
      if ((initBits & INIT_BIT_RECEIVED_DATE) != 0) attributes.add("receivedDate");
      if ((initBits & INIT_BIT_REMOTE_ADDRESS) != 0) attributes.add("remoteAddress");
      if ((initBits & INIT_BIT_RAW_MESSAGE) != 0) attributes.add("rawMessage");
      return "Cannot build SyslogRequest, some of required attributes are not set " + attributes;
    }
  }
}

/*
 * Drives polling of one Zendesk entity. Each createNextOperation call picks the init or recurrent
 * DataLoader from the current state, stamps a delay on the operation and advances a four-step
 * state machine from the record count of the operation before it. The handler keeps the last two
 * operations and the committed offset, and the loaders read these back to build the next request.
 * acceptRecord then filters parsed records against that offset and against the previous
 * operation's id cache.
 */
package io.confluent.connect.zendesk.internal;

import io.confluent.connect.operations.http.json.JsonParser;
import io.confluent.connect.zendesk.internal.dataloaders.DataLoader;
import io.confluent.connect.zendesk.internal.entities.ZDEntityAccessor;
import io.confluent.connect.zendesk.internal.operations.ZDOperation;

import java.time.Duration;
import java.util.Objects;
import java.util.Random;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZDEntityHandler {

  /**
   * INIT and INIT_PAGE use the init loader, and RECURRENT and RECURRENT_PAGE use the recurrent
   * one; setNextState holds the transitions.
   */
  private enum State {
    INIT,
    INIT_PAGE,
    RECURRENT,
    RECURRENT_PAGE
  }

  public static final String DEFAULT_URL_FORMAT = "%s/api/v2/%s.json";

  private static final Logger log = LoggerFactory.getLogger(ZDEntityHandler.class);

  private static final long EMPTY_RESULT_DELAY_MULTIPLIER = 1L;

  private final JsonParser parser = new JsonParser();

  private ZDEntityAccessor entityAccessor;

  /**
   * Last committed offset for this entity; acceptRecord casts it to Long, and SupportLoader
   * divides it by 1000 for the start_time filter.
   */
  private Object offset;
  /**
   * When set, the next operation after the first goes through the backoff branch, which clears the
   * flag again.
   */
  private boolean backoff;

  public void setOffset(Object offset) {
    this.offset = offset;
  }

  public void setBackoff(boolean backoff) {
    this.backoff = backoff;
  }

  /**
   * The operation issued before currentOp; loaders read its response parser for paging, and
   * acceptRecord checks its id cache.
   */
  private ZDOperation previousOp;

  private ZDOperation currentOp;

  private State state;
  private ZDContext cxt;



  private static final String DELETED_FIELD_KEY = "status";

  private static final String DELETED_FIELD_VAL = "deleted";


  /**
   * Only context, entity and offset can be set, so every built handler starts in INIT with backoff
   * off.
   */
  public static class Builder {
    private ZDContext cxt;
    private ZDEntityAccessor entity;
    private Object offset;
    private boolean backoff = false;
    private State state = State.INIT;

    public Builder context(ZDContext cxt) {
      this.cxt = cxt;
      return this;
    }

    public Builder entity(ZDEntityAccessor entity) {
      this.entity = entity;
      return this;
    }

    public Builder offset(Object offset) {
      this.offset = offset;
      return this;
    }

    public ZDEntityHandler build() {
      return new ZDEntityHandler(this);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  public ZDEntityHandler(Builder builder) {
    this.cxt = builder.cxt;
    this.entityAccessor = builder.entity;
    this.offset = builder.offset;
    this.backoff = builder.backoff;
    this.state = builder.state;
    // These checks run only when the JVM has assertions enabled; otherwise a null accessor
    // surfaces as a NullPointerException in the first accessor-backed call.
    assert this.entityAccessor != null;
    assert this.entityAccessor.delayer() != null;
  }

  /**
   * Call once per poll, in sequence. It first shifts currentOp into previousOp, so both the
   * loaders and setNextState see the operation just completed. The recurrent loader is called in
   * every state, and its result is replaced while in INIT or INIT_PAGE. A null from the chosen
   * loader returns at once, leaving state and currentOp untouched.
   */
  public ZDOperation createNextOperation() {
    previousOp = currentOp;

    // While still in an initial state, the init loader's operation replaces the recurrent one
    ZDOperation returnable = recurrentLoader().createNextOperation(this);
    if (state == State.INIT || state == State.INIT_PAGE) {
      returnable = initLoader().createNextOperation(this);
    }
    if (Objects.isNull(returnable)) {
      return null;
    }

    // The first operation gets a random delay from 0 to 999 ms. Later operations use the entity's
    // delayer, e.g. 60000 ms for the default one-minute handler.
    Duration delay = Duration.ofMillis(new Random().nextInt(1000));
    if (!Objects.isNull(previousOp)) {
      delay = Duration.ofMillis(delayer().getDelay());
      if (backoff) {
        delay.multipliedBy(EMPTY_RESULT_DELAY_MULTIPLIER);
        backoff = false;
      }
    }

    log.debug("{}: setting delay to {}", name(), delay);
    returnable.setDelay(delay);
    // State advances after the loader was chosen, so the returned operation was picked from the
    // state held before previousOp's count was seen.
    setNextState();

    currentOp = returnable;
    return returnable;
  }

  /**
   * Transitions follow previousOp's record count. INIT goes to INIT_PAGE on a non-empty page,
   * INIT_PAGE goes to RECURRENT on an empty one, and RECURRENT goes to RECURRENT_PAGE on a
   * non-empty one. RECURRENT_PAGE has no outgoing case and stays. Nothing changes for the first
   * operation, since previousOp is null then.
   */
  private void setNextState() {
    if (Objects.isNull(previousOp)) {
      return;
    }

    State previousState = state;

    switch (state) {
      case INIT:
        if (previousOp.responseParser().count() > 0) {
          state = State.INIT_PAGE;
        }
        break;
      case INIT_PAGE:
        if (previousOp.responseParser().count() == 0) {
          state = State.RECURRENT;
        }
        break;
      case RECURRENT:
        if (previousOp.responseParser().count() > 0) {
          state = State.RECURRENT_PAGE;
        }
        break;
      default: break;
    }

    log.debug("{}: state changed from {} to {}", name(), previousState, state);
  }

  /**
   * Rejects null or non-Struct values and records whose status is deleted, then compares the
   * record's offset with the stored one. With a stored offset of 1000, a record at 1500 is kept
   * and one at 500 is dropped. A record at 1000 is kept only if the previous operation's cache
   * lacks its id. A missing offset on either side keeps the record.
   */
  public boolean acceptRecord(SourceRecord record) {
    Object value = record.value();

    if (Objects.isNull(value) || !(value instanceof Struct)) {
      return false;
    }

    if (isRecordDeleted(value)) {
      return false;
    }

    Long currOffset = (Long) record.sourceOffset().get(offsetField());
    Long prevOffset = (Long) offset;

    if (null == currOffset || null == prevOffset || currOffset > prevOffset) {
      return true;
    }

    if (currOffset < prevOffset) {
      return false;
    }

    log.trace("Offsets match, so looking into cache");
    return null == previousOp || !previousOp.inCache(extractId(record.value()));
  }

  private boolean isRecordDeleted(Object value) {
    // An IllegalArgumentException from the parser, such as for a value without a status field,
    // counts as not deleted.
    try {
      return DELETED_FIELD_VAL.equals(parser.extractKeyFromField(DELETED_FIELD_KEY, value));
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  public String name() {
    return entityAccessor.entity().name().toLowerCase();
  }

  public DelayHandler delayer() {
    return entityAccessor.delayer();
  }

  public String offsetField() {
    return entityAccessor.offsetField();
  }

  public String urlSuffix() {
    return entityAccessor.urlSuffix();
  }

  public Long perPage() {
    return entityAccessor.perPage();
  }

  public ZDOperation previousOp() {
    return previousOp;
  }

  public Object offset() {
    return offset;
  }

  public ZDContext context() {
    return cxt;
  }

  public DataLoader initLoader() {
    return entityAccessor.initLoader();
  }

  public DataLoader recurrentLoader() {
    return entityAccessor.recurrentLoader();
  }

  public JsonParser parser() {
    return parser;
  }

  /**
   * Needs a prior createNextOperation call, since currentOp is null until then.
   */
  public void addToCache(Long id) {
    currentOp.addToCache(id);
  }

  /**
   * Integer ids widen to Long; any other type, a missing field or a failure while reading it
   * yields null.
   */
  public static Long extractId(Object value) {
    Struct struct = (Struct) value;

    if (Objects.isNull(struct)) return null;

    try {
      Object id = struct.get("id");
      if (id instanceof Integer) {
        return ((Integer) id).longValue();
      }
      else if (id instanceof Long) {
        return (Long) id;
      }
      else {
        return null;
      }
    } catch (Exception ex) {
      log.error("Unable to get the record or id not present.");
      return null;
    }
  }
}

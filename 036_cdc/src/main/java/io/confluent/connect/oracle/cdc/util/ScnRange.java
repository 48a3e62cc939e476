package io.confluent.connect.oracle.cdc.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A representation of a range of SCNs. A range always has a beginning SCN, and ranges may be
 * open-ended (unknown when the range ends) or known. Some known ranges may compute their end SCN.
 */
public abstract class ScnRange {

  /**
   * Ends are inclusive on both sides. toString prints "SCN [100...200]" for a known end and "SCN
   * [100...)" for an open one.
   */
  protected static final Scn MINIMUM = new Scn(0L);

  protected final Scn beginScn;

  public static ScnRange from(Scn begin) {
    return new UnlimitedRange(begin);
  }

  public static ScnRange from(Scn begin, Scn end) {
    return new FixedRange(begin, Optional.of(Objects.requireNonNull(end)));
  }

  /**
   * An empty end still builds a FixedRange, which is never equal to an UnlimitedRange with the
   * same begin even though both hash the same.
   */
  public static ScnRange from(Scn begin, Optional<Scn> end) {
    return new FixedRange(begin, Objects.requireNonNull(end));
  }

  public static ScnRange from(Scn begin, Supplier<Optional<Scn>> endFunction) {
    return new ComputedRange(begin, Objects.requireNonNull(endFunction));
  }

  protected ScnRange(Scn beginScn) {
    this.beginScn = Objects.requireNonNull(beginScn);
  }

  /**
   * Determine whether this range contains the supplied SCN.
   *
   * @param scn the SCN
   * @return true if this range contains the supplied SCN, or false otherwise
   */
  public boolean includes(Scn scn) {
    // The base check tests only the lower bound; subclasses with an end also test the upper bound.
    return begin().compareTo(scn) <= 0;
  }

  /**
   * Get the first SCN in this range.
   * @return the start SCN
   */
  public Scn begin() {
    return beginScn;
  }

  /**
   * Get the last SCN in this range if it is known, or nothing if it cannot be determined.
   * @return the end SCN, if known
   */
  public Optional<Scn> knownEnd() {
    return Optional.empty();
  }

  @Override
  public int hashCode() {
    // Hashes only the begin SCN, which stays consistent with every subclass equals because each
    // one compares begin.
    return beginScn.hashCode();
  }

  @Override
  public String toString() {
    Scn end = knownEnd().orElse(null);
    return "SCN [" + begin() + "..." + (end != null ? end + "]" : ")");
  }

  protected static class UnlimitedRange extends ScnRange {

    protected UnlimitedRange(Scn begin) {
      super(begin);
    }

    @Override
    public boolean includes(Scn scn) {
      return begin().compareTo(scn) <= 0;
    }

    @Override
    public Optional<Scn> knownEnd() {
      return Optional.empty();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ScnRange.UnlimitedRange) {
        ScnRange.UnlimitedRange that = (ScnRange.UnlimitedRange)obj;
        return this.begin().equals(that.begin());
      }
      return false;
    }
  }

  protected static class ComputedRange extends ScnRange {

    protected final Supplier<Optional<Scn>> endFunction;

    protected ComputedRange(Scn begin, Supplier<Optional<Scn>> endFunction) {
      super(begin);
      this.endFunction = Objects.requireNonNull(endFunction);
    }

    @Override
    public boolean includes(Scn scn) {
      return begin().compareTo(scn) <= 0
          && knownEnd().map(end -> end.compareTo(scn) >= 0).orElse(true);
    }

    @Override
    public Optional<Scn> knownEnd() {
      // The supplier is called on every use, so the end and the includes result may change between
      // calls.
      return endFunction.get();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ScnRange.ComputedRange) {
        ScnRange.ComputedRange that = (ScnRange.ComputedRange)obj;
        return this.begin().equals(that.begin())
            && this.endFunction == that.endFunction;
      }
      return false;
    }
  }

  protected static class FixedRange extends ScnRange {

    private final Optional<Scn> endScn;

    public FixedRange(Scn beginScn, Optional<Scn> endScn) {
      super(beginScn);
      this.endScn = Objects.requireNonNull(endScn);
    }

    @Override
    public boolean includes(Scn scn) {
      return begin().compareTo(scn) <= 0
          && knownEnd().map(end -> end.compareTo(scn) >= 0).orElse(true);
    }

    @Override
    public Optional<Scn> knownEnd() {
      return endScn;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ScnRange.FixedRange) {
        ScnRange.FixedRange that = (ScnRange.FixedRange)obj;
        return this.begin().equals(that.begin())
            && this.knownEnd().equals(that.knownEnd());
      }
      return false;
    }
  }
}

/*
 * Per-entity settings, fixed once built by the Builder. They say which loaders create the first
 * and later operations, how long to wait between them, the offset field and type, an optional URL
 * filter parameter and the page size. ZDEntityHandler reads every setting except offsetType
 * through the getters.
 */
package io.confluent.connect.zendesk.internal.entities;

import io.confluent.connect.zendesk.internal.DelayHandler;
import io.confluent.connect.zendesk.internal.dataloaders.DataLoader;
import io.confluent.connect.zendesk.utils.OffsetField;

public class ZDEntityAccessor {
  private ZDEntity entity;
  private DataLoader initLoader;
  private DataLoader recurrentLoader;
  private DelayHandler delayer;
  /**
   * Name of the query parameter that carries the offset in seconds; null means no filter.
   */
  private String urlSuffix;
  /**
   * Page size sent as per_page; null leaves the parameter out.
   */
  private Long perPage;
  private String offsetField;
  private OffsetField offsetType;

  /**
   * The assertions fire only with assertions enabled. Entity, delayer and offsetType are the
   * required settings, while the loaders, urlSuffix, perPage and offsetField may stay null here.
   */
  private ZDEntityAccessor(Builder builder) {
    this.entity = builder.entity;
    this.initLoader = builder.initLoader;
    this.recurrentLoader = builder.recurrentLoader;
    this.delayer = builder.delayer;
    this.offsetType = builder.offsetType;
    this.offsetField = builder.offsetField;
    this.urlSuffix = builder.urlSuffix;
    this.perPage = builder.perPage;

    assert this.entity != null;
    assert this.delayer != null;
    assert this.offsetType != null;
  }

  public static Builder builder() {
    return new Builder();
  }

  public ZDEntity entity() {
    return entity;
  }

  public DataLoader initLoader() {
    return initLoader;
  }

  public DataLoader recurrentLoader() {
    return recurrentLoader;
  }

  public DelayHandler delayer() {
    return delayer;
  }

  public String urlSuffix() {
    return urlSuffix;
  }

  public Long perPage() {
    return perPage;
  }

  public String offsetField() {
    return offsetField;
  }

  public OffsetField offsetType() {
    return offsetType;
  }

  public static class Builder {
    private ZDEntity entity;
    private DataLoader initLoader;
    private OffsetField offsetType;
    private DelayHandler delayer;
    private DataLoader recurrentLoader;
    private String offsetField;
    private String urlSuffix;
    private Long perPage;

    public Builder name(ZDEntity entity) {
      this.entity = entity;
      return this;
    }

    public Builder initLoader(DataLoader initLoader) {
      this.initLoader = initLoader;
      return this;
    }

    /**
     * Package-private, so only code in this package can set the offset type that the constructor
     * asserts on.
     */
    Builder incremental() {
      this.offsetType = OffsetField.INCREMENTAL;
      return this;
    }

    public Builder delayer(DelayHandler delayer) {
      this.delayer = delayer;
      return this;
    }

    public Builder recurrentLoader(DataLoader recurrentLoader) {
      this.recurrentLoader = recurrentLoader;
      return this;
    }

    public Builder offsetField(String offsetField) {
      this.offsetField = offsetField;
      return this;
    }

    public Builder urlSuffix(String urlSuffix) {
      this.urlSuffix = urlSuffix;
      return this;
    }

    public Builder perPage(Long perPage) {
      this.perPage = perPage;
      return this;
    }

    public ZDEntityAccessor build() {
      return new ZDEntityAccessor(this);
    }
  }
}

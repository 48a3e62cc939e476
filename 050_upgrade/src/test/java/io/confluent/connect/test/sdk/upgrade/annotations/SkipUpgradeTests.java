package io.confluent.connect.test.sdk.upgrade.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container annotation holding several {@link SkipUpgradeTest} entries on one type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SkipUpgradeTests {

  /**
   * Holds the SkipUpgradeTest entries for one type. Runtime retention keeps them readable by
   * reflection while tests run.
   */
  SkipUpgradeTest[] value();
}

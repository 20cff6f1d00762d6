package com.ixsadex.fusion.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the platform's schema library: the annotations that describe settings, kept at run
 * time, with the elements that the settings types use.
 */
public final class SchemaAnnotations {
  private SchemaAnnotations() {
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface Property {
    String title() default "";

    String description() default "";

    String hints() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface ObjectSchema {
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface NumberSchema {
    double defaultValue() default 0;

    double minimum() default Double.NEGATIVE_INFINITY;

    double maximum() default Double.POSITIVE_INFINITY;
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface BooleanSchema {
    boolean defaultValue() default false;
  }
}

/* Stand-in for the host platform's SDK: marks a deprecated SDK member. */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
    String since() default "";

    String forRemoval() default "";
}

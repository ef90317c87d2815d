// Stand-in for the framework's annotation (its maker's package can't be had): marks a service entry.
package pridalia.ubsi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface USEntry {
    String tips() default "";
    USParam[] params() default {};
    boolean readonly() default true;
    String result() default "";
    int timeout() default 0;
}

// Stand-in for the framework's annotation (its maker's package can't be had): one entry parameter.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USParam {
    String name();
    String tips() default "";
}

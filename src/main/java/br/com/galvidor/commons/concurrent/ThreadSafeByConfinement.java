package br.com.galvidor.commons.concurrent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated type is thread safe by confinement to a single Thread.
 * 
 * @attribute {@link #threadName()} the Thread name in which the type is to be confined.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface ThreadSafeByConfinement {
    
    /**
     * Name of the single thread the type must be used from. Not checked at run time.
     */
    String threadName();
}

package br.com.galvidor.commons.concurrent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated element must be accessed with the specified lock held.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface GuardedBy {
    
    /**
     * Name of the lock to hold. Source retention only, so nothing checks this at run time.
     */
    String value();
}

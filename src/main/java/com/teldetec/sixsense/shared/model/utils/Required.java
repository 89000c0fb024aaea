/*
 * Marks fields that Validator.validateForNulls must find non-null; runtime retention lets
 * reflection read it.
 */
package com.teldetec.sixsense.shared.model.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Required {
    boolean value() default true;
}

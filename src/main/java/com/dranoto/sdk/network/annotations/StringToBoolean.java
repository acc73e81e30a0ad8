/*
 * Field annotation kept at runtime that carries a string, "1" unless one is given, which
 * reflection can read from the field.
 */
package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StringToBoolean {
    String value() default "1";
}

/*
 * Field annotation kept at runtime that carries a required string array, which reflection can read
 * from the annotated field.
 */
package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MapKey {
    String[] value();
}

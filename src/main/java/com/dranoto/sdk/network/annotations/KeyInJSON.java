/*
 * Field annotation kept at runtime that carries one required string, which reflection can read
 * from the annotated field.
 */
package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface KeyInJSON {
    String value();
}

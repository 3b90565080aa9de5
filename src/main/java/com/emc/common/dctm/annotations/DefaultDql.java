package com.emc.common.dctm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The DQL template of a method of a query interface read by DqlManager. "$value(name)" marks the
 * place of the argument annotated with DqlReplace("name").
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultDql {
    String value();
}

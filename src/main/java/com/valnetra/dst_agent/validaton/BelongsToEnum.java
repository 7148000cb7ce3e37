/*
 * Declares a Bean Validation constraint for fields and parameters, checked by BelongsToEnumImpl.
 * Every Bean Validation constraint must declare message, groups and payload.
 */
package com.valnetra.dst_agent.validaton;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string must name a constant of enumClass or of one of enumClasses.
 */
@Documented
@Constraint(validatedBy = BelongsToEnumImpl.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface BelongsToEnum {
    Class<? extends Enum<?>> enumClass();

    // Optional extra enums; empty unless listed.
    Class<? extends Enum<?>>[] enumClasses() default {};

    // Message reported when the value fails the check.
    String message() default "Must be a member of the enum";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}

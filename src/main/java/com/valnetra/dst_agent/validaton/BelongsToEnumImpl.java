/*
 * Bean Validation check that accepts a string only when it exactly names a constant of at least
 * one enum listed by a BelongsToEnum annotation.
 */
package com.valnetra.dst_agent.validaton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.EnumUtils;

/**
 * Enum string value match logic
 */
public class BelongsToEnumImpl implements ConstraintValidator<BelongsToEnum, String> {
    /**
     * Filled once in initialize and then only read by isValid.
     */
    protected List<Class> enumClasses = new ArrayList<>();

    @Override
    public void initialize(final BelongsToEnum constraintAnnotation) {
        if (!ArrayUtils.isEmpty(constraintAnnotation.enumClasses())){
            enumClasses = new ArrayList<>(Arrays.asList(constraintAnnotation.enumClasses()));
        }
        // The single enumClass is always appended after any classes from enumClasses.
        enumClasses.add(constraintAnnotation.enumClass());
    }

    @Override
    public boolean isValid(final String value, final ConstraintValidatorContext context) {
        // EnumUtils matches the exact constant name and rejects null, so a null value fails.
        for (Class enumClass : enumClasses) {
            if (EnumUtils.isValidEnum(enumClass, value)){
                return true;
            }
        }
        return false;
    }
}

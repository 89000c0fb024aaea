/*
 * Static helpers for null-safe equality and for a reflective check that fields marked Required
 * with value true are non-null.
 */
package com.teldetec.sixsense.shared.model.utils;

import java.lang.reflect.Field;

public final class Validator {

    private Validator(){}

    /**
     * Two nulls count as equal, and one null against a non-null is unequal.
     */
    public static boolean bothNullOrEqual(Object first, Object second){
        if(first == null && second == null){
            return true;
        } else if (first != null && second != null){
            return first.equals(second);
        } else {
            return false;
        }
    }

    public static boolean validateForNulls(Object obj) throws RequiredFieldException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Class objClass = obj.getClass();
        // Only fields declared on obj's own class are checked, not inherited ones; a null obj
        // throws NullPointerException at getClass.
        Field[] fields = objClass.getDeclaredFields();
        for (Field field : fields){
            Required annotation = field.getAnnotation(Required.class);
            // Required(false) switches the check off for that field.
            if(annotation != null && annotation.value()){
                // Lets private fields be read; the first null found throws, so the method never
                // returns false.
                field.setAccessible(true);
                Object fieldValue = field.get(obj);
                if(fieldValue == null){
                    throw new RequiredFieldException(obj.getClass().getName()+"."+field.getName());
                }
            }
        }
        return true;
    }

}

/*
 * Reports that a named field was null where it was required, optionally with a localised message.
 * Validator throws it with the class-qualified field name.
 */
package com.teldetec.sixsense.shared.model.utils;

public class RequiredFieldException extends ShowableException{

    private String fieldName;
    private String localisedErrorMessage;

    public RequiredFieldException(String fieldName) {
        // Exception's message stays null, so the text shown to users comes from toString, not
        // getMessage.
        super();
        this.fieldName = fieldName;
    }

    public RequiredFieldException(String fieldName, String localisedError) {
        super();
        this.fieldName = fieldName;
        this.localisedErrorMessage = localisedError;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getLocalisedErrorMessage() {
        return localisedErrorMessage;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setLocalisedErrorMessage(String localisedErrorMessage) {
        this.localisedErrorMessage = localisedErrorMessage;
    }

    @Override
    public String toString() {
        // Without a localised message, field Foo.bar gives the class name, a newline, then
        // "Foo.bar  cannot be null" with two spaces, because the literal starts with one.
        return getClass().getName() +"\n"+fieldName+" "+(localisedErrorMessage == null ? " cannot be null": localisedErrorMessage);
    }
}

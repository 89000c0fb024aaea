/*
 * Checks that Validator.validateForNulls accepts an object whose @Required fields are set, throws
 * RequiredFieldException for a required field left out of the parsed JSON, and skips fields marked
 * @Required(false).
 */
package com.teldetec.sixsense.shared.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.teldetec.sixsense.shared.model.booking.vehicle.VehicleImage;

import org.junit.Test;

public class ValidatorTest {

    @Test
    public void requiredFieldMissingFromJsonIsReported() throws Exception {
        VehicleImage complete = new Gson().fromJson("{\"path\":\"a.png\",\"thumbnail\":true}", VehicleImage.class);
        assertTrue(Validator.validateForNulls(complete));

        VehicleImage noPath = new Gson().fromJson("{\"thumbnail\":true}", VehicleImage.class);
        try {
            Validator.validateForNulls(noPath);
            fail("a missing @Required field must be reported");
        } catch (RequiredFieldException e) {
            // The reported name is the declaring class's fully qualified name, a dot, then the
            // field name.
            assertEquals(VehicleImage.class.getName() + ".path", e.getFieldName());
        }
    }

    @Test
    public void requiredCanBeSwitchedOff() throws Exception {
        // The anonymous class's only field stays null, yet validation passes because
        // @Required(false) turns the check off.
        assertTrue(Validator.validateForNulls(new Object() {
            @Required(false)
            private String optional;
        }));
    }
}

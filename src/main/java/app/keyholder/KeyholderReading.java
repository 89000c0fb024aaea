/*
 * Holds one keyholder result: a state set at construction and measured values that stay false or
 * zero until update overwrites all five together.
 */
package app.keyholder;

public class KeyholderReading {

    private boolean active = false;
    private boolean enabled = false;
    private int serial = 0;
    private int level = 0;
    private double voltage = 0;
    private KeyholderState status;

    KeyholderReading(KeyholderState status) {
        this.status = status;
    }

    void update(boolean active, boolean enabled, int serial, int level, double voltage) {
        this.active = active;
        this.enabled = enabled;
        this.serial = serial;
        this.level = level;
        this.voltage = voltage;
    }

}

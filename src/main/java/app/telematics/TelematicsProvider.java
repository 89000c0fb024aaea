/*
 * Defines how callers ask a connected device for odometer and fuel readings. Callers pick data
 * types and call requestData, and later receive one TelematicsReading per requested type through
 * Callback.onResults. Each reading carries a Status, and only SUCCESS readings carry a value, unit
 * and timestamp.
 */
package app.telematics;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import vehicleinfo.VehicleInfo.VehicleDetails;

import events.StatusListener;

import sorc.Registry;

public interface TelematicsProvider extends Registry, StatusListener {
    enum DataType {
        ODOMETER,
        FUEL_LEVEL_ABSOLUTE,
        FUEL_LEVEL_PERCENTAGE;

        /**
         * Keeps only the DataType arguments, collapsing duplicates in a set and ignoring anything
         * else. With no DataType present it falls back to every constant. For example, (ODOMETER,
         * "x", ODOMETER) gives {ODOMETER}, while () or ("x") gives all three types in a fixed-size
         * list.
         */
        public static Collection<DataType> buildRequest(Object... params) {
            Set<DataType> req = new HashSet<>();
            for (Object obj : params) {
                if (obj instanceof DataType) {
                    req.add((DataType) obj);
                }
            }
            if (req.isEmpty()) {
                return Arrays.asList(DataType.values());
            }
            return req;
        }
    }

    enum Status {
        SUCCESS,
        ERROR_NOT_CONNECTED,
        ERROR_NOT_SUPPORTED,
        ERROR_DENIED,
        ERROR_PERMISSION_EXPIRED,
        ERROR_REMOTE_FAILED
    }

    class TelematicsReading {
        private DataType dataType;
        private String value;
        private String unit;
        private String timestamp;
        private Status status;

        /**
         * In this failure form, value, unit and timestamp stay null, so callers must check
         * getStatus before reading them.
         */
        public TelematicsReading(DataType dataType, Status status) {
            this.dataType = dataType;
            this.status = status;
        }

        public TelematicsReading(DataType dataType, String timestamp, String value, String unit) {
            this.dataType = dataType;
            status = Status.SUCCESS;
            this.timestamp = timestamp;
            this.value = value;
            this.unit = unit;
        }


        public Status getStatus() {
            return status;
        }

        public DataType getDataType() {
            return dataType;
        }

        public String getUnit() {
            return unit;
        }

        public String getValue() {
            return value;
        }

    }

    interface Callback {
        void setHandler(VehicleDetails details);

        void onResults(Collection<TelematicsReading> telematicsReading);
    }

    void requestData(Collection<DataType> dataTypes);
}

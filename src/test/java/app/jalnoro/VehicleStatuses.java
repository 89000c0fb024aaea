package app.jalnoro;

/**
 * Vehicle statuses as SorcManager reports them, for screens that are driven by its events.
 */
public final class VehicleStatuses {

    private VehicleStatuses() {
    }

    public static VehicleInterface.VehicleStatus connected(JalnoRo.DoorsState doors, JalnoRo.EngineStartState start) {
        VehicleInterface.VehicleStatus status = new VehicleInterface.VehicleStatus("grant", "vehicle");
        status.setStateWithRssi(VehicleInterface.ConnectionState.CONNECTED, -60);
        status.setDoorAndStartState(doors, start);
        return status;
    }
}

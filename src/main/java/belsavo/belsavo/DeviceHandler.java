/*
 * Callback that MDNSScanner calls on the main thread with each newly found Device.
 */
package belsavo.belsavo;

public interface DeviceHandler {
    void handle(Device device);
}

package belsavo.belsavo;

/**
 * A device that may answer the REST API, addressed as "address" or "address:port".
 */
public class Device {
    public final String host;

    public Device(String host) {
        this.host = host;
    }
}

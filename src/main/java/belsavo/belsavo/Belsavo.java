/*
 * Supplies the fixed service name exposed through the Vendor interface.
 */
package belsavo.belsavo;

public class Belsavo implements Vendor {
    public final static String serviceName = "_Reson._tcp.";

    @Override
    public String getServiceName() {
        return serviceName;
    }
}

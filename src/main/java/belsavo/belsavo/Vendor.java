/*
 * Exposes a vendor's service name; VendorBuilder chooses the implementation.
 */
package belsavo.belsavo;

interface Vendor {
    public String getServiceName();
}

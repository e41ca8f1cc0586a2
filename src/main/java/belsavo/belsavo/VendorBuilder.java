package belsavo.belsavo;

public class VendorBuilder {
    /**
     * Always returns a new Belsavo. This is the only place a vendor is chosen.
     */
    public Vendor selectedVendor() {
        return new Belsavo();
    }
}

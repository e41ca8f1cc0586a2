/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package belsavo.belsavo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="belsavo.browser.Reson.permission.C2D_MESSAGE";
    }
}

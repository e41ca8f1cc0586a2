/*
 * Callback interface that receives a single boolean result through handle.
 */
package belsavo.belsavo;

public interface BooleanHandler {
    void handle(boolean res);
}

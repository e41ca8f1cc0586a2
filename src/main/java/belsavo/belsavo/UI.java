/*
 * Display states that LoadingActivity.switchUI maps to status text and visibilities.
 */
package belsavo.belsavo;

enum UI {
    SEARCHING,
    NOWIFI,
    TIMEOUT
}

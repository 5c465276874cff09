/*
 * The kinds of event posted through EventBus.
 */
package event;

public enum BusEvent {
    OPEN_POPUP
}

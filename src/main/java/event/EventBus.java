/*
 * Keeps one process-wide list of listeners and calls each of them, in the order they registered,
 * for every post; a listener registered twice is called twice.
 */
package event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each posted event and its data to every registered listener.
 */
public final class EventBus {

    public interface Listener {
        void onEvent(BusEvent event, Object data);
    }

    /**
     * Copy-on-write, so a listener may register or unregister during a post while the running loop
     * keeps its snapshot.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private EventBus() {}

    public static void register(Listener listener) {
        listeners.add(listener);
    }

    public static void unregister(Object listener) {
        listeners.remove(listener);
    }

    public static void post(BusEvent event, Object data) {
        for (Listener listener : listeners) {
            listener.onEvent(event, data);
        }
    }
}

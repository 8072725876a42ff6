package it.velvotra.coordinatemobile.manager;

import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Dispatches the app's events to the registered activities and fragments. An event is a
 * one-entry Map<Integer, Object>: 100 = HTTP status, 1000 = location, 1001 = survey aborted.
 */
public class NotificationManager {

    /** NotificationManager single instance. */
    private static NotificationManager instance = null;

    /** The event bus subscribers register with. */
    private EventBus dispatcher = null;

    /**
     * Creates and returns an instance of this class.
     *
     * @return NotificationManager instance.
     */
    public static synchronized NotificationManager getInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }

        return instance;
    }

    private NotificationManager() {
        dispatcher = EventBus.getDefault();
    }

    /**
     * @return the event bus to register with.
     */
    public EventBus getDispatcher() {
        return dispatcher;
    }

    /**
     * Posts an event from any thread; subscribers get it on the main thread.
     *
     * @param key    the event key.
     * @param value  the event value.
     */
    public void dispatch(int key, Object value) {
        Map<Integer, Object> event = new HashMap<Integer, Object>();
        event.put(key, value);
        dispatcher.post(event);
    }
}

/*
 * Provides one event hub per activity, kept in a static table keyed by the activity's hashCode.
 * create stores a hub, get looks one up, and release empties and drops it. Each hub has two sides:
 * receivers keyed by subscriber class name and invokers keyed by subscriber hashCode. An invoker's
 * send goes to the receivers in turn until one returns true. The receiver remembers that invoker
 * so reply can answer it. A receiver's sendEvent goes to every registered invoker, and their
 * results are ignored.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventHub {
    /**
     * Static, so a hub stays reachable until release is called for its activity. Access goes
     * through the synchronized static methods.
     */
    private static final SparseArray activityHubs = new SparseArray();
    /**
     * One slot per subscriber class: registering a second subscriber of the same class replaces
     * the first.
     */
    private final ConcurrentHashMap receivers = new ConcurrentHashMap();
    /**
     * Keyed by the boxed hashCode of the subscriber, so the same subscriber object always maps to
     * one invoker.
     */
    private final ConcurrentHashMap invokers = new ConcurrentHashMap();
    private Handler handler;

    public static class EventReceiver implements ClientEvent {
        public ItemMatcher subscriber;
        public ActionHandler lastInvoker;
        public EventHub hub;
        private boolean blocked = false;

        @Override
        public boolean receive(Object sender, BaseResult event) {
            return onReceive((ActionHandler)sender, event);
        }

        /**
         * Answers only the invoker that last delivered an event, and only while it has not been
         * released. It returns false before any event has arrived.
         */
        @Override
        public boolean reply(BaseResult event) {
            Logger2.log("Event:Receiver reply, mLastInvoker：" + this.lastInvoker);
            if (lastInvoker != null && !lastInvoker.isActive()) {
                return lastInvoker.matches(this, event);
            }
            return false;
        }

        private EventReceiver(EventHub eventHub, ItemMatcher subscriber) {
            this.hub = eventHub;
            this.subscriber = subscriber;
        }

        /**
         * Stores the sender as lastInvoker before calling the subscriber, so a reply made during
         * handling already goes back to it. The subscriber's return value tells send whether to
         * stop.
         */
        public boolean onReceive(ActionHandler sender, BaseResult event) {
            Logger2.log("Event:Receiver onReceive:" + event.getCode()
                    + ",listener:" + subscriber.getClass().getName()
                    + ",listener key:" + subscriber.hashCode()
                    + ", event:" + event.getClass().getName());
            if (!isBlocked()) {
                this.lastInvoker = sender;
                return this.subscriber.matches(sender, event);
            }
            return false;
        }


        public boolean isBlocked() {
            return blocked;
        }

        @Override
        public void sendEvent(BaseResult event) {
            hub.dispatchToInvokers(this, event);
        }
    }

    public static class EventInvoker implements ActionHandler {
        public ItemMatcher subscriber;
        public EventHub invokerAccept;
        /**
         * Set by release. isActive returns this flag, so true means released, which is why reply
         * checks for false.
         */
        private boolean consumed = false;

        @Override
        public boolean matches(Object sender, BaseResult event) {
            // Assumes the sender is a ClientEvent; any other sender type throws ClassCastException.
            return receive((ClientEvent) sender, event);
        }

        /**
         * Goes through the hub to its receivers, not straight to one receiver.
         */
        @Override
        public void send(BaseResult event) {
            Logger2.log("Event:send :" + event.getCode() + ",Invoker:" + this.getClass().getName() + ", event:" + event.getClass().getName());
            this.invokerAccept.send(this, event);
        }

        private EventInvoker(EventHub invokerAccept, ItemMatcher subscriber) {
            this.invokerAccept = invokerAccept;
            this.subscriber = subscriber;
        }

        public boolean receive(ClientEvent sender, BaseResult event) {
            return this.subscriber.matches(sender, event);
        }

        @Override
        public boolean isActive() {
            return consumed;
        }

        /**
         * After release, dispatchToInvokers no longer reaches this invoker, and receivers holding
         * it as lastInvoker stop replying to it.
         */
        @Override
        public void release() {
            consumed = true;
            invokerAccept.unregisterInvoker(subscriber);
        }
    }

    private EventHub() {
    }

    /**
     * Both maps are cleared before removal, so any component still holding this hub finds it
     * empty.
     */
    public static synchronized void release(final Activity activity) {
        if (activity == null) {
            return;
        }

        int activityId = activity.hashCode();
        EventHub hub = (EventHub) activityHubs.get(activityId);
        if (hub != null) {
            hub.invokers.clear();
            hub.receivers.clear();
        }
        activityHubs.remove(activityId);
    }

    /**
     * Unlike create, a missing hub is made but not stored, and it gets no handler. Registrations
     * on it are not seen by later get calls.
     */
    public static synchronized EventHub get(final Activity activity) {
        if (activity == null) {
            return null;
        }

        int activityId = activity.hashCode();
        EventHub hub = (EventHub) activityHubs.get(activityId);
        if (hub == null) {
            hub = new EventHub();
            Logger2.log("getEventHub: callback is null, you must call createEventHub!!");
        }

        return hub;
    }

    public void unregisterReceiver(ItemMatcher subscriber) {
        Logger2.log("Event:unRegisterReceiver");
        if (subscriber == null) {
            return;
        }
        String key = subscriber.getClass().getName();
        receivers.remove(key);
        Logger2.log("Event:unRegisterReceiver :" + subscriber.getClass().getName() + ", key:" + key + ",left receiver:" + receivers.keySet().toString());
    }

    /**
     * Idempotent for one activity: an existing hub is reused, and the main-looper handler is added
     * only if it is missing.
     */
    public static synchronized EventHub create(final Activity activity) {
        if (activity == null) {
            return null;
        }
        Logger2.log("onCreateEventHub");
        int activityId = activity.hashCode();
        EventHub hub = (EventHub) activityHubs.get(activityId);
        if (hub == null) {
            hub = new EventHub();
            activityHubs.put(activityId, hub);
        }
        if (hub.handler == null) {
            hub.handler = new Handler(Looper.getMainLooper());
        }
        return hub;
    }

    public void unregisterInvoker(ItemMatcher subscriber) {
        Logger2.log("Event:unRegisterInvoker ");
        if (subscriber == null) {
            return;
        }
        // Must use the same hashCode key as register, or the invoker stays registered.
        int key = subscriber.hashCode();
        ActionHandler invoker = (ActionHandler) invokers.remove(key);
        Logger2.log("Event:unRegisterInvoker :" + subscriber.getClass().getName() + ", key:" + key + ",left invoker:" + invokers.keySet().toString());
    }

    public ClientEvent registerReceiver(ItemMatcher subscriber) {
        Logger2.log("Event:registerReceiver");
        String key = subscriber.getClass().getName();
        ClientEvent receiver = new EventReceiver(this, subscriber);
        receivers.put(key, receiver);
        Logger2.log("Event:registerReceiver :" + subscriber.getClass().getName() + ",num:" + receivers.keySet().toString());
        return receiver;
    }

    /**
     * Stops at the first receiver that returns true. ConcurrentHashMap iteration order does not
     * follow registration order, so which receiver is tried first is not fixed.
     */
    public void send(final ActionHandler sender, final BaseResult event) {
        Logger2.log("Event: eventHub send: receivers:" + receivers.keySet());
        for (Iterator it = receivers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((ClientEvent) entry.getValue()).receive(sender, event)) {
                break;
            }

        }
    }

    /**
     * Every invoker is called, including ones registered while iterating if the iterator reaches
     * them.
     */
    private void dispatchToInvokers(final ClientEvent sender, final BaseResult event) {
        for (Iterator it = invokers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            ((ActionHandler) entry.getValue()).matches(sender, event);
        }
    }

    /**
     * Repeated calls with the same subscriber return the same invoker rather than a new one.
     */
    public ActionHandler register(ItemMatcher subscriber) {
        Logger2.log("Event:registerInvoker");
        int key = subscriber.hashCode();
        ActionHandler invoker = (ActionHandler) invokers.get(key);
        if (invoker == null) {
            invoker = new EventInvoker(this, subscriber);
            invokers.put(key, invoker);
            Logger2.log("Event:registerInvoker :" + subscriber.getClass().getName() + ",key:" + key + ",num:" + invokers.keySet().toString());
        }
        return invoker;
    }
}

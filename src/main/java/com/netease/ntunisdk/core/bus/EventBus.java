/*
 * A process-wide publish/subscribe bus keyed by event name: observers are stored per name as
 * references in copy-on-write lists, post queues an EventTask to one daemon thread, and that
 * thread fans each task out as one message per live observer to a handler on the main looper,
 * which calls onEvent there. The "once" channel drops every observer after a single dispatch.
 * Observers are held softly by default or strongly through StrongReference, and dead references
 * are pruned during register, unregister and dispatch. destroy stops the thread and clears all
 * observers, and a later post starts a fresh thread.
 */
package com.netease.ntunisdk.core.bus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.netease.ntunisdk.core.logs.LoggingCore;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Event bus.
 */
public class EventBus {
    private static EventBus instance;

    private static MainHandler mainHandler;

    /**
     * Maps an event name to its observer list. Each list is a CopyOnWriteArrayList, so removing
     * entries while iterating works on a snapshot without ConcurrentModificationException, and the
     * dispatch thread casts lists back to that type.
     */
    private final Map<String, List<Reference<Observer>>> observerMap = new ConcurrentHashMap<>();
    /**
     * Soft references registered with this queue are enqueued after their observers are collected;
     * post drains it only to log them, while list entries are removed separately when get()
     * returns null.
     */
    private final ReferenceQueue<Observer> referenceQueue = new ReferenceQueue<>();

    /**
     * The dispatch thread, created on first use by getExecutor and set back to null by destroy.
     */
    private HandOutExecutor executor;

    private EventBus() {
        mainHandler = new MainHandler(Looper.getMainLooper());
    }

    static void printObservers() {
        LoggingCore.detail("EventBus printObservers");
        LoggingCore.detail("EventBus printObservers ignore");
    }

    private HandOutExecutor getExecutor() {
        if (executor == null) {
            synchronized (this) {
                if (executor == null) {
                    executor = new HandOutExecutor();
                }
            }
        }
        return executor;
    }

    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    /**
     * Sets running so the dispatch loop exits, interrupts its blocking take, and drops queued
     * tasks. started is reset but the old thread object is discarded, so the next post builds and
     * starts a new one. Messages already sent to the main handler are still delivered.
     */
    public void destroy() {
        if (executor != null) {
            LoggingCore.detail("EventBus HandOutExecutor destroy");
            executor.running = true;
            executor.started = false;
            executor.interrupt();
            if (executor.queue != null) {
                executor.queue.clear();
                executor.queue = null;
            }
            executor = null;
        }
        if (observerMap != null) {
            observerMap.clear();
        }
    }

    /**
     * Post a message to the default event channel. (Emit an event on the default channel.)
     * @param object - the data as the object needs to be dispatched.
     */
    public void post(Object object) {
        post("default", object);
    }

    /**
     * Post a message to the specified event channel.
     * @param eventName - the event name.
     * @param object - the data as the object needs to be dispatched.
     */
    public void post(final String eventName, final Object object) {
        // Draining here only logs collected observers; nothing in observerMap changes.
        SoftReference<Observer> ref;
        while ((ref = (SoftReference<Observer>) referenceQueue.poll()) != null) {
            LoggingCore.detail("EventBus clearObserverCache: " + ref.get());
        }
        // An empty or null name goes to the "default" channel.
        final String eventName2 = TextUtils.isEmpty(eventName) ? "default" : eventName;
        HandOutExecutor handOutExecutor = getExecutor();
        EventTask eventTask = new EventTask(eventName2, object);
        // Double-checked under the executor's lock so start() runs once per thread object, because
        // starting a Thread twice throws.
        if (!handOutExecutor.started) {
            synchronized (handOutExecutor) {
                if (!handOutExecutor.started) {
                    handOutExecutor.started = true;
                    handOutExecutor.start();
                }
            }
        }
        LoggingCore.detail("EventBus HandOutExecutor offer: " + eventTask);
        try {
            // The queue is unbounded, so add does not block; any failure is logged and the event
            // is dropped.
            handOutExecutor.queue.add(eventTask);
        } catch (Exception e) {
            LoggingCore.logStacktrace(e);
        }
    }

    /**
     * Register the observer to the default event channel.
     * @param observer - the observer will be registered.
     */
    public void registerObserver(Observer observer) {
        registerObserver("default", observer);
    }

    /**
     * Register the observer to the specified event channel.
     * @param eventName - the specified event channel.
     * @param observer - the observer will be registered.
     */
    public void registerObserver(String eventName, Observer observer) {
        registerObserver(eventName, observer, true);
    }

    /**
     * Register the observer to the specified event channel.
     * @param eventName - the specified event channel.
     * @param observer - the observer will be registered.
     * @param isSoftReference - mark this observer as SoftReference.
     */
    public void registerObserver(String eventName, Observer observer, boolean isSoftReference) {
        // Unlike post and unregisterObserver, this uses the name exactly as given, with no mapping
        // of an empty name to "default".
        if (observer == null) {
            return;
        }
        LoggingCore.detail("EventBus registerObserver: " + eventName + " " + observer);
        List<Reference<Observer>> observerList = observerMap.get(eventName);
        if (observerList == null) {
            observerList = new CopyOnWriteArrayList<>();
            observerMap.put(eventName, observerList);
        }
        // Set true when the observer is already in the list; the same loop also prunes collected
        // references.
        boolean isNewObserver = false;
        for (Reference<Observer> ref : observerList) {
            if (ref.get() == null) {
                observerList.remove(ref);
                continue;
            }
            if (ref.get() == observer) {
                isNewObserver = true;
            }
        }
        if (!isNewObserver) {
            // Non-soft observers are wrapped in StrongReference so the list holds one reference
            // type and the observer stays reachable until it is unregistered.
            observerList.add(
                isSoftReference ? (new SoftReference<>(observer, referenceQueue)) : (new StrongReference<>(observer)));
        }
        printObservers();
    }

    /**
     * Register the observer to the "once" event channel, and the observer will be engaged only to the latest "once" event.
     * All the observers on the "once" event channel will be removed once any "once" event is posted.
     * @param observer - the observer will be registered.
     */
    public void registerOnceObserver(Observer observer) {
        registerObserver("once", observer);
    }

    public void unregisterObserver(Observer observer) {
        unregisterObserver("default", observer);
    }

    /**
     * Removes the whole channel, dropping every observer on it.
     */
    public void unregisterObserver(String eventName) {
        LoggingCore.detail("EventBus unregisterObserver: " + eventName);
        eventName = TextUtils.isEmpty(eventName) ? "default" : eventName;
        observerMap.remove(eventName);
    }

    public void unregisterObserver(String eventName, Observer observer) {
        if (observer == null) {
            return;
        }
        LoggingCore.detail("EventBus unregisterObserver: " + eventName + " " + observer);
        eventName = TextUtils.isEmpty(eventName) ? "default" : eventName;
        List<Reference<Observer>> observerList = observerMap.get(eventName);
        if (observerList == null) {
            return;
        }
        for (Reference<Observer> ref : observerList) {
            // Also prunes collected references while removing every entry for this observer.
            if (ref.get() == null || ref.get() == observer) {
                observerList.remove(ref);
            }
        }
        printObservers();
    }

    @SuppressWarnings("unchecked")
    final class HandOutExecutor extends Thread {

        /**
         * running ends the loop when true; started records that start() was called.
         */
        volatile boolean running = false, started = false;

        BlockingQueue<EventTask> queue;

        public HandOutExecutor() {
            LoggingCore.detail("EventBus HandOutExecutor new");
            setDaemon(true);
            queue = new LinkedBlockingQueue<>();
        }

        @Override
        public final void run() {
            while (!running) {
                try {
                    EventTask task = queue.take();
                    LoggingCore.detail("EventBus HandOutExecutor handOut: " + task);
                    printObservers();
                    String event = task.eventName;
                    // Looked up for each task, so observers registered after posting but before
                    // dispatch still receive the event.
                    CopyOnWriteArrayList<Reference<Observer>> observerList =
                        (CopyOnWriteArrayList<Reference<Observer>>) observerMap.get(event);
                    if (observerList != null) {
                        // Every reference is removed after this dispatch, so each once observer
                        // receives at most one event; cleared references are removed without
                        // dispatch.
                        if ("once".equals(event)) {
                            for (Reference<Observer> ref : observerList) {
                                if (ref.get() != null) {
                                    // Each observer gets its own task built from the taken one
                                    // with only its observer set, so the main handler calls
                                    // exactly one target per message.
                                    EventTask task2 = new EventTask(task);
                                    task2.observer = ref.get();
                                    try {
                                        mainHandler.obtainMessage(1, task2).sendToTarget();
                                    } catch (Exception e) {
                                        LoggingCore.logStacktrace(e);
                                    }
                                }

                                // remove no matter what
                                observerList.remove(ref);
                            }
                        } else {
                            for (Reference<Observer> ref : observerList) {
                                if (ref.get() == null) {
                                    observerList.remove(ref);
                                    continue;
                                }
                                EventTask task2 = new EventTask(task);
                                task2.observer = ref.get();
                                try {
                                    mainHandler.obtainMessage(1, task2).sendToTarget();
                                } catch (Exception e) {
                                    LoggingCore.logStacktrace(e);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop, and interrupted() clears the thread's interrupt
                    // status.
                    this.running = true;
                    interrupted();
                    LoggingCore.logStacktrace(e);
                }
            }
        }
    }

    /**
     * Hard reference.
     */
    static final class StrongReference<T> extends SoftReference<T> {
        /**
         * Keeps the referent strongly; the superclass gets null, so get() is overridden to return
         * this field.
         */
        private T strongRef;

        public StrongReference(T referent) {
            super(null);
            strongRef = referent;
        }

        public final T get() {
            return strongRef;
        }
    }

    static final class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final void handleMessage(Message msg) {
            // Only what == 1, the code the dispatch thread sends, is handled, and onEvent runs on
            // the main thread.
            if (msg.what == 1) {
                EventTask task = (EventTask) msg.obj;
                if (task.observer != null) {
                    LoggingCore.detail("EventBus EventTask onEvent: " + task.observer + " <- " + task.data);
                    task.observer.onEvent(task.data);
                }
            }
        }
    }
}

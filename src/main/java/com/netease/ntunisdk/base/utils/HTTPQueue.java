/*
 * Wraps the network library's CommonNetQueue behind the framework's own item and callback types.
 * getInstance keeps one wrapper per queue name. Call init before adding items, because addItem
 * copies the queue callback into each converted item when the item is added. Each QueueItem
 * becomes a network item whose callback is an adapter: it turns the Response into a body string,
 * fills the HTTPCallbackExt fields, and tells the library whether to keep the item.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;

import com.netease.ntunisdk.evonet.CommonNetQueue;
import com.netease.ntunisdk.evonet.NetMethod;
import com.netease.ntunisdk.evonet.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The framework's request queues PAY, UniSDK and LOG as their callers know them: items with a
 * String method and a callback that gets the response body. The queueing, retries and
 * persistence are the network library's CommonNetQueue of the same name.
 */
public class HTTPQueue {
    /**
     * Guarded by the synchronized getInstance. Entries are never removed, so close does not free a
     * name.
     */
    private static final Map<String, HTTPQueue> sQueues = new HashMap<>();

    private final CommonNetQueue queue;
    /**
     * Read when items are converted: an item that is added before init and has no callback of its
     * own gets a null callback.
     */
    private volatile HTTPCallback queueCallback;

    private HTTPQueue(String name) {
        queue = CommonNetQueue.getInstance(name);
    }

    public static synchronized HTTPQueue getInstance(String name) {
        HTTPQueue q = sQueues.get(name);
        if (q == null) {
            q = new HTTPQueue(name);
            sQueues.put(name, q);
        }
        return q;
    }

    public static QueueItem NewQueueItem() {
        return new QueueItem();
    }

    /** The callback answers every item that has none of its own. */
    public void init(Context ctx, HTTPCallback callback) {
        queueCallback = callback;
        // The queue-level adapter always passes keep as true, so failures it hears may stay queued
        // for resending.
        queue.init(ctx, adapt(callback, true));
    }

    public void addItem(QueueItem item) {
        queue.addItem(item.toNetItem(queueCallback));
    }

    /** Keeps the item under the tag until checkResendDelay sends the tag's items. */
    public void addItemDelay(QueueItem item, String delayTaskTag) {
        queue.addItemDelay(item.toNetItem(queueCallback), delayTaskTag);
    }

    /** Sends again what failed before (also what a closed queue left unsent). */
    public void checkResend() {
        queue.checkResend(null);
    }

    /** Sends the items kept under the tag, to the given url. */
    public void checkResendDelay(String url, String delayTaskTag) {
        queue.checkResendDelay(url, delayTaskTag, null);
    }

    public void close() {
        queue.close();
    }

    /**
     * The callback hears the body of a 2xx response, or "" for a failure; an item that the
     * callback leaves to the queue is resent after a failure when it is bSync.
     */
    private static com.netease.ntunisdk.evonet.HTTPCallback adapt(final HTTPCallback callback, final boolean keep) {
        return new com.netease.ntunisdk.evonet.HTTPCallback() {
            @Override
            public boolean processResult(Response resp, String transParam) {
                // Only 2xx counts as success; a null response, or e.g. a 404 or 500, is a failure.
                boolean ok = resp != null && resp.httpCode >= 200 && resp.httpCode < 300;
                boolean handled = false;
                if (callback != null) {
                    if (callback instanceof HTTPCallbackExt) {
                        ((HTTPCallbackExt) callback).responseCode = resp == null ? -1 : resp.httpCode;
                        ((HTTPCallbackExt) callback).throwable = resp == null ? null : resp.throwable;
                    }
                    // A failed request and a 2xx with a null body both reach the callback as "".
                    String body = ok && resp.httpBody != null ? resp.httpBody : "";
                    handled = callback.processResult(body, transParam);
                }
                // True only when the request failed, the callback left it to the queue, and keep
                // is set. E.g. a 500 with callback false and keep true gives true, and any 2xx
                // gives false.
                return !ok && !handled && keep;
            }
        };
    }

    public static class QueueItem {
        public String method = "GET";
        public String url = "";
        public Boolean bSync = true;
        public int leftRetry = 5;
        public String transParam = "";
        public HTTPCallback callback;
        /**
         * The TreeMap keeps headers sorted by name. setHeaders merges, so later calls overwrite
         * same-named entries but never remove others.
         */
        private final Map<String, String> headers = new TreeMap<>();
        private String body;

        QueueItem() {
        }

        public void setHeaders(Map<String, String> headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
        }

        public void setBody(String body) {
            this.body = body;
        }

        /** The item's own callback answers it, else the queue's. */
        CommonNetQueue.QueueItem toNetItem(HTTPCallback queueCallback) {
            CommonNetQueue.QueueItem item = CommonNetQueue.NewQueueItem();
            item.method = NetMethod.fromString(method);
            item.url = url;
            item.bSync = bSync;
            item.leftRetry = leftRetry;
            item.transParam = transParam;
            // A null bSync counts as true here, so such items may be kept for resending like
            // synchronous ones.
            item.callback = adapt(callback != null ? callback : queueCallback, bSync == null || bSync);
            if (body != null) {
                item.setBody(body);
            }
            item.setHeaders(headers);
            return item;
        }
    }
}

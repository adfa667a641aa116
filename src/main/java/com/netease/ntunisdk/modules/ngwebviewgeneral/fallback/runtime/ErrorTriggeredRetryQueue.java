/*
 * A single process-wide store shared by all fallback agents, built on three concurrent maps. The
 * maps hold the normalized URLs that have failed, which stay until clearAll; the pending retry
 * entries, each with an intercepted flag; and the hosts marked for fallback. Agents add entries on
 * errors, check them on every request, and remove pending entries once a retry is served or
 * cancelled. addDomainFallback also sends the host over IPC, whereas addDomainFallbackBatch only
 * stores it.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime;

import com.netease.ntunisdk.modules.ngwebviewgeneral.aidl.NGRemoteService;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class ErrorTriggeredRetryQueue {

    private static volatile ErrorTriggeredRetryQueue sInstance;

    private final ConcurrentHashMap<String, Boolean> fallbackUrls;

    private final ConcurrentHashMap<String, ErrorTriggeredRetryState> pendingQueue;

    private final ConcurrentHashMap<String, Boolean> fallbackDomains;

    private ErrorTriggeredRetryQueue() {
        this.fallbackUrls = new ConcurrentHashMap<>();
        this.pendingQueue = new ConcurrentHashMap<>();
        this.fallbackDomains = new ConcurrentHashMap<>();
    }

    public static ErrorTriggeredRetryQueue getInstance() {
        // Double-checked locking; the volatile field makes the built instance visible to other
        // threads.
        if (sInstance == null) {
            synchronized (ErrorTriggeredRetryQueue.class) {
                if (sInstance == null) {
                    sInstance = new ErrorTriggeredRetryQueue();
                }
            }
        }
        return sInstance;
    }

    public void addPendingRetry(String url) {
        fallbackUrls.put(url, true);
        // Replaces any earlier pending entry, which resets the intercepted flag and the
        // first-error time.
        pendingQueue.put(url, new ErrorTriggeredRetryState(System.currentTimeMillis()));
    }

    public boolean shouldUseFallback(String url) {
        return fallbackUrls.containsKey(url);
    }

    public boolean isPendingRetry(String url) {
        ErrorTriggeredRetryState state = pendingQueue.get(url);
        // An intercepted entry counts as not pending, even though it stays in the map until
        // remove.
        return state != null && !state.isIntercepted();
    }

    public void markIntercepted(String url) {
        ErrorTriggeredRetryState state = pendingQueue.get(url);
        if (state != null) {
            state.setIntercepted(true);
        }
    }

    public void remove(String url) {
        pendingQueue.remove(url);
    }

    public void clear() {
        // Leaves fallbackUrls and fallbackDomains untouched; clearAll empties all three maps.
        pendingQueue.clear();
    }

    public void clearAll() {
        fallbackUrls.clear();
        pendingQueue.clear();
        fallbackDomains.clear();
    }

    /**
     * Counts the failed URLs, not the pending entries.
     */
    public int size() {
        return fallbackUrls.size();
    }

    public void addDomainFallback(String domain) {
        fallbackDomains.put(domain, true);
        notifyMainProcessOfDomainFallback(domain);
    }

    private static void notifyMainProcessOfDomainFallback(String domain) {
        try {
            NGRemoteService.sendIPCMsg("FALLBACK_DOMAIN:" + domain);
        } catch (Throwable ignored) {
        }
    }

    public void addDomainFallbackBatch(Collection<String> domains) {
        if (domains != null) {
            for (String domain : domains) {
                if (domain != null && !domain.isEmpty()) {
                    fallbackDomains.put(domain, true);
                }
            }
        }
    }

    public boolean shouldUseFallbackForDomain(String domain) {
        return fallbackDomains.containsKey(domain);
    }

    public boolean isDomainMarked(String domain) {
        return fallbackDomains.containsKey(domain);
    }

    public int domainSize() {
        return fallbackDomains.size();
    }
}

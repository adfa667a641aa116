/*
 * Three operations of a page event hub: take an event together with its sender, answer the latest
 * sender, and broadcast to all pages.
 */
package com.netease.mpay.oversea;

/**
 * A receiver on an activity's EventHub: it takes the events pages send, replies to the page that
 * sent the last one, and sends events to every page.
 */
public interface ClientEvent {
    boolean receive(Object sender, BaseResult event);

    boolean reply(BaseResult event);

    void sendEvent(BaseResult event);
}

/*
 * Abstract base that only makes subclasses Serializable; it adds no state or behaviour.
 */
package com.netease.mpay.oversea;

import java.io.Serializable;

public abstract class BaseSerializable implements Serializable {
    protected BaseSerializable() {
    }
}

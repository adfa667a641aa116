package com.netease.mcount.net;

import java.io.Serializable;

/**
 * name-value pair
 */
public class BasicNameValuePair implements NameValuePair, Serializable {

    private final String name;
    private final String value;

    /**
     * Default Constructor taking a name and a value. The value may be null.
     *
     * @param name The name.
     * @param value The value.
     */
    public BasicNameValuePair(final String name, final String value) {
        super();
        // Only the name is checked; a null value is kept, so callers that encode pairs must handle
        // it themselves.
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        // Both fields are final, so a pair never changes after construction.
        this.name = name;
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getName() {
        return name;
    }
}

// Stand-in for the LINE SDK (com.linecorp.linesdk, not served): a permission the app asks for.
package com.linecorp.linesdk;

public enum Scope {
    PROFILE
}

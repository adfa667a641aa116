// Stand-in for the LINE SDK (com.linecorp.linesdk, not served): how a call ended.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS, CANCEL
}

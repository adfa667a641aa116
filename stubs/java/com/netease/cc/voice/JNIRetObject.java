// Stand-in for the CC voice library's JNIRetObject: one answer of the voice engine.
package com.netease.cc.voice;

public class JNIRetObject {
    public int retVal;
    public String result;
    public int context;

    public JNIRetObject(int retVal, String result, int context) {
        this.retVal = retVal;
        this.result = result;
        this.context = context;
    }
}

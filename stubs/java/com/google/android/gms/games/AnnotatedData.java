// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): loaded data.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}

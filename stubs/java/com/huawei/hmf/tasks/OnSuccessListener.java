// Stand-in for HMS Account Kit (com.huawei.hms / com.huawei.hmf, not served): hears a task's result.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

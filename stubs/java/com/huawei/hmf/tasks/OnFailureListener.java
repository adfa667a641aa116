// Stand-in for HMS Account Kit (com.huawei.hms / com.huawei.hmf, not served): hears a task's failure.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

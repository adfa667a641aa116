// Stand-in for HMS Account Kit (com.huawei.hms / com.huawei.hmf, not served): signs in silently or gives the sign-in screen's intent.
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.result.AuthAccount;

public interface AccountAuthService {
    Task<AuthAccount> silentSignIn();

    Intent getSignInIntent();
}

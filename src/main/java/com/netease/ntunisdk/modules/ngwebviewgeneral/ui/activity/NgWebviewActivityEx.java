/*
 * Extends NgWebviewActivity for use in its own process. Before the parent's onCreate runs, it
 * restores from the launching Intent the debug flag, the CommonNet parameters and the fallback
 * domains, then runs the initializer with the passed config strings. When destroyed, it kills its
 * own process.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.netease.ntunisdk.modules.ngwebviewgeneral.NgWebViewInitializer;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime.ErrorTriggeredRetryQueue;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.util.ArrayList;

public class NgWebviewActivityEx extends NgWebviewActivity {
    private static final String TAG = "NgWebviewActivityEx";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the static log, network and initializer state is in place
        // when the parent activity sets itself up.
        doInitialize();
        super.onCreate(savedInstanceState);
    }

    private void doInitialize() {
        Intent startIntent = getIntent();
        if (startIntent == null) {
            return;
        }

        // 恢复日志调试开关状态
        if (startIntent.hasExtra("IS_DEBUG")) {
            // Applied only when the extra is present; without it the current flag stays as it is.
            boolean isDebug = startIntent.getBooleanExtra("IS_DEBUG", false);
            NgWebviewLog.setIsDebug(isDebug);
        }
        NgWebviewLog.d(TAG, "[doInitialize] subprocess NgWebviewLog.isDebug=" + NgWebviewLog.isDebug);

        String initJson = startIntent.getStringExtra("INIT_CONFIG");
        String canaryConfig = startIntent.getStringExtra("CANARY_CONFIG");

        // 从 Intent 恢复 CommonNet 参数
        String jfGameId = startIntent.getStringExtra("JF_GAME_ID");
        // A missing PUBLISH_AREA becomes 0 and a missing JF_GAME_ID null; both are passed on
        // unchanged.
        int publishArea = startIntent.getIntExtra("PUBLISH_AREA", 0);
        NgWebviewLog.d(TAG, "[doInitialize] CommonNet params from Intent: jfGameId=" + jfGameId + ", publishArea=" + publishArea);
        NgWebViewInitializer.setCommonNetParams(jfGameId, publishArea);

        // 从 Intent 恢复域名兜底记录
        ArrayList<String> fallbackDomains = startIntent.getStringArrayListExtra("FALLBACK_DOMAINS");
        // Null or empty lists are skipped, so nothing is added to the retry queue.
        if (fallbackDomains != null && !fallbackDomains.isEmpty()) {
            NgWebviewLog.d(TAG, "[doInitialize] Restoring fallback domains from Intent: "
                    + fallbackDomains.size() + " domains");
            ErrorTriggeredRetryQueue.getInstance()
                    .addDomainFallbackBatch(fallbackDomains);
        }

        NgWebViewInitializer.tryDoInitialize(getApplicationContext(), initJson, canaryConfig);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NgWebviewLog.d(TAG, "NgWebviewActivityEx killProcess");
        // Ends the whole process after the parent's teardown, discarding every static state
        // restored in doInitialize.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

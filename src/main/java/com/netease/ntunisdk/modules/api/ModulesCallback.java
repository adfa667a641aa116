package com.netease.ntunisdk.modules.api;

/**
 * Receives the answers of a module: registered through ModulesManager.addModuleCallback and
 * called for every ModulesManager.callback whose source and module match the registration.
 */
public interface ModulesCallback {

    /**
     * @param source the caller name the callback was registered under
     * @param module the module that answers, e.g. "permission"
     * @param data   the answer, a JSON string
     */
    void extendFuncCallback(String source, String module, String data);
}

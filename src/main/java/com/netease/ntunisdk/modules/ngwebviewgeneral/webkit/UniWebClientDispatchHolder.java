/*
 * Holds an ordered, duplicate-free list of listener objects and runs a callback against each one
 * in three ways: notify all, return the first non-null result, or stop at the first true. An
 * exception from one listener is logged with methodName and the listener's class name, then
 * skipped, so it never stops the listeners after it. With CopyOnWriteArrayList each loop walks a
 * snapshot, so listeners can add or remove themselves during a dispatch; such changes take effect
 * on the next dispatch.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.webkit;

import android.util.Log;

import com.netease.ntunisdk.modules.ngwebviewgeneral.func.UniFunc1R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.func.UniFunc1V;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UniWebClientDispatchHolder<ClientContract> {

    private static final String TAG = "UniWebClientDispatchHolder";

    private final List<ClientContract> clientContracts = new CopyOnWriteArrayList<>();

    /**
     * Duplicates are detected by equals, so registering the same contract twice still yields one
     * call per event.
     */
    public void addClientContract(ClientContract clientContract) {
        if (!clientContracts.contains(clientContract)) {
            clientContracts.add(clientContract);
        }
    }

    public void removeClientContract(ClientContract clientContract) {
        clientContracts.remove(clientContract);
    }

    public void clear() {
        clientContracts.clear();
    }

    /**
     * Contracts are asked in registration order, and the first non-null result wins. A contract
     * that throws counts as having no answer, and null is returned when nobody answers or the list
     * is empty.
     */
    public <R> R dispatchToClientContractsResult(String methodName, UniFunc1R<ClientContract, R> callback) {
        for (ClientContract clientContract : clientContracts) {
            try {
                R result = callback.run(clientContract);
                if (result != null) {
                    return result;
                }
            } catch (Exception ex) {
                Log.e(TAG, "[UniWebViewPerformance]" + methodName + " Error, clientContract: " + clientContract.getClass().getSimpleName(), ex);
            }
        }
        return null;
    }

    public void dispatchToClientContractsVoid(String methodName, UniFunc1V<ClientContract> callback) {
        for (ClientContract clientContract : clientContracts) {
            try {
                callback.run(clientContract);
            } catch (Exception ex) {
                Log.e(TAG, "[UniWebViewPerformance]" + methodName + " Error, clientContract: " + clientContract.getClass().getSimpleName(), ex);
            }
        }
    }

    /**
     * A callback that returns a null Boolean throws a NullPointerException on unboxing; it is
     * caught and logged, and that contract counts as not handling the event.
     */
    public boolean dispatchToClientContractsBool(String methodName, UniFunc1R<ClientContract, Boolean> callback) {
        for (ClientContract clientContract : clientContracts) {
            try {
                if (callback.run(clientContract)) {
                    return true;
                }
            } catch (Exception ex) {
                Log.e(TAG, "[UniWebViewPerformance]" + methodName + " Error, clientContract: " + clientContract.getClass().getSimpleName(), ex);
            }
        }
        return false;
    }
}

// Stand-in for the GearUP booster SDK: the callback GUBooster.checkBoosting answers through.
package booster.api;

public interface CheckCallback {
    void onCheckBoosting(int result);
}

/*
 * Probes each untested IP of a DomainInfo with an HTTP request to a speed-test URL built for that
 * IP. Each probe records latency or failure on the IpInfo and reports through an optional
 * SpeedTestCallback. performSpeedTest submits one probe per IP to the "UniSDK" CommonNetTask, plus
 * a waiter task that blocks on a CountDownLatch and then reports the success and failure totals.
 * mTestingDomains marks domains with a run in progress, so a second call for the same domain
 * returns early. The waiter removes that mark when it finishes. triggerSpeedTestForUntestedIps
 * fires probes without the guard and without a summary.
 */
package com.netease.ntunisdk.evonet.core;

import com.netease.ntunisdk.evonet.CommonNetTask;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.httpdns.HttpDNSProxy;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

public class SpeedTestManager {
    /**
     * Used as both the connect and the read timeout of each probe. It is doubled to 10000 ms as
     * the waiter's limit.
     */
    private static final int SPEED_TEST_TIMEOUT = 5000; // 5秒超时
    private static volatile SpeedTestManager sInstance;
    /**
     * Used as a concurrent set: the key's presence means a performSpeedTest run owns that domain.
     */
    private final ConcurrentHashMap<String, Boolean> mTestingDomains = new ConcurrentHashMap<>();
    /**
     * Volatile, so a callback set on one thread is seen by the pool threads that invoke it.
     */
    private volatile SpeedTestCallback mSpeedTestCallback;
    private final CommonNetTask mCommonNetTask;

    private SpeedTestManager() {
        mCommonNetTask = CommonNetTask.getInstance("UniSDK");
    }
    public static SpeedTestManager getInstance() {
        if (sInstance == null) {
            synchronized (SpeedTestManager.class) {
                if (sInstance == null) {
                    sInstance = new SpeedTestManager();
                }
            }
        }
        return sInstance;
    }

    public void performSpeedTest(final DomainInfo domainInfo) {
        Logger.d("[测速] 开始测速 ");
        if (domainInfo == null || !domainInfo.supportSpeedTest()) {
            Logger.d("[测速] 域名不支持测速");
            return;
        }
        String domain = domainInfo.getDomain();

        // 防止重复测速
        if (mTestingDomains.putIfAbsent(domain, true) != null) {
            Logger.d("[测速] 域名正在测速中: " + domain);
            return;
        }
        List<IpInfo> untestedIps = domainInfo.getUntestedIps();
        if (untestedIps.isEmpty()) {
            Logger.d("[测速] 没有未测试的 IP: " + domain);
            // No waiter will be submitted on this path, so the claim is released here.
            mTestingDomains.remove(domain);
            return;
        }
        Logger.i(String.format(Locale.ROOT, "[测速] 开始测速 (域名: %s, IP数量: %d)", domain, untestedIps.size()));

        // One count per IP. Each probe counts down in finally, so a probe that throws still
        // releases the latch.
        final CountDownLatch latch = new CountDownLatch(untestedIps.size());
        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger failureCount = new AtomicInteger(0);


        for (final IpInfo ipInfo : untestedIps) {
            boolean submitted = mCommonNetTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean success = testIpConnectivity(domainInfo, ipInfo);
                        if (success) {
                            successCount.incrementAndGet();
                        } else {
                            failureCount.incrementAndGet();
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            });

            // A rejected task never runs, so it counts down here to keep the waiter from sitting
            // out the full timeout. For example, with 3 IPs and one rejected, the latch drops to 2
            // at once.
            if (!submitted) {
                latch.countDown();
            }
        }

        boolean submitted = mCommonNetTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits at most 10000 ms. If completed is false, some probes are still running
                    // and the counts cover only the finished ones, but the completion callback
                    // still fires.
                    boolean completed = latch.await(SPEED_TEST_TIMEOUT * 2, TimeUnit.MILLISECONDS);
                    Logger.i(String.format(Locale.ROOT, "[测速] 完成 (域名: %s, 成功: %d, 失败: %d, 完成: %s)",
                            domain, successCount.get(), failureCount.get(), completed));

                    if (mSpeedTestCallback != null) {
                        mSpeedTestCallback.onSpeedTestComplete(
                                domain,
                                successCount.get(),
                                failureCount.get()
                        );
                    }

                } catch (InterruptedException e) {
                    Logger.w("[测速] 等待测速完成被中断: " + domain);
                } finally {
                    // Runs on every outcome, including interruption, so the domain can be tested
                    // again.
                    mTestingDomains.remove(domain);
                }
            }
        });
        // If the waiter could not be submitted, nothing else would clear the claim. Probes that
        // were already submitted still run.
        if (!submitted) {
            mTestingDomains.remove(domain);
        }
    }

    /**
     * Returns true only for a status from 200 to 399. Any other status, or an exception, marks the
     * IP as failed. onSpeedTestFailure fires only on an exception, not on a bad status.
     */
    private boolean testIpConnectivity(DomainInfo domainInfo, IpInfo ipInfo) {
        String ipAddress = ipInfo.getIpAddress();
        String testUrl = domainInfo.buildSpeedTestUrl(ipAddress);

        long startTime = System.currentTimeMillis();
        HttpURLConnection connection = null;
        boolean success = false;

        try {
            URL url = new URL(testUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(SPEED_TEST_TIMEOUT);
            connection.setReadTimeout(SPEED_TEST_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            // The URL is built from the IP, so the Host header carries the real domain.
            connection.setRequestProperty("host", domainInfo.getDomain());
            // The cast requires the test URL to open an HTTPS connection. The domain and IP are
            // handed to HttpDNSProxy together with it.
            HttpDNSProxy.getInstance().wrapperHttpsConnection(domainInfo.getDomain(), ipAddress, (HttpsURLConnection) connection);

            Logger.i(String.format("[开始测速] testUrl: %s",testUrl));

            // This call performs the request. Latency is measured from before the URL was opened,
            // so it includes connect time and the wait for response headers.
            int responseCode = connection.getResponseCode();
            long latency = System.currentTimeMillis() - startTime;

            // A redirect such as 302 also counts as success.
            if (responseCode >= 200 && responseCode < 400) {
                ipInfo.markSpeedTestSuccess(latency);
                success = true;

                Logger.i(String.format(Locale.ROOT, "[测速成功] IP: %s, 延迟: %dms, 状态码: %d",
                        ipInfo.getIpAddress(), latency, responseCode));
                if (mSpeedTestCallback != null) {
                    mSpeedTestCallback.onSpeedTestSuccess(
                            domainInfo.getDomain(),
                            ipInfo.getIpAddress(),
                            latency
                    );
                }

            } else {
                ipInfo.markSpeedTestFailure();
                Logger.w(String.format(Locale.ROOT, "[测速失败] IP: %s, 状态码: %d, 延迟: %dms",
                        ipInfo.getIpAddress(), responseCode, latency));
            }

        } catch (Exception e) {
            e.printStackTrace();;
            long latency = System.currentTimeMillis() - startTime;
            ipInfo.markSpeedTestFailure();
            Logger.w(String.format(Locale.ROOT, "[测速失败] IP: %s, 错误: %s, 耗时: %dms",
                    ipInfo.getIpAddress(), e.getMessage(), latency));

            if (mSpeedTestCallback != null) {
                mSpeedTestCallback.onSpeedTestFailure(
                        domainInfo.getDomain(),
                        ipInfo.getIpAddress(),
                        e.getMessage()
                );
            }

        } finally {
            if (connection != null) {
                // Runs whether or not the probe succeeded, so no connection is left open.
                connection.disconnect();
            }
        }
        return success;
    }

    /**
     * 补偿测速：为未测试的IP触发测速
     * @param domainInfo 域名信息
     */
    public void triggerSpeedTestForUntestedIps(final DomainInfo domainInfo) {
        // Takes no testing mark and reports no completion, and rejected submissions are ignored.
        // It can therefore overlap a running performSpeedTest for the same domain.
        if (domainInfo == null) {
            return;
        }

        List<IpInfo> untestedIps = domainInfo.getUntestedIps();
        if (untestedIps.isEmpty()) {
            Logger.d("[测速] 没有未测试的 IP: " + domainInfo.getDomain());
            return;
        }

        Logger.i(String.format(Locale.ROOT, "[测速] 触发补偿测速 (域名: %s, IP数量: %d)",
                domainInfo.getDomain(), untestedIps.size()));

        for (final IpInfo ipInfo : untestedIps) {
            mCommonNetTask.execute(new Runnable() {
                @Override
                public void run() {
                    testIpConnectivity(domainInfo, ipInfo);
                }
            });
        }
    }

    /**
     * 设置测速回调
     * @param callback 回调接口
     */
    public void setSpeedTestCallback(SpeedTestCallback callback) {
        this.mSpeedTestCallback = callback;
    }

    /**
     * 清除域名的测速标记
     * @param domain 域名
     */
    public void clearTestingFlag(String domain) {
        // Lets a new performSpeedTest start for this domain even while an earlier waiter is still
        // running. That waiter removes the key again when it finishes.
        mTestingDomains.remove(domain);
        Logger.d("[测速] 清除测速标记: " + domain);
    }

    /**
     * 清除所有测速标记
     */
    public void clearAllTestingFlags() {
        mTestingDomains.clear();
        Logger.d("[测速] 清除所有测速标记");
    }

    /**
     * 获取正在测速的域名数量
     * @return 数量
     */
    public int getTestingDomainCount() {
        return mTestingDomains.size();
    }

    /**
     * 检查域名是否正在测速
     * @param domain 域名
     * @return true if testing
     */
    public boolean isTestingDomain(String domain) {
        return mTestingDomains.containsKey(domain);
    }

    /**
     * 关闭线程池（释放资源）
     */
    public void shutdown() {
        Logger.i("[测速] 关闭测速线程池");
        if (mCommonNetTask != null) {
            // Shuts down the task executor held by this manager and drops all testing marks.
            mCommonNetTask.shutdown();
        }
        mTestingDomains.clear();
    }

    /**
     * 获取线程池状态信息
     * @return 状态信息
     */
    public String getThreadPoolStatus() {
        if (mCommonNetTask != null) {
            // Reports only the number of domains marked as testing.
            return String.format(Locale.ROOT,
                    "测速线程池 - 正在测速域名数: %d",
                    mTestingDomains.size());
        }
        return "测速线程池未初始化";
    }

    /**
     * 测速回调接口
     */
    public interface SpeedTestCallback {
        /**
         * 测速完成
         * @param domain 域名
         * @param successCount 成功数量
         * @param failureCount 失败数量
         */
        void onSpeedTestComplete(String domain, int successCount, int failureCount);

        /**
         * 单个IP测速成功
         * @param domain 域名
         * @param ipAddress IP地址
         * @param latencyMs 延迟（毫秒）
         */
        void onSpeedTestSuccess(String domain, String ipAddress, long latencyMs);

        /**
         * 单个IP测速失败
         * @param domain 域名
         * @param ipAddress IP地址
         * @param error 错误信息
         */
        void onSpeedTestFailure(String domain, String ipAddress, String error);
    }
}

package com.netease.ntunisdk.evonet;

public interface HTTPCallback {
    /**
     * 处理HTTP响应结果
     *
     * @param resp          HTTP响应对象
     * @param exception     处理过程中的异常信息，如果处理顺利，为null
     * @return 回调结果处理：true 成功消费结果，该请求发送结束；false 处理失败
     */
    boolean processResult(Response resp, String exception);
}

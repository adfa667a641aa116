// Stand-in for the Alipay SDK's H5 pay result (com.alipay.sdk), which is not served: the web view only names the type in a default callback.
package com.alipay.sdk.util;

public class H5PayResultModel {
}

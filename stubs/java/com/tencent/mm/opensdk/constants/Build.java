// Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk, not served): its presence is what the account SDK probes.
package com.tencent.mm.opensdk.constants;

public final class Build {
}

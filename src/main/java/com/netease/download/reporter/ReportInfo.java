/*
 * Builds the download-session report as one JSON string, reading task state from the shared task
 * handle behind TaskHandleOp, device and init data from DownloadInitInfo, device metrics from
 * ReportUtil and file counts from DownloadListenerProxy. getInfo always writes a flat block of
 * identity, device and parameter fields. Unless it is asked for the simple form, it then adds DNS,
 * speed, cost, failure and size breakdowns. Most breakdowns are grouped first by the channel
 * parsed from each map key and then by CDN index or domain prefix. The class holds no report state
 * of its own, so every call reflects whatever the shared handles hold at that moment.
 */
package com.netease.download.reporter;

import android.text.TextUtils;

import com.netease.download.config.ConfigProxy;
import com.netease.download.downloader.DownloadInitInfo;
import com.netease.download.downloader.TaskHandleOp;
import com.netease.download.listener.DownloadListenerProxy;
import com.netease.download.util.LogUtil;
import com.netease.download.util.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportInfo {

	private static final String TAG = "ReportInfo_new";
	/**
	 * Single shared instance; it is created on the first getInstance call and reused after that.
	 */
	private static ReportInfo sReportInfo_new = null;

	private ReportInfo() {
	}

	public static ReportInfo getInstance() {
		if (sReportInfo_new == null) {
			sReportInfo_new = new ReportInfo();
		}
		return sReportInfo_new;
	}
	
	/**
	 * When simple is true, only the fields up to "testlog" are written. Any exception thrown by a
	 * getter or by JSONObject.put ends the build early, and the fields already put are still
	 * returned.
	 */
	public String getInfo(boolean simple) {
		JSONObject jsonObject = new JSONObject();
		try {
			// get static data;
			jsonObject.put("sessionid", TaskHandleOp.getInstance().getTaskHandle().getSessionid());
			jsonObject.put("transid", DownloadInitInfo.getInstances().getmTransid());
			jsonObject.put("udid", DownloadInitInfo.getInstances().getmUdid());
			jsonObject.put("orbit_id", TaskHandleOp.getInstance().getTaskHandle().getNtesOrbitId());
			jsonObject.put("os_name", DownloadInitInfo.getInstances().getmOsName());
			jsonObject.put("os_ver", DownloadInitInfo.getInstances().getmOsVer());
			jsonObject.put("mobile_type", DownloadInitInfo.getInstances().getmMobileType());
			jsonObject.put("cpu_model", ReportUtil.getInstances().getCpuModel());
			jsonObject.put("cpu_clockspeed", ReportUtil.getInstances().getCpuClockspeed());
			jsonObject.put("timezone", DownloadInitInfo.getInstances().getmTimeZone());
			jsonObject.put("areazone", DownloadInitInfo.getInstances().getmAreaZone());
			jsonObject.put("network", ReportUtil.getInstances().getNetworkType());
			jsonObject.put("network_isp", DownloadInitInfo.getInstances().getmImsi());
			jsonObject.put("network_signal", ReportUtil.getInstances().getNetworkSignal());
			jsonObject.put("network_lost", TaskHandleOp.getInstance().getTaskHandle().getNetworkLost());
			jsonObject.put("network_switch", TaskHandleOp.getInstance().getTaskHandle().getNetworkSwitch());
			
			jsonObject.put("app_channel", DownloadInitInfo.getInstances().getmAppChannel());
			// A fixed string literal that is not read from any configuration, so it only changes
			// when this line is edited.
			jsonObject.put("udt_ver", "2.8.2");
			jsonObject.put("project", DownloadInitInfo.getInstances().getProjectId());
			jsonObject.put("dl_params_threadnum", TaskHandleOp.getInstance().getTaskHandle().getThreadnum());
			jsonObject.put("dl_params_downloadid", TaskHandleOp.getInstance().getTaskHandle().getDownloadId());
			// Booleans are concatenated onto an empty string so the report carries "true" or
			// "false" as text rather than as JSON booleans. The same applies to isrenew and
			// mergemode below.
			jsonObject.put("dl_params_wifionly", "" + TaskHandleOp.getInstance().getTaskHandle().isWifiOnly());
			jsonObject.put("dl_params_oversea", TaskHandleOp.getInstance().getTaskHandle().getOverSea());
			jsonObject.put("dl_params_isrenew", "" + TaskHandleOp.getInstance().getTaskHandle().isRenew());
			jsonObject.put("dl_params_mergemode", "" + TaskHandleOp.getInstance().getTaskHandle().isMergeMode());
			jsonObject.put("dl_params_mergespace", TaskHandleOp.getInstance().getTaskHandle().getMergeSpace());
			jsonObject.put("dl_params_mergemax", TaskHandleOp.getInstance().getTaskHandle().getMergeMax());
			jsonObject.put("dl_params_type", TaskHandleOp.getInstance().getTaskHandle().getType());
			// The file count comes from the listener proxy, not from the task handle.
			// complete_rate and dl_task_files.total use the same source.
			jsonObject.put("dl_files", DownloadListenerProxy.getmTotalFileCount()); 
			jsonObject.put("dl_sizes", TaskHandleOp.getInstance().getTaskHandle().getTaskAllSizes());
			jsonObject.put("dl_type", TaskHandleOp.getInstance().getTaskHandle().getChannel1());
			jsonObject.put("status", TaskHandleOp.getInstance().getTaskHandle().getStatus());
			jsonObject.put("testlog", TaskHandleOp.getInstance().getTaskHandle().getLogTest());
			if (!simple) {
				jsonObject.put("dl_params_split", ConfigProxy.getInstances().getmConfigParams().mSplitThreshold);
				
				// Keys of the DNS maps are domain-style strings. Util.parseChannel picks the
				// channel, and only gph, gdl and update are reported. Entries from any other
				// channel are dropped.
				HashMap<String, JSONArray> domainIpsMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDnsIpMap();
				JSONObject dns_ips = new JSONObject();
				JSONObject childCdnFormat = null;
				String timerKey = "";
				String cdnIndex = "";
				// "localdns_ips" is put even when the map is null or empty, and then holds an
				// empty object.
				if (domainIpsMap != null && !domainIpsMap.isEmpty()) {
					Iterator iterator = domainIpsMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();		
						timerKey = Util.parseChannel((String) entry.getKey());
						if (!TextUtils.isEmpty(timerKey) &&
								("gph".equals(timerKey) || "gdl".equals(timerKey) || "update".equals(timerKey))) {
							if (!TextUtils.isEmpty(timerKey) && dns_ips.has(timerKey)) {
								childCdnFormat = dns_ips.getJSONObject(timerKey);
							} else {
								childCdnFormat = new JSONObject();
							}
							cdnIndex = Util.getCdnIndex((String) entry.getKey());
							// Util.getCdnIndex returns "-1" when it finds no index. The first part
							// of the domain is then used as the inner key. Two entries with the
							// same channel and the same inner key overwrite each other, and
							// HashMap order decides which one is kept.
							if (!"-1".equals(cdnIndex)) {
								childCdnFormat.put(cdnIndex, (JSONArray) entry.getValue());
							} else {
								childCdnFormat.put(Util.getDomainFirstPart((String) entry.getKey()), (JSONArray) entry.getValue());
							}
							// The child object is stored again under its channel key, so a later
							// entry for the same channel finds it through has() and adds to it.
							dns_ips.put(timerKey, childCdnFormat);
						}
					}
				}
				jsonObject.put("localdns_ips", dns_ips);

				HashMap<String, Long> dnsTimeMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDnsCostTimeMap();
				JSONObject dns_time = new JSONObject();
				JSONObject childCdnFormatTime = null;
				String timerKeyTime = "";
				String cdnIndexTime = "";
				// Sums the local DNS cost over the accepted channels only. The sum is reused at
				// "dns" in dl_task_cost.
				long keyTime =0;
				if (dnsTimeMap != null && !dnsTimeMap.isEmpty()) {
					Iterator iterator = dnsTimeMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						timerKeyTime = Util.parseChannel((String) entry.getKey());
						if (!TextUtils.isEmpty(timerKeyTime) &&
								("gph".equals(timerKeyTime) || "gdl".equals(timerKeyTime) || "update".equals(timerKeyTime))) {
							if (dns_time.has(timerKeyTime)) {
								childCdnFormatTime = dns_time.getJSONObject(timerKeyTime);
							} else {
								childCdnFormatTime = new JSONObject();
							}
							cdnIndexTime = Util.getCdnIndex((String) entry.getKey());
							if (!"-1".equals(cdnIndexTime)) {
								// The Object value is unboxed through a cast to long. A null value
								// throws here and ends the report through the catch.
								childCdnFormatTime.put(cdnIndexTime, (long) entry.getValue());
							} else {
								childCdnFormatTime.put(Util.getDomainFirstPart((String) entry.getKey()), (long) entry.getValue());
							}
							keyTime += (long) entry.getValue();
							dns_time.put(timerKeyTime, childCdnFormatTime);
						}
					}
				}
				jsonObject.put("localdns_time", dns_time);
				

				jsonObject.put("httpdns", TaskHandleOp.getInstance().getTaskHandle().isIsHttpdns());
				HashMap<String, JSONArray> httpdnsIpMap = TaskHandleOp.getInstance().getTaskHandle().getChannelHttpdnsIpMap();
				JSONObject httpdns_ips = new JSONObject();
				JSONObject childCdnFormatHttp = null;
				String timeKey = "";
				String cdnIndexHttp = "";
				// Unlike "localdns_ips", "httpdns_ips" is only written when the HTTPDNS map has
				// entries.
				if (httpdnsIpMap != null && !httpdnsIpMap.isEmpty()) {
					Iterator iterator = httpdnsIpMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						timeKey = Util.parseChannel((String) entry.getKey());
						// Unlike the other maps, httpdns keys are not limited to gph, gdl and
						// update. An entry with an empty channel is skipped.
						if (!TextUtils.isEmpty(timeKey)) {
							if (httpdns_ips.has(timeKey)) {
								childCdnFormatHttp = httpdns_ips.getJSONObject(timeKey);
							} else {
								childCdnFormatHttp = new JSONObject();
							}
						} else {
							continue;
						}
						cdnIndexHttp = Util.getCdnIndex((String) entry.getKey());
						if (!"-1".equals(cdnIndexHttp)) {
							childCdnFormatHttp.put(cdnIndexHttp, (JSONArray) entry.getValue());
						} else {
							childCdnFormatHttp.put(Util.getDomainFirstPart((String) entry.getKey()), (JSONArray) entry.getValue());
						}
						httpdns_ips.put(timeKey, childCdnFormatHttp);
					}
					jsonObject.put("httpdns_ips", httpdns_ips);
				}

				//dl info;
				DecimalFormat df0 = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
				// The success count is cast to float before dividing, which avoids integer
				// division, and the result is scaled to a percentage. For example, 3 of 7 files
				// gives 42.857143, which is formatted as "42.86" and parsed back to 42.86.
				// Locale.US fixes '.' as the decimal separator that Double.parseDouble needs. The
				// zero check avoids dividing by zero files.
				if (DownloadListenerProxy.getmTotalFileCount() != 0) {
					jsonObject.put("complete_rate", Double.parseDouble(
							df0.format(((float) TaskHandleOp.getInstance().getTaskHandle().getTaskFileSuccessCount() / DownloadListenerProxy.getmTotalFileCount()) * 100)));
				} else {
					jsonObject.put("complete_rate", 0.0);
				}
				// The merge rate keeps four decimals, using the same format-then-parse step to
				// round the value.
				df0 = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));
				jsonObject.put("dl_merge_rate", Double.parseDouble(
						df0.format(TaskHandleOp.getInstance().getTaskHandle().getMergeRate())));
				
				
				JSONObject dl_task = new JSONObject();
				// In merge mode the transfer, finish and verify_error counts come from the
				// merged-file counters. Otherwise they come from the per-file counters. In both
				// modes "finish" adds the files that were already valid, counted by
				// getTaskFileHasSuccessCount, to those verified in this run.
				if (TaskHandleOp.getInstance().getTaskHandle().isMergeMode()) {
					dl_task.put("total", DownloadListenerProxy.getmTotalFileCount());
					dl_task.put("validate", TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
					dl_task.put("request", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreCount());
					dl_task.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileCount());
					dl_task.put("request_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreFailCount());
					dl_task.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount()
									+ TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
					dl_task.put("verify_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount());
				} else {
					dl_task.put("total", DownloadListenerProxy.getmTotalFileCount());
					dl_task.put("validate", TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
					dl_task.put("request", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreCount());
					dl_task.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreSuccessCount());
					dl_task.put("request_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreFailCount());
					dl_task.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreVerifySuccessCount()
									+ TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
					dl_task.put("verify_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreVerifyFailCount());
				}
				jsonObject.put("dl_task_files", dl_task);
				
				// The size total uses getTaskMergeAllSizes, while the top-level "dl_sizes" uses
				// getTaskAllSizes. The size "finish" follows the same merge-mode choice as the
				// file counts.
				JSONObject dl_task_sizes = new JSONObject();
				dl_task_sizes.put("total", TaskHandleOp.getInstance().getTaskHandle().getTaskMergeAllSizes());
				dl_task_sizes.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskCurTimeDownloadSizes());
				if (TaskHandleOp.getInstance().getTaskHandle().isMergeMode()) {
					dl_task_sizes.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskDownloadMergeFileVerifySizes());
				} else {
					dl_task_sizes.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskDownloadFileVerifySizes());
				}
				jsonObject.put("dl_task_sizes", dl_task_sizes);
				
				JSONObject dl_task_cost = new JSONObject();
				// Each cost is the end timestamp minus the start timestamp of its phase. The
				// HTTPDNS span is computed here but is written only as part of "dns".
				dl_task_cost.put("total", TaskHandleOp.getInstance().getTaskHandle().getTimeToEndTask() - TaskHandleOp.getInstance().getTaskHandle().getTimeToStartTask());
				long httpdnsKeyTime =TaskHandleOp.getInstance().getTaskHandle().getTimeToFinishHTTPDNS()
						- TaskHandleOp.getInstance().getTaskHandle().getTimeToStartHTTPDNS();
				dl_task_cost.put("params", TaskHandleOp.getInstance().getTaskHandle().getTimeToFinishParseParams()
						- TaskHandleOp.getInstance().getTaskHandle().getTimeToStartParseParams());
				
				HashMap<String, Long> cdnCostTimeMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDownloadCostTimeMap();
				JSONObject download = new JSONObject();
				String timerKeyDre = "";
				String cdnIndexDre = "";
				// Download cost per CDN uses the same channel filter, but the entries go into one
				// flat object with no channel level. The same CDN index from two channels
				// therefore keeps only one value.
				if (cdnCostTimeMap != null && !cdnCostTimeMap.isEmpty()) {
					Iterator iterator = cdnCostTimeMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						timerKeyDre = Util.parseChannel((String) entry.getKey());
						if (!TextUtils.isEmpty(timerKeyDre) &&
								("gph".equals(timerKeyDre) || "gdl".equals(timerKeyDre) || "update".equals(timerKeyDre))) {
							cdnIndexDre = Util.getCdnIndex((String) entry.getKey());
							if (!"-1".equals(cdnIndexDre)) {
								download.put(cdnIndexDre, (long) entry.getValue());
							} else {
								download.put(Util.getDomainFirstPart((String) entry.getKey()), (long) entry.getValue());
							}
						}
					}
				}
				
				// "dns" is the local DNS cost summed over the accepted channels plus the single
				// HTTPDNS span.
				dl_task_cost.put("dns", keyTime + httpdnsKeyTime);
				dl_task_cost.put("download", download);
				jsonObject.put("dl_task_cost", dl_task_cost);
				
				HashMap<String, JSONArray> cdnSpeedMap = TaskHandleOp.getInstance().getTaskHandle().getChannelSpeedMap();
				if (cdnSpeedMap != null && !cdnSpeedMap.isEmpty()) {
					JSONObject dl_task_speed = new JSONObject();
					JSONObject max = null;
					JSONObject min = null;
					JSONObject avg = null;
					long maxTmp;
					// The overall speed is the total bytes in KB divided by the elapsed seconds,
					// truncated to long. For example, 10485760 bytes over 5000 ms gives 10240 / 5
					// = 2048. Converting to double prevents integer truncation before the
					// division. A zero elapsed time yields an infinite double, which the cast
					// turns into Long.MAX_VALUE. Here the start time is read from the field
					// mTimeToStartTask directly.
					dl_task_speed.put("total", (long) ((TaskHandleOp.getInstance().getTaskHandle().getTaskAllSizes() * 1.0 / 1024) / 
							(((TaskHandleOp.getInstance().getTaskHandle().getTimeToEndTask()
									- TaskHandleOp.getInstance().getTaskHandle().mTimeToStartTask) * 1.0) / 1000)));
					// Speed entries are not filtered by channel. Every entry in the speed map gets
					// a max, min and avg value.
					Iterator iterator = cdnSpeedMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						JSONArray array = (JSONArray) entry.getValue();
						String key = (String) entry.getKey();
						// max/min/avg are computed per CDN entry
						long sum = 0;
						// These starting values survive unchanged when the array is empty or the
						// key is null. Such an entry reports max -1, min 1073741824 and avg 0.
						long maxValue = -1;
						long minValue = 1024 * 1024 * 1024;
						if (key != null && array.length() > 0) {
							// A single pass finds the extremes and the sum. For example, [100,
							// 300, 200] gives max 300, min 100 and a sum of 600, so the average is
							// 200. The division is integer division, so [1, 2] averages to 1.
							for (int i=0; i<array.length(); ++i) {
								maxTmp = array.getLong(i);
								if (maxTmp > maxValue) {
									maxValue = maxTmp;
								}
								if (maxTmp < minValue) {
									minValue = maxTmp;
								}
								sum += maxTmp;
							}
						}
						// The max, min and avg objects are fetched again on every entry, so each
						// one keeps the values added by earlier entries.
						if (dl_task_speed.has("max")) {
							max = dl_task_speed.getJSONObject("max");
						} else {
							max = new JSONObject();
						}
						if (dl_task_speed.has("min")) {
							min = dl_task_speed.getJSONObject("min");
						} else {
							min = new JSONObject();
						}
						if (dl_task_speed.has("avg")) {
							avg = dl_task_speed.getJSONObject("avg");
						} else {
							avg = new JSONObject();
						}
						// Reuses the cdnIndex variable declared for the local DNS IPs. Its earlier
						// value is replaced here.
						cdnIndex = Util.getCdnIndex((String) entry.getKey());
						if (!"-1".equals(cdnIndex)) {
							if (max != null)
								max.put(cdnIndex, maxValue);
							if (min != null)
								min.put(cdnIndex, minValue);
							// The average divides by at least one, so an empty speed array
							// reports an average of 0.
							if (avg != null)
								avg.put(cdnIndex, sum / Math.max(1, array.length()));
						} else {
							if (max != null)
								max.put(Util.getDomainFirstPart((String) entry.getKey()), maxValue);
							if (min != null)
								min.put(Util.getDomainFirstPart((String) entry.getKey()), minValue);
							if (avg != null)
								avg.put(Util.getDomainFirstPart((String) entry.getKey()), sum / Math.max(1, array.length()));
						}
						dl_task_speed.put("max", max);
						dl_task_speed.put("min", min);
						dl_task_speed.put("avg", avg);
					}
					jsonObject.put("dl_task_speed", dl_task_speed); 
				}
				// "removed_ip" is always written. The removed_ips breakdown is written only when
				// its map has entries, and it uses the same channel filter and nesting as the
				// local DNS IPs.
				jsonObject.put("removed_ip", TaskHandleOp.getInstance().getTaskHandle().isRemoveIp());
				HashMap<String, JSONArray> removedIpsMap = TaskHandleOp.getInstance().getTaskHandle().getRemoveIpsMap();
				JSONObject removed_ips = new JSONObject();
				JSONObject tmpRemoved_ips = null;
				String timeRemovedKey = "";
				String cdnIndexRemoved = "";
				if (removedIpsMap != null && !removedIpsMap.isEmpty()) {
					Iterator iterator = removedIpsMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						timeRemovedKey = Util.parseChannel((String) entry.getKey());
						if (!TextUtils.isEmpty(timeRemovedKey) && 
								("gph".equals(timeRemovedKey) || "gdl".equals(timeRemovedKey) || "update".equals(timeRemovedKey))) {
							if (!TextUtils.isEmpty(timeRemovedKey) && removed_ips.has(timeRemovedKey)) {
								tmpRemoved_ips = removed_ips.getJSONObject(timeRemovedKey);
							} else {
								tmpRemoved_ips = new JSONObject();
							}
							cdnIndexRemoved = Util.getCdnIndex((String) entry.getKey());
							if (!"-1".equals(cdnIndexRemoved)) {
								tmpRemoved_ips.put(cdnIndexRemoved, (JSONArray) entry.getValue());
							} else {
								tmpRemoved_ips.put(Util.getDomainFirstPart((String) entry.getKey()), (JSONArray) entry.getValue());
							}
							removed_ips.put(timeRemovedKey, tmpRemoved_ips);
						}
					}
					jsonObject.put("removed_ips", removed_ips);
				}
		
				HashMap<Integer, Long> failCodeNumMap = TaskHandleOp.getInstance().getTaskHandle().getTaskFailCodeMap();
				// The whole retcode_num block, including the success count under "0", is skipped
				// when no failure codes were recorded.
				if (failCodeNumMap != null && !failCodeNumMap.isEmpty()) {
					JSONObject retcode_num = new JSONObject();
					// Reads the success count from the field mTaskFileSuccessCount directly rather
					// than through a getter.
					retcode_num.put("0", TaskHandleOp.getInstance().getTaskHandle().mTaskFileSuccessCount);
					Iterator iterator = failCodeNumMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						// Integer codes become string keys through concatenation, because JSON
						// object keys must be strings.
						retcode_num.put(entry.getKey() + "", entry.getValue());
					}
					// A non-zero cancel count is written under "12" after the loop. It replaces
					// any count the fail-code map held under that key.
					if (TaskHandleOp.getInstance().getTaskHandle().getTaskFailCancelCodeCount() != 0) {
						retcode_num.put("12", TaskHandleOp.getInstance().getTaskHandle().getTaskFailCancelCodeCount());
					}
					jsonObject.put("retcode_num", retcode_num);
				}
				HashMap<Integer, Long> httpFailMap = TaskHandleOp.getInstance().getTaskHandle().getHttpFailMap();
				if (httpFailMap != null && !httpFailMap.isEmpty()) {
					JSONObject httpcode_num = new JSONObject();
					// "total" comes from a separate counter and is not the sum of the per-code
					// values written below.
					httpcode_num.put("total", TaskHandleOp.getInstance().getTaskHandle().getHttpFailCount());
					Iterator iterator = httpFailMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						httpcode_num.put(entry.getKey() + "", entry.getValue());
					}
					jsonObject.put("httpcode_num", httpcode_num);
				}
				// Each failure code becomes its own top-level key, such as "errcode_<code>_files",
				// holding the array of file entries for that code.
				HashMap<Integer, JSONArray> taskFailFileMap = TaskHandleOp.getInstance().getTaskHandle().getTaskFailFileInfoMap();
				if (taskFailFileMap != null && taskFailFileMap.size() > 0) {
					Iterator iterator = taskFailFileMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						jsonObject.put("errcode_" + entry.getKey() + "_files", entry.getValue());
					}
				}
				
				// The HTTP failure file lists follow the same pattern, with one top-level
				// "httpcode_<code>_files" key per status code.
				HashMap<Integer, JSONArray> httpFailFileMap = TaskHandleOp.getInstance().getTaskHandle().getHttpFailFileNameMap();
				if (httpFailFileMap != null && httpFailFileMap.size() > 0) {
					Iterator iterator = httpFailFileMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						jsonObject.put("httpcode_" + entry.getKey() + "_files", entry.getValue());
					}
				}
				
				// The key names for the SDK versions come from KeyConst rather than string
				// literals.
				jsonObject.put(KeyConst.KEY_UNISDK_VER, DownloadInitInfo.getInstances().getmUnisdkVersion());
				jsonObject.put(KeyConst.KEY_UNI_CHANNEL_VER, DownloadInitInfo.getInstances().getmUnisdkChannelVersion());
			}
		} catch (Exception e) {
			// The failure is logged and printed, and the method returns normally. Callers cannot
			// tell a partial report from a complete one except by missing fields.
			LogUtil.i(TAG, TAG + " [getInfo] Exception=" + e.toString());
			e.printStackTrace();
		}
		// The object is serialised on every call. No report is cached between calls.
		return jsonObject.toString();
	}

}

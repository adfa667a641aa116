/*
 * Adds calendar events when it receives JSON commands through extendFunc, and asks for calendar
 * read and write permission first through the modules manager's "permission" module. An "addEvent"
 * command stores the whole request in addEventObj, sets isAddEvent and then requests permission.
 * The permission module's answer comes back through the callback registered in init, which feeds
 * it into extendFunc again, where the "requestPermission" branch handles it. That branch either
 * runs addEvent, which checks the fields with checkParam and calls CalendarReminderUtils, or
 * reports the denial, and then it clears the pending state. Each reply is the request JSON with
 * respCode/respMsg added, passed to extendFuncCall.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.util.CalendarReminderUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkCalendar extends SdkBase {

	private static final String TAG = "UniSDK Calendar";
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Set by an addEvent command and cleared once a permission answer is handled. Together with
     * addEventObj it decides whether that answer leads to adding an event or only to a permission
     * report.
     */
    private boolean isAddEvent = false;
    /**
     * The pending addEvent request. addEvent reads its fields, and the same object, with the
     * response keys added, is sent back to the caller.
     */
    private JSONObject addEventObj;
    
    public SdkCalendar(Context activity) {
        super(activity);

        setPropInt("INNER_MODE_NO_PAY", 1);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
    }

    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getChannel() {
        return "calendar";
    }

    @Override
    public String getLoginUid() {
        // Returns the stored UIN only after login and an empty string before it; getLoginSession
        // returns "not_login" in the same case.
        return hasLogin() ? getPropStr("UIN") : "";
    }

    @Override
    public String getLoginSession() {
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public void login() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void logout() {

    }


    @Override
    public void init(final OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init...");
        // Reports success with code 0 at once, before the permission callback below is registered.
        listener.finishInit(0);

        // Every callback from the "permission" module is passed into extendFunc as a JSON string,
        // whatever its func and method are. The requestPermission branch below handles these
        // answers.
        ModulesManager.getInst().addModuleCallback(TAG, "permission", new ModulesCallback() {
            @Override
            public void extendFuncCallback(String func, String method, String values) {
                UniSdkUtils.d(TAG, "extendFuncCallback...");
                SdkCalendar.this.extendFunc(values);
            }
        });

    }

    @Override
    public void checkOrder(OrderInfo order) {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void extendFunc(final String params) {
        String channel = "";
        final JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(params);
            String method_id = jsonObject.optString("methodId");
            UniSdkUtils.d(TAG, "extendFunc:" + method_id);
            channel = jsonObject.optString("channel");
            // A command is handled when it names no channel or names "calendar" in any letter
            // case; commands naming another channel are ignored and get no reply.
            if (TextUtils.isEmpty(channel) || getChannel().equalsIgnoreCase(channel)) {
                if ("requestCalendarPermission".equalsIgnoreCase(method_id)) {
                    //请求读写日历的权限
                    requestCalendarPermission();
                }else if("addEvent".equalsIgnoreCase(method_id)){
                    //添加日历日程
                    isAddEvent = true;
                    // Keeps the request so that addEvent can still read its fields when the
                    // permission answer arrives later through the callback. A second addEvent sent
                    // before that answer replaces this one.
                    addEventObj = jsonObject;
                    //先请求日历的读写权限
                    requestCalendarPermission();
                }else if("requestPermission".equalsIgnoreCase(method_id)){
                    // optInt gives 0 when respCode is missing, so a missing code counts the same
                    // as success in the test below.
                    int respCode  = jsonObject.optInt("respCode");
                    String respMsg = jsonObject.optString("respMsg");
                    UniSdkUtils.d(TAG, "respCode: "+respCode);
                    UniSdkUtils.d(TAG, "respMsg: "+respMsg);
                    String result = jsonObject.optString("result");
                    UniSdkUtils.d(TAG, "result: "+result);
                    if(isAddEvent && addEventObj!= null){
                        // Permission counts as granted only when respCode is 0 and result is
                        // exactly "0,0". For example, a result of "0,-1" takes the denial path and
                        // gets errorCode -1.
                        if(respCode == 0 && "0,0".equals(result)){
                            //权限申请成功,执行添加
                            addEvent();
                        }else{
                            addEventObj.put("respCode", respCode);
                            addEventObj.put("respMsg", respMsg);
                            if(result != null){
                                // The check for "-1" runs before the check for "-2", so a result
                                // such as "-2,-1" reports -1. When result holds neither, only
                                // errorMsg is added.
                                if(result.contains("-1")){
                                    addEventObj.put("errorCode", -1);
                                }else if(result.contains("-2")){
                                    addEventObj.put("errorCode", -2);
                                }
                                addEventObj.put("errorMsg", "requestPermission denial");
                            }
                            extendFuncCall(addEventObj.toString());
                        }
                        // The pending state is cleared after either outcome, so the next
                        // permission answer is reported as a plain permission request.
                        isAddEvent = false;
                        addEventObj = null;
                    }else{
                        //请求日历权限
                        JSONObject obj = new JSONObject();
                        try {
                            // With no add pending, the answer is sent back as a
                            // requestCalendarPermission reply. Its boolean result uses the same
                            // granted test, respCode 0 and result "0,0".
                            obj.put("methodId", "requestCalendarPermission");
                            obj.put("channel", "calendar");
                            obj.put("respCode", respCode);
                            obj.put("respMsg", respMsg);
                            if(respCode == 0 && "0,0".equals(result)){
                                obj.put("result", true);
                            }else{
                                obj.put("result", false);
                            }
                            extendFuncCall(obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else if(!TextUtils.isEmpty(channel)){
                    // An unknown methodId gets respCode 1 only when a channel was named; with an
                    // empty channel it gets no reply.
                    jsonObject.put("respCode", 1);
                    jsonObject.put("respMsg", "methodId not exist");
                    extendFuncCall(jsonObject.toString());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "extendFunc json parse error: " + e.getMessage());
            // channel is still empty if params failed to parse, so unparsable input gets no reply.
            // The error reply parses params again because jsonObject may not have been assigned.
            if (!TextUtils.isEmpty(channel)) {
                try {
                    JSONObject errorObj = new JSONObject(params);
                    errorObj.put("errorCode", 1);
                    errorObj.put("errorMsg", e.getMessage());
                    errorObj.put("respCode", 10000);
                    errorObj.put("respMsg", "未知错误");
                    extendFuncCall(errorObj.toString());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * Does anything only while a request is pending. Missing keys give "" from optString, false
     * from optBoolean and 0 from optInt. When checkParam fails, it has already sent its reply, so
     * this method just returns.
     */
    private void addEvent() throws JSONException {
        if(isAddEvent && addEventObj != null){
            String eventTitle = addEventObj.optString("title");
            String eventStartDate = addEventObj.optString("startDate");
            String eventEndDate = addEventObj.optString("endDate");
            String eventLocation = addEventObj.optString("location");
            String description = addEventObj.optString("notes");
            String calendarTitle = addEventObj.optString("calendarTitle");
            String calendarName = addEventObj.optString("calendarName");
            String accountname = addEventObj.optString("calendarAccountName");
            boolean isAllDay = addEventObj.optBoolean("allDay");

            boolean isAlarmEvent = addEventObj.optBoolean("needAlarm");
            int alarmTime = addEventObj.optInt("alarmTime");
            if(!checkParam(eventStartDate, eventEndDate, eventTitle, calendarTitle,
                    calendarName, accountname)){
                return ;
            }

            boolean result = CalendarReminderUtils.addCalendarEvent(myCtx, eventTitle, eventStartDate,
                    eventEndDate, description, eventLocation, calendarTitle,
                    calendarName, accountname, isAllDay, isAlarmEvent, alarmTime);
            // The reply carries respCode 0 when CalendarReminderUtils reports success and 10000
            // otherwise, and it is sent in both cases.
            if(result){
                addEventObj.put("respCode", 0);
                addEventObj.put("respMsg", "addEvent success");
            }else{
                addEventObj.put("respCode", 10000);
                addEventObj.put("respMsg", "addEvent failed");
            }
            extendFuncCall(addEventObj.toString());
        }
    }

    /**
     * Runs its checks in order and stops at the first one that fails, sending respCode 2 with a
     * message for that check. Both dates must pass checkDateFormat, the title must not be empty,
     * and a non-empty calendarTitle needs both calendarName and accountname. For example, valid
     * dates, title "x", calendarTitle "c" and an empty calendarName fail with "checkParam is
     * false".
     */
    private boolean checkParam(String startDate, String endDate, String title, String calendarTitle,
                               String calendarName, String accountname) throws JSONException {
        //判断时间格式
        boolean checkDate = CalendarReminderUtils.checkDateFormat(startDate)
                && CalendarReminderUtils.checkDateFormat(endDate);
        if(!checkDate){
            addEventObj.put("respCode", 2);
            addEventObj.put("respMsg", "checkDateFormat is false");
            extendFuncCall(addEventObj.toString());
            return false;
        }
        if(TextUtils.isEmpty(title)){
            addEventObj.put("respCode", 2);
            addEventObj.put("respMsg", "title is not empty");
            extendFuncCall(addEventObj.toString());
            return false;
        }
        if(!TextUtils.isEmpty(calendarTitle)){
            if(TextUtils.isEmpty(calendarName) || TextUtils.isEmpty(accountname)){
                addEventObj.put("respCode", 2);
                addEventObj.put("respMsg", "checkParam is false");
                extendFuncCall(addEventObj.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the "permission" module for both calendar permissions, given as one comma-separated
     * name, together with the dialog and refusal texts. The answer arrives through the callback
     * registered in init, so init must run before this method.
     */
    private void requestCalendarPermission(){
        JSONObject permissionObj = new JSONObject();

        try {
            permissionObj.put("methodId", "requestPermission");
            permissionObj.put("permissionName", "android.permission.READ_CALENDAR,android.permission.WRITE_CALENDAR");
            permissionObj.put("firstText", "为了进行日历日程添加，请授予日历的权限。");
            permissionObj.put("refuseTip", "由于缺少权限，功能无法正常运行。");
            permissionObj.put("positiveText", "确认");
            permissionObj.put("negativeText", "取消");
            permissionObj.put("gotoSettingReason", "请在系统设置中开启功能需要的权限。");

            permissionObj.put("showDialog", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ModulesManager.getInst().extendFunc(TAG, "permission", permissionObj.toString());
    }


}

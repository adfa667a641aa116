/*
 * Holds the settings of one web page window as plain fields with getters and setters, and moves
 * them through an Android Parcel. writeToParcel writes every field in a fixed order: strings
 * first, then ints, the one float, then each boolean as a byte. readBase reads them back in
 * exactly that order, so the two lists must always change together. Subclasses build from a Parcel
 * through the protected constructor and add their own fields after this block. The GM bridge
 * language texts are stored as raw JSON and parsed only when asked for.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * What a web page is opened with: the page, its window (float view or activity, size, place,
 * cutout), its navigation bar and close button, and what the page may ask of the SDK. It travels
 * to the web view activity as a Parcelable (WebViewConfig adds its own fields after these).
 */
public abstract class WebviewParams implements Parcelable {
    /**
     * The string fields may be null; Parcel.writeString and readString carry null through
     * unchanged.
     */
    private String url;
    private String additionalUserAgent;
    private String customJS;
    /**
     * This field and the other protected ones without a setter (webviewBackgroundColor, originX,
     * originY, closeBtnWidth, closeBtnHeight, isFullScreenNoAdaptive) are set only by subclasses
     * or from a parcel.
     */
    protected String intercept_schemes;
    private String floating;
    private String webviewCtx;
    private String scriptVersion;
    protected String webviewBackgroundColor;
    private String closeBtnNormalImg;
    private String closeBtnHoverImg;
    private String closeBtnPushedImg;
    private String blackBorderColor;
    /**
     * Private fields without a setter, such as this one, allUNISDKVersion, setSurveyXY,
     * maxButtonEffective, the navBtn flags and the last four booleans, get values only from their
     * initializers or from a parcel.
     */
    private String preLoadingResPaths;
    private String channelMethodIDWhiteList;
    private String requestUrlWhitelist;
    private String updateCDNUrl;
    private String callbackChannel;
    private String extraData;
    private String allUNISDKVersion;
    private String languageCode;
    private String permissionTips;
    private String permissionTipsOfRefuse;
    /**
     * Kept as raw JSON text so it crosses the parcel as a single string; getGmbridgeLauangeInfo
     * parses it on every call.
     */
    private String gmbridgeLanguageJson;
    protected int originX;
    protected int originY;
    private int width;
    private int height;
    private int orientation;
    private int closeBtnOriginX;
    private int closeBtnOriginY;
    protected int closeBtnWidth;
    protected int closeBtnHeight;
    private int navigationBarLayoutOption;
    private int cutoutWidth;
    private int cutoutHeight;
    /**
     * An object built with the no-argument constructor starts at 1.0f; an object built from a
     * parcel takes the written value instead.
     */
    private float loadingScale = 1.0f;
    protected boolean isFloatView;
    protected boolean isFullScreenNoAdaptive;
    private boolean showGifLoading;
    private boolean showProgressBar;
    private boolean fullScreen;
    private boolean navigationBarVisible;
    /**
     * setNavigationBarVisible sets this flag, and nothing here clears it, so it separates a bar
     * hidden on purpose from one that was never set.
     */
    private boolean hasSetNavigationBarVisible;
    private boolean enableRtl;
    private boolean callBackWhenClickWebview;
    private boolean adsorbable;
    private boolean showFullScreenBtn;
    private boolean draggable;
    private boolean closeButtonVisible;
    private boolean closeHorAndVerAdaptable;
    private boolean showCamera;
    private boolean deleteCamera;
    /**
     * True by default, unlike most other booleans, which start false.
     */
    private boolean flushCookie = true;
    private boolean hasCutout;
    private boolean survey;
    private boolean setSurveyXY;
    private boolean supportBackKey;
    private boolean gmbridge;
    private boolean singleProcess;
    private boolean hasPdfView;
    private boolean maxButtonEffective;
    /**
     * The four navigation buttons start visible and have no setter, so outside a parcel they stay
     * true.
     */
    private boolean navBtnBackVisible = true;
    private boolean navBtnForwardVisible = true;
    private boolean navBtnRefreshVisible = true;
    private boolean navBtnCloseVisible = true;
    private boolean turnOffSensor;
    private boolean enablePermissionTip;
    private boolean overseas;
    private boolean secureVerify;
    private boolean muMuMulator;
    private boolean commonMulator;

    /**
     * Used by subclasses that fill the fields through setters; the field initializer defaults
     * apply.
     */
    protected WebviewParams() {
    }

    /**
     * Field initializers run before readBase, and readBase then overwrites every base field, so
     * the defaults do not survive here.
     */
    protected WebviewParams(Parcel in) {
        readBase(in);
    }

    /**
     * The texts of a GM page's prompts, from the "gmbridgeLauangeInfo" JSON the GM bridge sends.
     */
    public static class GmbridgeLanguageInfo {
        /**
         * Every public field of this class becomes one JSON key, so adding or renaming a field
         * changes the key it reads.
         */
        public String mNeedCameraPermission, mSetCameraPermissionInAppTip, mCameraPermissionInAppTip;
        public String mNeedStoragePermission, mSetStoragePermissionInAppTip, mStoragePermissionInAppTip;
        public String mNeedRecordPermission, mSetRecordPermissionInAppTip, mRecordPermissionInAppTip;
        public String mFloatAlertOk, mFloatAlertCancel, mOpenCameraFailTip;
        public String mSaveImageSuccessTip, mSaveImageFailTip, mSaveImageTittle, mSaveImageOk, mSaveImageCancel;

        /**
         * Package-private; code outside the package reaches it through getGmbridgeLauangeInfo.
         */
        GmbridgeLanguageInfo(JSONObject json) {
            // getFields lists only public fields, which here are exactly the prompt texts.
            for (java.lang.reflect.Field field : GmbridgeLanguageInfo.class.getFields()) {
                // The key drops the first character and lowercases the second: mFloatAlertOk reads
                // "floatAlertOk", and mSaveImageTittle reads "saveImageTittle".
                String key = Character.toLowerCase(field.getName().charAt(1)) + field.getName().substring(2);
                try {
                    // A key absent from the JSON leaves the field null rather than an empty
                    // string.
                    field.set(this, json.optString(key, null));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }

    /** Null unless the page was opened with the GM bridge's language info. */
    public GmbridgeLanguageInfo getGmbridgeLauangeInfo() {
        // Null or empty JSON means no language info was set, so callers get null rather than an
        // object full of null texts.
        if (gmbridgeLanguageJson == null || gmbridgeLanguageJson.isEmpty()) {
            return null;
        }
        try {
            // Each call parses the JSON again and returns a new object.
            return new GmbridgeLanguageInfo(new JSONObject(gmbridgeLanguageJson));
        } catch (Exception e) {
            // Malformed JSON yields null, the same result as no info at all.
            return null;
        }
    }

    public void setGmbridgeLauangeInfo(String json) {
        // Stored unparsed; a bad string shows up only when getGmbridgeLauangeInfo returns null.
        this.gmbridgeLanguageJson = json;
    }

    public void setLoadingScale(float loadingScale) {
        this.loadingScale = loadingScale;
    }

    /** A page whose caller set the bar's visibility, shown or not, keeps it (see openGMPage). */
    public void setNavigationBarVisible(boolean navigationBarVisible) {
        this.navigationBarVisible = navigationBarVisible;
        // The flag is set even when the value is false, which is what marks an explicit choice.
        this.hasSetNavigationBarVisible = true;
    }

    public String getUrl() {
        return url;
    }

    /**
     * No checks are made on the url; null is stored and carried through the parcel as null.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getAdditionalUserAgent() {
        return additionalUserAgent;
    }

    public void setAdditionalUserAgent(String additionalUserAgent) {
        this.additionalUserAgent = additionalUserAgent;
    }

    public String getCustomJS() {
        return customJS;
    }

    public void setCustomJS(String customJS) {
        this.customJS = customJS;
    }

    public String getIntercept_schemes() {
        return intercept_schemes;
    }

    public String getFloating() {
        return floating;
    }

    public void setFloating(String floating) {
        this.floating = floating;
    }

    public String getWebviewCtx() {
        return webviewCtx;
    }

    public void setWebviewCtx(String webviewCtx) {
        this.webviewCtx = webviewCtx;
    }

    /**
     * scriptVersion has no getter in this class and is only carried across the parcel.
     */
    public void setScriptVersion(String scriptVersion) {
        this.scriptVersion = scriptVersion;
    }

    public String getWebviewBackgroundColor() {
        return webviewBackgroundColor;
    }

    public String getCloseBtnNormalImg() {
        return closeBtnNormalImg;
    }

    public void setCloseBtnNormalImg(String closeBtnNormalImg) {
        this.closeBtnNormalImg = closeBtnNormalImg;
    }

    public String getCloseBtnHoverImg() {
        return closeBtnHoverImg;
    }

    public void setCloseBtnHoverImg(String closeBtnHoverImg) {
        this.closeBtnHoverImg = closeBtnHoverImg;
    }

    public String getCloseBtnPushedImg() {
        return closeBtnPushedImg;
    }

    public void setCloseBtnPushedImg(String closeBtnPushedImg) {
        this.closeBtnPushedImg = closeBtnPushedImg;
    }

    public String getBlackBorderColor() {
        return blackBorderColor;
    }

    public void setBlackBorderColor(String blackBorderColor) {
        this.blackBorderColor = blackBorderColor;
    }

    public String getPreLoadingResPaths() {
        return preLoadingResPaths;
    }

    public String getChannelMethodIDWhiteList() {
        return channelMethodIDWhiteList;
    }

    /**
     * Stored as one string; any splitting or matching happens outside this class.
     */
    public void setChannelMethodIDWhiteList(String channelMethodIDWhiteList) {
        this.channelMethodIDWhiteList = channelMethodIDWhiteList;
    }

    public String getRequestUrlWhitelist() {
        return requestUrlWhitelist;
    }

    public void setRequestUrlWhitelist(String requestUrlWhitelist) {
        this.requestUrlWhitelist = requestUrlWhitelist;
    }

    public String getUpdateCDNUrl() {
        return updateCDNUrl;
    }

    public void setUpdateCDNUrl(String updateCDNUrl) {
        this.updateCDNUrl = updateCDNUrl;
    }

    public String getCallbackChannel() {
        return callbackChannel;
    }

    public void setCallbackChannel(String callbackChannel) {
        this.callbackChannel = callbackChannel;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getAllUNISDKVersion() {
        return allUNISDKVersion;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getPermissionTips() {
        return permissionTips;
    }

    public void setPermissionTips(String permissionTips) {
        this.permissionTips = permissionTips;
    }

    public String getPermissionTipsOfRefuse() {
        return permissionTipsOfRefuse;
    }

    public void setPermissionTipsOfRefuse(String permissionTipsOfRefuse) {
        this.permissionTipsOfRefuse = permissionTipsOfRefuse;
    }

    /**
     * Returned as stored; this class does no scaling or bounds checking of positions or sizes.
     */
    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Any int is accepted, including zero or negative values; nothing here clamps the size.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getCloseBtnOriginX() {
        return closeBtnOriginX;
    }

    public void setCloseBtnOriginX(int closeBtnOriginX) {
        this.closeBtnOriginX = closeBtnOriginX;
    }

    public int getCloseBtnOriginY() {
        return closeBtnOriginY;
    }

    public void setCloseBtnOriginY(int closeBtnOriginY) {
        this.closeBtnOriginY = closeBtnOriginY;
    }

    public int getCloseBtnWidth() {
        return closeBtnWidth;
    }

    public int getCloseBtnHeight() {
        return closeBtnHeight;
    }

    public int getNavigationBarLayoutOption() {
        return navigationBarLayoutOption;
    }

    public void setNavigationBarLayoutOption(int navigationBarLayoutOption) {
        this.navigationBarLayoutOption = navigationBarLayoutOption;
    }

    public int getCutoutWidth() {
        return cutoutWidth;
    }

    /**
     * Independent of hasCutout: setting a cutout size does not set the flag, and the two are
     * stored and parcelled separately.
     */
    public void setCutoutWidth(int cutoutWidth) {
        this.cutoutWidth = cutoutWidth;
    }

    public int getCutoutHeight() {
        return cutoutHeight;
    }

    public void setCutoutHeight(int cutoutHeight) {
        this.cutoutHeight = cutoutHeight;
    }

    public float getLoadingScale() {
        return loadingScale;
    }

    /**
     * isFloatView is protected and also has a public setter, so both a subclass and an outside
     * caller can change it.
     */
    public boolean isFloatView() {
        return isFloatView;
    }

    public void setFloatView(boolean isFloatView) {
        this.isFloatView = isFloatView;
    }

    public boolean isFullScreenNoAdaptive() {
        return isFullScreenNoAdaptive;
    }

    public boolean isShowGifLoading() {
        return showGifLoading;
    }

    public void setShowGifLoading(boolean showGifLoading) {
        this.showGifLoading = showGifLoading;
    }

    public boolean isShowProgressbBar() {
        return showProgressBar;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Separate from isFullScreenNoAdaptive, which has no setter here and which only a subclass or
     * a parcel can change.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isNavigationBarVisible() {
        return navigationBarVisible;
    }

    /**
     * True only after setNavigationBarVisible, or after a parcel that carried true; a fresh object
     * reports false.
     */
    public boolean isHasSetNavigationBarVisible() {
        return hasSetNavigationBarVisible;
    }

    public boolean isEnableRtl() {
        return enableRtl;
    }

    public void setEnableRtl(boolean enableRtl) {
        this.enableRtl = enableRtl;
    }

    public boolean isCallBackWhenClickWebview() {
        return callBackWhenClickWebview;
    }

    public void setCallBackWhenClickWebview(boolean callBackWhenClickWebview) {
        this.callBackWhenClickWebview = callBackWhenClickWebview;
    }

    public boolean isAdsorbable() {
        return adsorbable;
    }

    public void setAdsorbable(boolean adsorbable) {
        this.adsorbable = adsorbable;
    }

    public boolean isShowFullScreenBtn() {
        return showFullScreenBtn;
    }

    public void setShowFullScreenBtn(boolean showFullScreenBtn) {
        this.showFullScreenBtn = showFullScreenBtn;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isCloseButtonVisible() {
        return closeButtonVisible;
    }

    public void setCloseButtonVisible(boolean closeButtonVisible) {
        this.closeButtonVisible = closeButtonVisible;
    }

    public boolean isCloseHorAndVerAdaptable() {
        return closeHorAndVerAdaptable;
    }

    public void setCloseHorAndVerAdaptable(boolean closeHorAndVerAdaptable) {
        this.closeHorAndVerAdaptable = closeHorAndVerAdaptable;
    }

    /**
     * showCamera and deleteCamera have setters but no getters here; they reach the other side only
     * through the parcel.
     */
    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setDeleteCamera(boolean deleteCamera) {
        this.deleteCamera = deleteCamera;
    }

    public boolean isFlushCookie() {
        return flushCookie;
    }

    /**
     * Passing false is the only way to turn off the default of true outside a parcel.
     */
    public void setFlushCookie(boolean flushCookie) {
        this.flushCookie = flushCookie;
    }

    public boolean isHasCutout() {
        return hasCutout;
    }

    public void setHasCutout(boolean hasCutout) {
        this.hasCutout = hasCutout;
    }

    /**
     * survey and setSurveyXY are independent flags; setSurveyXY has no setter, so it changes only
     * through a parcel.
     */
    public boolean isSurvey() {
        return survey;
    }

    public void setSurvey(boolean survey) {
        this.survey = survey;
    }

    public boolean isSetSurveyXY() {
        return setSurveyXY;
    }

    public boolean isSupportBackKey() {
        return supportBackKey;
    }

    public void setSupportBackKey(boolean supportBackKey) {
        this.supportBackKey = supportBackKey;
    }

    public boolean isGmbridge() {
        return gmbridge;
    }

    public void setGmbridge(boolean gmbridge) {
        this.gmbridge = gmbridge;
    }

    public boolean isSingleProcess() {
        return singleProcess;
    }

    public void setSingleProcess(boolean singleProcess) {
        this.singleProcess = singleProcess;
    }

    public boolean isHasPdfView() {
        return hasPdfView;
    }

    public void setHasPdfView(boolean hasPdfView) {
        this.hasPdfView = hasPdfView;
    }

    public boolean isMaxButtonEffective() {
        return maxButtonEffective;
    }

    public boolean isNavBtnBackVisible() {
        return navBtnBackVisible;
    }

    public boolean isNavBtnForwardVisible() {
        return navBtnForwardVisible;
    }

    public boolean isNavBtnRefreshVisible() {
        return navBtnRefreshVisible;
    }

    public boolean isNavBtnCloseVisible() {
        return navBtnCloseVisible;
    }

    public boolean isTurnOffSensor() {
        return turnOffSensor;
    }

    public void setTurnOffSensor(boolean turnOffSensor) {
        this.turnOffSensor = turnOffSensor;
    }

    public boolean isEnablePermissionTip() {
        return enablePermissionTip;
    }

    public void setEnablePermissionTip(boolean enablePermissionTip) {
        this.enablePermissionTip = enablePermissionTip;
    }

    /**
     * This flag and the three below it have getters only; they stay false unless a parcel carried
     * true.
     */
    public boolean isOverseas() {
        return overseas;
    }

    public boolean isSecureVerify() {
        return secureVerify;
    }

    public boolean isMuMuMulator() {
        return muMuMulator;
    }

    public boolean isCommonMulator() {
        return commonMulator;
    }

    /**
     * Must read in exactly the order writeToParcel writes. One field out of place shifts every
     * later read and corrupts the rest, including a subclass's appended fields.
     */
    private void readBase(Parcel in) {
        url = in.readString();
        additionalUserAgent = in.readString();
        customJS = in.readString();
        intercept_schemes = in.readString();
        floating = in.readString();
        webviewCtx = in.readString();
        scriptVersion = in.readString();
        webviewBackgroundColor = in.readString();
        closeBtnNormalImg = in.readString();
        closeBtnHoverImg = in.readString();
        closeBtnPushedImg = in.readString();
        blackBorderColor = in.readString();
        preLoadingResPaths = in.readString();
        channelMethodIDWhiteList = in.readString();
        requestUrlWhitelist = in.readString();
        updateCDNUrl = in.readString();
        callbackChannel = in.readString();
        extraData = in.readString();
        allUNISDKVersion = in.readString();
        languageCode = in.readString();
        permissionTips = in.readString();
        permissionTipsOfRefuse = in.readString();
        gmbridgeLanguageJson = in.readString();
        // After the 23 strings come 12 ints and one float, then 35 booleans.
        originX = in.readInt();
        originY = in.readInt();
        width = in.readInt();
        height = in.readInt();
        orientation = in.readInt();
        closeBtnOriginX = in.readInt();
        closeBtnOriginY = in.readInt();
        closeBtnWidth = in.readInt();
        closeBtnHeight = in.readInt();
        navigationBarLayoutOption = in.readInt();
        cutoutWidth = in.readInt();
        cutoutHeight = in.readInt();
        loadingScale = in.readFloat();
        // Each boolean is one byte; any nonzero byte reads as true, and writeToParcel only ever
        // writes 0 or 1.
        isFloatView = in.readByte() != 0;
        isFullScreenNoAdaptive = in.readByte() != 0;
        showGifLoading = in.readByte() != 0;
        showProgressBar = in.readByte() != 0;
        fullScreen = in.readByte() != 0;
        navigationBarVisible = in.readByte() != 0;
        // hasSetNavigationBarVisible is carried too, so an explicit visibility choice survives the
        // parcel.
        hasSetNavigationBarVisible = in.readByte() != 0;
        enableRtl = in.readByte() != 0;
        callBackWhenClickWebview = in.readByte() != 0;
        adsorbable = in.readByte() != 0;
        showFullScreenBtn = in.readByte() != 0;
        draggable = in.readByte() != 0;
        closeButtonVisible = in.readByte() != 0;
        closeHorAndVerAdaptable = in.readByte() != 0;
        showCamera = in.readByte() != 0;
        deleteCamera = in.readByte() != 0;
        // flushCookie is read as written, so a parcel replaces the true default with the sender's
        // value.
        flushCookie = in.readByte() != 0;
        hasCutout = in.readByte() != 0;
        survey = in.readByte() != 0;
        setSurveyXY = in.readByte() != 0;
        supportBackKey = in.readByte() != 0;
        gmbridge = in.readByte() != 0;
        singleProcess = in.readByte() != 0;
        hasPdfView = in.readByte() != 0;
        maxButtonEffective = in.readByte() != 0;
        navBtnBackVisible = in.readByte() != 0;
        navBtnForwardVisible = in.readByte() != 0;
        navBtnRefreshVisible = in.readByte() != 0;
        navBtnCloseVisible = in.readByte() != 0;
        turnOffSensor = in.readByte() != 0;
        enablePermissionTip = in.readByte() != 0;
        overseas = in.readByte() != 0;
        secureVerify = in.readByte() != 0;
        muMuMulator = in.readByte() != 0;
        commonMulator = in.readByte() != 0;
    }

    /** Reads what writeToParcel wrote, in the same order. */
    public void readFromParcel(Parcel in) {
        // Overwrites every base field in place, so an existing object can be refilled from a
        // parcel; subclass fields are not read here.
        readBase(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the layout that readBase mirrors; a new field must go at the same
        // position in both.
        dest.writeString(url);
        dest.writeString(additionalUserAgent);
        dest.writeString(customJS);
        dest.writeString(intercept_schemes);
        dest.writeString(floating);
        dest.writeString(webviewCtx);
        dest.writeString(scriptVersion);
        dest.writeString(webviewBackgroundColor);
        dest.writeString(closeBtnNormalImg);
        dest.writeString(closeBtnHoverImg);
        dest.writeString(closeBtnPushedImg);
        dest.writeString(blackBorderColor);
        dest.writeString(preLoadingResPaths);
        dest.writeString(channelMethodIDWhiteList);
        dest.writeString(requestUrlWhitelist);
        dest.writeString(updateCDNUrl);
        dest.writeString(callbackChannel);
        dest.writeString(extraData);
        dest.writeString(allUNISDKVersion);
        dest.writeString(languageCode);
        dest.writeString(permissionTips);
        dest.writeString(permissionTipsOfRefuse);
        // gmbridgeLanguageJson travels as raw JSON, so a parse failure can only show up after the
        // object is read back.
        dest.writeString(gmbridgeLanguageJson);
        // The ints follow the 23 strings in declaration order.
        dest.writeInt(originX);
        dest.writeInt(originY);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(orientation);
        dest.writeInt(closeBtnOriginX);
        dest.writeInt(closeBtnOriginY);
        dest.writeInt(closeBtnWidth);
        dest.writeInt(closeBtnHeight);
        dest.writeInt(navigationBarLayoutOption);
        dest.writeInt(cutoutWidth);
        dest.writeInt(cutoutHeight);
        // loadingScale is the only float and sits between the ints and the booleans.
        dest.writeFloat(loadingScale);
        dest.writeByte((byte) (isFloatView ? 1 : 0));
        dest.writeByte((byte) (isFullScreenNoAdaptive ? 1 : 0));
        dest.writeByte((byte) (showGifLoading ? 1 : 0));
        dest.writeByte((byte) (showProgressBar ? 1 : 0));
        dest.writeByte((byte) (fullScreen ? 1 : 0));
        dest.writeByte((byte) (navigationBarVisible ? 1 : 0));
        dest.writeByte((byte) (hasSetNavigationBarVisible ? 1 : 0));
        dest.writeByte((byte) (enableRtl ? 1 : 0));
        dest.writeByte((byte) (callBackWhenClickWebview ? 1 : 0));
        dest.writeByte((byte) (adsorbable ? 1 : 0));
        dest.writeByte((byte) (showFullScreenBtn ? 1 : 0));
        dest.writeByte((byte) (draggable ? 1 : 0));
        dest.writeByte((byte) (closeButtonVisible ? 1 : 0));
        dest.writeByte((byte) (closeHorAndVerAdaptable ? 1 : 0));
        dest.writeByte((byte) (showCamera ? 1 : 0));
        dest.writeByte((byte) (deleteCamera ? 1 : 0));
        dest.writeByte((byte) (flushCookie ? 1 : 0));
        dest.writeByte((byte) (hasCutout ? 1 : 0));
        dest.writeByte((byte) (survey ? 1 : 0));
        dest.writeByte((byte) (setSurveyXY ? 1 : 0));
        dest.writeByte((byte) (supportBackKey ? 1 : 0));
        dest.writeByte((byte) (gmbridge ? 1 : 0));
        dest.writeByte((byte) (singleProcess ? 1 : 0));
        dest.writeByte((byte) (hasPdfView ? 1 : 0));
        dest.writeByte((byte) (maxButtonEffective ? 1 : 0));
        dest.writeByte((byte) (navBtnBackVisible ? 1 : 0));
        dest.writeByte((byte) (navBtnForwardVisible ? 1 : 0));
        dest.writeByte((byte) (navBtnRefreshVisible ? 1 : 0));
        dest.writeByte((byte) (navBtnCloseVisible ? 1 : 0));
        dest.writeByte((byte) (turnOffSensor ? 1 : 0));
        dest.writeByte((byte) (enablePermissionTip ? 1 : 0));
        dest.writeByte((byte) (overseas ? 1 : 0));
        dest.writeByte((byte) (secureVerify ? 1 : 0));
        dest.writeByte((byte) (muMuMulator ? 1 : 0));
        dest.writeByte((byte) (commonMulator ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero because no field is a file descriptor.
        return 0;
    }

    @Override
    public String toString() {
        // Shows only the url, window mode, size and origin, not the other settings; the url
        // appears in full wherever this string is logged.
        return "WebviewParams{url='" + url + "', floatView=" + isFloatView + ", fullScreen=" + fullScreen
                + ", width=" + width + ", height=" + height + ", x=" + originX + ", y=" + originY + "}";
    }
}

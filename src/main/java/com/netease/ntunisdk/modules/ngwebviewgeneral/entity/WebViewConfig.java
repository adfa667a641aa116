/*
 * Extends the inherited webview parameters with padding, animation and loading-background paths
 * and two flags, and carries them across Parcels. Several accessors expose inherited fields under
 * other names, so setX, for example, writes originX. Parceling writes the superclass data first
 * and then this class's five fields, and the Parcel constructor reads them back in the same order,
 * so a new field must go at the same position in writeToParcel, the Parcel constructor and
 * readFromParcel.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

public class WebViewConfig extends WebviewParams implements Parcelable {

    private static final String TAG = "UniSDK WebViewConfig";
    private String h5Padding;
    private String animationPath;
    private String loadingBackgroundPath;
    private boolean isIndependentWebview = false;
    private boolean isForceUseOnline = false;

    public WebViewConfig() {
        // New instances start as floating views.
        this.isFloatView = true;
    }

    protected WebViewConfig(Parcel in) {
        // Superclass fields are read first because writeToParcel writes them first; booleans
        // travel as one byte, nonzero meaning true.
        super(in);
        h5Padding = in.readString();
        animationPath = in.readString();
        loadingBackgroundPath = in.readString();
        isIndependentWebview = in.readByte() != 0;
        isForceUseOnline = in.readByte() != 0;
    }

    public String getH5Padding() {
        return h5Padding;
    }

    public void setH5Padding(String h5Padding) {
        this.h5Padding = h5Padding;
    }

    /**
     * 当用户设置LoadingScale时候，调用此方法校验是否是数字
     */
    public void setLoadingScale(String loadingScale){
        // Rejects null, empty and non-decimal text, logging an error and keeping the previous
        // scale, so "1.5" and "-2" are applied while ".5", "+2" and "1e3" are ignored.
        if (TextUtils.isEmpty(loadingScale)||!isNumeric(loadingScale)) {
            NgWebviewLog.e(TAG, "setLoadingScale loadingScale is no numeric");
            return;
        }
        super.setLoadingScale(Float.parseFloat(loadingScale));
    }

    /**
     * Accepts an optional minus sign, one or more digits and an optional fraction with at least
     * one digit after the dot, matched against the whole string; null returns false.
     */
    public static boolean isNumeric(String str){
        return str != null && str.matches("-?\\d+(\\.\\d+)?");
    }

    public int getX() {
        return originX;
    }

    public void setX(int originX) {
        this.originX = originX;
    }

    public int getY() {
        return originY;
    }

    public void setY(int originY) {
        this.originY = originY;
    }

    public String getInterceptSchemes() {
        return intercept_schemes;
    }

    public void setInterceptSchemes(String intercept_schemes) {
        this.intercept_schemes = intercept_schemes;
    }

    public String getBackgroundColor() {
        return webviewBackgroundColor;
    }

    public void setBackgroundColor(String webviewBackgroundColor) {
        this.webviewBackgroundColor = webviewBackgroundColor;
    }

    public int getCloseBtnOriginWidth() {
        return closeBtnWidth;
    }

    public void setCloseBtnOriginWidth(int closeBtnWidth) {
        this.closeBtnWidth = closeBtnWidth;
    }

    public int getCloseBtnOriginHeight() {
        return closeBtnHeight;
    }

    public void setCloseBtnOriginHeight(int closeBtnHeight) {
        this.closeBtnHeight = closeBtnHeight;
    }

    public boolean isAdaptiveNotch() {
        // Exposes the inherited isFullScreenNoAdaptive flag under this name, passing the value
        // through unchanged in both directions.
        return isFullScreenNoAdaptive;
    }

    public void setAdaptiveNotch(boolean adaptiveNotch) {
        this.isFullScreenNoAdaptive = adaptiveNotch;
    }

    public boolean isIndependentWebview() {
        return isIndependentWebview;
    }

    public void setIndependentWebview(boolean independentWebview) {
        isIndependentWebview = independentWebview;
    }

    public String getAnimationPath() {
        return animationPath;
    }

    public void setAnimationPath(String animationPath) {
        this.animationPath = animationPath;
    }

    public String getLoadingBackgroundPath() {
        return loadingBackgroundPath;
    }

    public void setLoadingBackgroundPath(String loadingBackgroundPath) {
        this.loadingBackgroundPath = loadingBackgroundPath;
    }

    public boolean isForceUseOnline() {
        return isForceUseOnline;
    }

    public void setForceUseOnline(boolean forceUseOnline) {
        isForceUseOnline = forceUseOnline;
    }

    @Override
    public String toString() {
        return "WebViewConfig{" +
                "h5Padding='" + h5Padding + '\'' +
                ", animationPath='" + animationPath + '\'' +
                ", loadingBackgroundPath='" + loadingBackgroundPath + '\'' +
                ", isIndependentWebview=" + isIndependentWebview +
                ", isForceUseOnline=" + isForceUseOnline +
                "} " + super.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes its fields first; the five fields below must stay in the order the
        // Parcel constructor and readFromParcel read them.
        super.writeToParcel(dest, flags);
        dest.writeString(h5Padding);
        dest.writeString(animationPath);
        dest.writeString(loadingBackgroundPath);
        dest.writeByte((byte) (isIndependentWebview ? 1 : 0));
        dest.writeByte((byte) (isForceUseOnline ? 1 : 0));
    }

    @Override
    public void readFromParcel(Parcel in) {
        // Does not call the superclass, so only this class's five fields are read, in the order
        // writeToParcel writes them after the superclass data.
        h5Padding = in.readString();
        animationPath = in.readString();
        loadingBackgroundPath = in.readString();
        isIndependentWebview = in.readByte() != 0;
        isForceUseOnline = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Rebuilds instances through the protected Parcel constructor, which restores superclass and
     * subclass fields together.
     */
    public static final Creator<WebViewConfig> CREATOR = new Creator<WebViewConfig>() {
        @Override
        public WebViewConfig createFromParcel(Parcel in) {
            return new WebViewConfig(in);
        }

        @Override
        public WebViewConfig[] newArray(int size) {
            return new WebViewConfig[size];
        }
    };
}

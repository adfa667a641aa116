/*
 * Holds the display and click state of one user-centre tab, built from an EntranceItem and the
 * shared login data. The constructor copies config fields into public fields, picks a TabStyle
 * resource prefix by page kind, and wires a debounced click that calls loginHandler; the UI then
 * sets listeners and flags directly. The predicates read config on every call, while pageName and
 * pageLayout are copies taken at construction. So setPageName keeps config.parentKey in step but
 * leaves the layout as first chosen.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;
import android.view.View;

import com.netease.mpay.oversea.ui.LoginChannelFragment;
import com.netease.mpay.oversea.ui.TransmissionData;

/**
 * 控制Tab视图状态显示
 */
public class LoginViewModel {

    public interface LoginClickHandler {
        void onLoginClick(LoginViewModel viewModel);
    }

    public interface StateListener {
        boolean canHandle(int msg);

        void onStateChanged(int msg);
    }

    public boolean isVerified() {
        return config.isType3();
    }

    public boolean isDefaultState() {
        return config.status == 0;
    }

    public boolean isLinked() {
        return config.isHomeAuthEntry();
    }

    /**
     * False only when status is 2 and agreed is false; any other status passes, e.g. status 0 with
     * agreed false returns true.
     */
    public boolean canProceed(boolean agreed) {
        return config.status != 2 || agreed;
    }

    public void setReady(boolean ready) {
        // Ignored unless status is 2, so for other statuses loginEnabled keeps the true set in the
        // constructor.
        if (2 == config.status) {
            loginEnabled = ready;
        }
    }

    public int getRetryCount() {
        // Reads and writes the stage field; nothing else in this class changes it.
        return stage;
    }

    public void setRetryCount(int stage) {
        this.stage = stage;
    }

    public boolean busy = false;
    public boolean pending = false;

    public boolean showHint;
    public boolean hasBack;
    public boolean loginEnabled;

    public interface ClickListener {
        void onClick(View view);
    }

    private int stage = 0;

    public ClickListener clickListener;

    public int type;

    private EntranceItem config;

    private TransmissionData.LoginData loginData;

    private boolean finished = false;

    public String channel;

    public String gameId;

    private String sessionId;

    public String pageName;

    public LoginChannelFragment.LoginChannelListener channelListener;

    /** How the user centre was opened (OPEN_TYPE); 2 opens one page without the account page's back. */
    private int openType;

    private boolean standalone;

    private boolean newGuest;

    /** The key of the page this one was opened over; back returns there. */
    public String previousTag;

    public TabStyle pageLayout;

    public StateListener stateListener;

    public View.OnClickListener clickAction;

    public LoginClickHandler loginHandler;

    public LoginViewModel(int type, EntranceItem config, TransmissionData.LoginData data) {
        this.config = config;
        loginData = data;
        this.type = type;

        gameId = this.config.key;
        channel = this.config.text;

        sessionId = this.config.hash;

        pageName = this.config.parentKey;
        // 按页面类型选择前缀
        if (isSecurityPage()) {
            pageLayout = new TabStyle("netease_mpay_oversea__usercenter_security_email_", this.config);
        } else {
            // A non-security page whose key is "home" gets the home prefix; every other page,
            // including loading, gets the tab prefix. pageName must not be null here, or equals
            // throws.
            String prefix = pageName.equals("home") ? "netease_mpay_oversea__usercenter_home_" : "netease_mpay_oversea__usercenter_tab_";
            pageLayout = new TabStyle(prefix, this.config);
        }
        // Copied once at construction; later changes to pageLayout.enabled do not update hasBack.
        hasBack = pageLayout.enabled;

        // 默认状态
        busy = false;
        loginEnabled = true;
        clickAction = new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                // loginHandler is read at click time, so it may be assigned after construction;
                // with none set the click does nothing.
                if(null != loginHandler)
                    loginHandler.onLoginClick(LoginViewModel.this);
            }
        };
    }

    /** Shown alone, without the user centre's account page beside it (full page). */
    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    public boolean isFullPage() {
        return standalone;
    }

    /** The loading page after a new guest game was started. */
    public void setNewGuest(boolean newGuest) {
        this.newGuest = newGuest;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public int getOpenType() {
        return openType;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getTitle() {
        return config.entranceGroup;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAppId() {
        return config.url;
    }

    public boolean hasPassword() {
        return config.isType5();
    }

    public boolean isRegistered() {
        return config.isType4();
    }

    public boolean isGuest() {
        return config.isHome();
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isPageLoading() {
        // True for a null or empty name as well as for the literal "loading" page.
        return TextUtils.isEmpty(pageName) || "loading".equals(pageName);
    }

    public boolean isSecurityPage() {
        return SecurityFlowFactory.securityTypeOf(config.key) != 0;
    }

    /**
     * @param msg 事件
     * @return 是否拦截
     */
    public boolean dispatchCheck(int msg) {
        // With no listener set this returns false, so callers treat the message as not
        // intercepted.
        return null != stateListener && stateListener.canHandle(msg);
    }

    public void dispatchState(int msg) {
        if (null != stateListener)
            stateListener.onStateChanged(msg);
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
        // Writes through to the config so getConfig() readers see the same name; pageLayout is not
        // rebuilt.
        getConfig().parentKey = pageName;
    }

    public EntranceItem getConfig() {
        return config;
    }

    public TransmissionData.LoginData getLoginData() {
        return loginData;
    }

    public static LoginViewModel newLoginModel(TransmissionData.LoginData loginData) {
        // Both factories use type 0 and differ only in the EntranceItem they start from.
        return new LoginViewModel(0, EntranceItem.createLoading(), loginData);
    }

    public static LoginViewModel newAccountModel(TransmissionData.LoginData loginData){
        return new LoginViewModel(0, EntranceItem.createNavigation(), loginData);
    }
}

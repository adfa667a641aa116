/*
 * Collects a birth date and, when the user store supplies them, a region, then reports the outcome
 * through loginData's callback and finishes the activity. createView inflates the layout, takes
 * the first saved region, fills the pay-limit panel and policy text, and calls initDatePicker.
 * initDatePicker sets dayFirst from the language before parseDefaultDate seeds the three DatePart
 * fields. Each change of region or date reruns isAgeAllowed to enable or disable the positive
 * button. Pressing that button validates the date, may show a confirm dialog in confirmDate, and
 * then registerAccount sends the birthday and region name in a SecondConfirmTask.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.WebVerifyPage;
import com.netease.mpay.oversea.widget.ColorReplacements;
import com.netease.mpay.oversea.widget.NtSdkTagParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class ChildProtectionFragment extends BaseFragment {

    /**
     * Starting date parts, used until parseDefaultDate or the date picker replaces them. Each
     * value feeds isAgeAllowed and ParamEncoder.isValidDate, displayText is what formatDateInto
     * shows, and rawText is joined day, month, year into the birthday string.
     */
    private DatePart yearField = new DatePart(0, 2000, "2000", "2000");
    private DatePart monthField = new DatePart(0, 1, "01", "01");
    private DatePart dayField = new DatePart(0, 1, "01", "01");
    /**
     * When true, left-to-right layouts show month - day - year and no unit suffixes are added.
     * initDatePicker sets it false for Chinese and Japanese languages, which gives year - month -
     * day with suffixes.
     */
    private boolean dayFirst = true;

    /**
     * 取当前用户的生日作为默认日期
     */
    private void parseDefaultDate() {
        // These hint strings are appended to display text only when dayFirst is false, so
        // initDatePicker must set dayFirst before this runs.
        String yearSuffix = activity.getString(R.string.netease_mpay_oversea__year_hint);
        String monthSuffix = activity.getString(R.string.netease_mpay_oversea__month_hint);
        String daySuffix = activity.getString(R.string.netease_mpay_oversea__day_hint);
        // The stored string is read as ddMMyyyy. If it is null or cannot be parsed, parse throws
        // and the empty catch below leaves all three fields at their previous values.
        String birth = SdkContext.getUserStore().getDefaultChannel();
        // SimpleDateFormat is lenient by default, so an out-of-range input such as 31022000 rolls
        // over to 2 March 2000 instead of failing.
        SimpleDateFormat bf = new SimpleDateFormat("ddMMyyyy");
        try {
            Date sd = bf.parse(birth);
            Calendar cal = Calendar.getInstance();
            cal.setTime(sd);

            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH);
            // Calendar.MONTH is zero-based, so January (0) becomes 1 here.
            m++;
            int d = cal.get(Calendar.DAY_OF_MONTH);

            String mStr;
            String dStr;
            // Pad to two digits, e.g. month 3 gives "03", so rawText keeps the ddMMyyyy layout
            // that confirmDate compares against the stored string.
            if (m < 10) {
                mStr = "0" + m;
            } else {
                mStr = m + "";
            }

            if (d < 10) {
                dStr = "0" + d;
            } else {
                dStr = d + "";
            }

            // With dayFirst false, a year of 2005 displays as 2005 followed by the year hint,
            // while rawText stays "2005".
            yearField = new DatePart(0, y, dayFirst ? String.valueOf(y) : String.valueOf(y) + yearSuffix,
                    String.valueOf(y));
            monthField = new DatePart(0, m, dayFirst ? mStr : (mStr + monthSuffix), mStr);
            dayField = new DatePart(0, d, dayFirst ? dStr : (dStr + daySuffix), dStr);
        } catch (Exception e) {
        }
    }

    /**
     * 国家和地区的列表
     */
    private ArrayList<RegionEntry> getRegions() {
        // May return null or an empty list; createView and showRegionPicker both check for that.
        return SdkContext.getUserStore().getSavedItems();
    }

    /**
     * Blocks a date only when the age limit is enabled and a region is selected. The limit comes
     * from getChannelOrder for the region's name, and the age is computed from the current date
     * fields.
     */
    private boolean isAgeAllowed() {
        // 先默认使用一下规则，然后根据后台返回的参数修改规则
        boolean allowed = true;

        // With the age limit off, or no region to take it from, every date is allowed.
        if (SdkContext.getUserStore().isAgeLimitEnabled() && null != selectedRegion) {
            int age = SdkContext.getUserStore().getChannelOrder(selectedRegion.name);
            int realAge = SdkUtils.calculateAge(yearField.value, monthField.value, dayField.value);
            Logger2.log("limit age:" + age + ", age:" + realAge + ", region:" + selectedRegion.name);

            // The check is inclusive: with a limit of 13, a computed age of 13 is rejected and an
            // age of 14 is allowed.
            if (realAge <= age) {
                allowed = false;
            }
        }

        return allowed;
    }

    /**
     * Null when no regions were loaded. The continue button rejects a null region only when
     * isLoadedOk is true.
     */
    private RegionEntry selectedRegion;
    private TextView regionText;
    private View dateContainer;
    private TextView dateText;
    private View positiveButton;
    private View payLimitView;
    private final ArrayList<Object> undoStack = new ArrayList<Object>();


    /**
     * Index of selectedRegion in getRegions(). It starts at 0, so createView picks the first
     * entry, and it is passed to RegionPickerDialog as the preselected row.
     */
    private int selectedIndex = 0;
    private PayLimitAdapter limitAdapter;
    /**
     * Copied from the user store in createView and set to true after any date pick. The continue
     * button proceeds only while it is true.
     */
    private boolean requireDate = true;

    @Override
    public String getTrackName() {
        return "child_protection";
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__lvu_person_info, container, false);

        regionText = (TextView) view.findViewById(R.id.netease_mpay_oversea__lvu_region);
        // The region row is shown only when the user store reports a successful load, and the
        // region checks below depend on the same flag.
        regionText.setVisibility(SdkContext.getUserStore().isLoadedOk() ? View.VISIBLE : View.GONE);
        View back = view.findViewById(R.id.netease_mpay_oversea__lvu_close);

        requireDate = SdkContext.getUserStore().isRequireDate();

        if (null != back) {
            // In the PAY_REGISTER_LVU flow the close button is always shown. Otherwise a global
            // setting can hide it, and INVISIBLE keeps its layout space.
            if (ActionType.PAY_REGISTER_LVU == loginData.webType) {
                back.setVisibility(View.VISIBLE);
            } else {
                back.setVisibility(SdkContext.getInstance().isRegisterBirthdayCloseBtnHidden() ? View.INVISIBLE : View.VISIBLE);

            }

            back.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View view) {
                    Monitor.getInstance().traceUserAction("child_protection", "child_protection_close");
                    failAndClose();
                }
            });
        }
        // A missing or empty region list leaves selectedRegion null.
        ArrayList<RegionEntry> regions = getRegions();
        selectedRegion = (null == regions || regions.isEmpty()) ? null : regions.get(selectedIndex);

        if (SdkContext.getUserStore().isLoadedOk() && null != selectedRegion) {
            updateRegionText();
        }

        bindPayLimit(view);

        String policy = SdkContext.getUserStore().getPolicyText();
        setRichText(
                (TextView) view.findViewById(R.id.netease_mpay_oversea__policy_text),
                policy,
                ColorReplacements.create(activity), R.color.netease_mpay_oversea__usercenter_email_privacy);
        Monitor.getInstance().traceUserAction("child_protection", "child_protection_show");
        // initDatePicker runs parseDefaultDate, so the date fields hold the stored date before
        // isAgeAllowed is first checked below.
        initDatePicker(view);

        positiveButton = view.findViewById(R.id.netease_mpay_oversea__positive_button);
        UiUtils.setRippleBackground(positiveButton.getBackground(), positiveButton);
        if (null != positiveButton) {
            // The starting state reflects the default date and the first region, so a stored
            // birthday at or under the limit starts with the button disabled.
            positiveButton.setEnabled(isAgeAllowed());
            positiveButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View view) {
                    Monitor.getInstance().traceUserAction("child_protection", "child_protection_continue");
                    // A successful region load with no region chosen blocks continuing. If loading
                    // failed, the flow goes on without a region.
                    if (SdkContext.getUserStore().isLoadedOk() && null == selectedRegion) {
                        showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__lvu_location_tips));
                        return;
                    }

                    // 默认认为，当后台控制时间需要时，SDK需要获取时间用于限制
                    if (requireDate && ParamEncoder.isValidDate(yearField.value, monthField.value, dayField.value)) {
                        if (isAgeAllowed()) {
                            try {
                                // Joins day, month and year rawText, e.g. "05", "03", "2010" gives
                                // "05032010", matching the ddMMyyyy form parseDefaultDate reads.
                                String birthday = String.format(Locale.ROOT, "%s%s%s", dayField.rawText, monthField.rawText, yearField.rawText);
                                // formatDate(false, false) gives the real date values in the
                                // current order, with no hint placeholders, for the confirm
                                // dialog.
                                confirmDate(formatDate(false, false), birthday);
                            } catch (Exception e) {
                                e.printStackTrace();
                                showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__lvu_date_tips));
                            }
                        } else {
                            showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__lvu_limit_age_tips));
                        }
                    } else {
                        // Reached when requireDate is false or when ParamEncoder rejects the day,
                        // month and year combination.
                        showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__lvu_date_tips));
                    }
                }
            });
        }

        return view;
    }

    /**
     * Takes uid and token from the stored LoginInfo2, using its url field as the token, or else
     * from the account store's current login. It then runs AgeStageTask. Success only dismisses
     * the progress dialog; an error reports the server's code and message and finishes the
     * activity.
     */
    private void ensureLogin() {
        String uid = null, token = null;
        LoginInfo2 login = SdkContext.getUserStore().getListener();
        if (null != login) {
            uid = login.id;
            token = login.url;
        } else {
            LoginInfo accountInfo = new AccountInfoRequest(activity,
                    SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
            if (null != accountInfo) {
                uid = accountInfo.uid;
                token = accountInfo.token;
            }
        }


        ProgressDialogManager.getInstance().getDialog(activity);
        new AgeStageTask(activity, loginData.webType, uid, token, new RequestCallback<LoginRequestParams>() {
            @Override
            public void onSuccess(LoginRequestParams response) {
                ProgressDialogManager.getInstance().dismiss();
            }

            @Override
            public void onError(int errorCode, ErrorInfo errorInfo) {
                ProgressDialogManager.getInstance().dismiss();
                loginData.getCallback().onFailure(errorInfo.code, errorInfo.message, 300);
                activity.finish();
            }
        }

        ).execute();
    }


    /**
     * Returns true on every path. Back reports failure and closes, as the close button does,
     * except outside PAY_REGISTER_LVU when the close button is hidden; then the press is swallowed
     * and the page stays open.
     */
    @Override
    public boolean allowsBack() {
        if (ActionType.PAY_REGISTER_LVU == loginData.webType) {
            failAndClose();
            return true;
        }

        if (SdkContext.getInstance().isRegisterBirthdayCloseBtnHidden()) {
            return true;
        }

        failAndClose();
        return true;
    }

    private void showRegionPicker() {
        Monitor.getInstance().traceUserAction("child_protection", "child_protection_region");
        ArrayList<RegionEntry> list = getRegions();
        // The picker opens only with at least two regions, since a single region leaves nothing to
        // change.
        if (null != list && list.size() > 1) {
            new RegionPickerDialog(activity, selectedIndex, list, new RegionPickerDialog.OnRegionSelectListener() {
                @Override
                public void onRegionSelected(int index, RegionEntry entry) {
                    Logger2.log("index:" + index + ", country:" + entry.isoCode);
                    // Storing both the entry and its index keeps the next picker preselected on
                    // this region.
                    selectedRegion = entry;
                    selectedIndex = index;
                    updateRegionText();
                    // A new region can bring a different age limit, so the button state is
                    // recomputed against the current date.
                    if (!isAgeAllowed()) {
                        showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__lvu_limit_age_tips));
                        positiveButton.setEnabled(false);
                    } else {
                        positiveButton.setEnabled(true);
                    }
                }
            }).show();
        }
    }

    /**
     * Shows the prefix followed by the region ISO code, with the code highlighted. If highlighting
     * throws, the plain text is shown instead. Both paths attach the same handler, which hides the
     * keyboard and opens the picker.
     */
    private void updateRegionText() {
        if (null != regionText) {
            final String prefix = PluginHelper.getString(activity, R.string.netease_mpay_oversea__lvu_select_region);
            // selectedRegion must be non-null here. createView checks it before calling, and the
            // picker assigns it first.
            String text = prefix + " " + selectedRegion.isoCode;
            int[] colorReplacements = {activity.getResources().getColor(R.color.netease_mpay_oversea__popup_text_highlight)};
            try {
                SpannableString actionText = PasswordValidator.highlightText(text, colorReplacements, new String[]{selectedRegion.isoCode}, null);
                if (SdkContext.getSettings().isRtl()) {
                    regionText.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
                regionText.setText(actionText);
                regionText.setOnClickListener(new UiUtils.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View view) {
                        UiUtils.hideSoftInput(activity);
                        showRegionPicker();
                    }
                });
            } catch (Exception e) {
                regionText.setText(text);
                regionText.setOnClickListener(new UiUtils.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View view) {
                        UiUtils.hideSoftInput(activity);
                        showRegionPicker();
                    }
                });
            }
        }
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            Iterator<Object> stackIter = undoStack.iterator();
            if (stackIter.hasNext()) {
                Object data = stackIter.next();
                ObjectChecks.assertNull(data);
                throw null;
            }
        }
    }

    /**
     * Hides the soft keyboard when a touch-down lands outside the date container. It does nothing
     * until createView has set dateContainer.
     */
    @Override
    public void onTouchDown(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (null == dateContainer) {
                return;
            }
            boolean outside = UiUtils.isTouchOutside(dateContainer, event);
            if (outside) {
                UiUtils.hideSoftInput(activity);
            }
        }
    }

    /**
     * Parses tags in the policy text into a RichTextView. Only outer-link clicks act; the other
     * span callbacks do nothing. Any Throwable during parsing falls back to the raw policy text.
     */
    private void bindPolicyText(Activity activity, TextView textView, String policyText) {
        try {
            // 链接和高亮
            NtSdkTagParser.RichTextView richTextView = new NtSdkTagParser.RichTextView(textView, new NtSdkTagParser.OnInnerSpanClickListener() {
                @Override
                public void onFFRulesClicked(String name) {

                }

                @Override
                public boolean onOutLinkClicked(String name, String overDetail, String overBackup) {
                    Monitor.getInstance().traceUserAction("child_protection", "child_protection_policy");
                    OverseaTracker.getInstance().logViewClicked(ChildProtectionFragment.this.activity, "child_protection_policy");
                    boolean consumed = false;
                    // An empty link name leaves consumed false, so the click is reported as not
                    // handled.
                    if (!TextUtils.isEmpty(name)) {
                        // Appends the current birthday (ddMMyyyy from rawText) and, when a region
                        // is set, its name as iso_code to the link before opening it in
                        // WebVerifyPage.
                        String birthday = String.format(Locale.ROOT, "%s%s%s", dayField.rawText, monthField.rawText, yearField.rawText);
                        HashMap params = new HashMap();
                        params.put("birthday", birthday);
                        if (null != selectedRegion) {
                            params.put("iso_code", selectedRegion.name);
                        }
                        name = PasswordValidator.appendParams(name, params);

                        Logger2.log("open:" + name);

                        WebVerifyPage.launch(ChildProtectionFragment.this.activity,
                                new TransmissionData.VerifyWebData(name, loginData.webType, null));
                        consumed = true;
                    }
                    return consumed;
                }

                @Override
                public void onRealnameClicked() {

                }

                @Override
                public void onUrsRealnameClicked(String search) {

                }
            });

            NtSdkTagParser.setNtSdkStrings2TextView(NtSdkTagParser.parseNtSdkTags(policyText), ColorReplacements.create(activity), richTextView);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            textView.setText(policyText);
        }
    }

    private void initDatePicker(View view) {
        // Chinese and Japanese languages use year-first order with unit suffixes; every other
        // language uses month-first order without them.
        switch (SdkContext.getInstance().getLanguage()) {
            case ZH_TW:
            case ZH_CN:
            case ZH_HK:
            case JA:
                dayFirst = false;
                break;
            default:
                dayFirst = true;
                break;
        }

        // Must follow the dayFirst choice, because parseDefaultDate decides the suffixes from it.
        parseDefaultDate();

        dateContainer = view.findViewById(R.id.netease_mpay_oversea__lvu_date);
        dateText = (TextView) view.findViewById(R.id.netease_mpay_oversea__lvu_date_text);
        if (SdkContext.getSettings().isRtl()) {
            dateText.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        // The first render asks for placeholders. When the store does not require a date, the
        // three hint strings appear in the tips color instead of the default date.
        formatDateInto(dateText, true, true);
        UiUtils.DebouncedClickListener clickListener = new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View view) {
                Monitor.getInstance().traceUserAction("child_protection", "child_protection_age");
                // dayFirst 本地逻辑跟date type相反,需要处理
                new DatePickerDialog(activity, !dayFirst, new Callback2<DateSelection>() {

                    @Override
                    public void onSuccess(DateSelection dateSelection) {
                        // Any pick turns requireDate on, so the continue button accepts the date
                        // even if the store said none was required.
                        requireDate = true;
                        dayField = dateSelection.day;
                        monthField = dateSelection.month;
                        yearField = dateSelection.year;
                        Logger2.log("onSelect:" + yearField.displayText + "," + monthField.displayText + "," + dayField.displayText);
                        // Redrawn without placeholders so the picked date replaces any hint text.
                        formatDateInto(dateText, false, true);

                        if (!isAgeAllowed()) {
                            showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__lvu_limit_age_tips));
                            positiveButton.setEnabled(false);
                        } else {
                            positiveButton.setEnabled(true);
                        }
                    }
                }).setDate(yearField, monthField, dayField).show();
            }
        };
        dateText.setOnClickListener(clickListener);
        dateContainer.setOnClickListener(clickListener);
    }

    private String formatDate(boolean highlightColor, boolean custom) {
        return formatDateInto(null, highlightColor, custom);
    }

    /**
     * Builds an "a - b - c" string and, when target is non-null, sets it on the view along with a
     * color. For example, with LTR, dayFirst, day 05, month 03 and year 2010, the result is "03 -
     * 05 - 2010". Passing a null target only returns the string.
     */
    private String formatDateInto(TextView target, boolean highlightColor, boolean custom) {
        String day = dayField.displayText;
        String month = monthField.displayText;
        String year = yearField.displayText;

        // Placeholders depend on the store's isRequireDate, not on the requireDate field.
        // Afterwards highlightColor means hint text is shown, and the color choice below relies on
        // that.
        if (highlightColor && !SdkContext.getUserStore().isRequireDate()) {
            day = PluginHelper.getString(activity, R.string.netease_mpay_oversea__day_hint);
            month = PluginHelper.getString(activity, R.string.netease_mpay_oversea__month_hint);
            year = PluginHelper.getString(activity, R.string.netease_mpay_oversea__year_hint);
            highlightColor = true;
        } else {
            highlightColor = false;
        }

        String fullDate;
        // In RTL, custom gives day - month - year and non-custom gives year - month - day. In LTR
        // only dayFirst decides the order.
        if (SdkContext.getSettings().isRtl()) {
            fullDate = (custom) ?
                    String.format(Locale.ROOT, "%s - %s - %s", day, month, year)
                    :
                    String.format(Locale.ROOT, "%s - %s - %s", year, month, day);
        } else {
            if (dayFirst) {
                fullDate = String.format(Locale.ROOT, "%s - %s - %s", month, day, year);
            } else {
                fullDate = String.format(Locale.ROOT, "%s - %s - %s", year, month, day);
            }

        }

        if (null != target) {
            // Hint text uses the tips color; real dates use the normal input text color.
            int color = (highlightColor) ?
                    PluginHelper.getResources2().getColor(R.color.netease_mpay_oversea__popup_inputbox_text_tips)
                    :
                    PluginHelper.getResources2().getColor(R.color.netease_mpay_oversea__popup_inputbox_text);
            target.setTextColor(color);
            target.setText(fullDate);
        }
        return fullDate;
    }

    /**
     * Shows the pay-limit panel only when the profile config is enabled. Empty top or bottom texts
     * are hidden, and the list is hidden when it has no items.
     */
    private void bindPayLimit(View view) {
        if (null == view) {
            return;
        }
        payLimitView = view.findViewById(R.id.netease_mpay_oversea__lvu_pay_limit_show);
        if (null == payLimitView) {
            return;
        }

        // config is dereferenced straight away, so getUserProfile must return a non-null object.
        LoginNoticeConfig config = SdkContext.getUserStore().getUserProfile();
        payLimitView.setVisibility(config.enabled ? View.VISIBLE : View.GONE);
        if (!config.enabled) {
            return;
        }

        TextView topText = (TextView) view.findViewById(R.id.netease_mpay_oversea__lvu_pay_limit_top_text);
        if (TextUtils.isEmpty(config.top)) {
            topText.setVisibility(View.GONE);
        } else {
            topText.setVisibility(View.VISIBLE);
            topText.setText(config.top);
        }

        TextView bottomText = (TextView) view.findViewById(R.id.netease_mpay_oversea__lvu_pay_limit_bottom_text);
        if (TextUtils.isEmpty(config.bottom)) {
            bottomText.setVisibility(View.GONE);
        } else {
            bottomText.setVisibility(View.VISIBLE);
            bottomText.setText(config.bottom);
        }

        RecyclerView contentView = (RecyclerView) view.findViewById(R.id.netease_mpay_oversea__lvu_pay_limit_content);
        // The layout manager is set even when the list will be hidden, so the RecyclerView is
        // never left without one.
        contentView.setLayoutManager(new LinearLayoutManager(activity));
        if (null == config.items || config.items.isEmpty()) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setAdapter(new PayLimitAdapter(activity, config.items));
        }
    }

    /**
     * When the store requires confirmation, shows a dialog repeating the region code and date, or
     * only the date if region loading failed, with those values highlighted. Only the confirm
     * button reaches registerAccount; cancel just logs and leaves the page open. Without
     * confirmation, registration starts at once.
     */
    private void confirmDate(String date, final String birthday) {
        if (SdkContext.getUserStore().isConfirmRequired()) {
            final int HIGHLIGHT_COLOR = activity.getResources().getColor(R.color.netease_mpay_oversea__popup_text_highlight);
            CharSequence text;
            String message;
            if (SdkContext.getUserStore().isLoadedOk()) {
                // The continue handler already rejected a null region when isLoadedOk is true, so
                // selectedRegion is set here.
                message = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__lvu_date_confirm_tips, selectedRegion.isoCode, date);
                text = message;
                try {
                    text = PasswordValidator.highlightText(message, new int[]{HIGHLIGHT_COLOR, HIGHLIGHT_COLOR}, new String[]{selectedRegion.isoCode, date}, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                message = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__lvu_no_region_tips, date);
                text = message;
                try {
                    text = PasswordValidator.highlightText(message, new int[]{HIGHLIGHT_COLOR}, new String[]{date}, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String title = null;
            String cancel = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel);
            String confirm = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure);
            OverseaTracker.getInstance().logViewClicked(activity, "child_protection_confirm");
            Monitor.getInstance().traceUserAction("child_protection_confirm", "child_protection_confirm_show");

            new ReconfirmDialog().showConfirmDialog(activity, text, title, confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An equal string means the user kept the prefilled date, which is
                            // logged as an extra event before registering.
                            if (birthday.equals(SdkContext.getUserStore().getDefaultChannel())) {
                                OverseaTracker.getInstance().logClick(
                                        activity,
                                        "child_protection_confirm",
                                        "child_protection_age_default");
                                Monitor.getInstance().traceUserAction("child_protection_confirm", "child_protection_age_default");
                            }
                            Monitor.getInstance().traceUserAction("child_protection_confirm", "child_protection_confirm_confirm");
                            OverseaTracker.getInstance().logClick(
                                    activity,
                                    "child_protection_confirm",
                                    "child_protection_confirm_confirm");
                            registerAccount(birthday);
                        }
                    },
                    cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Monitor.getInstance().traceUserAction("child_protection_confirm", "child_protection_confirm_cancel");
                            OverseaTracker.getInstance().logClick(activity, "child_protection_confirm", "child_protection_confirm_cancel");
                        }
                    }
            );

        } else {
            registerAccount(birthday);
        }
    }

    /**
     * Requires a stored login whose url is non-empty; that url is used as the token. Otherwise it
     * reports ERR_REQUIRE_LOGIN and closes. The task sends uid, token, region name (or null) and
     * the ddMMyyyy birthday.
     */
    private void registerAccount(final String birthday) {
        String uid = null, token = null;
        LoginInfo2 login = SdkContext.getUserStore().getListener();

        if (null != login && !TextUtils.isEmpty(login.url)) {
            uid = login.id;
            token = login.url;
            LoginTask3 task = new SecondConfirmTask(activity, loginData.webType, uid, token,
                    (null == selectedRegion) ? null : selectedRegion.name,
                    birthday,
                    new RequestCallback<MinorStatusInfo>() {
                        // On success, the birthday, region name and MinorStatusInfo go to the
                        // callback, which must be a LoginCallbackAdapter or the cast throws. The
                        // activity then finishes.
                        @Override
                        public void onSuccess(MinorStatusInfo minor) {
                            ((LoginCallbackAdapter) loginData.getCallback()).onResult(birthday,
                                    (null == selectedRegion) ? null : selectedRegion.name,
                                    minor);
                            activity.finish();
                        }

                        @Override
                        public void onError(int errorCode, ErrorInfo errorInfo) {
                            // 已被注册，关闭流程
                            if (errorCode == 4008) {
                                // Server code 4008 maps to ERROR_LVU_REGISTERED and ends the flow.
                                // Other errors only show a toast, leaving the page open for
                                // another try.
                                loginData.getCallback().onFailure(ErrorCode.ERROR_LVU_REGISTERED, errorInfo.message, 300);
                                activity.finish();
                            } else if (null != errorInfo) {
                                showToast(errorInfo.message);
                            }
                        }
                    });
            task.execute();
        } else {
            loginData.getCallback().onFailure(ErrorCode.ERR_REQUIRE_LOGIN, null, 300);
            activity.finish();
        }
    }

    /**
     * Reports a fixed failure code with an empty message through the login callback and finishes
     * the activity. Used by the close button and by back presses.
     */
    private void failAndClose() {
        loginData.getCallback().onFailure(10015, "", 300);
        activity.finish();
    }
}

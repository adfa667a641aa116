/*
 * Runs the child-protection page, where the user picks a region and an age group and the choice is
 * sent to the server for the logged-in account. Regions come from the user store, and
 * selectedIndex and selectedRegion pick one of them. The region's name is the key into the store's
 * extra info map, which gives the ConfigEntries that fill the age grid. A tap on an age group goes
 * through confirmAgeSelection, which may ask for confirmation, and then verifyAndRegister, which
 * runs AgeDetailTask and closes the activity on success or on some errors. createView must run
 * first, because the picker and refreshRegion use the adapter and label it creates.
 */
package com.netease.mpay.oversea;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.widget.ColorReplacements;
import com.netease.mpay.oversea.widget.ConfirmDialog;

import java.util.ArrayList;

public class ChildProtectionPage extends BaseFragment {

    /**
     * Index into getRegions(). It starts at 0, so the first region is selected when the page is
     * created. The picker listener keeps it in step with selectedRegion, and it is passed back to
     * the picker as the initial choice.
     */
    private int selectedIndex = 0;
    private TextView regionView;
    private RegionEntry selectedRegion;
    /**
     * Age-group config of the selected region. Its entries fill the grid, and its key is what
     * setAccountRegion2 records on a region change or an age tap.
     */
    private ConfigEntries ageGroupInfo;
    private RecyclerView ageGroupRecycler;
    private AgeGroupAdapter ageGroupAdapter;
    private View payLimitView;
    private PayLimitAdapter payLimitAdapter;

    /**
     * Sends the chosen age-group key, together with the stored login id and url and the region
     * name (null if no region is selected). A non-empty url in the store's LoginInfo2 is required.
     * Without it the page reports ERR_REQUIRE_LOGIN and closes without any request.
     */
    private void verifyAndRegister(final String ageGroup) {
        LoginInfo2 loginInfo2 = SdkContext.getUserStore().getListener();//来自已登录用户的返回
        if (loginInfo2 != null && !TextUtils.isEmpty(loginInfo2.url)) {
            final String id = loginInfo2.id;
            final String url = loginInfo2.url;
            LoginTask3 task = new AgeDetailTask(activity, loginData.webType, id, url, selectedRegion != null ? selectedRegion.name : null, ageGroup,
                new RequestCallback<MinorStatusInfo>() {
                    // On success the result goes through the callback cast to
                    // LoginCallbackAdapter, so the callback must be of that type. The page then
                    // finishes.
                    @Override
                    public void onSuccess(MinorStatusInfo info) {
                        ((LoginCallbackAdapter)loginData.getCallback()).onResult(ageGroup,
                            selectedRegion != null ? selectedRegion.name : null, info);
                        activity.finish();
                    }

                    @Override
                    public void onError(int code, ErrorInfo errorInfo) {
                        // Code 4008 is reported as ERROR_LVU_REGISTERED and ends the page. Any
                        // other error keeps the page open so the user can pick again, with a toast
                        // only when errorInfo is present.
                        if (code == 4008) {
                            loginData.getCallback().onFailure(ErrorCode.ERROR_LVU_REGISTERED, errorInfo.message, 300);
                            activity.finish();
                        } else {
                            if (errorInfo != null) {
                                showToast(errorInfo.message);
                            }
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
     * Reports failure code 10015 with an empty message and closes. Both the close-confirm button
     * and the back key lead here.
     */
    private void onDenied() {
        loginData.getCallback().onFailure(10015, "", 300);
        activity.finish();
    }

    private ArrayList<RegionEntry> getRegions() {
        return SdkContext.getUserStore().getSavedItems();
    }

    /**
     * Builds the label from the localized prefix plus the region's ISO code, with the code
     * highlighted. selectedRegion must be non-null. If highlighting throws, the plain text is
     * shown with the same click handler, so the picker stays reachable either way.
     */
    private void updateRegionText() {
        if (regionView != null) {
            String format = PluginHelper.getString(activity, R.string.netease_mpay_oversea__lvu_select_region) + " " + selectedRegion.isoCode;
            int[] colors = new int[] {activity.getResources().getColor(R.color.netease_mpay_oversea__popup_text_highlight)};
            SpannableString colored;
            try {
                String[] texts = new String[] {selectedRegion.isoCode};
                colored = PasswordValidator.highlightText(format, colors, texts, null);

                // Direction is only switched to RTL here and is never set back to LTR.
                if (SdkContext.getSettings().isRtl()) {
                    regionView.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
                regionView.setText(colored);
                regionView.setOnClickListener(new UiUtils.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View view) {
                        UiUtils.hideSoftInput(activity);
                        showRegionPicker();
                    }
                });
            } catch (Exception e) {
                regionView.setText(format);
                regionView.setOnClickListener(new UiUtils.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View view) {
                        UiUtils.hideSoftInput(activity);
                        showRegionPicker();
                    }
                });
            }

        }
    }

    /**
     * The tap is traced before the size check, so taps with one region or none are logged too, but
     * no dialog opens. On a selection, refreshRegion runs before setAccountRegion2, so the key
     * sent belongs to the newly chosen region.
     */
    private void showRegionPicker() {
        Monitor.getInstance().traceUserAction("child_protection2", "child_protection_region");
        if (getRegions().size() <= 1) {
            return;
        }
        RegionPickerDialog dialog = new RegionPickerDialog(activity, selectedIndex, getRegions(), new RegionPickerDialog.OnRegionSelectListener() {
            @Override
            public void onRegionSelected(int index, RegionEntry region) {
                Logger2.log("index:" + index + ", country:" + region.isoCode);
                selectedRegion = region;
                selectedIndex = index;
                refreshRegion();
                updateRegionText();
                ProtocolHelper.getInstance().setAccountRegion2(activity, ageGroupInfo.key);
            }
        });
        dialog.show();
    }

    /**
     * Needs the extra info map to hold an entry for the region's name. The adapter's items are
     * replaced and the whole grid is redrawn.
     */
    private void refreshRegion() {
        ageGroupInfo = (ConfigEntries) SdkContext.getUserStore().getExtraInfoMap().get(selectedRegion.name);
        ageGroupAdapter.setItems(ageGroupInfo.entries);
        ageGroupAdapter.notifyDataSetChanged();
    }

    @Override
    public String getTrackName() {
        return "child_protection2";
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = this.activity.getLayoutInflater();
        View agePage = layoutInflater.inflate(R.layout.netease_mpay_oversea__lvu_age_group_view, container, false);
        regionView = (TextView) agePage.findViewById(R.id.netease_mpay_oversea__lvu_region);
        // The same store flag controls whether the label is filled in below and whether the
        // confirm message names the region.
        boolean regionVisible = SdkContext.getUserStore().isLoadedOk();
        regionView.setVisibility(regionVisible ? View.VISIBLE : View.GONE);

        final View closeView = agePage.findViewById(R.id.netease_mpay_oversea__lvu_close);
        if (closeView != null) {
            // In PAY_REGISTER_LVU the close button is always shown. Otherwise an SDK setting can
            // hide it with INVISIBLE, which keeps its layout space.
            if (ActionType.PAY_REGISTER_LVU != this.loginData.webType) {
                closeView.setVisibility(SdkContext.getInstance().isRegisterBirthdayCloseBtnHidden() ? View.INVISIBLE : View.VISIBLE);
            } else {
                closeView.setVisibility(View.VISIBLE);
            }

            // Closing asks first. Only the sure button calls onDenied, and cancel has no listener,
            // so the dialog simply closes.
            closeView.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View view) {
                    Monitor.getInstance().traceUserAction("child_protection2", "child_protection_close");
                    String ensure = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure);
                    String cancel = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel);

                    String closeMessage = PluginHelper.getString(activity, R.string.netease_mpay_oversea__lvu_agegroup_close_tips);
                    ConfirmDialog.DialogBuilder.create(activity, closeMessage,
                        ensure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onDenied();
                            }
                        }, cancel, null).show();
                }
            });
        }

        // The first region is taken on creation, so getRegions() must hold at least one entry.
        selectedRegion = getRegions().get(selectedIndex);
        ageGroupInfo = (ConfigEntries) SdkContext.getUserStore().getExtraInfoMap().get(selectedRegion.name);
        ageGroupRecycler = (RecyclerView) agePage.findViewById(R.id.netease_mpay_oversea__lvu_age_groups);
        // Three columns in landscape and two in portrait; for example, five age groups in portrait
        // fill three rows. The same span count goes to the spacing decoration so gaps line up with
        // the columns.
        int spanCount = UiUtils.isLandscape(activity) ? 3 : 2;
        ageGroupRecycler.setLayoutManager(new GridLayoutManager(activity, spanCount));

        int spacingSmall = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__spacing_10);
        int spacingTiny = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__spacing_5);
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(spanCount, spacingSmall, spacingTiny);
        ageGroupRecycler.addItemDecoration(itemDecoration);

        // For an entry whose value is X, the tap is traced as child_protection_age_X in both
        // trackers. The current region key is recorded before the confirmation step.
        ageGroupAdapter = new AgeGroupAdapter(activity, ageGroupInfo.entries, new Callback2<ConfigEntries.Entry>() {
            @Override
            public void onSuccess(ConfigEntries.Entry entry) {
                String trackName = String.format("child_protection_age_%s", entry.value);

                Monitor.getInstance().traceUserAction("child_protection2", trackName);
                OverseaTracker.getInstance().logViewClicked(activity, trackName);
                ProtocolHelper.getInstance().setAccountRegion2(activity, ageGroupInfo.key);

                confirmAgeSelection(entry);
            }
        });
        ageGroupRecycler.setAdapter(ageGroupAdapter);

        // Only filled in when the label is visible, matching the visibility chosen above.
        if (regionVisible) {
            updateRegionText();
        }

        // Has to run after inflation, because it looks up its views inside agePage.
        bindPayLimit(agePage);

        TextView agreement = (TextView) agePage.findViewById(R.id.netease_mpay_oversea__policy_text);
        setRichText(agreement, SdkContext.getUserStore().getPolicyText(), ColorReplacements.create(activity), R.color.netease_mpay_oversea__usercenter_email_privacy);

        Monitor.getInstance().traceUserAction("child_protection2", "child_protection_show");

        return agePage;
    }

    /**
     * Always returns true. When the close button is hidden outside PAY_REGISTER_LVU, back does
     * nothing more. In every other case it reports a denial through onDenied and closes.
     */
    @Override
    public boolean allowsBack() {
        if (ActionType.PAY_REGISTER_LVU != this.loginData.webType) {
            if (SdkContext.getInstance().isRegisterBirthdayCloseBtnHidden()) {
                return true;
            }
        }
        onDenied();
        return true;
    }

    /**
     * Fills the pay-limit notice from the user profile config. The null checks let layouts without
     * this block pass. The whole block is hidden when the config is disabled; the top and bottom
     * lines are each hidden when empty, and the list is hidden when there are no items.
     */
    private void bindPayLimit(View agePage) {
        if (agePage == null) {
            return;
        }
        payLimitView = agePage.findViewById(R.id.netease_mpay_oversea__lvu_pay_limit_show);
        if (payLimitView == null) {
            return;
        }

        LoginNoticeConfig loginNoticeConfig = SdkContext.getUserStore().getUserProfile();
        payLimitView.setVisibility(loginNoticeConfig.enabled ? View.VISIBLE : View.GONE);
        if (!loginNoticeConfig.enabled) {
            return;
        }

        TextView top = (TextView) agePage.findViewById(R.id.netease_mpay_oversea__lvu_pay_limit_top_text);
        if (TextUtils.isEmpty(loginNoticeConfig.top)) {
            top.setVisibility(View.GONE);
        } else {
            top.setVisibility(View.VISIBLE);
            top.setText(loginNoticeConfig.top);
        }

        TextView bottom = (TextView) agePage.findViewById(R.id.netease_mpay_oversea__lvu_pay_limit_bottom_text);
        if (TextUtils.isEmpty(loginNoticeConfig.bottom)) {
            bottom.setVisibility(View.GONE);
        } else {
            bottom.setVisibility(View.VISIBLE);
            bottom.setText(loginNoticeConfig.bottom);
        }

        RecyclerView contentRecyclerView = (RecyclerView)agePage.findViewById(R.id.netease_mpay_oversea__lvu_pay_limit_content);
        // The layout manager is set before the item check, so it is in place even when the list
        // stays hidden.
        contentRecyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        if (loginNoticeConfig.items != null && !loginNoticeConfig.items.isEmpty()) {
            contentRecyclerView.setVisibility(View.VISIBLE);
            payLimitAdapter = new PayLimitAdapter(activity, loginNoticeConfig.items);
            contentRecyclerView.setAdapter(payLimitAdapter);
        } else {
            contentRecyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * entry.value is the text shown in the message, while entry.key is what is sent to the server.
     * When the store requires confirmation, a dialog is shown first and only its sure button
     * submits. Otherwise the key is submitted at once.
     */
    private void confirmAgeSelection(final ConfigEntries.Entry entry) {
        String selectedAge = entry.value;
        final String ageKey = entry.key;
        if (SdkContext.getUserStore().isConfirmRequired()) {
            String messageText;

            int highlightColor = activity.getResources().getColor(R.color.netease_mpay_oversea__popup_text_highlight);
            CharSequence message = null;
            String messageTemplate = null;
            // With regions loaded, the message names both the ISO code and the age, each
            // highlighted, and uses the region warning. Without regions, only the age is named and
            // highlighted, and the warning without region is used.
            if (SdkContext.getUserStore().isLoadedOk()) {
                messageText = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__lvu_agegroup_region_date_reconfirm, selectedRegion.isoCode, selectedAge);
                messageTemplate = PluginHelper.getString(activity, R.string.netease_mpay_oversea__lvu_agegroup_confirm_warn);
                message = messageText;
                try {
                    String[] texts = new String[] {selectedRegion.isoCode, selectedAge};
                    int[] colors = new int[] {highlightColor, highlightColor};
                    // If highlighting throws, message keeps the unstyled messageText set just
                    // above.
                    message = PasswordValidator.highlightText(messageText, colors, texts, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                messageText = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__lvu_agegroup_date_reconfirm, selectedAge);
                messageTemplate = PluginHelper.getString(activity, R.string.netease_mpay_oversea__lvu_agegroup_confirm_without_region_warn);
                message = messageText;
                try {
                    String[] texts = new String[] {selectedAge};
                    int[] colors = new int[] {highlightColor};
                    message = PasswordValidator.highlightText(messageText, colors, texts, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            String cancelButtonText = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel);
            String ensureButtonText = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure);

            // Page name shared by the page-switch log and every confirm-dialog event below.
            final String trackName = "child_protection_confirm";
            OverseaTracker.getInstance().logPageSwitch(activity, trackName);
            Monitor.getInstance().traceUserAction(trackName, "child_protection_confirm_show");

            final ReconfirmDialog reconfirmDialog = new ReconfirmDialog();
            reconfirmDialog.showConfirmDialog(activity, message, messageTemplate,
                ensureButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records an extra event when the confirmed group equals the store's
                        // default answer, as the birthday page does.
                        if (ageKey.equals(SdkContext.getUserStore().getDefaultChannel())) {
                            OverseaTracker.getInstance().logClick(activity, trackName, "child_protection_age_default");
                            Monitor.getInstance().traceUserAction(trackName, "child_protection_age_default");
                        }

                        // Confirm is traced before the request starts, so the event is logged even
                        // if the request later fails.
                        Monitor.getInstance().traceUserAction(trackName, "child_protection_confirm_confirm");
                        OverseaTracker.getInstance().logClick(activity, trackName, "child_protection_confirm_confirm");

                        verifyAndRegister(ageKey);
                    }
                }, cancelButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only logs. The page stays open for another choice.
                        Monitor.getInstance().traceUserAction(trackName, "child_protection_confirm_cancel");
                        OverseaTracker.getInstance().logClick(activity, trackName, "child_protection_confirm_cancel");
                    }
                });

        } else {
            verifyAndRegister(ageKey);
        }
    }
}

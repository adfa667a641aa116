/*
 * Resolves the icon, label and text color shown on a login-channel button, first from values the
 * user store holds for the game and then from bundled Android resources. ChannelResources keeps
 * two fixed tables of resource IDs per LoginPlatform: one for full-size mode and one for the
 * compact switch layout, chosen by the fullSizeMode flag. The two public entry points each ask the
 * user store first, fall back to that table for anything the store leaves null or empty, and pack
 * the result into a ChannelButtonInfo. The flags for skin use, Google Games and passport type are
 * read on each call, so results can change between calls.
 */
package com.netease.mpay.oversea.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.UiUtils;

/**
 * Pairs a LoginPlatform with an untyped payload so a button can carry caller data alongside its
 * channel; the static nested types and methods below work without an instance.
 */
public class LoginChannelButtons {
    /**
     * Not final, so unlike channel it can be replaced after construction; nothing in this class
     * reads it.
     */
    public Object payload;

    public final LoginPlatform channel;

    public LoginChannelButtons(LoginPlatform channel, Object payload) {
        this.payload = payload;
        this.channel = channel;
    }

    /**
     * Holds the resolved values for one button: a drawable, the display text and a color int. Both
     * builder methods below return one of these.
     */
    public static class ChannelButtonInfo {

        private Drawable icon;
        private String text;
        /**
         * Stays -1 when the two-argument constructor is used, as it is in switchChannelInfoIcon,
         * so callers of that path get -1 here rather than a color resolved from resources.
         */
        private int textColor;

        /**
         * Delegates with -1 as the text color, so this form only fits callers that set the color
         * another way.
         */
        public ChannelButtonInfo(String text, Drawable icon) {
            this(text, icon, -1);
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getText() {
            return text;
        }

        public int getTextColor() {
            return textColor;
        }

        /**
         * Stores the values as given. It checks nothing for null, so a missing icon or text is
         * passed on to the caller unchanged.
         */
        public ChannelButtonInfo(String text, Drawable icon, int textColor) {
            this.icon = icon;
            this.text = text;
            this.textColor = textColor;
        }
    }

    /**
     * Five raw resource IDs (two small drawables, one large drawable, one string, one color) for
     * one channel in one display mode. Instances come only from the two lookup tables in this
     * class, and each call builds a new object.
     */
    public static class ChannelResources {
        /**
         * Drawable used by switchChannelInfoIcon when drawSmallIcon is false.
         */
        public final int smallIconId;
        /**
         * Drawable used by switchChannelInfoIcon when drawSmallIcon is true. It equals smallIconId
         * in every table entry except MORE in the full-size table, so the flag changes the result
         * only for that case.
         */
        public final int alternateIconId;
        /**
         * Large drawable. It is the only icon ID read by loginChannelInfoWithSize; the switch path
         * never reads it.
         */
        public final int iconId;
        /**
         * String resource used as the label when the user store has no text for the channel; it is
         * resolved through the unskinned resources.
         */
        public final int labelResId;
        /**
         * Color resource used as the text color by the login path only, when the user store has no
         * color for the channel.
         */
        public final int textColorResId;

        /**
         * Package-private, so only code in this package can build entries. The arguments are
         * stored in order: the first small drawable, the alternate small drawable, the large
         * drawable, the label and the color.
         */
        ChannelResources(int smallIcon, int smallIcon2, int iconId, int labelResId,
                         int textColorResId) {
            this.smallIconId = smallIcon;
            this.alternateIconId = smallIcon2;
            this.iconId = iconId;
            this.labelResId = labelResId;
            this.textColorResId = textColorResId;
        }

        /**
         * Selects the table: true uses the full-size table and false the compact switch table.
         * Both builder methods pass their own fullSizeMode straight through, so one flag controls
         * the store lookup and the fallback table alike.
         */
        private static ChannelResources resourcesFor(LoginPlatform channel, boolean fullSizeMode) {

            ChannelResources resources;
            if (fullSizeMode) {
                resources = loginResources(channel);
            } else {
                resources = switchResources(channel);
            }
            return resources;
        }

        /**
         * Full-size table. Each case builds a new entry from the channel_login_* drawables;
         * channels with no case get the default entry, which has no drawables.
         */
        private static ChannelResources loginResources(LoginPlatform channel) {
            ChannelResources resources;
            switch (channel) {
                // Text colors are set per channel and are not shared with the switch table, so
                // changing a color in one table has no effect on the other.
                case GUEST:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_guest_small,
                            R.drawable.netease_mpay_oversea__channel_login_guest_small,
                            R.drawable.netease_mpay_oversea__channel_login_guest,
                            R.string.netease_mpay_oversea__guest,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case FACEBOOK: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_facebook_small,
                            R.drawable.netease_mpay_oversea__channel_login_facebook_small,
                            R.drawable.netease_mpay_oversea__channel_login_facebook,
                            R.string.netease_mpay_oversea__facebook,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case VK: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_vk_small,
                            R.drawable.netease_mpay_oversea__channel_login_vk_small,
                            R.drawable.netease_mpay_oversea__channel_login_vk,
                            R.string.netease_mpay_oversea__vk,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case PSN: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_psn_small,
                            R.drawable.netease_mpay_oversea__channel_login_psn_small,
                            R.drawable.netease_mpay_oversea__channel_login_psn,
                            R.string.netease_mpay_oversea__psn,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case NINTENDO: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_nintendo_small,
                            R.drawable.netease_mpay_oversea__channel_login_nintendo_small,
                            R.drawable.netease_mpay_oversea__channel_login_nintendo,
                            R.string.netease_mpay_oversea__nintendo,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case KAKAO: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_kakao_small,
                            R.drawable.netease_mpay_oversea__channel_login_kakao_small,
                            R.drawable.netease_mpay_oversea__channel_login_kakao,
                            R.string.netease_mpay_oversea__kakao,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                }
                case NAVER: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_naver_small,
                            R.drawable.netease_mpay_oversea__channel_login_naver_small,
                            R.drawable.netease_mpay_oversea__channel_login_naver,
                            R.string.netease_mpay_oversea__naver,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case EPIC: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_epic_small,
                            R.drawable.netease_mpay_oversea__channel_login_epic_small,
                            R.drawable.netease_mpay_oversea__channel_login_epic,
                            R.string.netease_mpay_oversea__epic,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                }
                case TIKTOK: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_tiktok_small,
                            R.drawable.netease_mpay_oversea__channel_login_tiktok_small,
                            R.drawable.netease_mpay_oversea__channel_login_tiktok,
                            R.string.netease_mpay_oversea__tiktok,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                }
                case GAME_CENTER: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_gamecenter_small,
                            R.drawable.netease_mpay_oversea__channel_login_gamecenter_small,
                            R.drawable.netease_mpay_oversea__channel_login_gamecenter,
                            R.string.netease_mpay_oversea__game_center,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                }
                case GOOGLE: {
                    // For GOOGLE, the choice between the Play Games and plain Google assets
                    // depends on two user-store flags, not on the channel value, so the same
                    // channel can render differently as those flags change.
                    if (SdkContext.getUserStore().isGoogleGames() || SdkContext.getUserStore().isGoogleGamesV2()) {
                        resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_playgames_small,
                                R.drawable.netease_mpay_oversea__channel_login_playgames_small,
                                R.drawable.netease_mpay_oversea__channel_login_playgames,
                                R.string.netease_mpay_oversea__google_play_games,
                                R.color.netease_mpay_oversea__button_font_03);

                    } else {
                        resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_google_small,
                                R.drawable.netease_mpay_oversea__channel_login_google_small,
                                R.drawable.netease_mpay_oversea__channel_login_google,
                                R.string.netease_mpay_oversea__google,
                                R.color.netease_mpay_oversea__button_font_01);
                    }
                    break;
                }
                case TWITTER: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_twitter_small,
                            R.drawable.netease_mpay_oversea__channel_login_twitter_small,
                            R.drawable.netease_mpay_oversea__channel_login_twitter,
                            R.string.netease_mpay_oversea__twitter,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                }
                case LINE: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_line_small,
                            R.drawable.netease_mpay_oversea__channel_login_line_small,
                            R.drawable.netease_mpay_oversea__channel_login_line,
                            R.string.netease_mpay_oversea__line,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case STEAM: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_steam_small,
                            R.drawable.netease_mpay_oversea__channel_login_steam_small,
                            R.drawable.netease_mpay_oversea__channel_login_steam,
                            R.string.netease_mpay_oversea__steam,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                }
                case PN: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_pn_small,
                            R.drawable.netease_mpay_oversea__channel_login_pn_small,
                            R.drawable.netease_mpay_oversea__channel_login_pn,
                            R.string.netease_mpay_oversea__pn,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case LONGYI_PASSPORT:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_longe_small,
                            R.drawable.netease_mpay_oversea__channel_login_longe_small,
                            R.drawable.netease_mpay_oversea__channel_login_longe,
                            R.string.netease_mpay_oversea__longe_passport,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                case ENYI_PASSPORT:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_envoy_small,
                            R.drawable.netease_mpay_oversea__channel_login_envoy_small,
                            R.drawable.netease_mpay_oversea__channel_login_envoy,
                            R.string.netease_mpay_oversea__envoy_passport,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                case NT_PASSPORT:
                    // Uses the NT_PASSPORT constant rather than the channel argument; inside this
                    // case the two are the same. Order matters: the enyi check wins over longyi,
                    // and both win over the Stellar setting.
                    if (LoginPlatform.NT_PASSPORT.isEnyiPassport()) {
                        resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_envoy_small,
                                R.drawable.netease_mpay_oversea__channel_login_envoy_small,
                                R.drawable.netease_mpay_oversea__channel_login_envoy,
                                R.string.netease_mpay_oversea__envoy_passport,
                                R.color.netease_mpay_oversea__button_font_01);
                    } else if (LoginPlatform.NT_PASSPORT.isLongyiPassport()) {
                        resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_longe_small,
                                R.drawable.netease_mpay_oversea__channel_login_longe_small,
                                R.drawable.netease_mpay_oversea__channel_login_longe,
                                R.string.netease_mpay_oversea__longe_passport,
                                R.color.netease_mpay_oversea__button_font_01);
                    } else if (SdkContext.getSettings().isStellarEnabled()) {
                        // Reached only when neither passport check holds; this branch depends on a
                        // global settings flag, not on the user store.
                        resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_stellar_small,
                                R.drawable.netease_mpay_oversea__channel_login_stellar_small,
                                R.drawable.netease_mpay_oversea__channel_login_stellar,
                                R.string.netease_mpay_oversea__stellar,
                                R.color.netease_mpay_oversea__button_font_01);
                    } else {
                        // Plain passport assets when none of the three checks above holds. Here
                        // the color is button_font_03, while the other three NT_PASSPORT branches
                        // use button_font_01.
                        resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_passport_small,
                                R.drawable.netease_mpay_oversea__channel_login_passport_small,
                                R.drawable.netease_mpay_oversea__channel_login_passport,
                                R.string.netease_mpay_oversea__ntpassport,
                                R.color.netease_mpay_oversea__button_font_03);
                    }
                    break;
                case WECHAT:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_wechat_small,
                            R.drawable.netease_mpay_oversea__channel_login_wechat_small,
                            R.drawable.netease_mpay_oversea__channel_login_wechat,
                            R.string.netease_mpay_oversea__wechat,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case DMM:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_dmm_small,
                            R.drawable.netease_mpay_oversea__channel_login_dmm_small,
                            R.drawable.netease_mpay_oversea__channel_login_dmm,
                            R.string.netease_mpay_oversea__dmm,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                case AMAZON:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_amazon_small,
                            R.drawable.netease_mpay_oversea__channel_login_amazon_small,
                            R.drawable.netease_mpay_oversea__channel_login_amazon,
                            R.string.netease_mpay_oversea__amazon,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                case HUAWEI:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_huawei_small,
                            R.drawable.netease_mpay_oversea__channel_login_huawei_small,
                            R.drawable.netease_mpay_oversea__channel_login_huawei,
                            R.string.netease_mpay_oversea__huawei,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case QUICK_LOGIN:
                    // All three drawable slots point to the same small image, so the login path's
                    // large-icon fallback shows the small artwork for this channel.
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_quicklogin_small,
                            R.drawable.netease_mpay_oversea__channel_login_quicklogin_small,
                            R.drawable.netease_mpay_oversea__channel_login_quicklogin_small,
                            R.string.netease_mpay_oversea__quick_login,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case INHERIT:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_transfer_small,
                            R.drawable.netease_mpay_oversea__channel_login_transfer_small,
                            R.drawable.netease_mpay_oversea__channel_login_transfer,
                            R.string.netease_mpay_oversea__inherit,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case QR_CODE:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_qrcode_small,
                            R.drawable.netease_mpay_oversea__channel_login_qrcode_small,
                            R.drawable.netease_mpay_oversea__channel_login_qrcode,
                            R.string.netease_mpay_oversea__scan_login,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case NT_EMAIL:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_email_small,
                            R.drawable.netease_mpay_oversea__channel_login_email_small,
                            R.drawable.netease_mpay_oversea__channel_login_email,
                            R.string.netease_mpay_oversea__hydra_email,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case MORE:
                    // The only entry whose alternate small drawable differs from its first one.
                    // For example, switchChannelInfoIcon(ctx, MORE, true, true) falls back to
                    // login_passport_more, while drawSmallIcon false falls back to
                    // channel_login_more_small.
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_more_small,
                            R.drawable.netease_mpay_oversea__login_passport_more,
                            R.drawable.netease_mpay_oversea__channel_login_more,
                            R.string.netease_mpay_oversea__login_channel_more,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case SIGN_IN_WITH_APPLE:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_apple_small,
                            R.drawable.netease_mpay_oversea__channel_login_apple_small,
                            R.drawable.netease_mpay_oversea__channel_login_apple,
                            R.string.netease_mpay_oversea__apple,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                case DISCORD:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_discord_small,
                            R.drawable.netease_mpay_oversea__channel_login_discord_small,
                            R.drawable.netease_mpay_oversea__channel_login_discord,
                            R.string.netease_mpay_oversea__discord,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case XBOX:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__channel_login_xbox_small,
                            R.drawable.netease_mpay_oversea__channel_login_xbox_small,
                            R.drawable.netease_mpay_oversea__channel_login_xbox,
                            R.string.netease_mpay_oversea__xbox,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                default:
                    // Used for any channel without a case. It has -1 in all three drawable slots,
                    // so a fallback lookup on it relies on Resources.getDrawable, which throws
                    // Resources.NotFoundException for an ID that does not exist. The label and
                    // color still resolve.
                    resources = new ChannelResources(-1, -1, -1,
                            R.string.netease_mpay_oversea__unknown,
                            R.color.netease_mpay_oversea__button_font_01);
            }

            return resources;
        }

        /**
         * Compact table built from the switch_login_* drawables. It has no case for QUICK_LOGIN or
         * MORE, so in non-full-size mode those channels take the default entry with -1 drawables
         * and the unknown label.
         */
        private static ChannelResources switchResources(LoginPlatform channel) {
            ChannelResources resources;
            // Cases match the full-size table except for the two named above, but colors can
            // differ: for example, EPIC, TIKTOK, STEAM and DMM use button_font_03 here and
            // button_font_01 in the full-size table.
            switch (channel) {
                case GUEST:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_guest_small,
                            R.drawable.netease_mpay_oversea__switch_login_guest_small,
                            R.drawable.netease_mpay_oversea__switch_login_guest,
                            R.string.netease_mpay_oversea__guest,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case FACEBOOK: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_facebook_small,
                            R.drawable.netease_mpay_oversea__switch_login_facebook_small,
                            R.drawable.netease_mpay_oversea__switch_login_facebook,
                            R.string.netease_mpay_oversea__facebook,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case VK: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_vk_small,
                            R.drawable.netease_mpay_oversea__switch_login_vk_small,
                            R.drawable.netease_mpay_oversea__switch_login_vk,
                            R.string.netease_mpay_oversea__vk,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case PSN: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_psn_small,
                            R.drawable.netease_mpay_oversea__switch_login_psn_small,
                            R.drawable.netease_mpay_oversea__switch_login_psn,
                            R.string.netease_mpay_oversea__psn,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case NINTENDO: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_nintendo_small,
                            R.drawable.netease_mpay_oversea__switch_login_nintendo_small,
                            R.drawable.netease_mpay_oversea__switch_login_nintendo,
                            R.string.netease_mpay_oversea__nintendo,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case KAKAO: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_kakao_small,
                            R.drawable.netease_mpay_oversea__switch_login_kakao_small,
                            R.drawable.netease_mpay_oversea__switch_login_kakao,
                            R.string.netease_mpay_oversea__kakao,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                }
                case NAVER: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_naver_small,
                            R.drawable.netease_mpay_oversea__switch_login_naver_small,
                            R.drawable.netease_mpay_oversea__switch_login_naver,
                            R.string.netease_mpay_oversea__naver,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case EPIC: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_epic_small,
                            R.drawable.netease_mpay_oversea__switch_login_epic_small,
                            R.drawable.netease_mpay_oversea__switch_login_epic,
                            R.string.netease_mpay_oversea__epic,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case TIKTOK: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_tiktok_small,
                            R.drawable.netease_mpay_oversea__switch_login_tiktok_small,
                            R.drawable.netease_mpay_oversea__switch_login_tiktok,
                            R.string.netease_mpay_oversea__tiktok,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case GAME_CENTER: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_gamecenter_small,
                            R.drawable.netease_mpay_oversea__switch_login_gamecenter_small,
                            R.drawable.netease_mpay_oversea__switch_login_gamecenter,
                            R.string.netease_mpay_oversea__game_center,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                }
                case GOOGLE: {
                    // Same Play Games test as in the full-size table, applied to the switch
                    // drawables.
                    if (SdkContext.getUserStore().isGoogleGames() || SdkContext.getUserStore().isGoogleGamesV2()) {
                        resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_playgames_small,
                                R.drawable.netease_mpay_oversea__switch_login_playgames_small,
                                R.drawable.netease_mpay_oversea__switch_login_playgames,
                                R.string.netease_mpay_oversea__google_play_games,
                                R.color.netease_mpay_oversea__button_font_03);
                    } else {
                        resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_google_small,
                                R.drawable.netease_mpay_oversea__switch_login_google_small,
                                R.drawable.netease_mpay_oversea__switch_login_google,
                                R.string.netease_mpay_oversea__google,
                                R.color.netease_mpay_oversea__button_font_01);
                    }
                    break;
                }
                case TWITTER: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_twitter_small,
                            R.drawable.netease_mpay_oversea__switch_login_twitter_small,
                            R.drawable.netease_mpay_oversea__switch_login_twitter,
                            R.string.netease_mpay_oversea__twitter,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case LINE: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_line_small,
                            R.drawable.netease_mpay_oversea__switch_login_line_small,
                            R.drawable.netease_mpay_oversea__switch_login_line,
                            R.string.netease_mpay_oversea__line,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case STEAM: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_steam_small,
                            R.drawable.netease_mpay_oversea__switch_login_steam_small,
                            R.drawable.netease_mpay_oversea__switch_login_steam,
                            R.string.netease_mpay_oversea__steam,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case PN: {
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_pn_small,
                            R.drawable.netease_mpay_oversea__switch_login_pn_small,
                            R.drawable.netease_mpay_oversea__switch_login_pn,
                            R.string.netease_mpay_oversea__pn,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                }
                case LONGYI_PASSPORT:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_longe_small,
                            R.drawable.netease_mpay_oversea__switch_login_longe_small,
                            R.drawable.netease_mpay_oversea__switch_login_longe,
                            R.string.netease_mpay_oversea__longe_passport,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case ENYI_PASSPORT:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_envoy_small,
                            R.drawable.netease_mpay_oversea__switch_login_envoy_small,
                            R.drawable.netease_mpay_oversea__switch_login_envoy,
                            R.string.netease_mpay_oversea__envoy_passport,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case NT_PASSPORT:
                    // Same three-way priority as the full-size table, but every branch here uses
                    // button_font_03.
                    if (LoginPlatform.NT_PASSPORT.isEnyiPassport()) {
                        resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_envoy_small,
                                R.drawable.netease_mpay_oversea__switch_login_envoy_small,
                                R.drawable.netease_mpay_oversea__switch_login_envoy,
                                R.string.netease_mpay_oversea__envoy_passport,
                                R.color.netease_mpay_oversea__button_font_03);
                    } else if (LoginPlatform.NT_PASSPORT.isLongyiPassport()) {
                        resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_longe_small,
                                R.drawable.netease_mpay_oversea__switch_login_longe_small,
                                R.drawable.netease_mpay_oversea__switch_login_longe,
                                R.string.netease_mpay_oversea__longe_passport,
                                R.color.netease_mpay_oversea__button_font_03);
                    } else if (SdkContext.getSettings().isStellarEnabled()) {
                        resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_stellar_small,
                                R.drawable.netease_mpay_oversea__switch_login_stellar_small,
                                R.drawable.netease_mpay_oversea__switch_login_stellar,
                                R.string.netease_mpay_oversea__stellar,
                                R.color.netease_mpay_oversea__button_font_03);
                    } else {
                        resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_passport_small,
                                R.drawable.netease_mpay_oversea__switch_login_passport_small,
                                R.drawable.netease_mpay_oversea__switch_login_passport,
                                R.string.netease_mpay_oversea__ntpassport,
                                R.color.netease_mpay_oversea__button_font_03);
                    }
                    break;
                case WECHAT:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_wechat_small,
                            R.drawable.netease_mpay_oversea__switch_login_wechat_small,
                            R.drawable.netease_mpay_oversea__switch_login_wechat,
                            R.string.netease_mpay_oversea__wechat,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case DMM:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_dmm_small,
                            R.drawable.netease_mpay_oversea__switch_login_dmm_small,
                            R.drawable.netease_mpay_oversea__switch_login_dmm,
                            R.string.netease_mpay_oversea__dmm,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case AMAZON:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_amazon_small,
                            R.drawable.netease_mpay_oversea__switch_login_amazon_small,
                            R.drawable.netease_mpay_oversea__switch_login_amazon,
                            R.string.netease_mpay_oversea__amazon,
                            R.color.netease_mpay_oversea__button_font_01);
                    break;
                case HUAWEI:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_huawei_small,
                            R.drawable.netease_mpay_oversea__switch_login_huawei_small,
                            R.drawable.netease_mpay_oversea__switch_login_huawei,
                            R.string.netease_mpay_oversea__huawei,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case INHERIT:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_transfer_small,
                            R.drawable.netease_mpay_oversea__switch_login_transfer_small,
                            R.drawable.netease_mpay_oversea__switch_login_transfer,
                            R.string.netease_mpay_oversea__inherit,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case QR_CODE:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_qrcode_small,
                            R.drawable.netease_mpay_oversea__switch_login_qrcode_small,
                            R.drawable.netease_mpay_oversea__switch_login_qrcode,
                            R.string.netease_mpay_oversea__scan_login,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case NT_EMAIL:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_email_small,
                            R.drawable.netease_mpay_oversea__switch_login_email_small,
                            R.drawable.netease_mpay_oversea__switch_login_email,
                            R.string.netease_mpay_oversea__hydra_email,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case SIGN_IN_WITH_APPLE:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_apple_small,
                            R.drawable.netease_mpay_oversea__switch_login_apple_small,
                            R.drawable.netease_mpay_oversea__switch_login_apple,
                            R.string.netease_mpay_oversea__apple,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case DISCORD:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_discord_small,
                            R.drawable.netease_mpay_oversea__switch_login_discord_small,
                            R.drawable.netease_mpay_oversea__switch_login_discord,
                            R.string.netease_mpay_oversea__discord,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                case XBOX:
                    resources = new ChannelResources(R.drawable.netease_mpay_oversea__switch_login_xbox_small,
                            R.drawable.netease_mpay_oversea__switch_login_xbox_small,
                            R.drawable.netease_mpay_oversea__switch_login_xbox,
                            R.string.netease_mpay_oversea__xbox,
                            R.color.netease_mpay_oversea__button_font_03);
                    break;
                default:
                    // Reached by every channel without a case above, including QUICK_LOGIN and
                    // MORE. A drawable fallback on its -1 IDs fails in the same way as the
                    // full-size default.
                    resources = new ChannelResources(-1, -1, -1,
                            R.string.netease_mpay_oversea__unknown,
                            R.color.netease_mpay_oversea__button_font_01);
            }
            return resources;
        }
    }

    /**
     * Shortcut for the login button at the larger icon size (drawSmallIcon false).
     */
    public static ChannelButtonInfo loginChannelInfo(Context context, LoginPlatform channel, boolean fullSizeMode) {
        return loginChannelInfoWithSize(context, channel, fullSizeMode, false);
    }

    /**
     * Shortcut for the switch button using the first small drawable (drawSmallIcon false).
     */
    public static ChannelButtonInfo switchChannelInfo(Context context, LoginPlatform channel, boolean fullSizeMode) {
        return switchChannelInfoIcon(context, channel, fullSizeMode, false);
    }

    /**
     * Builds a login button: icon from the user store or a table's large drawable, label from the
     * store title or the table string, color from the store or the table color resource. The store
     * lookup and the table both depend on fullSizeMode.
     */
    public static ChannelButtonInfo loginChannelInfoWithSize(Context context, LoginPlatform channel, boolean fullSizeMode, boolean drawSmallIcon) {
        // UNKNOWN is swapped for GUEST before any lookup, so the store and the tables never see
        // UNKNOWN from this method.
        if (LoginPlatform.UNKNOWN == channel) {
            channel = LoginPlatform.GUEST;
        }
        int iconWidth;
        int iconHeight;
        // drawSmallIcon only picks which pair of dimension resources sets the requested store icon
        // size; it does not change the fallback drawable, which is always iconId.
        if (drawSmallIcon) {
            iconWidth = PluginHelper.getDimensionOffset(R.dimen.netease_mpay_oversea__channel_btn_size_112_5);
            iconHeight = PluginHelper.getDimensionOffset(R.dimen.netease_mpay_oversea__channel_btn_size_35);
        } else {
            iconWidth = PluginHelper.getDimensionOffset(R.dimen.netease_mpay_oversea__channel_btn_size_135);
            iconHeight = PluginHelper.getDimensionOffset(R.dimen.netease_mpay_oversea__channel_btn_size_42);
        }
        // Asks the user store for a game-specific icon sized to the dimensions above; the bundled
        // fallback below is used only if this returns null.
        Drawable icon = SdkContext.getUserStore().getChannelIcon(context, SdkContext.getInstance().getGameId(), fullSizeMode, channel, iconWidth, iconHeight);
        Resources res;
        Resources originRes;
        // Built on each call, and its GOOGLE and NT_PASSPORT entries read global flags at this
        // moment.
        ChannelResources resources = ChannelResources.resourcesFor(channel, fullSizeMode);
        // The login path falls back to the large icon (iconId), not either small one, even though
        // the local name says small. For any channel that reaches a default branch, iconId is -1,
        // so the resolved drawable depends on the user store returning an icon first.
        int smallIconId = resources.iconId;
        // With a skin applied, drawables come from the skin resources (res) and strings and colors
        // from the unskinned resources (originRes). Otherwise both come from the context.
        if (PluginHelper.isSkinApplied()) {
            res = PluginHelper.getResources2();
            originRes = PluginHelper.getOriginResources2();
        } else {
            res = context.getResources();
            originRes = res;
        }
        // If the skin resources are null, both references are reset to the context resources, so a
        // missing skin falls back to the app's own assets for everything.
        if (null == res) {
            res = context.getResources();
            originRes = res;
        }

        // The fallback drawable is loaded from res, so a skin can replace the bundled icon while
        // the label and color below still come from originRes.
        if (null == icon) {
            icon = res.getDrawable(smallIconId);
        }

        // The configured login text of the channel.
        String storeIconText = SdkContext.getUserStore().getChannelTitle(channel);
        // TextUtils.isEmpty treats null and "" alike, so an empty store title also falls back to
        // the bundled label.
        String text = TextUtils.isEmpty(storeIconText) ? (originRes.getString(resources.labelResId)) : storeIconText;

        // The store returns an Integer, and null means no color is configured for this channel in
        // this mode.
        Integer textColor = SdkContext.getUserStore().getChannelColor(fullSizeMode, channel);
        if (textColor == null) {
            // Resolves the table's color resource through originRes, so skinning never changes the
            // fallback text color.
            textColor = new Integer(UiUtils.getColorCompat(originRes, resources.textColorResId));
        }

        // The Integer is unboxed here. It is non-null at this point because the branch above fills
        // it.
        return new ChannelButtonInfo(text, icon, textColor.intValue());
    }

    /**
     * Builds a switch button: a square icon from the store or a table's small drawable, and a
     * label from the store name or the table string. No color is resolved.
     */
    public static ChannelButtonInfo switchChannelInfoIcon(Context context, LoginPlatform channel, boolean fullSizeMode, boolean drawSmallIcon) {
        if (LoginPlatform.UNKNOWN == channel) {
            channel = LoginPlatform.GUEST;
        }
        // The same dimension resource is used for width and height, so the requested store graphic
        // is square.
        int wh = PluginHelper.getDimensionOffset(R.dimen.netease_mpay_oversea__icon_30);
        // Calls getChannelGraphic, not getChannelIcon as the login path does, so the two paths can
        // get different store images for one channel.
        Drawable icon = SdkContext.getUserStore().getChannelGraphic(context, SdkContext.getInstance().getGameId(), fullSizeMode, channel, wh, wh);

        Resources res;
        Resources originRes;
        ChannelResources resources = ChannelResources.resourcesFor(channel, fullSizeMode);
        // Picks between the two small drawable IDs; only the MORE entry in the full-size table has
        // different values, so for every other case both choices give the same ID.
        int smallIconId = drawSmallIcon ? resources.alternateIconId : resources.smallIconId;
        // Same resource selection as loginChannelInfoWithSize: drawables from res and the label
        // from originRes, with the context as fallback when the skin resources are null.
        if (PluginHelper.isSkinApplied()) {
            res = PluginHelper.getResources2();
            originRes = PluginHelper.getOriginResources2();
        } else {
            res = context.getResources();
            originRes = res;
        }
        if (null == res) {
            res = context.getResources();
            originRes = res;
        }

        // For channels that fall into a table default, this passes -1, so a non-null store graphic
        // is what keeps that case from failing.
        if (null == icon) {
            icon = res.getDrawable(smallIconId);
        }

        // Reads getChannelName, not the getChannelTitle used by the login path, so the two buttons
        // for one channel can show different store text.
        String storeIconText = SdkContext.getUserStore().getChannelName(channel);
        String text = TextUtils.isEmpty(storeIconText) ? (originRes.getString(resources.labelResId)) : storeIconText;

        // Uses the two-argument constructor, so textColor is -1 and the caller picks the color.
        return new ChannelButtonInfo(text, icon);
    }

    /**
     * Immutable bundle of a resolved button, separate text, and enabled and visible flags; nothing
     * in this class builds one.
     */
    public static class ChannelLaunchParams {
        public final ChannelButtonInfo channelButton;
        public final String text;
        public final boolean enabled;
        public final boolean visible;

        /**
         * Stores the four values as given, with no checks.
         */
        public ChannelLaunchParams(ChannelButtonInfo channelButton, String text, boolean enabled, boolean visible) {
            this.channelButton = channelButton;
            this.text = text;
            this.enabled = enabled;
            this.visible = visible;
        }
    }

    /**
     * Pairs a resolved button with an optional label string; the label is null unless the
     * two-argument constructor is used.
     */
    public static class ChannelBadge {
        public final ChannelButtonInfo button;
        public final String label;

        /**
         * Leaves label null, so readers must treat a null label as no label.
         */
        public ChannelBadge(ChannelButtonInfo button) {
            this(button, null);
        }

        public ChannelBadge(ChannelButtonInfo button, String label) {
            this.button = button;
            this.label = label;
        }
    }
}

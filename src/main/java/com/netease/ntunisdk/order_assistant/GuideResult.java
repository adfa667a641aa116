/*
 * Mutable holder that is filled by setters for one failed payment and then serialised by
 * toJsonString into a reply of fixed shape. Every field starts null or false. A field left unset
 * is either missing from the JSON or written as false. confirmText travels to the dialog and never
 * into the JSON, while payChannel and rawMsg are only written out, never read back here.
 */
package com.netease.ntunisdk.order_assistant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the guide decided for one failed order: the matched copywriting key and text, and how it is
 * shown. toJsonString is the showOrderFailGuide answer that the callback proxy hands to the game.
 */
public class GuideResult {

    /** How the guide reaches the player. */
    public enum UIType {
        TOAST("toast"),
        DIALOG("dialog"),
        CALLBACK("callback");

        /**
         * The lowercase string written as ui_type. The enum constant's name is never serialised.
         */
        private final String value;

        UIType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private String payChannel;
    private String rawCode;
    private String rawMsg;
    private String guideKey;
    private String guideText;
    /**
     * Written as text_match, and false until setExactMatch(true).
     */
    private boolean exactMatch;
    private String language;
    /**
     * Button label read by OrderFailGuideDialog.fromGuideResult. toJsonString does not include it.
     */
    private String confirmText;
    private UIType uiType;

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public String getRawCode() {
        return rawCode;
    }

    public void setRawCode(String rawCode) {
        this.rawCode = rawCode;
    }

    public void setRawMsg(String rawMsg) {
        this.rawMsg = rawMsg;
    }

    public String getGuideKey() {
        return guideKey;
    }

    public void setGuideKey(String guideKey) {
        this.guideKey = guideKey;
    }

    public String getGuideText() {
        return guideText;
    }

    public void setGuideText(String guideText) {
        this.guideText = guideText;
    }

    public boolean isExactMatch() {
        return exactMatch;
    }

    public void setExactMatch(boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public UIType getUiType() {
        return uiType;
    }

    public void setUiType(UIType uiType) {
        this.uiType = uiType;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // methodId and channel are constants, so every reply names itself the same way
            // whatever the fields hold.
            json.put("methodId", "showOrderFailGuide");
            json.put("channel", "order_assistant");
            // org.json drops a key whose value is null, so an unset field is missing rather than
            // null. With only rawCode set, for example, the output has methodId, channel, raw_code
            // and text_match false.
            json.put("pay_channel", payChannel);
            json.put("raw_code", rawCode);
            json.put("raw_msg", rawMsg);
            json.put("guide_key", guideKey);
            json.put("guide_text", guideText);
            json.put("text_match", exactMatch);
            json.put("lang", language);
            // A null uiType is passed as null and so leaves ui_type out.
            json.put("ui_type", uiType != null ? uiType.getValue() : null);
        } catch (JSONException e) {
            // Only logged. The partly filled object is still returned, so a failure yields JSON
            // without the later keys.
            LogHelper.e("SdkOrderAssistant", "GuideResult toJsonString: " + e.getMessage());
        }
        return json.toString();
    }
}

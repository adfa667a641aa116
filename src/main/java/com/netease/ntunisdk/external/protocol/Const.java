/*
 * Holds shared constants for the protocol feature: a list of two-letter country codes, HTML page
 * templates and JavaScript snippets for showing and navigating protocol text, key names, string
 * names, HTTP header names and file names. Nothing is computed here. The templates and scripts are
 * format strings whose placeholders must be filled with String.format in the order they appear.
 * The class is final and declares only static fields.
 */
package com.netease.ntunisdk.external.protocol;

public final class Const {

    /**
     * Eleven uppercase country codes in a plain array, so checking membership means scanning it or
     * wrapping it in a list.
     */
    public static final String[] SOUTH_AMERICA = { "AR", "BO", "BR", "CL", "CO", "PY", "EC", "PE", "UY", "VE", "SR" };

    public static final int PROTOCOL_TYPE_HTML = -101;

    /**
     * Takes two %s arguments, attributes for the html tag and then the body markup; its viewport
     * follows the device width and turns off user scaling.
     */
    public static final String HTML_TEMPLATE_OLD = "<!DOCTYPE html >\n" +
            "<html %s>\n" +
            "<head>\n" +
            "<meta charset=\"UTF-8\"/>" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=0\"/>" +
            "</head>" +
            "<body style=\"word-wrap:break-word;\">%s</body>" +
            "</html>";

    // viewport 宽度由 width=%d 指定
    public static final String HTML_TEMPLATE = "<!DOCTYPE html>\n" +
            "<html %s>" +
            "<head><meta charset=\"UTF-8\"/>" +
            "<meta name=\"viewport\" content=\"width=%d\"/>" +
            "</head>" +
            "<body style=\"word-wrap:break-word;\">%s</body>" +
            "</html>";
     /**
      * Fills the first %s of either template to lay the page out right to left; HTML_TEMPLATE then
      * takes an integer width and the body, e.g. String.format(HTML_TEMPLATE, HTML_RTL, 360,
      * body).
      */
     public static final String HTML_RTL = "dir=\"rtl\" lang=\"\"";

     // 辅助html js执行
     public static final String HTML_ZOOM_SCRIPT = "document.querySelector(\"html\").style.zoom = '%d'";
     /**
      * Focuses the confirm button on load; currentFocus holds a link index, or 100 for confirm and
      * 101 for cancel, set by their onfocus handlers. ArrowUp from a button blurs both and focuses
      * link 0, otherwise steps back one link, stopping at 0. ArrowDown steps to the next link, and
      * from the last link moves to confirm, e.g. with three links index 2 goes to 100; on a button
      * it does nothing. ArrowRight focuses confirm; ArrowLeft blurs confirm and focuses cancel.
      * The zoom script above takes its %d inside quotes.
      */
     public static final String HTML_FOCUS_SCRIPT = "document.body.focus();\n" +
             "var btnList = document.getElementsByClassName(\"btn confirm-btn\");\n"+
             "var cancelBtnList = document.getElementsByClassName(\"btn cancel-btn\");\n"+
             "var currentFocus = 0;\n"+
             "if (btnList.length > 0) {\n" +
             "    btnList[0].setAttribute(\"tabIndex\", 1);\n" +
             "    btnList[0].focus();\n" +
             "    btnList[0].onfocus = function(e){\n" +
             "        currentFocus = 100;\n" +
             "    }\n" +
             "}\n" +
             "\n" +
             "if (cancelBtnList.length > 0) {\n" +
             "    cancelBtnList[0].setAttribute(\"tabIndex\", 2);\n" +
             "    cancelBtnList[0].onfocus = function(e){\n" +
             "        currentFocus = 101;\n" +
             "    }\n" +
             "}\n" +
             "\n" +
             "var aLinkList = document.getElementsByTagName(\"a\");\n" +
             "for (var i = 0; i < aLinkList.length; i++) {\n" +
             "    aLinkList[i].setAttribute(\"tabIndex\", 2);\n" +
             "    aLinkList[i].onfocus = function(e){\n" +
             "    }\n" +
             "}\n" +
             "document.onkeydown = function(event) {\n" +
             "    var key = event.key;\n" +
             "    if (key == \"ArrowUp\") {\n" +
             "        if (currentFocus == 100 || currentFocus == 101) {\n" +
             "            if (btnList.length > 0) {\n" +
             "                btnList[0].blur();\n" +
             "            }\n" +
             "            if (cancelBtnList.length > 0) {\n" +
             "                cancelBtnList[0].blur();\n" +
             "            }\n" +
             "            currentFocus = 0;\n"+
             "        }\n" +
             "        if (currentFocus == 0) {\n" +
             "            currentFocus = 0\n" +
             "        } else if (currentFocus > 0) {\n" +
             "            currentFocus -= 1;\n" +
             "        }\n" +
             "        aLinkList[currentFocus].focus();\n" +
             "    } else if (key == \"ArrowDown\") {\n" +
             "        if (currentFocus == 100 || currentFocus == 101) {\n" +
             "        } else{\n" +
             "            if (currentFocus >= aLinkList.length - 1) {\n" +
             "                currentFocus = 100\n" +
             "                if (btnList.length > 0) {\n" +
             "                    btnList[0].focus();\n" +
             "                }\n" +
             "            } else if (currentFocus < aLinkList.length) {\n" +
             "                currentFocus += 1;\n" +
             "                aLinkList[currentFocus].focus();\n" +
             "            }\n" +
             "        }\n" +
             "    } else if (key == \"ArrowRight\") {\n" +
             "        if (btnList.length > 0) {\n" +
             "            btnList[0].focus();\n" +
             "        }\n" +
             "    } else if (key == \"ArrowLeft\") {\n" +
             "        if (btnList.length > 0) {\n" +
             "            btnList[0].blur();\n" +
             "        }\n" +
             "        if (cancelBtnList.length > 0) {\n" +
             "            cancelBtnList[0].focus();\n" +
             "        } else {\n" +
             "            if (aLinkList.length > 0) {\n" +
             "            }\n" +
             "        }\n" +
             "    }\n" +
             "};";

    public static final String I18N = "i18n";
    public static final String DATA = "data";
    public static final String PLATFORM = "platform";

    public static final String PROJECT = "project";

    public static final String GAMEID = "gameid";
    public static final String ON_PAGE_ERROR = "onPageError";
    /**
     * 协议配置接口地址
     */
    public static final String PROTOCOL_CONFIG = "https://protocol-config.example/api/config";
    public static final String PROTOCOL_URL = "ProtocolUrl";
    public static final String PROTOCOL_NAME = "ProtocolName";
    public static final String PROTOCOL_DEFAULT_FILE_NAME = "unisdk_protocol_default_txt";
    public static final String PROTOCOL_DEFAULT = "";
    public static final String PROTOCOL_CLASS_DOWNLOAD = "";
    public static final String PROTOCOL_CLASS_UPLOAD = "";
    public static final String ID = "Id";
    public static final String PARENT_ID = "ParentId";
    public static final String SCENES = "Scenes";
    public static final String PROTOCOL = "protocol";
    public static final String ALIAS = "Alias";
    public static final String DISPLAY_NAME = "DisplayName";
    public static final String SUB_PROTOCOL = "SubProtocol";

    public static final String IDENTIFIER = "Identifier";
    /**
     * Tokens include their braces, so matching must use the whole "{game_name}" or "{issuer}"
     * text, not the bare words.
     */
    public static final String GAME_NAME_TAG = "{game_name}";
    public static final String ISSUER_TAG = "{issuer}";
    public static final String UNISDK_PROTOCOL_REQUIRED = "unisdk_protocol_required";
    public static final String UNISDK_PROTOCOL_OPTIONAL = "unisdk_protocol_optional";

    public static final String CLASS_LIST = "class_list";

    public static final String BASE_PROTOCOL = "base_protocol";
    public static final String PROTOCOL_LAUNCHER_ACTIVITY = "gameLauncherActivity";

    public static final String APP_KEY = "app_key";
    public static final String CHANNEL_ID = "channel_id";
    public static final String APP_CHANNEL = "app_channel";
    public static final String PROTOCOL_APP_CHANNEL = "protocolAppChannel";
    public static final String CODE = "code";
    public static final String VERSION_ID = "VersionId";
    public static final String HASH = "Hash";
    public static final String HASH_UPDATE = "HashUpdate";
    public static final String HASH_THANKS = "HashThanks";

    /**
     * Standard HTTP header names: under HTTP caching rules a stored ETag or Last-Modified value is
     * sent back as If-None-Match or If-Modified-Since, and an unchanged resource is then answered
     * with 304 and no body.
     */
    public static final String LAST_MODIFIED = "Last-Modified";
    public static final String ETAG = "ETag";

    public static final String WEB_URL = "webURL";

    /**
     * Value for the Accept-Encoding header below; advertising gzip lets a server send a compressed
     * body that the client has to inflate.
     */
    public static final String ACCEPT_ENCODING_GZIP = "gzip";

    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    public static final String IF_NONE_MATCH = "If-None-Match";

    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";

    public static final String PROTOCOL_PUBLISH = "protocolPublishArea";

    public static final String HTML_CONTENT_TYPE = "text/html";

    public static final String HTML_LOCAL_PATH = "file:///android_asset/";
    public static final String UI_STYLE = "UiStyle";

    /**
     * A literal word, not an empty string, so it does not equal "" in comparisons.
     */
    public static final String EMPTY = "empty";

    /**
     * Three parallel key names for main, update and thanks variants, matching the HASH,
     * HASH_UPDATE and HASH_THANKS trio above.
     */
    public static final String FULL_TEXT_BASE64_HTTPS_URL = "FullTextBase64HttpsUrl";
    public static final String FULL_TEXT_UPDATE_BASE64_HTTPS_URL = "FullTextUpdateBase64HttpsUrl";
    public static final String FULL_TEXT_THANKS_BASE64_HTTPS_URL = "FullTextThanksBase64HttpsUrl";

    public static final String PREV_MAJOR_CHANGE_ID = "PrevMajorChangeId";

    public static final String LAUNCHER_LOCAL_PROTOCOL = "local_protocol_default.zip";

    public static final String LAUNCHER_LOCAL_DEFAULT_PROP = "protocol_launcher.json";

    public static final String LAUNCHER_LOCAL_PROTOCOL_DEFAULT = "default_protocol";

    public static final String ADD_PARAMS_HOSTS = "AddParamsHosts";

    public static final String TEXT_ALIGN = "TextAlign";

    public static final String COUNTRY = "country";

    public static final String HIDE_LOGO = "hide_logo";

    public static final String UNISDK_PROTOCOL_TITLE = "unisdk_protocol_title";

    public static final String UNISDK_PROTOCOL_MISSING_REQUIRED = "unisdk_protocol_missing_required";

    public static final String UNISDK_PROTOCOL_ACCEPT_ALL = "unisdk_protocol_accept_all";

    public static final String UNISDK_PROTOCOL_CONFIRM = "unisdk_protocol_confirm";

    public static final String UNISDK_PROTOCOL_ACCEPT = "unisdk_protocol_accept";

    public static final String UNISDK_PROTOCOL_REJECT = "unisdk_protocol_reject";

    public static final String SUPPORT_BROWSER = "supportBrowser";

    public static final String UNISDK_PROTOCOL_REJECT_CONFIRM_MSG = "unisdk_protocol_reject_confirm_msg";

    public static final String UNISDK_PROTOCOL_REJECT_CONFIRM_OK = "unisdk_protocol_reject_confirm_ok";

    public static final String UNISDK_PROTOCOL_REJECT_CONFIRM_BACK = "unisdk_protocol_reject_confirm_back";

    public static final String PROTOCOL_JF_GAME_ID = "protocolJFGameId";

    public static final String IS_MINOR_CHANGE = "IsMinorChange";

    /**
     * Dotted version string; compare it part by part as numbers, since plain string order puts
     * "4.9.0" after "4.11.0".
     */
    public static final String VERSION = "4.11.0";

    /**
     * Has no trailing slash, so any added path segment needs a leading "/".
     */
    public static final String WHO_AM_I_V2 = "https://whoami.example/v2";
}

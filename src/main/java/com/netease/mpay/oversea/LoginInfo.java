/*
 * Models one stored login: uid, token, platform type, linked platform list, a bit set of logged-in
 * platforms, and age, minor and device status. It converts that login to and from a byte form.
 * LoginInfoBuilder assembles a new instance, merges state from an earlier login in applyBaseInfo,
 * and then lets PriorityHelper pick the preferred platform. serialize writes the fields into a
 * string map under numeric keys, with the platform list hex-encoded under key 6. deserialize
 * reverses that and keeps any unrecognised keys in extras, so they survive a round trip.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginInfo {
  public boolean needRefresh = true;
  public boolean hasLogout = false;
  /**
   * Bit set made of platform flagMask values. PriorityHelper adds and removes the bits, and
   * resolveType prefers a platform whose bits are all set.
   */
  public int loginAccounts = 0;
  /**
   * These defaults, 2 for ageStatus and 102 for minorStatus, match the ones the builder and
   * deserialize fall back to.
   */
  public int ageStatus = 2;
  public int minorStatus = 102;
  public String isoCode;
  public boolean quickLoginEnable = true;
  public int deviceStatus;
  public String securityEmail = "";
  public boolean inheritLogin = false;
  public String uid;
  public String token;
  public String thirdPartyId;
  public String account;
  public String nickname;
  public ArrayList typeList;
  public LoginPlatform type;
  public LoginPlatform currentType;
  public String bindIdList;
  public String hydra;

  /**
   * Needs both a non-empty uid and a non-empty token.
   */
  public boolean isValid(){
    return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token);
  }

  public boolean isMinorStatus() {
    return minorStatus == 101 || minorStatus == 105;
  }


  public boolean isLoggedOut() {
    return hasLogout;
  }

  public boolean isAgeRestricted() {
    return ageStatus == 1;
  }

  /**
   * True when deviceStatus is 0 or minorStatus is 101. serialize uses this check to decide whether
   * the token is written.
   */
  public boolean isDeviceAllowed() {
    return deviceStatus == 0 || minorStatus == 101;
  }

  /**
   * 102 is the default minorStatus, so this returns true only after some other value has been set
   * or restored.
   */
  public boolean hasMinorCheck() {
    return minorStatus != 102;
  }

  /**
   * Private, so instances come only from LoginInfoBuilder.build or deserialize. currentType starts
   * equal to type, and a null or empty email is stored as empty text.
   */
  private LoginInfo(String uid,
      String token,
      String thirdPartyId,
      String account,
      String email,
      String hydra,
      LoginPlatform type,
      String bindIdList,
      ArrayList typeList,
      int ageStatus,
      int minorStatus,
      int deviceStatus) {
    this.uid = uid;
    this.token = token;
    this.thirdPartyId = thirdPartyId;
    this.type = type;
    this.currentType = this.type;
    this.typeList = typeList;
    this.account = account;
    this.hydra = hydra;
    this.securityEmail = TextUtils.isEmpty(email) ? "" : email;
    this.bindIdList = bindIdList;
    this.extras = new HashMap();
    this.ageStatus = ageStatus;
    this.minorStatus = minorStatus;
    this.deviceStatus = deviceStatus;
  }

  /**
   * Looks up the array stored under the decimal text of type in the attachments JSON and returns
   * it as JSON text; for example, type 3 reads key "3". Null attachments, a missing key or
   * unparsable JSON all return null.
   */
  public static String getTypeJson(int type, String attachments) {
    if (attachments == null) {
      return null;
    }

    try {
      JSONArray array = new JSONObject(attachments).optJSONArray(Integer.toString(type));
      if (array == null) {
        return null;
      }

      return array.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Holds the keys deserialize does not recognise. serialize copies them first, so the named
   * fields overwrite any clash.
   */
  private HashMap extras;

  public static class LoginInfoBuilder {

    /**
     * Optional earlier login that applyBaseInfo merges into the built instance.
     */
    private LoginInfo baseInfo;
    /**
     * When true, build asks PriorityHelper.resolveType to choose type from typeList.
     */
    private boolean updatePriority;

    private String uid;
    private String token;
    private String thirdPartyId;
    private String account;
    private String nickname;
    private String hydra;
    private String isoCode;
    private LoginPlatform type;
    private LoginPlatform targetType;
    private String bindIdList;
    private boolean quickLoginEnable = true;
    private ArrayList typeList;
    private int ageStatus;
    private int deviceStatus;
    private int minorStatus;
    private String securityEmail;
    private boolean inheritLogin = false;
    private ActionType actionType;

    /**
     * A null typeList becomes an empty list and a null type becomes UNKNOWN. quickLoginEnable must
     * be non-null because it is unboxed. Priority resolution is requested when an UNKNOWN type has
     * more than one candidate, or when a non-empty list lacks the type; for example, type GOOGLE
     * with list [FACEBOOK] sets it. inheritLogin is true only for the INHERIT type.
     */
    public LoginInfoBuilder(String uid, String token, String thirdPartyId, String account,
        LoginPlatform type, String bindIdList,
        ArrayList typeList,
        Boolean quickLoginEnable) {
      this.uid = uid;
      this.token = token;
      this.thirdPartyId = thirdPartyId;
      this.account = account;
      if (typeList == null) {
        this.typeList = new ArrayList();
      } else {
        this.typeList = typeList;
      }

      this.bindIdList = bindIdList;
      this.type = type == null ? LoginPlatform.UNKNOWN : type;
      this.ageStatus = 2;
      this.minorStatus = 102;

      this.updatePriority = (type == LoginPlatform.UNKNOWN && this.typeList.size() > 1) ||
          (!this.typeList.isEmpty() && !this.typeList.contains(this.type));
      this.quickLoginEnable = quickLoginEnable;
      this.inheritLogin = (LoginPlatform.INHERIT == type);
    }

    public LoginInfoBuilder setAgeStatus(int ageStatus) {
      this.ageStatus = ageStatus;
      return this;
    }

    public LoginInfoBuilder setDeviceStatus(int deviceStatus) {
      this.deviceStatus = deviceStatus;
      return this;
    }

    public LoginInfoBuilder setMinorStatus(int minorStatus) {
      this.minorStatus = minorStatus;
      return this;
    }

    public LoginInfoBuilder setSecurityEmail(String securityEmail) {
      this.securityEmail = TextUtils.isEmpty(securityEmail) ? "" : securityEmail;
      return this;
    }

    /**
     * BIND_USER, API_BIND and INHERIT_LOGIN force priority resolution. Other action types keep the
     * constructor's decision, and a later call cannot clear a flag that is already set.
     */
    public LoginInfoBuilder setActionType(ActionType actionType) {
      this.actionType = actionType;
      if (ActionType.BIND_USER == actionType ||
          ActionType.API_BIND == actionType ||
          ActionType.INHERIT_LOGIN == actionType) {
        this.updatePriority = true;
      }
      return this;
    }

    public LoginInfoBuilder setBaseInfo(LoginInfo baseInfo) {
      this.baseInfo = baseInfo;
      return this;
    }

    public LoginInfoBuilder setIsoCode(String isoCode) {
      this.isoCode = isoCode;
      return this;
    }

    public LoginInfoBuilder setNickname(String nickname) {
      this.nickname = nickname;
      return this;
    }

    public LoginInfoBuilder setHydra(String hydra) {
      this.hydra = hydra;
      return this;
    }

    public LoginInfoBuilder setTargetType(LoginPlatform targetType) {
      this.targetType = targetType;
      return this;
    }

    /**
     * With no base, or a base without a uid, only the new type's flag is added; for example,
     * loginAccounts 0 and a type whose flagMask is 4 give 4.
     */
    private void applyBaseInfo(LoginInfo loginInfo) {
      if (loginInfo == null) {
        return;
      }

      if(baseInfo == null ||TextUtils.isEmpty(baseInfo.uid)) {
        loginInfo.loginAccounts = PriorityHelper.addTypeFlag(loginInfo.loginAccounts, loginInfo.type);
        return;
      }
      // Base extras are copied first, then cleared again when the target type is FACEBOOK.
      loginInfo.extras.putAll(baseInfo.extras);
      // With a target type, that platform's flag is cleared from the base bit set. needRefresh is
      // carried over only when the base was on a different platform.
      if (targetType != null) {
        if (LoginPlatform.FACEBOOK == targetType && loginInfo.extras != null) {
          loginInfo.extras.clear();
        }
        if (baseInfo.type != targetType) {
          loginInfo.needRefresh = baseInfo.needRefresh;
        }
        loginInfo.loginAccounts = PriorityHelper.removeTypeFlag(baseInfo.loginAccounts, targetType);
      } else {
        loginInfo.loginAccounts = baseInfo.loginAccounts;
        if (baseInfo.type != loginInfo.type) {
          loginInfo.loginAccounts = PriorityHelper.addTypeFlag(baseInfo.loginAccounts, loginInfo.type);
        } else {
          loginInfo.nickname = baseInfo.nickname;
        }
      }

      // For switch-account and inherit-login actions, the inherit flag set in build stays. For
      // every other action, the base's flag replaces it.
      if ((ActionType.SWITCH_ACCOUNT != actionType && ActionType.INHERIT_LOGIN != actionType)) {
        loginInfo.setInheritLogin(baseInfo.inheritLogin);
      }
    }

    /**
     * The order matters: constructor fields, then builder-only fields, then the base merge, and
     * priority resolution last. resolveType reads the merged loginAccounts, so the earlier login's
     * flags can steer which type is preferred.
     */
    public LoginInfo build() {
      LoginInfo loginInfo = new LoginInfo(this.uid, this.token, this.thirdPartyId, this.account,
                                          this.securityEmail, this.hydra,
                                          this.type, this.bindIdList,
                                          this.typeList,
                                          this.ageStatus,
                                          this.minorStatus,
                                          this.deviceStatus);
      loginInfo.quickLoginEnable = quickLoginEnable;
      loginInfo.nickname = this.nickname;
      loginInfo.isoCode = this.isoCode;
      loginInfo.setInheritLogin(this.inheritLogin);
      applyBaseInfo(loginInfo);
      PriorityHelper.resolveType(loginInfo, updatePriority);

      return loginInfo;
    }
  }

  public LoginInfo setInheritLogin(boolean value) {
    inheritLogin = value;
    return this;
  }

  /**
   * Re-runs priority resolution when the current type's channel is unavailable in the user store,
   * or when the type is missing from a non-empty typeList.
   */
  public void updatePriority() {
    boolean needUpdate = !SdkContext.getUserStore().isChannelAvailable(type)
        || (typeList != null && !typeList.isEmpty() && !typeList.contains(type));
    PriorityHelper.resolveType(this, needUpdate);
  }

  /**
   * Returns null in these cases: the data is not a string-to-string map, the map is empty, no type
   * is found under key 7 or key 4, or the type or loginAccounts value is not a number.
   */
  public static LoginInfo deserialize(byte[] bytes) {
    HashMap<String, String> deserialized;
    try {
      deserialized = MapCodec.castMap((HashMap) MapCodec.decode(bytes), String.class, String.class);
    } catch (ClassCastException e) {
      return null;
    }

    if (deserialized.isEmpty()) {
      return null;
    }

    ArrayList typeList;
    try {
      // Key 6 holds hex text of an encoded list of byte arrays, each the decimal code of a
      // platform. It is removed here so it does not end up in extras.
      String rawTypeList = deserialized.remove("6");
      if (rawTypeList != null) {
        typeList = MapCodec.castList((ArrayList) MapCodec.decode(DigestUtils.hexToBytes(rawTypeList)), byte[].class);
      } else {
        typeList = null;
      }
    } catch (ClassCastException e) {
      typeList = null;
    }

    ArrayList parsedTypeList = new ArrayList();
    if (typeList != null) {
      for (Object one : typeList) {
        try {
          // Entries whose code fails to parse or map are skipped, so one bad entry does not lose
          // the rest of the list.
          parsedTypeList.add(LoginPlatform.fromCode(Integer.valueOf(new String((byte[]) one))));
        } catch (Exception ex) {

        }
      }
    }
    String needRefresh = deserialized.remove("8");

    String typeString = deserialized.remove("7");
    String typeString2 = deserialized.remove("4");
    String loginAccounts = deserialized.remove("10");
    String bindIdList = deserialized.remove("11");
    String hasLogout = deserialized.remove("12");
    String nickname = deserialized.remove("13");
    String quickLoginEnable = deserialized.remove("14");
    String securityEmail = deserialized.remove("15");
    String hydra = deserialized.remove("18");
    String inheritLogin = deserialized.remove("20");
    // Missing or non-numeric status values fall back to 2, 102 and 0, the same defaults the
    // builder uses.
    int ageStatus;
    try {
      ageStatus = Integer.parseInt(deserialized.remove("16"));
    } catch (Exception ex) {
      ageStatus = 2;
    }
    int minorStatus;
    try {
      minorStatus = Integer.parseInt(deserialized.remove("17"));
    } catch (Exception ex) {
      minorStatus = 102;
    }
    int deviceStatus;
    try {
      deviceStatus = Integer.parseInt(deserialized.remove("19"));
    } catch (Exception ex) {
      deviceStatus = 0;
    }
    // Key 7, written from currentType, is preferred, and key 4 is the fallback.
    if (TextUtils.isEmpty(typeString)) {
      typeString = typeString2;
    }
    if (TextUtils.isEmpty(typeString)) {
      return null;
    }

    try {
      LoginInfo loginInfo = new LoginInfo(deserialized.remove("1"),
                                          deserialized.remove("2"),
                                          deserialized.remove("3"),
                                          deserialized.remove("5"),
                                          TextUtils.isEmpty(securityEmail) ? "" : securityEmail,
                                          TextUtils.isEmpty(hydra) ? "" : hydra,
                                          LoginPlatform.fromCode(Integer.parseInt(typeString)),
                                          bindIdList,
                                          parsedTypeList,
                                          ageStatus,
                                          minorStatus,
                                          deviceStatus);
      // Whatever keys remain after the removals above become extras, and serialize writes them
      // back unchanged.
      loginInfo.extras = deserialized;
      // needRefresh defaults to true when absent. hasLogout is true when present and not 0.
      // inheritLogin and quickLoginEnable are true only for exactly 1.
      loginInfo.needRefresh = TextUtils.isEmpty(needRefresh) || needRefresh.equals("1");
      loginInfo.hasLogout = !TextUtils.isEmpty(hasLogout) && !hasLogout.equals("0");
      loginInfo.inheritLogin = !TextUtils.isEmpty(inheritLogin) && inheritLogin.equals("1");
      if (!TextUtils.isEmpty(loginAccounts)) {
        loginInfo.loginAccounts = Integer.parseInt(loginAccounts);
      }
      loginInfo.nickname = nickname;
      loginInfo.quickLoginEnable = !TextUtils.isEmpty(quickLoginEnable) && quickLoginEnable.equals("1");
      return loginInfo;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Extras go in first so the named keys win. currentType must be non-null, because key 7 is
   * written from its code.
   */
  public byte[] serialize() {
    final HashMap<String, String> serializeInfo = new HashMap();
    if (this.extras != null) {
      serializeInfo.putAll(extras);
    }
    serializeInfo.put("1", this.uid);
    // The token is written only while isDeviceAllowed holds; otherwise the entry is null.
    serializeInfo.put("2", this.isDeviceAllowed() ? this.token : null);
    serializeInfo.put("3", this.thirdPartyId);
    serializeInfo.put("5", this.account);
    serializeInfo.put("7", String.valueOf(this.currentType.getCode()));
    serializeInfo.put("8", this.needRefresh ? "1" : "0");
    serializeInfo.put("12", this.hasLogout ? "1" : "0");
    serializeInfo.put("14", this.quickLoginEnable ? "1" : "0");
    serializeInfo.put("13", this.nickname);
    serializeInfo.put("15", this.securityEmail);
    serializeInfo.put("18", this.hydra);
    serializeInfo.put("10", "" + this.loginAccounts);
    serializeInfo.put("16", "" + this.ageStatus);
    serializeInfo.put("17", "" + this.minorStatus);
    serializeInfo.put("19", "" + this.deviceStatus);
    serializeInfo.put("20", inheritLogin? "1" : "0");

    if (this.bindIdList != null) {
      serializeInfo.put("11", this.bindIdList);
    }
    ArrayList typeList = new ArrayList();
    if (this.typeList != null) {
      for (Object one : this.typeList) {
        typeList.add(String.valueOf(((LoginPlatform) one).getCode()).getBytes());
      }

    }

    // Key 4 keeps type when it is FACEBOOK, GOOGLE or GUEST. Otherwise it takes the first FACEBOOK
    // or GOOGLE found in typeList, or GUEST if there is none. For example, type UNKNOWN with list
    // [GUEST, GOOGLE] writes GOOGLE's code.
    if (this.type == LoginPlatform.FACEBOOK || this.type == LoginPlatform.GOOGLE || this.type == LoginPlatform.GUEST) {
      serializeInfo.put("4", String.valueOf(this.type.getCode()));
    } else {
      serializeInfo.put("4", String.valueOf(LoginPlatform.GUEST.getCode()));
      if (this.typeList != null) {
        for (Object one : this.typeList) {
          if (one == LoginPlatform.FACEBOOK || one == LoginPlatform.GOOGLE) {
            serializeInfo.put("4", String.valueOf(((LoginPlatform) one).getCode()));
            break;
          }
        }
      }
    }

    // Platform codes are stored as byte arrays of their decimal text, which is the form
    // deserialize expects under key 6.
    serializeInfo.put("6", DigestUtils.bytesToHex(MapCodec.encode(typeList)));
    return MapCodec.encode(serializeInfo);
  }

  @Override
  public String toString() {
    return "LoginInfo:\n" +
        "uid:" + this.uid + "\n" +
        "nikename:" + this.nickname + "\n" +
        "type:" + this.type.getCode() + "\n" +
        "token:" + this.token + "\n" +
        "hydra:" + this.hydra + "\n" +
        "login accounts:" + this.loginAccounts + "\n" +
        "account:" + this.account + "\n" +
        "securityEmail:" + this.securityEmail + "\n" +
        "bindIDList:" + this.bindIdList + "\n" +
        "needReFresh:" + this.needRefresh + "\n" +
        "ageStatus:" + this.ageStatus + "\n" +
        "minorStatus:" + this.minorStatus + "\n" +
        "iso_code:" + this.isoCode + "\n" +
        "deviceStatus:" + this.deviceStatus + "\n" +
        "hasLogout:" + this.hasLogout + "\n" +
        "isInheritLogin:" + this.inheritLogin + "\n" +
        "quickLoginEnable:" + this.quickLoginEnable;
  }

  public abstract static class PriorityHelper {

    public static int removeTypeFlag(int loginAccounts, LoginPlatform type) {
      return updateTypeFlag(loginAccounts, type, false);
    }

    public static int addTypeFlag(int loginAccounts, LoginPlatform type) {
      return updateTypeFlag(loginAccounts, type, true);
    }

    /**
     * Walks typeList in order, and the list must be non-null. The first available channel becomes
     * the candidate, and unavailable ones only record the first of them as a backup. A later
     * available type whose flag bits are all set in loginAccounts replaces the candidate and stops
     * the walk; a zero mask never matches. For example, list [A, B], both available and only B's
     * bits set, gives B. If no candidate is found, the first list entry is used. An empty list
     * leaves type UNKNOWN.
     */
    public static void resolveType(LoginInfo loginInfo, boolean update) {
      if (loginInfo == null || !update) {
        return;
      }

      Logger2.debug("before:" + loginInfo.loginAccounts);
      LoginPlatform preferType = LoginPlatform.UNKNOWN;
      LoginPlatform backupType = null;
      for (Object item : loginInfo.typeList) {
        LoginPlatform type = (LoginPlatform) item;
        Logger2.debug("type:" + type.typeName);
        if (!SdkContext.getUserStore().isChannelAvailable(type)) {
          if (backupType == null) {
            backupType = type;
          }
          continue;
        }

        if (preferType == LoginPlatform.UNKNOWN) {
          preferType = type;
        }
        int mask = type.flagMask;
        if (mask == 0) {
          continue;
        }
        if ((loginInfo.loginAccounts & mask) == mask) {
          preferType = type;
          Logger2.debug("priorityType:" + type.typeName);
          break;
        }
      }
      Logger2.debug("after:" + loginInfo.loginAccounts);
      if (preferType == LoginPlatform.UNKNOWN && loginInfo.typeList != null
          && loginInfo.typeList.size() > 0) {
        preferType = (LoginPlatform) loginInfo.typeList.get(0);
      }
      if (preferType == LoginPlatform.UNKNOWN && backupType != null && !TextUtils.isEmpty(loginInfo.token)) {
        preferType = backupType;
      }
      loginInfo.type = preferType;
      loginInfo.currentType = preferType;
    }

    /**
     * Only the matching enum value changes the result. Adding ORs its flagMask in, and removing
     * ANDs with the complement; for example, 6 with mask 2 removed gives 4. A null type leaves the
     * bits unchanged.
     */
    private static int updateTypeFlag(int loginAccounts, LoginPlatform type, boolean add) {
      int ret = loginAccounts;
      for (LoginPlatform loginType : LoginPlatform.values()) {
        if (type == loginType) {
          if (add) {
            ret |= loginType.flagMask;
          } else {
            int interval = ~loginType.flagMask;
            ret &= interval;
          }
        }
      }
      return ret;
    }
  }
}

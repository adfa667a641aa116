/*
 * Holds a snapshot of five user and server identity strings. The no-argument getModel and
 * updateModel fill them from SrcData's current source JSON, while getModelJson and
 * getModel(JSONObject) convert to and from JSON with the same five keys. A model can therefore be
 * stored and rebuilt without going through SrcData.
 */
package com.netease.rum.plugin;

import com.netease.rum.srcData.SrcData;

import org.json.JSONObject;

public class UserInfoModel {

    private String uid;
    private String urs;
    private String username;
    private String server_name;
    private String server_v;

    private UserInfoModel(){

    }

    /**
     * Each setter reads the current SrcData JSON. optString gives an empty string for a missing
     * key, so the fields are never null.
     */
    public static UserInfoModel getModel(){
        UserInfoModel userInfoModel = new UserInfoModel();
        userInfoModel.setUid();
        userInfoModel.setUrs();
        userInfoModel.setUsername();
        userInfoModel.setServer_name();
        userInfoModel.setServer_v();
        return userInfoModel;
    }

    /**
     * Refreshes an existing model in place from SrcData; null is ignored.
     */
    public static void updateModel(UserInfoModel userInfoModel){
        if(userInfoModel != null){
            userInfoModel.setUid();
            userInfoModel.setUrs();
            userInfoModel.setUsername();
            userInfoModel.setServer_name();
            userInfoModel.setServer_v();
        }
    }

    /**
     * A null model throws NullPointerException on the first field access. It is caught, and an
     * empty JSONObject is returned.
     */
    public static JSONObject getModelJson(UserInfoModel model){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", model.uid);
            jsonObject.put("urs", model.urs);
            jsonObject.put("username", model.username);
            jsonObject.put("server_name", model.server_name);
            jsonObject.put("server_v", model.server_v);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Missing keys become empty strings. A null object throws inside the try, so a model with null
     * fields is returned.
     */
    public static UserInfoModel getModel(JSONObject object){
        UserInfoModel model = new UserInfoModel();
        try {
            model.uid = object.optString("uid");
            model.urs = object.optString("urs");
            model.username = object.optString("username");
            model.server_name = object.optString("server_name");
            model.server_v = object.optString("server_v");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * The setters take no argument; each one overwrites its field with the value currently held in
     * SrcData.
     */
    public void setUid(){
        uid = SrcData.getInstance().getSrcDataJson().optString("uid");
    }

    public void setUrs(){
        urs = SrcData.getInstance().getSrcDataJson().optString("urs");
    }

    public void setUsername(){
        username = SrcData.getInstance().getSrcDataJson().optString("username");
    }

    public void setServer_name(){
        server_name = SrcData.getInstance().getSrcDataJson().optString("server_name");
    }

    public void setServer_v(){
        server_v = SrcData.getInstance().getSrcDataJson().optString("server_v");
    }

    public String getUid() {
        return uid;
    }

    public String getUrs() {
        return urs;
    }

    public String getUsername() {
        return username;
    }

    public String getServer_name() {
        return server_name;
    }

    public String getServer_v() {
        return server_v;
    }
}

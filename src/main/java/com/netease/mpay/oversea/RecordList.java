/*
 * Holds LoginRecord items and converts them to and from bytes in a nested format. Each record's
 * bytes go into a list encoded by MapCodec, that encoding is stored as hex under key "0" of a map,
 * and the map itself is encoded.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordList {
    public ArrayList items = new ArrayList();

    public byte[] encode() {
        ArrayList list = new ArrayList();
        if (this.items != null) {
            for (LoginRecord token : (ArrayList<LoginRecord>) this.items) {
                list.add(token.toBytes());
            }
        }
        byte[] data = MapCodec.encode(list);
        HashMap map = new HashMap();
        map.put("0", DigestUtils.bytesToHex(data));
        return MapCodec.encode(map);
    }

    /**
     * Any decoding failure, an empty map or a missing or empty "0" entry gives null. Records that
     * LoginRecord.decode rejects are skipped, so a partly damaged list returns only the readable
     * items.
     */
    public static RecordList decode(byte[] data) {
        HashMap temp;
        try {
            temp = MapCodec.castMap((HashMap) MapCodec.decode(data), String.class, String.class);
        } catch (Exception e) {
            return null;
        }
        if ((temp == null) || temp.isEmpty()) return null;
        String tokens = (String) temp.remove("0");
        if (TextUtils.isEmpty(tokens)) {
            return null;
        }
        ArrayList bytesList;
        try {
            bytesList = MapCodec.castList((ArrayList) MapCodec.decode(DigestUtils.hexToBytes(tokens)), byte[].class);
        }
        catch (Exception e) {
            return null;
        }
        RecordList list = new RecordList();
        if (bytesList != null) {
            for (byte[] item : (ArrayList<byte[]>) bytesList) {
                LoginRecord tk = LoginRecord.decode(item);
                if (tk != null) {
                    list.items.add(tk);
                }
            }
        }
        return list;
    }
}

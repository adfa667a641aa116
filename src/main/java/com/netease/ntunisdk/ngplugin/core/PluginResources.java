/*
 * A Resources subclass over a plugin's AssetManager that routes each lookup by the package byte of
 * the resource id (id >> 24). Ids with a package byte of 126 or more are served from the plugin's
 * own table; when skinning is on, ids of 127 or more are first remapped via getId to the plugin id
 * with the same entry name and type. Smaller ids go to the wrapped host application Resources.
 * String lookups can also be overridden by entries in the shared TextCache map, keyed by resource
 * entry name, when dynamic text is enabled. Almost every getter catches failures, retries once,
 * and then returns a default (0, true, null or "") instead of throwing.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

public class PluginResources extends Resources {

    /**
     * Package name used by every identifier lookup in this class, whatever package the caller asks
     * for.
     */
    private final String skinPackageName;
    /**
     * Host application Resources, used for ids below package 126, for entry names of package-127
     * ids, and as the fallback when a cached text is null.
     */
    private final Resources originResource;
    /**
     * Gates the TextCache override in getString, getText and getHandleString.
     */
    private boolean enableDynamicText = false;
    /**
     * Gates the name-based remapping in getId; when false every id is used unchanged.
     */
    private boolean applySkin = false;

    /**
     * PluginParser passes isSkin true and isSupportDynamicText false; the setters below can change
     * both flags later.
     */
    public PluginResources(Resources appResource, AssetManager assets, DisplayMetrics metrics, Configuration config, String outPackageName, boolean isSkin, boolean isSupportDynamicText) {
        super(assets, metrics, config);
        this.skinPackageName = outPackageName;
        this.applySkin = isSkin;
        this.enableDynamicText = isSupportDynamicText;
        this.originResource = appResource;
    }

    public void setEnableDynamicText(boolean enableDynamicText) {
        this.enableDynamicText = enableDynamicText;
    }

    public void setApplySkin(boolean applySkin) {
        this.applySkin = applySkin;
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        int id = 0;
        id = super.getIdentifier(name, defType, skinPackageName);
        return id;
    }

    //使用SDK内字符资源对单个字符进行覆盖
    @Override
    public String getString(int id) throws Resources.NotFoundException {
        //1. 利用id获取资源(获取对应动态资源)
        //2. 如果是动态资源，是否有对应的资源
        //3. 如果有对应的资源，返回对应的值
        //4. 如果没有对应的资源，返回原本内容

        //将id与项目packageId进行右移操作，得出packageId
        int resPackageId = id >> 24;

        try {
            // Both conditions are needed. With dynamic text off, or for smaller packages, the
            // string is read from the plugin table directly, and a failure there falls to the
            // catch below.
            if (resPackageId >= 126 && enableDynamicText) { //需保证enableDynamicText=true时才做动态化处理
                if (originResource == null) {
                    return super.getString(id);
                }
                String targetName;
                // Package-127 ids are named through the host Resources and package-126 ids through
                // this plugin table, so the TextCache key is the entry name as the owning table
                // knows it.
                if (resPackageId >= 127) {
                    targetName = originResource.getResourceEntryName(id);
                } else {
                    targetName = getResourceEntryName(id);
                }

                // A key present with a null value falls back to the host string. A missing key
                // reads the plugin table with the original id.
                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(targetName)) {
                    String result = TextCache.getInstance().textHashMap.get(targetName);
                    if (result != null) {
                        PluginLogger.detail("getString key: " + targetName + " value: " + result);
                        // The cached text is passed through SkinUtils.getTextFromHtml before it is
                        // returned.
                        return SkinUtils.getTextFromHtml(result);
                    } else {
                        PluginLogger.detail("getString key: " + targetName + " value: " + result);
                        return originResource.getString(id);
                    }
                } else {
                    return super.getString(id);
                }
            } else {
                return super.getString(id);
            }

        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getString(getId(id));
                } else {
                    return super.getString(id);
                }

            } catch (Exception e2) {
                return "";
            }
        }
    }

    //使用SDK内字符资源对单个字符进行覆盖
    @Override
    public String getString(int id, Object... formatArgs) throws Resources.NotFoundException {
        //1. 利用id获取资源(获取对应动态资源)
        //2. 如果是动态资源，是否有对应的资源
        //3. 如果有对应的资源，返回对应的值
        //4. 如果没有对应的资源，返回原本内容

        //将id与项目packageId进行右移操作，得出packageId
        int resPackageId = id >> 24;

        try {
            if (resPackageId >= 126 && enableDynamicText) { //需保证enableDynamicText=true时才做动态化处理
                if (originResource == null) {
                    return super.getString(id, formatArgs);
                }
                String targetName;
                if (resPackageId >= 127) {
                    targetName = originResource.getResourceEntryName(id);
                } else {
                    targetName = getResourceEntryName(id);
                }

                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(targetName)) {
                    String result = TextCache.getInstance().textHashMap.get(targetName);
                    if (result != null) {
                        PluginLogger.detail("getString key: " + targetName + " value: " + result);
                        // formatArgs are applied after the HTML conversion, so format specifiers
                        // in the cached text must survive getTextFromHtml.
                        return String.format(SkinUtils.getTextFromHtml(result), formatArgs);
                    } else {
                        PluginLogger.detail("getString key: " + targetName + " value: " + result);
                        return originResource.getString(id, formatArgs);
                    }
                } else {
                    return super.getString(id, formatArgs);
                }
            } else {
                return super.getString(id, formatArgs);
            }

        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getString(getId(id), formatArgs);
                } else {
                    return super.getString(id, formatArgs);
                }

            } catch (Exception e2) {
                return "";
            }
        }
    }

    //使用SDK内字符资源对单个字符进行覆盖
    @Override
    public CharSequence getText(int id) throws Resources.NotFoundException {
        //1. 利用id获取资源(获取对应动态资源)
        //2. 如果是动态资源，是否有对应的资源
        //3. 如果有对应的资源，返回对应的值
        //4. 如果没有对应的资源，返回原本内容

        //将id与项目packageId进行右移操作，得出packageId
        int resPackageId = id >> 24;

        try {
            if (resPackageId >= 126 && enableDynamicText) { //需保证enableDynamicText=true时才做动态化处理
                if (originResource == null) {
                    return super.getText(id);
                }

                String targetName;
                if (resPackageId >= 127) {
                    targetName = originResource.getResourceEntryName(id);
                } else {
                    targetName = getResourceEntryName(id);
                }
                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(targetName)) {
                    String result = TextCache.getInstance().textHashMap.get(targetName);
                    if (result != null) {
                        PluginLogger.detail("getText key: " + targetName + " value: " + result);
                        return SkinUtils.parseString(result);
                    } else {
                        PluginLogger.detail("getText key: " + targetName + " value: " + result);
                        return originResource.getText(id);
                    }
                } else {
                    return super.getText(id);
                }
            } else {
                return super.getText(id);
            }
        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getText(getId(id));
                } else {
                    return super.getText(id);
                }
            } catch (Exception e2) {
                return "";
            }
        }
    }


    @Override
    public int getDimensionPixelSize(int id) throws Resources.NotFoundException {
        // The getters from here to getColorStateList(int) share one pattern. Packages of 126 and
        // above read the plugin table with getId's mapped id; smaller packages read the host
        // Resources. On failure they retry, using the plugin table for both cases, and after a
        // second failure they return the default shown.
        int resPackageId = id >> 24;
        try {
            if (resPackageId >= 126) {
                return super.getDimensionPixelSize(getId(id));
            } else {
                // A host id missing from the host table is retried against the plugin table in the
                // catch, and 0 comes back if that fails too.
                return originResource.getDimensionPixelSize(id);
            }
        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getDimensionPixelSize(getId(id));
                } else {
                    return super.getDimensionPixelSize(id);
                }
            } catch (Exception e2) {
                return 0;
            }
        }
    }


    @Override
    public boolean getBoolean(int id) throws Resources.NotFoundException {
        int resPackageId = id >> 24;
        try {
            if (resPackageId >= 126) {
                return super.getBoolean(getId(id));
            } else {
                return originResource.getBoolean(id);
            }
        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getBoolean(getId(id));
                } else {
                    return super.getBoolean(id);
                }
            } catch (Exception e2) {
                // The last-resort default here is true, not false.
                return true;
            }
        }
    }


    @Override
    public XmlResourceParser getLayout(int id) throws Resources.NotFoundException {
        // Unlike the other getters, errors from the host Resources are not caught, so a missing
        // host layout still throws NotFoundException.
        int resPackageId = id >> 24;
        if (resPackageId >= 126) {
            int xid = 0;
            try {
                // If the mapping throws, xid stays 0 and the unmapped id is tried instead. A
                // failure with the mapped id is retried with the unmapped id, and an error there
                // propagates.
                xid = getId(id);
            } catch (Exception e) {
                PluginLogger.detail("getLayout Exception: " + e.getMessage());
            }
            try {
                if (xid != 0) {
                    return super.getLayout(xid);
                } else {
                    return super.getLayout(id);
                }
            } catch (Exception e1) {
                return super.getLayout(id);
            }
        } else {
            return originResource.getLayout(id);
        }
    }


    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        int resPackageId = id >> 24;
        // A failure in the plugin table falls back to the host Resources with the original id, and
        // errors from that call propagate.
        if (resPackageId >= 126) {
            try {
                Drawable result = super.getDrawable(getId(id), theme);
                return result;
            } catch (Exception e) {
                return originResource.getDrawable(id, theme);
            }
        } else {
            // For smaller packages, a failed host lookup prints the stack trace and returns null.
            try {
                return originResource.getDrawable(id, theme);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }


    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        // Ids 0 through 0x00ffffff all give package 0 and take the else branch, where id 0 itself
        // returns null without any lookup.
        int resPackageId = id >> 24;
        if (resPackageId >= 126) {
            try {
                Drawable result = super.getDrawable(getId(id));
                // A null drawable from the plugin table is replaced by the host's drawable. A
                // thrown error retries the plugin table with the unmapped id, and a failure there
                // propagates.
                if (result != null) {
                    return result;
                } else {
                    return originResource.getDrawable(id);
                }
            } catch (Exception e) {
                return super.getDrawable(id);
            }
        } else {
            if(id == 0) {
                return null;
            } else {
                return originResource.getDrawable(id);
            }
        }
    }


    @Override
    public int getInteger(int id) throws Resources.NotFoundException {
        int resPackageId = id >> 24;
        try {
            if (resPackageId >= 126) {
                return super.getInteger(getId(id));
            } else {
                return originResource.getInteger(id);
            }
        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getInteger(getId(id));
                } else {
                    return super.getInteger(id);
                }
            } catch (Exception e2) {
                return 0;
            }
        }
    }


    @Override
    public int getDimensionPixelOffset(int id) throws Resources.NotFoundException {
        int resPackageId = id >> 24;
        try {
            if (resPackageId >= 126) {
                return super.getDimensionPixelOffset(getId(id));
            } else {
                return originResource.getDimensionPixelOffset(id);
            }
        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getDimensionPixelOffset(getId(id));
                } else {
                    return super.getDimensionPixelOffset(id);
                }
            } catch (Exception e2) {
                return 0;
            }
        }
    }


    @Override
    public int getColor(int id) throws NotFoundException {
        int resPackageId = id >> 24;
        try {
            if (resPackageId >= 126) {
                return super.getColor(getId(id));
            } else {
                return originResource.getColor(id);
            }
        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getColor(getId(id));
                } else {
                    return super.getColor(id);
                }
            } catch (Exception e2) {
                return 0;
            }
        }
    }

    @Override
    public int getColor(int id, Theme theme) {
        int resPackageId = id >> 24;
        try {
            if (resPackageId >= 126) {
                return super.getColor(getId(id), theme);
            } else {
                // Resources.getColor(int, Theme) exists only from API 23, so older devices use the
                // theme-less host call and the theme is dropped.
                if (Build.VERSION.SDK_INT >= 23) {

                    return originResource.getColor(id, theme);

                } else
                    return originResource.getColor(id);
            }
        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getColor(getId(id), theme);
                } else {
                    return super.getColor(id, theme);
                }
            } catch (Exception e2) {
                return 0;
            }
        }
    }


    @Override
    public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException {
        int resPackageId = id >> 24;
        try {
            if (resPackageId >= 126) {
                return super.getColorStateList(getId(id), theme);
            } else {
                // The host path calls the theme-less getColorStateList and ignores the theme. Only
                // the retry in the catch passes the theme, and it goes to the plugin table.
                return originResource.getColorStateList(id);
            }
        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getColorStateList(getId(id), theme);
                } else {
                    return super.getColorStateList(id, theme);
                }
            } catch (Exception e2) {
                return null;
            }
        }
    }


    @Override
    public XmlResourceParser getAnimation(int id) throws Resources.NotFoundException {
        int resPackageId = id >> 24;
        try {
            if (resPackageId >= 126) {
                return super.getAnimation(getId(id));
            } else {
                return originResource.getAnimation(id);
            }
        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getAnimation(getId(id));
                } else {
                    return super.getAnimation(id);
                }
            } catch (Exception e2) {
                return null;
            }
        }
    }


    @Override
    public float getDimension(int id) throws Resources.NotFoundException {
        int resPackageId = id >> 24;
        try {
            if (resPackageId >= 126) {
                return super.getDimension(getId(id));
            } else {
                return originResource.getDimension(id);
            }
        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getDimension(getId(id));
                } else {
                    return super.getDimension(id);
                }
            } catch (Exception e2) {
                return 0;
            }
        }
    }


    @Override
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        int resPackageId = id >> 24;
        try {
            if (resPackageId >= 126) {
                return super.getColorStateList(getId(id));
            } else {
                return originResource.getColorStateList(id);
            }
        } catch (Exception e1) {
            try {
                if (resPackageId >= 126) {
                    return super.getColorStateList(getId(id));
                } else {
                    return super.getColorStateList(id);
                }
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Maps a host id to the plugin id with the same entry name and type. For example, with
     * skinning on, a host id 0x7f0a0003 named "title" of type "string" becomes whatever id the
     * plugin package gives "title"/"string". Ids below package 127, and every id when skinning is
     * off, are returned unchanged.
     */
    public int getId(int id) {
        if (applySkin) {
            int resPackageId = id >> 24;
            if (resPackageId < 127) {
                return id;
            }
            // A name the plugin package lacks maps to 0, and the caller's lookup with 0 then fails
            // into its catch or fallback path.
            return getIdentifier(id);
        }
        return id;
    }

    private int getIdentifier(int id) {
        // Name and type come from the host table, so the host Resources must know the id; if it
        // does not, the NotFoundException propagates to the caller.
        String targetName = originResource.getResourceEntryName(id);
        String targetType = originResource.getResourceTypeName(id);
        return getIdentifier(targetName, targetType, skinPackageName);
    }

    /**
     * Returns text only from the dynamic-text route. Ids below package 126, dynamic text being
     * off, a missing host Resources, or any exception all give "".
     */
    public String getHandleString(int id) throws NotFoundException {
        int resPackageId = id >> 24;
        if (resPackageId >= 126) {
            try {
                if (enableDynamicText) { //需保证enableDynamicText=true时才做动态化处理
                    if (originResource == null) {
                        return "";
                    }
                    String targetName;
                    if (resPackageId >= 127) {
                        targetName = originResource.getResourceEntryName(id);
                    } else {
                        targetName = getResourceEntryName(id);
                    }

                    if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(targetName)) {
                        String result = TextCache.getInstance().textHashMap.get(targetName);
                        if (result != null) {
                            PluginLogger.detail("getString key: " + targetName + " value: " + result);
                            return SkinUtils.getTextFromHtml(result);
                        } else {
                            return originResource.getString(id);
                        }
                    } else {
                        // Unlike getString(int), an entry absent from TextCache reads the host
                        // string, not the plugin table.
                        return originResource.getString(id);
                    }
                } else {
                    return "";
                }

            } catch (Exception e1) {
                return "";
            }
        }
        return "";
    }

    /**
     * Formatting variant of getHandleString(int) with the same empty-string cases; cached text is
     * formatted with String.format after HTML conversion.
     */
    public String getHandleString(int id, Object... formatArgs) throws NotFoundException {
        int resPackageId = id >> 24;
        if (resPackageId >= 126) {
            try {
                if (enableDynamicText) { //需保证enableDynamicText=true时才做动态化处理
                    if (originResource == null) {
                        return "";
                    }
                    String targetName;
                    if (resPackageId >= 127) {
                        targetName = originResource.getResourceEntryName(id);
                    } else {
                        targetName = getResourceEntryName(id);
                    }

                    if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(targetName)) {
                        String result = TextCache.getInstance().textHashMap.get(targetName);
                        if (result != null) {
                            PluginLogger.detail("getString key: " + targetName + " value: " + result);
                            return String.format(SkinUtils.getTextFromHtml(result), formatArgs);
                        } else {
                            return originResource.getString(id, formatArgs);
                        }
                    } else {
                        return originResource.getString(id, formatArgs);
                    }
                } else {
                    return "";
                }
            } catch (Exception e1) {
                return "";
            }
        }
        return "";
    }

    @Override
    public String getResourceName(int resId) throws Resources.NotFoundException {
        int resPackageId = resId >> 24;
        try {
            if (resPackageId >= 126) {
                return super.getResourceName(resId);
            } else {
                return originResource.getResourceName(resId);
            }

        } catch (Exception e) {
            return "";
        }
    }
}

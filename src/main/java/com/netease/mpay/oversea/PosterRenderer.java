/*
 * Renders a poster bitmap on a background drawable chosen by the current SDK language. The
 * drawable is decoded and copied into a mutable ARGB_8888 bitmap, then the content text is drawn
 * centred near the top, with the title, an optional subtitle and the app icon at fixed pixel
 * positions. getBitmap delegates to renderPoster, so each call decodes and draws a new bitmap. The
 * language is read at render time, so one instance can produce different backgrounds.
 */
package com.netease.mpay.oversea;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

public class PosterRenderer implements BitmapProvider {
    private String title;
    private String subtitle;
    private String content;

    public PosterRenderer(String title, String subtitle, String content) {
        this.title = title;
        this.subtitle = subtitle;
        this.content = content;
    }

    /**
     * Maps the SDK language to its background, and any language without its own case uses the
     * English one.
     */
    private int backgroundResId() {
        GameLanguage language = SdkContext.getInstance().getLanguage();
        int res;
        switch (language) {
            case ZH_CN:
                res = R.drawable.netease_mpay_oversea__bg_transfer_zh_cn;
                break;
            case ZH_HK:
                res = R.drawable.netease_mpay_oversea__bg_transfer_zh_hk;
                break;
            case ZH_TW:
                res = R.drawable.netease_mpay_oversea__bg_transfer_zh_tw;
                break;
            case EN:
                res = R.drawable.netease_mpay_oversea__bg_transfer_en_us;
                break;
            case JA:
                res = R.drawable.netease_mpay_oversea__bg_transfer_ja_jp;
                break;
            case KO:
                res = R.drawable.netease_mpay_oversea__bg_transfer_ko_kr;
                break;
            case PT:
                res = R.drawable.netease_mpay_oversea__bg_transfer_pt_pt;
                break;
            case RU:
                res = R.drawable.netease_mpay_oversea__bg_transfer_ru_ru;
                break;
            case DE:
                res = R.drawable.netease_mpay_oversea__bg_transfer_de_de;
                break;
            case ES:
                res = R.drawable.netease_mpay_oversea__bg_transfer_es_es;
                break;
            case TH:
                res = R.drawable.netease_mpay_oversea__bg_transfer_th_th;
                break;
            case VI:
                res = R.drawable.netease_mpay_oversea__bg_transfer_vi_vn;
                break;
            case TR:
                res = R.drawable.netease_mpay_oversea__bg_transfer_tr_tr;
                break;
            case HI:
                res = R.drawable.netease_mpay_oversea__bg_transfer_hi_in;
                break;
            case IN:
                res = R.drawable.netease_mpay_oversea__bg_transfer_in_id;
                break;
            case FR:
                res = R.drawable.netease_mpay_oversea__bg_transfer_fr_fr;
                break;
            default:
                res = R.drawable.netease_mpay_oversea__bg_transfer_en_us;
        }
        return res;
    }

    @Override
    public Bitmap getBitmap() {
        return renderPoster();
    }

    public Bitmap renderPoster() {
        Bitmap qrCode = SdkContext.getInstance().getActivityHelper().getAppIcon();

        Resources resources = PluginHelper.getOriginResources2();
        // decodeResource's bitmap is copied with mutable set to true because the Canvas draws
        // straight into it.
        Bitmap bg = BitmapFactory.decodeResource(resources,
                backgroundResId()).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bg);

        TextPaint mTextPaint = new TextPaint(256 | 1);
        mTextPaint.setTextSize(36);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        mTextPaint.setColor(Color.WHITE);
        StaticLayout sl;
        // On API 23 and above the builder limits the content to one line; the older constructor
        // sets no line limit, so long text wraps at 850 pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sl = StaticLayout.Builder.obtain(content, 0, content.length(), mTextPaint, 850)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0, 1)
                    .setMaxLines(1)
                    .build();
        } else {
            sl = new StaticLayout(content, mTextPaint, 850,
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }
        // Moves down 44 pixels to draw the content, then moves back so later drawing uses the
        // bitmap's own coordinates.
        canvas.translate(0, 44);
        sl.draw(canvas);
        canvas.save();
        canvas.restore();
        canvas.translate(0, -44);

        // The coordinates are the text baseline start. The title is 36 px at (242, 444), and the
        // 22 px subtitle at (88, 512) is drawn only when non-empty.
        drawText(canvas, 36, title, 242, 444);
        if (!TextUtils.isEmpty(subtitle)) {
            drawText(canvas, 22, subtitle, 88, 512);
        }

        canvas.save();
        // A null or recycled icon leaves the image slot empty.
        if (qrCode != null && !qrCode.isRecycled()) {
            // The icon is scaled into the 120 by 120 square from (674, 384) to (794, 504).
            canvas.drawBitmap(qrCode, null, new RectF(674, 384, 794, 504), null);
        }
        return bg;
    }

    /**
     * Draws one unwrapped line of white default-typeface text with its baseline at (x, y), so text
     * wider than the space runs past the bitmap edge.
     */
    private void drawText(Canvas canvas, float fontSize, String text, float x, float y) {
        Paint mTextPaint = new Paint(256 | 1);
        mTextPaint.setTextSize(fontSize);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        mTextPaint.setColor(Color.WHITE);

        mTextPaint.getFontMetrics();
        canvas.drawText(text, x, y, mTextPaint);
        canvas.save();
        canvas.restore();
    }

}

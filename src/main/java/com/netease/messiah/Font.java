/*
 * Draws a string as white, anti-aliased ARGB text and passes the pixels to native code. initialize
 * publishes the instance and registers the class with native code. CreateTextBitmap measures the
 * string with StaticLayout, draws it, copies the bitmap into an int array and hands width, height
 * and pixels to nativeInitBitmapDC.
 */
package com.netease.messiah;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

public class Font
{
    public static Font instance = null;
    
    /**
     * Static, so each new Font replaces the activity that all instances share.
     */
    private static Activity m_activity;
    
    public static Font getInstance() {
        Log.d("Messiah Font", "getInstance");
        if (instance == null) {
            Log.d("Messiah Font", "instance is null");
        }
        return instance;
    }
    
    public Font(Activity act)
    {
        m_activity = act;
    }
    
    public void initialize()
    {
        instance = this;
        NativeRegisterClass();
    }
    
    public void CreateTextBitmap(String str, int textSize)
    {
        TextPaint p = new TextPaint();
        p.setTextSize(textSize);
        p.setAntiAlias(true);
        
        // Width is the one-line desired width rounded up, for example 37.2 becomes 38. Height is
        // the top of the line after the last one, so embedded newlines add lines.
        int textWidth = (int)Math.ceil(StaticLayout.getDesiredWidth(str, p));
        StaticLayout staticLayout = new StaticLayout(str, p, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        int textHeight = staticLayout.getLineTop(staticLayout.getLineCount());
        
        if (textWidth > 0 && textHeight > 0) {
            Bitmap textBitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
            Canvas textCanvas = new Canvas(textBitmap);
            p.setStyle(Paint.Style.FILL);
            p.setARGB(0xff, 0xff, 0xff, 0xff);
            staticLayout.draw(textCanvas);
            
            // Rows are stored one after another with a stride equal to the width, so pixel (x, y)
            // is at y*width + x.
            int[] pixels = new int[textBitmap.getWidth() * textBitmap.getHeight()];
            textBitmap.getPixels(pixels, 0, textBitmap.getWidth(), 0, 0, textBitmap.getWidth(), textBitmap.getHeight());
            
            nativeInitBitmapDC(textBitmap.getWidth(), textBitmap.getHeight(), pixels);
        } else {
            // Empty text still calls native code, with zero size and a one-element array.
            int[] pixels = new int[1];
            nativeInitBitmapDC(0, 0, pixels);
        }
    }
    
    public static native void NativeRegisterClass();
    public static native void nativeInitBitmapDC(int nWidth, int nHeight, int[] pixels);
    
    static
    {
        System.loadLibrary("Game");
    }
}

/*
 * An edit box that swallows the back key in onKeyDown by returning true, so the default back
 * handling there never runs; other keys and pre-IME events go to the superclass.
 */
package com.netease.messiah;

import android.content.Context;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

class MessiahEditBox extends AppCompatEditText
{
    public MessiahEditBox(Context context)
    {
        super(context);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        return super.onKeyPreIme(keyCode, event);
    }
}

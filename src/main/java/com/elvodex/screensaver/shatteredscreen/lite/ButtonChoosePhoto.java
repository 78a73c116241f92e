/*
 * Declares a Preference subclass that only forwards the three standard Preference constructors,
 * adding no behaviour, so it can be named as its own preference type.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class ButtonChoosePhoto extends Preference {

    public ButtonChoosePhoto(Context context)
    {
        super(context);
    }

    public ButtonChoosePhoto(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ButtonChoosePhoto(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}

/*
 * Declares a Preference subclass that only forwards all three standard constructors to Preference,
 * adding no behaviour, so it can be used from preference XML as its own type.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class ButtonChooseDefaultPhoto extends Preference {

    public ButtonChooseDefaultPhoto(Context context)
    {
        super(context);
    }

    public ButtonChooseDefaultPhoto(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ButtonChooseDefaultPhoto(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}

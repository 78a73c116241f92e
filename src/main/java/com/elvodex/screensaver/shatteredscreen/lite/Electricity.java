/*
 * Animates an electricity overlay that advances one frame per draw over a repeating 8-frame cycle.
 * Frames 0 and 1 draw nothing and frames 2 to 7 draw electricityBitmaps[0] to [5]. Its position is
 * set by Crack through resetPosition.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.animation.Animation;

import java.util.Random;

public class Electricity extends Sprite {

    int index;
    Handler handler = new Handler();
    Runnable setDrawFalseRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    public Electricity(Context context, ResourceManager rm,
                       Random gen) {
        super(context, rm, gen);
    }

    @Override
    public void draw(Canvas c, float xOffset) {
        // For example, index 10 gives 10 % 8 = 2, which draws electricityBitmaps[0].
        int tempIndex = index % 8;
        if (tempIndex > 1)
            c.drawBitmap(rm.electricityBitmaps[tempIndex - 2], left, top, null);
        update(xOffset);
    }

    public void update(float xOffset) {
        index++;
    }

    public void onAnimationEnd(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

    public void resetPosition(float left, float top) {
        if (rm.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape ignores the passed offsets and computes the position from the crack and
            // screen sizes.
            this.left = (0 - rm.crackWidth + (rm.crackWidth - rm.screenWidth)
                    / 2 + rm.crackWidth * 0.334f);
            this.top = -((rm.crackHeight - rm.screenHeight) / 2);
        } else {
            // Portrait shifts right from the given left by 0.334 of the crack width.
            this.left = left + rm.crackWidth * 0.334f;
            this.top = top;
        }
    }

    public void onTouch(MotionEvent event) {
    }
}

/*
 * Draws a screen crack that grows one stage per touch and, when self-correct is on, shrinks one
 * stage after 6000 ms without a crack change. Stage 0 draws nothing, stages 1 to 7 draw a crack
 * bitmap, stages 3 to 6 add sparks and stage 7 adds an Electricity sprite. At stage 7 two taps
 * less than 250 ms apart reset to stage 0 if double tap is on. Position always comes from the
 * ResourceManager's sizes and orientation, not from the arguments passed to resetPosition.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.animation.Animation;

import java.util.Random;

public class Crack extends Sprite {

    final String TAG = "Crack";

    int index, eToDraw, doubleTapCheck;
    Handler handler = new Handler();
    float sparkLeft, sparkTop, uncroppedELeft, uncroppedETop;
    long lastCrackTime = 0;
    long lastTapTime = 0;
    boolean fullE = false;
    boolean resetSparks = false;

    Runnable setDrawFalseRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    SnapCracklePop scp;
    Electricity mElectricity;

    public Crack(Context context, ResourceManager rm,
                 Random gen) {
        super(context, rm, gen);

        mElectricity = new Electricity(context, rm, gen);
        scp = new SnapCracklePop(context, rm, gen);
    }

    @Override
    public void draw(Canvas c, float xOffset) {
        resetPosition(0, 0);
        // Each draw heals at most one stage, so a full crack at index 7 takes about 7 × 6000 ms of
        // no touches to clear fully.
        if ((System.currentTimeMillis() - lastCrackTime > 6000) && index > 0 && Prefs.getSelfCorrect(context)) {
            index--;
            lastCrackTime = System.currentTimeMillis();
        }

        // Index 1 to 7 maps to crackBitmaps[0] to [6]; index 0 draws nothing.
        if (index > 0)
            c.drawBitmap(rm.crackBitmaps[index - 1], left, top, null);

        // Sparks cover only stages 3 to 6, and electricity only the final stage 7, so the two
        // never draw together.
        if (2 < index && index < 7 && Prefs.getSparks(context)) {
            scp.draw(c, index);
        } else if (index == 7 && Prefs.getElectricity(context)) {
            resetPosition(uncroppedELeft, top);
            mElectricity.draw(c, xOffset);
        }
        resetPosition(0, 0);
    }

    public void update(float xOffset) {
    }

    public void onAnimationEnd(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

    public void resetPosition(float left, float top) {
        if (rm.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape puts the crack's left edge one full bitmap width left of the screen
            // origin.
            this.left = 0 - rm.crackBitmaps[0].getWidth();
            this.top = 0;

            uncroppedELeft = 0 - rm.crackWidth
                    + (rm.crackWidth - rm.screenWidth) / 2;

            uncroppedETop = -((rm.crackHeight - rm.screenHeight) / 2);
        } else {
            // Portrait centres the bitmap; for example, an 800 wide bitmap on a 480 wide screen
            // gives left = -(800 - 480) / 2 = -160.
            this.left = -(rm.crackBitmaps[0].getWidth() - rm.screenWidth) / 2;
            this.top = -(rm.crackBitmaps[0].getHeight() - rm.screenHeight) / 2;

            uncroppedELeft = -((rm.crackWidth - rm.screenWidth) / 2);
            uncroppedETop = -(rm.crackHeight - rm.screenHeight) / 2;
        }
        mElectricity.resetPosition(uncroppedELeft, uncroppedETop);
    }

    public void onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // A touch below stage 7 always grows the crack and disarms the double-tap counter.
            if (index < 7) {
                index++;
                doubleTapCheck = 0;
            } else if (Prefs.getDoubleTap(context)) {
                if (doubleTapCheck == 0) {
                    doubleTapCheck++;
                    lastCrackTime = System.currentTimeMillis();
                }

                // The counter reaches 2 when this tap is within 250 ms of the previous one,
                // including the tap that brought the crack to stage 7, which triggers the reset
                // below.
                if (System.currentTimeMillis() - lastTapTime < 250) {
                    doubleTapCheck++;
                } else {
                    lastCrackTime = System.currentTimeMillis();
                }
            }

            // Reaching 2 counts as a double tap and clears the crack back to stage 0.
            if (doubleTapCheck == 2) {
                doubleTapCheck = 0;
                index = 0;
            }
            lastCrackTime = System.currentTimeMillis();
            lastTapTime = System.currentTimeMillis();

            resetPosition(0, 0);
        }
    }
}

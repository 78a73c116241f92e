/*
 * Draws a short three-frame snap, crackle or pop bitmap at random points on the crack image,
 * driven by the crack level that draw receives each frame. update advances the frame counter,
 * restarts the sequence when the crack level rises and stops it when the level falls.
 * onAnimationStart picks a new random point from regions chosen by the crack level, on a 1024
 * scale. resetPosition maps that point onto the screen using the crack bitmap centred on the
 * display.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.Animation;

import java.util.Random;

public class SnapCracklePop extends Sprite {
    final String TAG = "SnapCracklePop";

    /**
     * Kinds of animation; a new kind is drawn from SNAP to POP by gen.nextInt(3) + 1.
     */
    final int NONE = 0;
    final int SNAP = 1;
    final int CRACKLE = 2;
    final int POP = 3;

    Handler handler = new Handler();
    /**
     * Frame counter: only values 0 to 2 draw a bitmap, and higher values count idle frames until
     * the cycle wraps.
     */
    int index= 0;
    boolean animating;
    int animation = POP;
    int timesAnimated = 0;

    /**
     * Screen position of the crack bitmap's top-left corner, set by resetPosition.
     */
    float uncroppedELeft;
    float uncroppedETop;

    /**
     * Crack level from the previous update, truncated to an int.
     */
    int lastCrack = 0;

    Runnable setDrawFalseRunnable = new Runnable() {
        public void run() {}
    };

    public SnapCracklePop(Context context, ResourceManager rm, Random gen) {
        super(context, rm, gen);
    }

    @Override
    public void draw(Canvas c, float crackIndex) {
        // update runs first, so the index drawn is already this frame's value.
        update(crackIndex);
        // Outside frames 0 to 2, or while not animating, a new position is picked every frame
        // instead of drawing.
        if (index < 3 && animating) {
            if(animation == SNAP) {       
                c.drawBitmap(rm.snapBitmaps[index], left, top, null);
            } else if(animation == CRACKLE) {
                c.drawBitmap(rm.crackleBitmaps[index], left, top, null);
            } else if(animation == POP) {
                c.drawBitmap(rm.popBitmaps[index], left, top, null);
            }
        } else {
            onAnimationStart(null);
        }
    }

    @Override
    public void update(float crackIndex) {
        if(animating) {
            index++;
        }
        // A rising level restarts the cycle with index 10 minus the level. For example, level 4
        // sets index 6, and the wrap check below needs index 8, so two frames pass before frame 0.
        if(lastCrack < crackIndex) {
            onAnimationStart(null);
            timesAnimated = -1;
            index = 10 - (int) crackIndex;
            animating = true;
        } else if(lastCrack > crackIndex) {
            // A falling level stops the counter; draw then keeps moving the position without
            // drawing.
            animating = false;
        }
        lastCrack = (int) crackIndex;
        // A cycle lasts 12 minus the crack level frames, so higher levels repeat more often: level
        // 3 gives 9 frames (3 drawn, 6 idle), and level 6 gives 6.
        if(index > 11 - lastCrack) {
            index = 0;
            animation = gen.nextInt(3) + 1;
            timesAnimated++;
            onAnimationStart(null);
        }
    }

    @Override
    public void resetPosition(float baseLeft, float baseTop) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // In landscape the offset uses rm.screenWidth and rm.screenHeight and is shifted left by
        // one more crack width; in portrait it uses the display size.
        if (rm.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            uncroppedELeft = 0 - rm.crackWidth + (rm.crackWidth - rm.screenWidth) / 2;
            uncroppedETop = -((rm.crackHeight - rm.screenHeight) / 2);
        }
        else {
            uncroppedELeft = -((rm.crackWidth - display.getWidth()) / 2);
            uncroppedETop = -(rm.crackHeight - display.getHeight()) / 2;
        }

        // The base fractions scale across the crack bitmap. For example, crackWidth 1024 on a
        // 480-wide portrait display gives uncroppedELeft -272, and baseLeft 0.5 gives left 240,
        // the screen's middle.
        left = uncroppedELeft + (rm.crackWidth * baseLeft);
        top = uncroppedETop + (rm.crackHeight * baseTop);
    }

    public void onTouch(MotionEvent event) {}

    @Override
    public void onAnimationEnd(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {
        // region for the next position on a 1024 scale:
        // x range, x offset, y range, y offset
        int[] squareValues = {1, 1, rm.screenWidth, rm.screenHeight};

        // Level 3 has one region. Levels 4 and 5 pick their first region with chance 1/3 and the
        // second with 2/3, because cases 1 and 2 share it. Level 6 picks one of three regions with
        // equal chance. Other levels keep the defaults, so x is always 1/1024 and y is
        // nextInt(rm.screenWidth) + rm.screenHeight over 1024.
        switch (lastCrack) {
        case 3:
            squareValues[0] = 10;
            squareValues[1] = 425;
            squareValues[2] = 10;
            squareValues[3] = 389;
            break;
        case 4:
            int square = gen.nextInt(3);
            switch (square) {
            case 0:
                squareValues[0] = 10;
                squareValues[1] = 420;
                squareValues[2] = 75;
                squareValues[3] = 325;
                break;
            case 1:
            case 2:
                squareValues[0] = 20;
                squareValues[1] = 370;
                squareValues[2] = 20;
                squareValues[3] = 430;
            }
            break;
        case 5:
            square = gen.nextInt(3);
            switch (square) {
            case 0:
                squareValues[0] = 9; 
                squareValues[1] = 432;
                squareValues[2] = 41;
                squareValues[3] = 364;
                break;
            case 1:
            case 2:
                squareValues[0] = 13; 
                squareValues[1] = 375;
                squareValues[2] = 10;
                squareValues[3] = 420;
                break;
            }
            break;
        case 6:
            square = gen.nextInt(3);
            switch (square) {        
            case 0:
                squareValues[0] = 103;
                squareValues[1] = 398;
                squareValues[2] = 26;
                squareValues[3] = 327;
                break;
            case 1:
                squareValues[0] = 81;   
                squareValues[1] = 336;   
                squareValues[2] = 19;   
                squareValues[3] = 442;   
                break;
            case 2:
                squareValues[0] = 104;
                squareValues[1] = 380;
                squareValues[2] = 59;
                squareValues[3] = 550;
                break;
            }
            break;
        }
        // For level 3, x falls in 425 to 434 and y in 389 to 398, about 0.415 to 0.424 and 0.380
        // to 0.389 after dividing by 1024.
        float x = (gen.nextInt(squareValues[0]) + squareValues[1]);
        float y = (gen.nextInt(squareValues[2]) + squareValues[3]);
        x /= 1024;
        y /= 1024;
        // Turns the 0 to 1 fractions into the left and top used by draw.
        resetPosition(x, y);
    }
}

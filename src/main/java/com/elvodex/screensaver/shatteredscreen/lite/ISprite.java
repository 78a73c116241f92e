package com.elvodex.screensaver.shatteredscreen.lite;

import android.graphics.Canvas;
import android.view.animation.Animation;

/**
 * Each sprite is responsible for:
 * Drawing (obviously),
 * Updating its own state,
 * Setting its own position
 */
public interface ISprite extends Animation.AnimationListener {

    /**
     * Draws the given bitmap.
     *
     * @param c The given canvas.
     * @param xOffset A given x offset.
     */
    public void draw(Canvas c, float xOffset);

    /**
     * Updates the state of the bitmap to be drawn.
     *
     * @param xOffset A given x offset.
     */
    public void update(float xOffset);

    /**
     * Sets the position of the given bitmap
     *
     * @param baseLeft
     * @param baseTop
     */
    public void resetPosition(float baseLeft, float baseTop);
}

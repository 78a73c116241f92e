/*
 * Shared base for sprites: keeps the context, ResourceManager and Random each subclass draws with,
 * plus a left/top position that starts at 0.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import android.content.Context;

import java.util.Random;

/**
 * Base of the sprites: holds what each of them draws with and where it is drawn.
 */
public abstract class Sprite implements ISprite {

    protected Context context;
    protected ResourceManager rm;
    protected Random gen;
    protected float left, top;

    public Sprite(Context context, ResourceManager rm, Random gen) {
        this.context = context;
        this.rm = rm;
        this.gen = gen;
    }
}

package com.bumptech.glide.r.j;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.t.k;

/**
 * A target with a size fixed at construction. It stores the request it is given and reports its
 * size at once.
 */
public abstract class c_2<T> implements h<T> {
    private com.bumptech.glide.r.c_2 d;
    private final int b;
    private final int c;

    /**
     * Integer.MIN_VALUE for both sides is the SIZE_ORIGINAL case named in the constructor's
     * message.
     */
    public c_2() {
        this(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Throws IllegalArgumentException unless k.b accepts the pair, so b and c always hold a
     * checked size.
     */
    public c_2(int width, int height) {
        if (k.b(width, height)) {
            this.b = width;
            this.c = height;
            return;
        }
        throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: " + width + " and height: " + height);
    }

    @Override
    public final com.bumptech.glide.r.c_2 a() {
        return this.d;
    }

    @Override
    public void a(Drawable drawable) {
    }

    @Override
    public final void a(com.bumptech.glide.r.c_2 value) {
        this.d = value;
    }

    /**
     * Nothing to remove, because b(g) answers at once and keeps no callback.
     */
    @Override
    public final void a(g callback) {
    }

    @Override
    public void b(Drawable drawable) {
    }

    // Reports the fixed size given at construction.
    @Override
    public final void b(g callback) {
        callback.a(this.b, this.c);
    }

    @Override
    public void j() {
    }

    @Override
    public void m() {
    }

    @Override
    public void onDestroy() {
    }
}

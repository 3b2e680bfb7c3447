package com.bumptech.glide.r.j;

import android.graphics.drawable.Drawable;

/**
 * Every callback is a no-op, so subclasses override only the ones they need.
 */
@Deprecated
public abstract class a_2<Z> implements h<Z> {
    @Override
    public void a(Drawable drawable) {
    }

    @Override
    public void b(Drawable drawable) {
    }

    @Override
    public void c(Drawable drawable) {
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

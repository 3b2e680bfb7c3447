package com.bumptech.glide.r.j;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Sets resources on the wrapped ImageView and runs them as animations when they are Animatable.
 */
public abstract class e<Z> extends i<ImageView, Z> implements com.bumptech.glide.r.k.b_2.a_2 {
    private Animatable h;

    public e(ImageView imageView) {
        super(imageView);
    }

    /**
     * Keeps and starts the resource only if it is Animatable. Otherwise it clears h, so j and m
     * never act on an earlier animation.
     */
    private void b(Z resource) {
        if (resource instanceof Animatable) {
            this.h = (Animatable) resource;
            this.h.start();
            return;
        }
        this.h = null;
    }

    /**
     * Shows the resource first, then starts any animation.
     */
    private void c(Z resource) {
        a(resource);
        b(resource);
    }

    @Override
    public void a(Drawable drawable) {
        super.a(drawable);
        c((Z) null);
        d(drawable);
    }

    protected abstract void a(Z resource);

    @Override
    public void a(Z resource, com.bumptech.glide.r.k.b_2<? super Z> handler) {
        // With no handler, or one that declines, the resource is set here. If the handler accepts,
        // only the animation tracking is updated.
        if (handler == null || !handler.a(resource, this)) {
            c(resource);
        } else {
            b(resource);
        }
    }

    @Override
    public void b(Drawable drawable) {
        super.b(drawable);
        c((Z) null);
        d(drawable);
    }

    @Override
    public void c(Drawable drawable) {
        super.c(drawable);
        // Stop before c(null), which drops h; once h is null the running animation can no longer
        // be stopped here.
        if (this.h != null) {
            this.h.stop();
        }
        c((Z) null);
        d(drawable);
    }

    public void d(Drawable drawable) {
        ((ImageView) this.b).setImageDrawable(drawable);
    }

    /**
     * j and m restart and pause the current animation, if there is one.
     */
    @Override
    public void j() {
        if (this.h != null) {
            this.h.start();
        }
    }

    @Override
    public void m() {
        if (this.h != null) {
            this.h.stop();
        }
    }
}

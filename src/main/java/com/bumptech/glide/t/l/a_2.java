package com.bumptech.glide.t.l;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    /**
     * A no-op resetter for pools whose objects need no reset.
     */
    private static final g<Object> a = new g<Object>() {
        @Override
        public void a(Object obj) {
        }
    };

    public interface d<T> {
        T a();
    }

    public interface f {
        c_2 e();
    }

    public interface g<T> {
        void a(T t);
    }

    // Wraps a pool: creates instances when it is empty and resets them on release.
    private static final class e<T> implements a.g.j.d<T> {
        private final d<T> a;
        private final g<T> b;
        private final a.g.j.d<T> c;

        e(a.g.j.d<T> pool, d<T> factory, g<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        @Override
        public T a() {
            Object instance = this.c.a();
            // An empty pool falls back to the factory, so a() never returns null for a factory
            // that does not.
            if (instance == null) {
                instance = this.a.a();
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + instance.getClass());
                }
            }
            // Objects of type f get e().a(false) on acquire and e().a(true) on release, so the two
            // calls must stay paired.
            if (instance instanceof f) {
                ((f) instance).e().a(false);
            }
            return (T) instance;
        }

        @Override
        public boolean a(T t) {
            if (t instanceof f) {
                ((f) t).e().a(true);
            }
            // Reset runs before the object goes back to the pool. The pool's accept-or-refuse
            // result is passed through.
            this.b.a(t);
            return this.c.a(t);
        }
    }

    public static <T extends f> a.g.j.d<T> a(int i, d<T> factory) {
        return a(new a.g.j.f(i), factory);
    }

    /**
     * List pools clear each list on release, so a reused list starts empty.
     */
    public static <T> a.g.j.d<List<T>> a(int i) {
        return a(new a.g.j.f(i), new d<List<T>>() {
            @Override
            public List<T> a() {
                return new ArrayList<>();
            }
        }, new g<List<T>>() {
            @Override
            public void a(List<T> list) {
                list.clear();
            }
        });
    }

    public static <T> a.g.j.d<List<T>> b() {
        // The default list pool keeps up to 20 lists.
        return a(20);
    }

    private static <T extends f> a.g.j.d<T> a(a.g.j.d<T> pool, d<T> factory) {
        return a(pool, factory, a());
    }

    private static <T> a.g.j.d<T> a(a.g.j.d<T> pool, d<T> factory, g<T> resetter) {
        return new e<>(pool, factory, resetter);
    }

    private static <T> g<T> a() {
        // The cast holds for any T because the shared resetter ignores its argument.
        return (g<T>) a;
    }
}

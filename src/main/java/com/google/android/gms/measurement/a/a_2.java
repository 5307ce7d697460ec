package com.google.android.gms.measurement.a;

import android.os.Bundle;

import c.b.a.b.e.f.h;

import com.google.android.gms.measurement.internal.j6;

/**
 * Each method passes its arguments unchanged to the delegate given at construction, and nothing is
 * checked here.
 */
public class a_2 {
    private final h a;

    public a_2(h delegate) {
        this.a = delegate;
    }

    public interface a_3 extends j6 {
    }

    public final void a(boolean enable) {
        a.a(enable);
    }

    public void a(String origin, String name, Bundle bundle) {
        a.a(origin, name, bundle);
    }

    public void a(String origin, String name, Object value) {
        a.a(origin, name, value);
    }

    public void a(a_3 listener) {
        a.a(listener);
    }
}

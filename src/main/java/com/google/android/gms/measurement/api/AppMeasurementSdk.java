/*
 * Thin facade over a measurement delegate. Enabling collection, logging an event and setting a
 * user property each go to the matching delegate call. Listener registration goes to the
 * delegate's zza method.
 */
package com.google.android.gms.measurement.api;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzz;

import com.google.android.gms.measurement.internal.zzgn;

/**
 * Each method passes its arguments unchanged to the delegate given at construction, and nothing is
 * checked here.
 */
public class AppMeasurementSdk {
    private final zzz delegate;

    public AppMeasurementSdk(zzz delegate) {
        this.delegate = delegate;
    }

    /**
     * Adds no members of its own; it only narrows zzgn so callers can register through this
     * class's type.
     */
    public interface OnEventListener extends zzgn {
    }

    public final void setMeasurementEnabled(boolean enable) {
        delegate.setMeasurementEnabled(enable);
    }

    public void logEvent(String origin, String name, Bundle bundle) {
        delegate.logEventInternal(origin, name, bundle);
    }

    public void setUserProperty(String origin, String name, Object value) {
        delegate.setUserPropertyInternal(origin, name, value);
    }

    public void registerOnMeasurementEventListener(OnEventListener listener) {
        delegate.zza(listener);
    }
}

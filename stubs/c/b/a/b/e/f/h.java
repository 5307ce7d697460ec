// Stand-in for the obfuscated Play-services measurement class c.b.a.b.e.f.h, the delegate of
// com/google/android/gms/measurement/a/a_2.java (an AppMeasurementSdk wrapper that nothing in the
// app uses). The methods do nothing.
package c.b.a.b.e.f;

import android.os.Bundle;

import com.google.android.gms.measurement.internal.j6;

public class h {

    public void a(boolean enable) {
    }

    public void a(String origin, String name, Bundle bundle) {
    }

    public void a(String origin, String name, Object value) {
    }

    public void a(j6 listener) {
    }
}

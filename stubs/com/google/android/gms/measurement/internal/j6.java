// Stand-in for the obfuscated Play-services measurement listener interface
// com.google.android.gms.measurement.internal.j6, extended by a_2.a_3 in
// com/google/android/gms/measurement/a/a_2.java.
package com.google.android.gms.measurement.internal;

public interface j6 {
}

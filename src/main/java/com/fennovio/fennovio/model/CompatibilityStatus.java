/*
 * Three compatibility states: supported, upgrade needed, unsupported.
 */
package com.fennovio.fennovio.model;

public enum CompatibilityStatus {

    SUPPORTED,
    UPGRADE_NEEDED,
    UNSUPPORTED,

}

package com.fennovio.fennovio.network;

/**
 * refreshSession reports its outcome through exactly one of these methods.
 */
public interface ServerCallback {
    /**
     * Call onSuccess when the desired action was successful.
     */
    void onSuccess();

    /**
     * Call onFailure when the action failed.
     */
    void onFailure();

}

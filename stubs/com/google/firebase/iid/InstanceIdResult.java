// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID): holds the token that
// FirebaseInstanceId.getInstanceId() hands to its listener.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

// Stand-in for Firebase instance id, written for this app's own calls. No push service here.
package com.google.firebase.iid;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Always null: there is no push token without a push service. */
    public String getToken() {
        return null;
    }
}

/*
 * Stand-in for Firebase's InstanceIdResult (see FirebaseInstanceId): the token of
 * FirebaseInstanceId.getInstanceId(), as the served Mixpanel library reads it.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}

// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid): no token unless a test sets one.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static String token;

    /** Test hook: the token Firebase would give (null: none). */
    public static void setToken(String answer) {
        token = answer;
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}

// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here): the sign-in's outcome.
package com.google.android.gms.games;

public class AuthenticationResult {
    AuthenticationResult() {
    }
}

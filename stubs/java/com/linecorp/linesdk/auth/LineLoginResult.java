// Stand-in for the LINE SDK (com.linecorp.linesdk, not served): a sign-in's outcome.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {
    private final LineApiResponseCode code;
    private final LineCredential credential;
    private final LineProfile profile;

    LineLoginResult(LineApiResponseCode code, LineCredential credential, LineProfile profile) {
        this.code = code;
        this.credential = credential;
        this.profile = profile;
    }

    public LineApiResponseCode getResponseCode() {
        return code;
    }

    public LineCredential getLineCredential() {
        return credential;
    }

    public LineProfile getLineProfile() {
        return profile;
    }
}

// Stand-in for the LINE SDK (com.linecorp.linesdk, not served): the client of one channel; it knows the session its last sign-in left.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;

public interface LineApiClient {
    LineApiResponse<LineProfile> getProfile();

    LineApiResponse<LineAccessToken> getCurrentAccessToken();
}

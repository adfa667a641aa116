// Stand-in for the LINE SDK (com.linecorp.linesdk, not served): builds the client of a channel from the session LineLoginApi kept for it.
package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

public class LineApiClientBuilder {
    private final Context context;
    private final String channelId;

    public LineApiClientBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public LineApiClient build() {
        final LineLoginResult session = LineLoginApi.session(context, channelId);
        return new LineApiClient() {
            @Override
            public LineApiResponse<LineProfile> getProfile() {
                // LINE SDK's client fetches the profile from LINE's servers, but this stub asks
                // nothing and answers from the session read when build ran.
                return new LineApiResponse<>(session == null ? null : session.getLineProfile());
            }

            @Override
            public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
                return new LineApiResponse<>(session == null ? null : session.getLineCredential().getAccessToken());
            }
        };
    }
}

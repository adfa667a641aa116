/*
 * The four friend answers: SdkBase's ...Finished methods hand each its list or the player's own
 * AccountInfo.
 */
package com.netease.ntunisdk.base;

import java.util.List;

public interface QueryFriendListener {
    void onQueryFriendListFinished(List<AccountInfo> friends);

    void onQueryFriendListInGameFinished(List<AccountInfo> friendsInGame);

    void onQueryAvailablesInviteesFinished(List<AccountInfo> invitees);

    void onQueryMyAccountFinished(AccountInfo mySelf);
}

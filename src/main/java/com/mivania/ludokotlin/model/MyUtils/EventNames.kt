/*
 * Maps each event constant to its raw string and back. The raw strings follow no single pattern:
 * some equal the constant name, some are lower case or snake case, and one contains a space.
 * Because of this, a constant's name cannot be used in place of its raw value.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class EventNames(val rawValue: String) {
    RematchRequested("RematchRequested"),
    RematchResponse("RematchResponse"),
    GetRankingData("GetRankingData"),
    DeleteChannel("DeleteChannel"),
    MakeChannel("MakeChannel"),
    GetChannelEvents("GetChannelEvents"),
    ChatMessage("ChatMessage"),
    GameResult("GameResult"),
    UpdateRequired("UpdateRequired"),
    RemoveFromParty("RemoveFromParty"),
    DisableAuto("DisableAuto"),
    MissedTurn("MissedTurn"),
    AllStats("AllStats"),


    SocketRocketEvent("SocketRocketEvent"),
    FBRedirect("FBRedirect"),
    FBLogin("FBLogin"),
    FBConnect("FBConnect"),
    GoogleToken("GoogleToken"),
    Login("Login"),
    Login2("Login2"),
    BadSession("BadSession"),
    UpdateProfile("UpdateProfile"),
    DisconnectFromPostGame("DisconnectFromPostGame"),
    Chat("Chat"),
    Emoji("Emoji"),
    PingPacket("PingPacket"),
    Echo("Echo"),
    /**
     * This raw value differs from the constant name only in case.
     */
    Register("register"),
    Time("time"),
    Move("move"),
    Search("search"),
    UpdateMe("update_me"),
    UpdateOtherThings("UpdateOtherThings"),
    /**
     * This raw value contains a space, so a match must include it exactly.
     */
    NewGame("new game"),
    Welcome("welcome"),
    NewFriend("new_friend"),
    FriendRequest("friend_request"),
    FriendRequestResponse("friend_request_response"),
    MuteUser("MuteUser"),
    BlockUser("BlockUser"),
    DeleteFriend("DeleteFriend"),
    MakingGame("making_game"),
    InviteToGame("invite_to_game"),
    AcceptGame("accept_game"),
    ConnectionStatus("connectionStatus"),
    FriendStatus("friendStatus"),
    GetSomePlayers("getSomePlayers"),
    Confirm("confirm"),
    CreateNewGame("create_new_game"),
    FindGame("FindGame"),
    DeviceToken("DeviceToken"),
    ExitParty("ExitParty"),
    ExitOnlineGame("ExitOnlineGame"),
    Abandon("Abandon"),
    WentBackGround("WentBackGround"),
    ComeForeGround("ComeForeGround"),
    LightNotification("LightNotification"),
    UserInfoChanges("UserInfoChanges"),
    RefreshRequired("RefreshRequired"),
    Inconsistency("Inconsistency"),
    RewardVideo("RewardVideo"),
    UndoUsed("UndoUsed"),
    DailyReward("DailyReward"),
    ;

    companion object {

        /**
         * Does a case-sensitive linear search and returns null for any string not listed, such as
         * "Register" or "new_game".
         */
        fun fromRaw(rawValue: String) =
            values().find { it.rawValue == rawValue }
    }

}

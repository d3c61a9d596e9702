/*
 * Each rawValue is spelled exactly like its constant's name, including the lowercase
 * onlineGameTypeChoosen, so rawValue and name give identical text.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class NotifNames(val rawValue: String) {
    FriendsUpdated("FriendsUpdated"),
    AnyMessageCame("AnyMessageCame"),
    UserInfoChanges("UserInfoChanges"),
    RankingDataCame("RankingDataCame"),
    ExitParty("ExitParty"),
    onlineGameTypeChoosen("onlineGameTypeChoosen"),
    OfflineGameTypeChoosen("OfflineGameTypeChoosen"),
    ExitGameTouched("ExitGameTouched"),
    ShowRewardVideo("ShowRewardVideo"),
    ShowInterAd("ShowInterAd")
}

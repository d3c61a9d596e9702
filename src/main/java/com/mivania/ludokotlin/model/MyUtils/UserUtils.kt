/*
 * Keeps the user's stored session and a few counters in a private SharedPreferences file, and
 * reads game economy values from HAActivityTracker's shared config, with built-in numbers when
 * that config is empty. The session is one JSON string under "session": setRegisterData writes it,
 * the session getter parses it back into a Session, and both updateSession overloads read, modify
 * and rewrite it. Check isRegistered before reading session. The login-date helpers share
 * day-of-month keys that ShouldRewardToday compares.
 */
package com.mivania.ludokotlin.model.MyUtils

import android.content.Context
import android.content.SharedPreferences
import com.mivania.ludokotlin.model.HAActivityTracker
import java.util.Calendar
import kotlin.math.pow
import org.json.JSONObject

object UserUtils {

    /**
     * A new preferences handle is fetched from the application context on every access, so there
     * is no cached state to invalidate.
     */
    val defaults: SharedPreferences
        get() {
            return MyApplication.getAppContext().getSharedPreferences("defaults",
                Context.MODE_PRIVATE)
        }

    fun getSession() = session

    val isRegistered: Boolean
        /**
         * The JvmName keeps this getter's JVM signature from clashing with the isRegistered()
         * function below, which otherwise would both compile to isRegistered().
         */
        @JvmName("isRegisteredValue") get() { return defaults.getString("session", "") != ""}
    fun isRegistered() = isRegistered

    fun removeRegisterData() {
        val editor = defaults.edit()
        // Only the session is removed; run count, login dates and the manual-login flag stay.
        editor.remove("session")
        editor.commit()
    }

    /**
     * Serializes the whole map, so any key missing from it is dropped from the stored session.
     */
    fun setRegisterData(session: HashMap<String, Any>) {
        var testSession = Session(session)
        val data = JSONObject(session).toString()
        var editor = defaults.edit()
        editor.putString("session", data)
        editor.commit()
    }

    val session: Session
        /**
         * Precondition: a session must have been saved, otherwise the assert fails or JSONObject
         * cannot parse the empty string.
         */
        @JvmName("session") get() {
            val json = defaults.getString("session","")
            myAssert(json!="")
            // Convert JSON string back to map.
            val map = MyJavaUtils.jsonToMap(JSONObject(json))
            return Session(map)
        }

    fun increaseNumberOfRuns() {
        val n = defaults.getInt("numRun", 0)
        val editor = defaults.edit()
        editor.putInt("numRun", n + 1)
        editor.commit()
    }

    fun didManuallyLogin(): Boolean {
        return defaults.getBoolean("didManuallyLogin",false)
    }

    fun setDidManuallyLogin() {
        var editor = defaults.edit()
        editor.putBoolean("didManuallyLogin",true)
        editor.commit()
    }

    /**
     * A null argument keeps the stored value, so updateSession(null, "Bob", null) changes only the
     * nickname.
     */
    fun updateSession(username: String?, nickname: String?, url: String?) {
        val json = defaults.getString("session", "")
        assert(json != "")
        val map = MyJavaUtils.jsonToMap(JSONObject(json))
        if (username != null) {
            map.put("username", username)
        }
        if (nickname != null) {
            map.put("nickname", nickname)

        }
        if (url != null) {
            map.put("url", url)
        }
        setRegisterData(map)
    }

    fun updateSession(userInfo: UserInfo) {
        val json = defaults.getString("session", "")
        assert(json != "")
        val map = MyJavaUtils.jsonToMap(JSONObject(json))
        // Fields not set below, such as user_id, keep their stored values.
        assert(userInfo.user_id == session.user_id)
        map["username"] = userInfo.username
        map["nickname"] = userInfo.nickname
        map["url"] = userInfo.url
        map["game_won"] = userInfo.game_won
        map["game_lost"] = userInfo.game_lost
        map["country"]= userInfo.country
        map["xp"] = userInfo.xp
        map["coins"] = userInfo.coins
        map["gems"] = userInfo.gems
        setRegisterData(map)
    }

    fun getTranslationForCountry(code: String): String {
        assert(code.length == 2)
        // Input is uppercased, so "us" and "US" give the same name; an unknown code throws at the
        // !!.
        return CountryData.countriesDict[code.toUpperCase()]!!
    }

    /**
     * Config shape expected: "fee" maps the game type's raw value as a string to a map from
     * QuickMaster raw value to Int; a wrong shape fails the cast, a missing entry throws. Without
     * config, OneVSOne costs 500 quick or 1000 otherwise, and other types 1000 or 1200.
     */
    fun GetFeeAmount(gameType: OnlineGameType, quickMaster:QuickMaster): Int{
        if(!HAActivityTracker.getSharedInstance().config.isEmpty()){
            val fees = HAActivityTracker.getSharedInstance().config["fee"]
                as HashMap<String, Any>
            return (fees[gameType.rawValue.toString()] as HashMap<String, Int>)[quickMaster.rawValue]!!
        } else {
            return when(gameType){
                OnlineGameType.OneVSOne -> {
                    when(quickMaster){
                        QuickMaster.quick -> 500
                        else -> 1000
                    }
                }
                else -> {
                    when(quickMaster){
                        QuickMaster.quick -> 1000
                        else -> 1200
                    }
                }
            }
        }
}

    /**
     * Uses the config list entry at index at while it exists, otherwise 2^(at+1), so at=3 past the
     * list costs 16 and at=0 with no config costs 2.
     */
    fun getUndoCost(at: Int): Int {
        if(!HAActivityTracker.getSharedInstance().config.isEmpty()){
            val gemCosts = HAActivityTracker.getSharedInstance().config["gemCosts"] as MutableList<Int>
            if(at < gemCosts.count()){
                return gemCosts[at]
            } else {
                return 2.0.pow((at+1).toDouble()).toInt()
                }
            } else {
            return 2.0.pow((at+1).toDouble()).toInt()
        }
    }

    /**
     * Config values here and in the two reward getters must be Int or the cast throws; note the
     * key "DailyReward" is capitalized unlike "videoReward".
     */
    val maxUndo: Int
        get() {
            if(!HAActivityTracker.getSharedInstance().config.isEmpty()){
                return HAActivityTracker.getSharedInstance().config["maxUndo"] as Int
            } else {
                return 10
            }
        }

    fun GetVideoRewardAmount(): Int {
        if(!HAActivityTracker.getSharedInstance().config.isEmpty()){
            return HAActivityTracker.getSharedInstance().config["videoReward"]  as Int
        } else {
            return 1000
        }
    }

    fun GetDailyRewardAmount(): Int {
        if(!HAActivityTracker.getSharedInstance().config.isEmpty()){
            return HAActivityTracker.getSharedInstance().config["DailyReward"] as  Int
        } else {
            return 1000
        }
    }

    private var undoOffKey = "undoOffKey"

    val undoOff: Boolean
        get() {
            return defaults.getBoolean(undoOffKey, false)
        }

    fun toggleUndoOff() {
        val currentVal = defaults.getBoolean(undoOffKey, false)
        val editor = defaults.edit()
        editor.putBoolean(undoOffKey, !currentVal)
        editor.commit()
    }

    /**
     * Only day of month is stored, so days in different months can compare equal. With both dates
     * unset (0) or still equal, no reward. Otherwise the reward is due unless lastDayRewarded
     * equals today, e.g. rewarded on 12, today 13 gives true.
     */
    fun ShouldRewardToday(): Boolean {
        val todaysDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        val firstDateLogin = defaults.getInt("firstDateLogin", 0)
        val lastDateLogin = defaults.getInt("lastDateLogin", 0)
        if (firstDateLogin == lastDateLogin) {
            return false
        } else {
            return defaults.getInt("lastDayRewarded", 0) != todaysDate
        }
    }

    fun SetFirstDateLoginIfNeeded() {
        // 0 means unset; DAY_OF_MONTH is 1 to 31, so it never stores 0.
        if (defaults.getInt("firstDateLogin", 0) == 0) {
            val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            val editor = defaults.edit()
            editor.putInt("firstDateLogin", day)
            editor.commit()
        }
    }

    fun SetLastDateLogin() {
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        val lastLogin = defaults.getInt("lastDateLogin", 0)
        val editor = defaults.edit()
        // Repeated calls on the same day add nothing, so totalDayLogin counts days with a change
        // of day, not launches.
        if (lastLogin != today) {
            val total = defaults.getInt("totalDayLogin", 0)
            editor.putInt("totalDayLogin", total + 1)
        }
        editor.putInt("lastDateLogin", today)
        editor.commit()
    }

    fun setRewardedToday() {
        val todaysDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        val editor = defaults.edit()
        editor.putInt("lastDayRewarded", todaysDate)
        editor.commit()
    }
}

/**
 * Each letter's offset from "A" is added to base, e.g. "BR" gives base+1 and base+17, joined as
 * two code points; "XX" returns a fixed globe symbol. Input needs at least two characters.
 */
fun flag(country:String):String {
    var upperCode = country.toUpperCase()
    if(upperCode == "XX"){
        return "🌎"
    }
    val base = 127462
    var codePointA = "\u0041".codePointAt(0)
    val firstIndicator = base + Character.codePointAt(upperCode, 0) - codePointA
    val secondIndicator = base + Character.codePointAt(upperCode, 1) - codePointA

    var c1 = String(Character.toChars(firstIndicator))
    var c2 = String(Character.toChars(secondIndicator))
    return c1 + c2
}

fun sortCountryCodesLocally(codes: Array<String>): Array<String> {
    var myCountyCode = UserUtils.session.country
    // Sorts the array in place and returns it: the session's country first, then by name from
    // countriesDict, e.g. with country "FR", ["DE","FR","AT"] gives FR, AT, DE. Codes are not
    // uppercased, and any code missing from the dictionary throws.
    codes.sortWith(object : Comparator<String> {
        override fun compare(code: String, otherCode: String): Int {
            if (code == myCountyCode) {
                if (otherCode == myCountyCode) {
                    return 0
                }
                return -1
            }
            if (otherCode == myCountyCode) {
                return 1
            }
            var countryName = CountryData.countriesDict[code]!!
            var otherCountryName = CountryData.countriesDict[otherCode]!!
            return countryName.compareTo(otherCountryName)
        }
    })
    return codes
}

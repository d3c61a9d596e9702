/*
 * Maps each emoji to its string identifier, and maps a string back through fromRaw.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class Emojis(val rawValue: String){
    Wow("wow"),
    CrashBurn("Crash & burn"),
    BadumTishh("Ba-dum tishh"),
    CryBaby("Cry baby"),
    DrumRoll("Drum roll"),
    HeadShake("headshake"),
    Kiss("kiss"),
    Oww("oww"),
    Welcome("Welcome"),
    FasterPlease("Faster please"),
    Killer("Killer!"),
    Hehehe("Hehehe"),
    Mercy("Mercy"),
    Please("Please"),
    YouAreGood("You are good"),
    WellPlayed("Well played"),
    GoodGame("Good game"),
    Hi("Hi"),
    Bye("Bye"),
    Thanks("Thanks"),
    Yes("Yes!"),
    Lucky("Lucky"),
    NiceMove("Nice move"),
    Unlucky("Unlucky"),
    SixPlease("Six please"),
    DontKill("Don't kill"),
    KillHim("Kill him!"),
    Oops("Oops"),
    No("No!"),
    GoodLuck("Good luck"),
    HaveFun("Have fun"),
    NeverGiveUp("Never give up"),
    Laugh("Laugh"),
    Wan_bu_liao_la("Wan bu liao la"),
    e24("24"),
    e25("25"),
    e17("17"),
    e18("18"),
    e23("23"),
    e20("20"),
    e6("6"),
    e8("8"),
    e2("2"),
    e4("4"),
    e0("0"),
    e26("26"),
    e1("1"),
    e22("22"),
    e21("21"),
    e13("13");

    companion object {

        /**
         * Checks the values in declaration order with an exact, case-sensitive match, so "Wow"
         * finds nothing while "wow" finds Wow. An unknown string gives null instead of an
         * exception, unlike valueOf, which matches constant names.
         */
        fun fromRaw(rawValue: String) =
            values().find { it.rawValue == rawValue }
    }

}

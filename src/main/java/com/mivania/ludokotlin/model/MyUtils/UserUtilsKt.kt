package com.mivania.ludokotlin.model.MyUtils

/**
 * Builds a flag from two Unicode regional indicator symbols. 127462 is the indicator for 'A', so
 * "de" maps D and E to U+1F1E9 and U+1F1EA. "XX" gives a globe instead.
 */
fun flag(country:String):String {
    var us = country.toUpperCase()
    if(us == "XX"){
        return "🌎"
    }
    val base = 127462
    var char1 = "\u0041".codePointAt(0)
    val flag = base + Character.codePointAt(us, 0) - char1
    val flag2 = base + Character.codePointAt(us, 1) - char1

    var c1 = String(Character.toChars(flag))
    var c2 = String(Character.toChars(flag2))
    return c1 + c2
}

/**
 * Sorts in place and returns the same array. The user's own country comes first, then the rest by
 * country name.
 */
fun sortCountryCodesLocally(codes: Array<String>): Array<String> {
    var myCountyCode = UserUtils.session.country
    codes.sortWith(object : Comparator<String> {
        override fun compare(s: String, s1: String): Int {
            if (s == myCountyCode) {
                if (s1 == myCountyCode) {
                    return 0
                }
                return -1
            }
            if (s1 == myCountyCode) {
                return 1
            }
            var countryNameS = CountryData.countriesDict[s]!!
            var countryNameS1 = CountryData.countriesDict[s1]!!
            return countryNameS.compareTo(countryNameS1)
        }
    })
    return codes
}

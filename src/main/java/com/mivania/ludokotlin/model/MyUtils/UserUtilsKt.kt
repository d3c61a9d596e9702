package com.mivania.ludokotlin.model.MyUtils

/**
 * Builds a flag from two Unicode regional indicator symbols. 127462 is the indicator for 'A', so
 * "de" maps D and E to U+1F1E9 and U+1F1EA. "XX" gives a globe instead.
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

/**
 * Sorts in place and returns the same array. The user's own country comes first, then the rest by
 * country name.
 */
fun sortCountryCodesLocally(codes: Array<String>): Array<String> {
    var myCountyCode = UserUtils.session.country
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

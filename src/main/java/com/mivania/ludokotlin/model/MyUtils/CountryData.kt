/*
 * Loads country-name maps from JSON assets once, when this object is first used: one in the user's
 * language and one in English.
 */
package com.mivania.ludokotlin.model.MyUtils

import org.json.JSONObject
import java.io.IOException

object CountryData {

    lateinit var countriesDict: HashMap<String, String>

    lateinit var countriesDictEnglish: HashMap<String, String>

    init {
        val manager = MyApplication.getAppContext().resources.assets
        var fileName = LanguagesUtils.userLanguageCode
        // When this falls back, both maps are read from the same en.json file.
        if(!LanguagesUtils.supportedLanguages.contains(fileName)){
            // unsupported language, fall back to English
            fileName = "en"
        }
        fileName += ".json"
        // A missing or unreadable asset leaves the map empty instead of failing, so lookups on it
        // return null.
        try {
            val stream = manager.open(fileName)
            val json = MyJavaUtils.convertStreamToString(stream)

            // The map is the "countries" entry of the parsed top-level object.
            countriesDict = MyJavaUtils.jsonToMap(JSONObject(json))["countries"] as HashMap<String, String>
        } catch (e: IOException) {
            countriesDict = hashMapOf()
            e.printStackTrace()
        }

        //now english data
        try {
            val stream = manager.open("en.json")
            val json = MyJavaUtils.convertStreamToString(stream)

            countriesDictEnglish = MyJavaUtils.jsonToMap(JSONObject(json))["countries"] as HashMap<String, String>
        } catch (e: IOException) {
            countriesDictEnglish = hashMapOf()
            e.printStackTrace()
        }
    }

}

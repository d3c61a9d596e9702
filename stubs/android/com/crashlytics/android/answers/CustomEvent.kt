// Stand-in for Crashlytics Answers' custom event.
package com.crashlytics.android.answers

class CustomEvent(val name: String) {
    val attributes = HashMap<String, Any>()

    fun putCustomAttribute(key: String, value: Number): CustomEvent {
        attributes[key] = value
        return this
    }
}

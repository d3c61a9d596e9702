// Stand-in for Crashlytics Answers: events go to the log.
package com.crashlytics.android.answers

import android.util.Log

object Answers {
    fun getInstance() = this

    fun logCustom(event: CustomEvent) {
        Log.i("Answers", "${event.name} ${event.attributes}")
    }
}

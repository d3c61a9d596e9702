// Stand-in for Google Play services' Task: already complete, listeners run at once.
package com.google.android.gms.tasks

class Task<T>(val result: T?, val exception: Exception? = null) {
    val isSuccessful get() = exception == null

    fun addOnCompleteListener(listener: (Task<T>) -> Unit) = listener(this)
}

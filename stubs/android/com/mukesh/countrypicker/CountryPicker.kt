// Stand-in for the country picker: the ISO countries in a plain list dialog, one placeholder flag.
package com.mukesh.countrypicker

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import java.util.Locale

class CountryPicker(private val listener: OnCountryPickerListener?) {
    class Builder {
        private var listener: OnCountryPickerListener? = null

        fun with(context: Context) = this

        fun listener(listener: OnCountryPickerListener): Builder {
            this.listener = listener
            return this
        }

        fun build() = CountryPicker(listener)
    }

    /**
     * Any code yields a country here; the library returns null for a code not in its list.
     */
    fun getCountryByISO(code: String) =
        Country(code, Locale("", code).getDisplayCountry(Locale.ENGLISH), android.R.drawable.presence_online)

    fun showDialog(activity: Activity) {
        val countries = Locale.getISOCountries().map { getCountryByISO(it) }.sortedBy { it.name }
        AlertDialog.Builder(activity)
            .setItems(countries.map { it.name }.toTypedArray()) { _, i -> listener?.onSelectCountry(countries[i]) }
            .show()
    }
}

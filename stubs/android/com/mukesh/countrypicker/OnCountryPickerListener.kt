// Stand-in for the country picker's listener.
package com.mukesh.countrypicker

interface OnCountryPickerListener {
    fun onSelectCountry(country: Country?)
}

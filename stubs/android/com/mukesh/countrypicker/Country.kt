// Stand-in for the country picker's country; flag is a drawable id.
package com.mukesh.countrypicker

class Country(val code: String, val name: String, val flag: Int)

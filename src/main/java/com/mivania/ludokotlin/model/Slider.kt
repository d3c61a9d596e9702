/*
 * Holds an icon id and title; the empty constructor gives 0 and null.
 */
package com.mivania.ludokotlin.model

class Slider {
    var icon: Int = 0
    var title: String? = null

    constructor(){}

    constructor(icon: Int, title:String){
        this.icon = icon
        this.title = title
    }
}

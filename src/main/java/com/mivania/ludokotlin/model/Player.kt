/*
 * Mutable player record; the empty constructor leaves name and status null and profile 0.
 */
package com.mivania.ludokotlin.model

class Player {
    var name: String? = null
    var status: String? = null
    var profile:Int = 0

    constructor(){

    }

    constructor(name:String, status:String , profile: Int){
        this.name = name
        this.status = status
        this.profile = profile
    }
}

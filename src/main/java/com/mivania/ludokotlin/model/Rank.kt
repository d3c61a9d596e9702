/*
 * Mutable ranking entry; the empty constructor leaves name null, rank 0 and profile 0.
 */
package com.mivania.ludokotlin.model

class Rank {
    var name: String? = null
    var rank: Int? = 0
    var profile:Int = 0

    constructor(){

    }

    constructor(name:String, rank:Int , profile: Int){
        this.name = name
        this.rank = rank
        this.profile = profile
    }
}

/*
 * Immutable store product whose value is gems plus coins, leaving extra out.
 */
package com.mivania.ludokotlin.model

import com.mivania.ludokotlin.model.MyUtils.ShopItemType

public data class ShopItem(val pack:String, val price:Double, val type:ShopItemType, val coins:Int, val gems:Int, val extra:Int){
    val value: Int = gems+coins
}

/*
 * Mutable Double holder, so recursive calls can update shared bounds.
 */
package com.mivania.ludokotlin.model

data class DoubleObject(var value:Double)

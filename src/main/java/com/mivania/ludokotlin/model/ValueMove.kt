/*
 * Pairs a Move with a Double value; equality compares both.
 */
package com.mivania.ludokotlin.model

data class ValueMove(val value:Double, val move: Move)

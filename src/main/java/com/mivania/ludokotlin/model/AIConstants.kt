/*
 * Tuning values for the move search: the depth limit, the infinity bound and the finished-piece
 * score.
 */
package com.mivania.ludokotlin.model

object AIConstants {
    val maxDepth = 1
    val Big = 1e9
    val goodFinalScore = 1e6
}

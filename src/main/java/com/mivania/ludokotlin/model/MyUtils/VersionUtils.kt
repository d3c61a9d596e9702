/*
 * Holds the fixed API version string "2.9" for callers to read.
 */
package com.mivania.ludokotlin.model.MyUtils

object VersionUtils {

    val apiVersion: String
        get() = "2.9"
}

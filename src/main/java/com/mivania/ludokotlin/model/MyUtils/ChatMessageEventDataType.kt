/*
 * Lists the kinds of chat message event, each with its string.
 */
package com.mivania.ludokotlin.model.MyUtils

enum class ChatMessageEventDataType(val rawValue: String) {
    Message("Message"),
    Read("Read"),
    Deliver("Deliver"),
    Receive("Receive"),
}

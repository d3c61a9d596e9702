/*
 * A chat message's text, paired with its sender's id.
 */
package com.mivania.ludokotlin.model

data class ChatMessage(val sender_id: String, val message: String)

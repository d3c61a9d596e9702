/*
 * Fades the chat view at the listener's player index to transparent over 500 ms.
 */
package com.mivania.ludokotlin.activities

internal class ChatFadeRunnable(private val listener: ChatFadeListener): Runnable {
    override fun run() {
        listener.activity.chats[listener.playerIndex].animate().alpha(0f).setDuration(500)
    }
}

package com.mivania.ludokotlin.utils

interface OnCircularSeekBarChangeListener {
    fun onProgressChanged(circularBar: CircularMusicProgressBar?, progress: Int, fromUser: Boolean)
    fun onClick(circularBar: CircularMusicProgressBar?)
    fun onLongPress(circularBar: CircularMusicProgressBar?)
}

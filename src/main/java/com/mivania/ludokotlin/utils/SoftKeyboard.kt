package com.mivania.ludokotlin.utils

class SoftKeyboard

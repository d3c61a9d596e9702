// Stand-in for Google Mobile Ads' full-screen ad activity: nothing starts it.
package com.google.android.gms.ads

import android.app.Activity

class AdActivity : Activity()

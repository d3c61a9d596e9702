/*
 * Edits the signed-in profile: nickname, username, password, country and a picture picked from a
 * carousel, all filled from UserUtils' session. Update compares the edited values with the session
 * and asks HAActivityTracker to send them only if something differs. The result comes back as a
 * local broadcast under EventNames.UpdateProfile; the receiver registered in onCreate and removed
 * in onDestroy passes it to messageReceived, which on success reloads the fields and shows a
 * toast. CountryPicker reports the chosen country through onSelectCountry, which updates the flag,
 * the label and selectedCountryCode.
 */
package com.mivania.ludokotlin.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.OnCountryPickerListener
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.MyUtils.EventNames
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.model.MyUtils.profilePicturesUrlList
import com.mivania.ludokotlin.model.MyUtils.myAssert
import com.mivania.ludokotlin.model.Slider
import com.mivania.ludokotlin.utils.carouselLib.CarouselCoverflow
import com.mivania.ludokotlin.view.adapter.ProfileEntitiyAdapter

class EditProfileActivity : AppCompatActivity(), View.OnClickListener, OnCountryPickerListener {

    lateinit var profileEntitiyAdapter: ProfileEntitiyAdapter
    lateinit var countryPicker: CountryPicker
    val slideoptions = ArrayList<Slider>()
    /**
     * Starts from the session's country and changes only in onSelectCountry; it drives the flag,
     * the country label and the change check in onClick.
     */
    var selectedCountryCode: String = UserUtils.getSession().country
    /**
     * toMutableList gives a new list, so the cast and insert in initViews leave
     * profilePicturesUrlList itself unchanged.
     */
    val urls: List<String> = profilePicturesUrlList.toMutableList()
    var isFirstTimeLogin: Boolean = false

    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@EditProfileActivity.messageReceived(context, intent)
        }
    }

    /**
     * The picker must pass a non-null country, since the !! throws on null; the new code is only
     * sent with the next update.
     */
    override fun onSelectCountry(country: Country?) {
        (findViewById(R.id.iv_flag) as ImageView).setImageResource(country!!.flag)
        (findViewById(R.id.edt_country) as TextView).text = country.name
        this.selectedCountryCode = country.code

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_editprofile)

        // Registered before the UI is filled so an update reply cannot be missed; onDestroy
        // removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiver,
            IntentFilter(EventNames.UpdateProfile.rawValue)
        )
        this.initViews()
        this.setAllUI()

        (findViewById(R.id.iv_camera) as ImageView).visibility = View.GONE
    }

    fun showANotif(title: String) {
        val toast = Toast.makeText(this, title, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP, 0, 0)
        toast.show()
    }

    /**
     * The "event" extra must be a HashMap holding "eventName"; getValue throws if that key is
     * absent. Only a "success" value equal to Boolean true counts as success.
     */
    fun messageReceived(context: Context, intent: Intent) {
        val eventDict = intent.getSerializableExtra("event") as HashMap<String, Any>
        val eventName = eventDict.getValue("eventName") as String
        val event = EventNames.fromRaw(eventName)
        myAssert(event === EventNames.UpdateProfile)
        // A refused update leaves the session and what is typed as they are.
        if (eventDict["success"] != true) return
        // The fields are refreshed from the updated session.
        this.setAllUI()

        val str = resources.getString(R.string.your_profile_was_updated)
        this.showANotif(str)
    }

    /**
     * The country label comes from selectedCountryCode rather than the session, so a picked but
     * unsent country stays visible after a refresh.
     */
    fun setAllUI() {
        (findViewById(R.id.edt_name) as EditText).setText(UserUtils.getSession().nickname)
        (findViewById(R.id.edt_username) as EditText).setText(UserUtils.getSession().username)
        (findViewById(R.id.edt_psswd) as EditText).setText(UserUtils.getSession().password)
        val country = UserUtils.getTranslationForCountry(this.selectedCountryCode)
        (findViewById(R.id.edt_country) as TextView).text = country
    }


    override fun onClick(view: View?) {
        when (view?.getId()) {
            R.id.iv_back -> finish()
            R.id.tv_update -> {
                val name = (findViewById(R.id.edt_name) as EditText).text.toString()
                val username = (findViewById(R.id.edt_username) as EditText).text.toString()
                val psswd = (findViewById(R.id.edt_psswd) as EditText).text.toString()

                // An empty field ends the update with only a log entry and no message to the user.
                if (name.length == 0 || username.length == 0 || psswd.length == 0) {
                    Log.d(this.localClassName, "some fields are empty")
                    return
                }
                val urls = this.urls
                // selection indexes the list that initViews extended with the current picture, so
                // it lines up with the adapter's items.
                val url = urls[(findViewById(R.id.coverflow) as CarouselCoverflow).selection]
                Log.d(this.localClassName, "url is $url")
                // No uploaded image is sent; image stays null.
                val image: String? = null


                // When nothing differs, no request is sent, so no reply and no toast follow.
                if (name != UserUtils.getSession().nickname ||
                    username != UserUtils.getSession().username ||
                    psswd != UserUtils.getSession().password ||
                    url != UserUtils.getSession().url ||
                    selectedCountryCode != UserUtils.getSession().country)
                    HAActivityTracker.getSharedInstance()
                        .sendUpdateProfile(name, username, psswd, url, image, selectedCountryCode)
            }
            R.id.edt_country -> this.showPicker()
        }
    }


    fun initViews() {
        (findViewById(R.id.tv_title) as TextView).text = getString(R.string.edit_profile)
        (findViewById(R.id.iv_back) as ImageButton).setOnClickListener(this)
        (findViewById(R.id.tv_update) as Button).setOnClickListener(this)
        (findViewById(R.id.edt_country) as TextView).setOnClickListener(this)

        // With an empty country code no flag is set and countryPicker stays uninitialised until
        // showPicker builds one.
        if (this.selectedCountryCode.length > 0) {
            this.countryPicker = CountryPicker.Builder().build()

            val country = this.countryPicker.getCountryByISO(this.selectedCountryCode)
            (findViewById(R.id.iv_flag) as ImageView).setImageResource(country.flag)
        }

        // The current profile picture goes in the middle of the carousel and starts selected
        val selectedIndex = this.urls.size / 2
        (this.urls as MutableList<String>).add(selectedIndex, UserUtils.getSession().url)

        // For example, with six urls selectedIndex is 3, the session picture is inserted at 3, and
        // the adapter gets seven items with that picture selected.
        this.profileEntitiyAdapter = ProfileEntitiyAdapter(this.urls, this)
        (findViewById(R.id.coverflow) as CarouselCoverflow).adapter = this.profileEntitiyAdapter
        (findViewById(R.id.coverflow) as CarouselCoverflow).selection = selectedIndex
        (findViewById(R.id.coverflow) as CarouselCoverflow).spacing = 0.4f

    }

    /**
     * The receiver is removed before super.onDestroy so no broadcast reaches a destroyed activity.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }

    /**
     * Each call builds a new picker with this activity as listener, replacing the one made in
     * initViews.
     */
    private fun showPicker() {
        this.countryPicker = CountryPicker.Builder()
            .with(this)
            .listener(this)
            .build()
        this.countryPicker.showDialog(this)
    }


}

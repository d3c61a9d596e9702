/*
 * Shows a list of four language choices in a RecyclerView through a LanguageAdapter, with a back
 * button that closes the screen. The list is built once in initViews from string resources.
 */
package com.mivania.ludokotlin.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.Language
import com.mivania.ludokotlin.view.adapter.LanguageAdapter
import kotlinx.android.synthetic.main.activity_change_language.*

class ChangeLanguageActivity : AppCompatActivity() {
    lateinit var layoutManager: LinearLayoutManager
    val languagesList=ArrayList<Language>()
    var languageAdapter: LanguageAdapter?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_language)
        initViews()
    }
    fun initViews() {
        layoutManager = LinearLayoutManager(this)
        rv_language.layoutManager = layoutManager
        rv_language.isNestedScrollingEnabled = false
        tv_title.text = getString(R.string.Language)
        iv_back.setOnClickListener{
            finish()
        }
        // The first argument is true only for English, the first of the four entries.
        languagesList.add(Language(true,getString(R.string.en)))
        languagesList.add(Language(false,getString(R.string.ar)))
        languagesList.add(Language(false,getString(R.string.id)))
        languagesList.add(Language(false,getString(R.string.fa)))
        // The adapter gets the same list instance, so later changes to languagesList are what it
        // displays.
        languageAdapter=LanguageAdapter(languagesList,this)
        rv_language.adapter=languageAdapter
    }
}

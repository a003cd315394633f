/*
 * Entry screen: Start opens GameActivity, Help shows a dialog of help text, and back closes the
 * screen.
 */
package com.sysara.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.btnStart).setOnClickListener { startActivity(Intent(this, GameActivity::class.java)) }
        findViewById<Button>(R.id.btnHelp).setOnClickListener {
            AlertDialog.Builder(this).setTitle(getString(R.string.help_title)).setMessage(getString(R.string.help_content)).setPositiveButton(getString(R.string.help_ok), null).show()
        }
        // Unlike the game screen, back finishes at once with no confirmation.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() = finish() })
    }
}

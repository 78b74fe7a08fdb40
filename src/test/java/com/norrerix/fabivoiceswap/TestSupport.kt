package com.norrerix.fabivoiceswap

import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Gives or takes this app's all-files access, as the system settings screen does. */
fun setAllFilesAccess(allowed: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    ShadowEnvironment.addExternalDir("emulated")
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        "android:manage_external_storage", app.applicationInfo.uid, app.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
    )
}

/** Runs the main looper until [done] holds, while the app's network threads work. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** What the text view [id] shows in this activity or dialog. */
fun Activity.textOf(id: Int) = window.decorView.textOf(id)
fun Dialog.textOf(id: Int) = window!!.decorView.textOf(id)
fun View.textOf(id: Int): String = findViewById<TextView>(id)!!.text.toString()

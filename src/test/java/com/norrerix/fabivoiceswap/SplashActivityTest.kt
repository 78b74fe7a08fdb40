package com.norrerix.fabivoiceswap

import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun waitMillis(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun splashShowsItsTextsThenOpensMainWithAccess() {
        setAllFilesAccess(true)
        // Only created: showing the window would run the fades and move the clock.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()

        assertEquals("Verificando permissões…", splash.textOf(R.id.splashLoading))
        assertTrue(splash.textOf(R.id.splashTagline).isNotEmpty())
        assertTrue(splash.textOf(R.id.splashSub).isNotEmpty())
        waitMillis(1399)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        waitMillis(1)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    /** A splash without access, its dialog answered with [button]. */
    private fun answerPermissionDialog(button: Int): ActivityController<SplashActivity> {
        setAllFilesAccess(false)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitMillis(1400)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            "Permissão necessária",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()
        )
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    @Test
    fun permissionDialogFollowsTheAnswer() {
        val granted = answerPermissionDialog(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(granted.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals("package:com.norrerix.fabivoiceswap", settings.dataString)
        setAllFilesAccess(true)
        granted.pause().resume()
        assertEquals(MainActivity::class.java.name, shadowOf(granted.get()).nextStartedActivity.component?.className)

        val refused = answerPermissionDialog(DialogInterface.BUTTON_POSITIVE)
        refused.pause().resume()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sem permissão de arquivos"))
        waitMillis(899)
        assertFalse(refused.get().isFinishing)
        waitMillis(1)
        assertTrue(refused.get().isFinishing)

        assertTrue(answerPermissionDialog(DialogInterface.BUTTON_NEGATIVE).get().isFinishing)
    }
}

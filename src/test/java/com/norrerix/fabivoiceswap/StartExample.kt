package com.norrerix.fabivoiceswap

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test (surefire's default names skip it): starts the app as its launcher does, with the
 * billing stand-in running and all-files access granted, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        BillingServer.start()
        setAllFilesAccess(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("Splash: ${splash.textOf(R.id.splashTagline)} / ${splash.textOf(R.id.splashLoading)}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))

        val intent = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitUntil { main.textOf(R.id.txtPlanDetail).isNotEmpty() }
        for (id in listOf(R.id.txtPlanBadge, R.id.txtPlanDetail, R.id.btnSwap, R.id.btnShare, R.id.btnPlanoMensal)) {
            println(main.resources.getResourceEntryName(id) + ": " + main.textOf(id))
        }
        BillingServer.stop()
    }
}

package com.norrerix.fabivoiceswap

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceSwapBillingTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("voiceswap_billing", Context.MODE_PRIVATE)

    @Before
    fun startServer() = BillingServer.start()

    @After
    fun stopServer() = BillingServer.stop()

    private fun blocked() = VoiceSwapBilling.tryUse(app).second

    @Test
    fun freeLimitBlocksTheFourthUseAndAServerRefusalUsesUpTheDay() {
        repeat(3) { assertFalse(blocked()) }
        assertTrue(blocked())

        // The server counted three uses that the local count lost: its 402 blocks.
        prefs.edit().remove("uses_count").commit()
        assertTrue(blocked())
        assertEquals(VoiceSwapBilling.FREE_LIMIT, VoiceSwapBilling.localUsedToday(app))
    }

    @Test
    fun withoutTheServerTheLocalCountAndShareBonusHold() {
        BillingServer.stop()
        assertEquals("local_free", VoiceSwapBilling.status(app).raw.getString("source"))
        assertFalse(blocked())

        val share = VoiceSwapBilling.claimShare(app)
        assertTrue(share.ok && !share.already)
        assertEquals(3, share.status.usosRestantes)
        assertTrue(VoiceSwapBilling.claimShare(app).already)
        repeat(3) { assertFalse(blocked()) }
        assertTrue(blocked())
    }

    @Test
    fun onlyAPaidPaymentMakesThePlanPremiumUntilItsDate() {
        val pix = VoiceSwapBilling.criarPix(app, "mensal")
        assertFalse(VoiceSwapBilling.verificarPagamento(app, pix.paymentId).premium)
        assertFalse(VoiceSwapBilling.status(app).premium)

        BillingServer.markPaid(pix.paymentId)
        assertEquals("mensal", VoiceSwapBilling.verificarPagamento(app, pix.paymentId).plano)
        assertTrue(VoiceSwapBilling.status(app).premium)

        BillingServer.stop()
        assertTrue(VoiceSwapBilling.status(app).premium)
        prefs.edit().putString("premium_ate", "2020-01-31").commit()
        assertFalse(VoiceSwapBilling.status(app).premium)
    }

    @Test
    fun pixKeepsTheCopyPasteCodeAndThePlainImageOrThrowsTheServerError() {
        val pix = VoiceSwapBilling.criarPix(app, "anual")
        assertTrue(pix.pixCopiaECola!!.startsWith("000201"))
        assertTrue(pix.qrImageBase64!!.startsWith("iVBOR"))

        val refused = runCatching { VoiceSwapBilling.criarPix(app, "semanal") }.exceptionOrNull()
        assertEquals("Plano inválido: semanal", refused?.message)
    }

    @Test
    fun appConfigForcesWhenTheServerSaysSoOrTheVersionIsBelowTheMinimum() {
        BillingServer.setAppConfig(true, false, 1, "Atualize", "https://app-share.example/nova", "")
        assertTrue(VoiceSwapBilling.fetchAppConfig(app).forceUpdate)
        BillingServer.setAppConfig(false, true, 2, "Atualize", "https://app-share.example/nova", "")
        assertTrue(VoiceSwapBilling.fetchAppConfig(app).forceUpdate)
        BillingServer.setAppConfig(false, true, 1, "Atualize", "https://app-share.example/nova", "")
        assertFalse(VoiceSwapBilling.fetchAppConfig(app).forceUpdate)

        BillingServer.stop()
        assertFalse(VoiceSwapBilling.fetchAppConfig(app).forceUpdate)
    }
}

package com.norrerix.fabivoiceswap

import android.content.ClipboardManager
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun startServer() = BillingServer.start()

    @After
    fun stopServer() = BillingServer.stop()

    /** MainActivity as the splash hands over to it, once its first calls are back. */
    private fun openMain(): MainActivity {
        setAllFilesAccess(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.findViewById<View>(R.id.progressBar)?.visibility == View.GONE }
        return main
    }

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id)?.performClick()
        waitUntil { findViewById<View>(R.id.progressBar)?.visibility == View.GONE }
    }

    @Test
    fun planStatusShowsTheLocalCountOfflineAndRefreshes() {
        BillingServer.stop()
        val main = openMain()
        assertEquals("GRÁTIS", main.textOf(R.id.txtPlanBadge))
        assertEquals("Usos restantes hoje: 3 de 3", main.textOf(R.id.txtPlanDetail))

        VoiceSwapBilling.tryUse(main)
        main.click(R.id.btnRefresh)
        assertEquals("Usos restantes hoje: 2 de 3", main.textOf(R.id.txtPlanDetail))
    }

    @Test
    fun openingShowsTheForcedUpdateAndTheNotices() {
        BillingServer.setAppConfig(true, false, 1, "Nova versão disponível.", "https://app-share.example/nova", "Versão antiga bloqueada.")
        BillingServer.addNotice("1", "Manutenção", "O servidor para às 23h.", "info")
        openMain()

        val dialogs = ShadowDialog.getShownDialogs().associateBy { it.textOf(androidx.appcompat.R.id.alertTitle) }
        val update = dialogs.getValue("Atualização necessária") as AlertDialog
        assertEquals("Nova versão disponível.\n\nVersão antiga bloqueada.", update.textOf(android.R.id.message))
        assertFalse(shadowOf(update).isCancelable)
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(update.isShowing)
        val view = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://app-share.example/nova", view.dataString)

        assertEquals("O servidor para às 23h.", dialogs.getValue("Manutenção").textOf(android.R.id.message))
    }

    private fun opus(dir: File, name: String, modified: Long, bytes: String) = File(dir, name).apply {
        dir.mkdirs()
        writeText(bytes)
        setLastModified(modified)
    }

    @Test
    fun swapReplacesTheNewestVoiceNoteUntilTheFreeUsesAreOver() {
        val main = openMain()
        main.click(R.id.btnSwap)
        assertEquals("Nenhum áudio .opus na pasta Download.", main.textOf(R.id.statusText))

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        opus(downloads, "velho.opus", 1_000_000, "velho")
        opus(downloads, "novo.opus", 2_000_000, "novo")
        val notes = File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes/202650")
        val older = opus(notes, "PTT-1.opus", 1_000_000, "voz 1")
        val newest = opus(notes, "PTT-2.opus", 2_000_000, "voz 2")

        main.click(R.id.btnSwap)
        assertEquals("Áudio substituído: PTT-2.opus", main.textOf(R.id.statusText))
        assertEquals("novo", newest.readText())
        assertEquals("voz 1", older.readText())
        waitUntil { main.textOf(R.id.txtPlanDetail) == "Usos restantes hoje: 2 de 3" }

        main.click(R.id.btnSwap)
        main.click(R.id.btnSwap)
        main.click(R.id.btnSwap)
        assertTrue(main.textOf(R.id.statusText).startsWith("Seus usos grátis de hoje acabaram"))
    }

    @Test
    fun pixIsCreatedCopiedAndVerified() {
        val main = openMain()
        main.click(R.id.btnVerificarPix)
        assertEquals("Escolha um plano para gerar o PIX primeiro.", main.textOf(R.id.txtPixInfo))

        main.click(R.id.btnPlanoMensal)
        assertNotNull(main.findViewById<ImageView>(R.id.imgQrPix)?.drawable)
        assertTrue(main.textOf(R.id.txtPixInfo).startsWith("R$ 9,90 · "))
        main.click(R.id.btnCopiarPix)
        val clipboard = main.getSystemService(ClipboardManager::class.java)!!
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith("000201"))

        main.click(R.id.btnVerificarPix)
        assertEquals("GRÁTIS", main.textOf(R.id.txtPlanBadge))
        BillingServer.markPaid("pay-1")
        main.click(R.id.btnVerificarPix)
        assertEquals("Pagamento confirmado! Premium ativo.", main.textOf(R.id.txtPixInfo))
        assertEquals("PREMIUM", main.textOf(R.id.txtPlanBadge))
    }

    @Test
    fun shareOpensTheShareSheetAndAddsOneUse() {
        val main = openMain()
        main.click(R.id.btnShare)
        val chooser = shadowOf(main).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(VoiceSwapBilling.APP_SHARE_URL))
        assertEquals("Obrigado por compartilhar! +1 uso grátis hoje.", main.textOf(R.id.statusText))
        assertEquals("Usos restantes hoje: 4 de 4", main.textOf(R.id.txtPlanDetail))
    }
}

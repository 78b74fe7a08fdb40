package com.norrerix.fabivoiceswap

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var txtPlanBadge: TextView
    private lateinit var txtPlanDetail: TextView
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var imgQrPix: ImageView
    private lateinit var txtPixInfo: TextView

    // Network calls still running; progressBar shows while any is.
    private var running = 0
    private var lastPix: VoiceSwapBilling.PixResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        txtPlanBadge = findViewById(R.id.txtPlanBadge)!!
        txtPlanDetail = findViewById(R.id.txtPlanDetail)!!
        statusText = findViewById(R.id.statusText)!!
        progressBar = findViewById(R.id.progressBar)!!
        imgQrPix = findViewById(R.id.imgQrPix)!!
        txtPixInfo = findViewById(R.id.txtPixInfo)!!

        findViewById<Button>(R.id.btnRefresh)?.setOnClickListener { refreshStatus() }
        findViewById<Button>(R.id.btnSwap)?.setOnClickListener { swapVoiceNote() }
        findViewById<Button>(R.id.btnPlanoMensal)?.setOnClickListener { createPix("mensal") }
        findViewById<Button>(R.id.btnPlanoTrimestral)?.setOnClickListener { createPix("trimestral") }
        findViewById<Button>(R.id.btnPlanoAnual)?.setOnClickListener { createPix("anual") }
        findViewById<Button>(R.id.btnCopiarPix)?.setOnClickListener { copyPix() }
        findViewById<Button>(R.id.btnVerificarPix)?.setOnClickListener { verifyPix() }
        findViewById<Button>(R.id.btnShare)?.setOnClickListener { share() }

        refreshStatus()
        inBackground({ VoiceSwapBilling.fetchAppConfig(this) }) { config ->
            if (config.forceUpdate) showForcedUpdate(config)
        }
        inBackground({ VoiceSwapBilling.fetchNotices(this) }) { notices ->
            for (notice in notices) {
                AlertDialog.Builder(this)
                    .setTitle(notice.titulo)
                    .setMessage(notice.texto)
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }

    /** Runs [work] off the main thread, then [done] (or the error's text in [errorView]) on it. */
    private fun <T> inBackground(work: () -> T, errorView: TextView = statusText, done: (T) -> Unit) {
        running++
        progressBar.visibility = View.VISIBLE
        Thread {
            val result = runCatching(work)
            runOnUiThread {
                if (--running == 0) progressBar.visibility = View.GONE
                result.onSuccess(done).onFailure {
                    errorView.text = it.message ?: "Falha de conexão. Tente novamente."
                }
            }
        }.start()
    }

    private fun refreshStatus() {
        inBackground({ VoiceSwapBilling.status(this) }) { showStatus(it) }
    }

    private fun showStatus(st: VoiceSwapBilling.Status) {
        if (st.premium) {
            txtPlanBadge.text = "PREMIUM"
            txtPlanDetail.text = "Plano ${st.plano ?: "premium"} · válido até ${st.premiumAte ?: "-"}"
        } else {
            txtPlanBadge.text = "GRÁTIS"
            txtPlanDetail.text = "Usos restantes hoje: ${st.usosRestantes} de ${st.limiteGratis}"
        }
    }

    private fun showForcedUpdate(config: VoiceSwapBilling.AppConfig) {
        val message = if (config.blockReason.isEmpty()) config.updateMessage
        else config.updateMessage + "\n\n" + config.blockReason
        val dialog = AlertDialog.Builder(this)
            .setTitle("Atualização necessária")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Atualizar", null)
            .show()
        // Set after show() so that the button opens the link without closing the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(config.updateUrl)))
        }
    }

    private fun swapVoiceNote() {
        val source = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .listFiles { f -> f.isFile && f.name.endsWith(".opus") }
            ?.sortedWith(LatestDownloadOpusComparator())
            ?.lastOrNull()
        val voiceNotes = File(
            Environment.getExternalStorageDirectory(),
            "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes"
        )
        val target = voiceNotes.listFiles { f -> f.isDirectory }.orEmpty()
            .flatMap { it.listFiles { f -> f.isFile && f.name.endsWith(".opus") }.orEmpty().toList() }
            .sortedWith(VoiceCandidatesThenByNameComparator(VoiceCandidatesDescendingComparator()))
            .firstOrNull()

        if (source == null) {
            statusText.text = "Nenhum áudio .opus na pasta Download."
            return
        }
        if (target == null) {
            statusText.text = "Nenhuma nota de voz do WhatsApp encontrada. Grave um áudio no WhatsApp primeiro."
            return
        }

        inBackground({
            val (st, blocked) = VoiceSwapBilling.tryUse(this)
            if (!blocked) target.writeBytes(source.readBytes())
            Pair(st, blocked)
        }) { (st, blocked) ->
            if (blocked) {
                statusText.text = "Seus usos grátis de hoje acabaram. Escolha um plano abaixo para continuar."
                showStatus(st)
            } else {
                statusText.text = "Áudio substituído: ${target.name}"
                refreshStatus()
            }
        }
    }

    private fun createPix(plano: String) {
        inBackground({ VoiceSwapBilling.criarPix(this, plano) }, txtPixInfo) { pix ->
            lastPix = pix
            pix.qrImageBase64?.let {
                val png = Base64.decode(it, Base64.DEFAULT)
                imgQrPix.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.size))
            }
            txtPixInfo.text = String.format(Locale("pt", "BR"), "R$ %.2f · %s", pix.valor, pix.mensagem)
        }
    }

    /** The last PIX created, or null after asking for a plan first. */
    private fun lastPixOrAsk(): VoiceSwapBilling.PixResult? = lastPix.also {
        if (it == null) txtPixInfo.text = "Escolha um plano para gerar o PIX primeiro."
    }

    private fun copyPix() {
        val code = lastPixOrAsk()?.pixCopiaECola ?: return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("PIX", code))
        Toast.makeText(this, "PIX copia e cola copiado!", Toast.LENGTH_SHORT).show()
    }

    private fun verifyPix() {
        val pix = lastPixOrAsk() ?: return
        inBackground({ VoiceSwapBilling.verificarPagamento(this, pix.paymentId) }, txtPixInfo) { st ->
            showStatus(st)
            txtPixInfo.text = if (st.premium) "Pagamento confirmado! Premium ativo."
            else "Pagamento ainda não confirmado. Tente novamente em instantes."
        }
    }

    private fun share() {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Troque seus áudios do WhatsApp: ${VoiceSwapBilling.APP_SHARE_URL}")
        startActivity(Intent.createChooser(send, "Compartilhar"))

        inBackground({ VoiceSwapBilling.claimShare(this) }) { result ->
            statusText.text = result.mensagem
            showStatus(result.status)
        }
    }
}

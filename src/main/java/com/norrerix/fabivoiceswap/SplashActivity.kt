/*
 * Shows a splash screen with fade-in animations, checks for all-files storage access after a
 * delay, and then either opens MainActivity or asks for the permission. The check starts from a
 * handler post in onCreate. If access is missing, a dialog sends the user to the system settings
 * screen and sets flags that onResume reads when the user comes back. onResume then goes on if
 * access was granted, or closes the task after a toast. wentNext keeps MainActivity from being
 * started twice.
 */
package com.norrerix.fabivoiceswap

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    /**
     * Main-thread handler that owns every delayed post here, so onDestroy can cancel them all at
     * once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set just before settings opens; tells onResume that the user is returning from that screen.
     */
    private var waitingPermission = false
    private var askedOnce = false
    /**
     * Lets goMain start MainActivity at most once, even if both the delayed check and onResume
     * reach it.
     */
    private var wentNext = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Layout or view failures are swallowed so that the permission check below is still
        // scheduled.
        try {
            setContentView(R.layout.activity_splash)

            findViewById<ImageView>(R.id.splashLogo)?.run {
                alpha = 0f
                animate().alpha(1f).setDuration(500).start()
            }

            findViewById<TextView>(R.id.splashTagline)?.run {
                alpha = 0f
                animate().alpha(1f).setStartDelay(200).setDuration(400).start()
            }

            findViewById<TextView>(R.id.splashSub)?.run {
                alpha = 0f
                animate().alpha(1f).setStartDelay(350).setDuration(400).start()
            }

            findViewById<TextView>(R.id.splashLoading)?.run {
                text = "Verificando permissões…"
            }
        } catch (_: Exception) {
        }

        // 1400 ms outlasts the animations (the last one ends at 350 + 400 = 750 ms) before a
        // dialog may appear.
        handler.postDelayed({
            ensurePermissionOrExit()
        }, 1400)
    }

    override fun onResume() {
        super.onResume()

        // Only relevant when returning from the system settings screen
        if (!waitingPermission) return

        if (hasAllFilesAccess()) {
            waitingPermission = false
            goMain()
        } else {
            if (askedOnce) {
                Toast.makeText(
                    this,
                    "Sem permissão de arquivos o ZapAudio não funciona.\nFechando o app…",
                    Toast.LENGTH_LONG
                ).show()

                // The 900 ms delay lets the toast show before finishAffinity closes every activity
                // in the task.
                handler.postDelayed({
                    finishAffinity()
                }, 900)
            }
        }
    }

    private fun hasAllFilesAccess(): Boolean {
        // Below Android 11 (R) there is no all-files permission to check, so access counts as
        // granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            true
        }
    }

    private fun ensurePermissionOrExit() {
        // The delayed post can run after the activity is closing or has already moved on, so it
        // stops here.
        if (isFinishing || wentNext) return

        if (hasAllFilesAccess()) {
            goMain()
            return
        }

        showPermissionDialog()
    }

    private fun showPermissionDialog() {
        if (isFinishing) return

        try {
            AlertDialog.Builder(this)
                .setTitle("Permissão necessária")
                .setMessage(
                    "O ZapAudio MOD precisa acessar a pasta de áudios do WhatsApp para substituir o arquivo.\n\n" +
                            "Na próxima tela, ative:\n" +
                            "• Permitir gerenciamento de todos os arquivos\n\n" +
                            "Se não autorizar, o app será fechado."
                )
                .setCancelable(false)
                .setPositiveButton("Permitir") { _, _ ->
                    askedOnce = true
                    waitingPermission = true
                    openAllFilesSettings()
                }
                .setNegativeButton("Sair") { _, _ ->
                    finishAffinity()
                }
                .show()
        } catch (_: Exception) {
            // If the dialog cannot be shown, it goes straight to settings with the same flags the
            // Allow button sets.
            askedOnce = true
            waitingPermission = true
            openAllFilesSettings()
        }
    }

    private fun openAllFilesSettings() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                )
                // The package: URI opens this app's own settings page instead of the list of all
                // apps.
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            } else {
                goMain()
            }
        } catch (_: Exception) {
            // Fall back to the generic all-files settings screen
            try {
                // The generic screen lists every app, and the user has to find this one.
                startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            } catch (_: Exception) {
                Toast.makeText(
                    this,
                    "Abra Configurações e permita todos os arquivos.",
                    Toast.LENGTH_LONG
                ).show()

                // With no settings screen available, access cannot be granted, so the task is
                // closed.
                finishAffinity()
            }
        }
    }

    private fun goMain() {
        if (wentNext || isFinishing) return

        // The flags are set before startActivity, so a repeated call returns early even if
        // starting fails.
        wentNext = true
        waitingPermission = false

        try {
            startActivity(Intent(this, MainActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } catch (_: Exception) {
        }

        // Runs even when starting MainActivity threw, so the splash does not stay open.
        finish()
    }

    override fun onDestroy() {
        // Cancels the pending check and exit posts so that they cannot run on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}

/*
 * Tracks VoiceSwap free uses and premium state for one device, keeping a SharedPreferences cache
 * and syncing it with a billing server over JSON HTTP. Every request goes through http(), which
 * returns the parsed body with the status code stored under _http instead of throwing on error
 * codes. Callers check that code and fall back to the local cache on failure or exception. Free
 * uses are counted locally per calendar day (uses_day and uses_count plus a bonus_today counter),
 * while the premium flag, expiry and plan come from the server through cacheFromServer. Most
 * public calls finish by rebuilding a Status from the cache after their writes.
 */
package com.norrerix.fabivoiceswap

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * ZapAudioMod — cobrança do VoiceSwap no app.
 * Regras: grátis 3 usos/dia por deviceId; pagamento via PIX libera o premium.
 */
object VoiceSwapBilling {

    /**
     * Preference file and keys shared by every reader and writer below; KEY_USES_DAY holds the
     * yyyy-MM-dd date that KEY_USES_COUNT belongs to, so a count stamped with an earlier day reads
     * as zero.
     */
    private const val PREFS = "voiceswap_billing"
    private const val KEY_DEVICE = "device_id"
    private const val KEY_USES_DAY = "uses_day"
    private const val KEY_USES_COUNT = "uses_count"
    private const val KEY_PREMIUM = "premium"
    private const val KEY_PREMIUM_ATE = "premium_ate"
    private const val KEY_PLANO = "plano"

    /**
     * Free uses per day before any bonus; also the ceiling for clamping cached counts and the
     * default limit in parseStatus.
     */
    const val FREE_LIMIT = 3
    const val BASE_URL = "http://billing-server.example:4009"
    const val API_SECRET = "YOUR_API_SECRET"
    const val APP_SHARE_URL = "https://app-share.example/ZapAudioMod"

    /**
     * Billing snapshot built either from server JSON by parseStatus or from the cache by
     * localStatus; for local statuses raw only carries a source tag.
     */
    data class Status(
        val premium: Boolean,
        val podeUsar: Boolean,
        val usosHoje: Int,
        val usosRestantes: Int,
        val limiteGratis: Int,
        val premiumAte: String?,
        val plano: String?,
        val raw: JSONObject
    )

    /**
     * Result of creating a PIX charge; the copy-paste payload and QR image stay null unless
     * criarPix finds a server field that passes its checks.
     */
    data class PixResult(
        val paymentId: String,
        val pixCopiaECola: String?,
        /** PNG em base64 (sem data:image/...,) quando o servidor devolver qr_code_base64 */
        val qrImageBase64: String?,
        val valor: Double,
        val mensagem: String,
        val raw: JSONObject
    )

    /**
     * Outcome of claimShare; already means the bonus was claimed before, and status is the local
     * view after any credit was applied.
     */
    data class ShareResult(
        val ok: Boolean,
        val already: Boolean,
        val mensagem: String,
        val status: Status
    )

    /**
     * Returns a per-install id: the cached value if present, else ANDROID_ID, else a random UUID,
     * and persists it so later calls return the same string.
     */
    fun deviceId(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = p.getString(KEY_DEVICE, null)
        if (id.isNullOrBlank()) {
            id = try {
                Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (_: Exception) { null }
            // A blank id or that one fixed value is replaced by a random UUID, and the chosen id
            // is saved before returning.
            if (id.isNullOrBlank() || id == "9774d56d682e549c") {
                id = UUID.randomUUID().toString()
            }
            p.edit().putString(KEY_DEVICE, id).apply()
        }
        /**
         * Non-null here because every branch above leaves a non-blank value.
         */
        return id!!
    }

    /**
     * Uses the device's local date; the zero-padded yyyy-MM-dd form sorts lexically in date order,
     * which the string comparison in isLocalPremium relies on.
     */
    private fun today(): String {
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return f.format(Date())
    }

    private fun sp(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Usos consumidos hoje (cache local espelha o servidor após chamadas). */
    fun localUsedToday(ctx: Context): Int {
        val p = sp(ctx)
        // A count stamped with an older day is stale, so it reads as 0 without rewriting the
        // prefs.
        if ((p.getString(KEY_USES_DAY, "") ?: "") != today()) return 0
        // Clamped to 0..FREE_LIMIT, so a stored 5 reads as 3.
        return p.getInt(KEY_USES_COUNT, 0).coerceIn(0, FREE_LIMIT)
    }

    fun isLocalPremium(ctx: Context): Boolean {
        val p = sp(ctx)
        if (!p.getBoolean(KEY_PREMIUM, false)) return false
        // No stored expiry means premium with no end date; an expiry shorter than ten characters
        // or one that fails to parse also counts as valid.
        val ate = p.getString(KEY_PREMIUM_ATE, null) ?: return true
        return try {
            // Premium válido até o fim do dia de premiumAte (compara só a parte yyyy-MM-dd).
            if (ate.length >= 10) ate.substring(0, 10) >= today() else true
        } catch (_: Exception) { true }
    }

    fun localStatus(ctx: Context): Status {
        val premium = isLocalPremium(ctx)
        // Premium reports 999 remaining and falls back to the plan name premium when none is
        // cached.
        if (premium) {
            return Status(
                premium = true,
                podeUsar = true,
                usosHoje = 0,
                usosRestantes = 999,
                limiteGratis = FREE_LIMIT,
                premiumAte = sp(ctx).getString(KEY_PREMIUM_ATE, null),
                plano = sp(ctx).getString(KEY_PLANO, null) ?: "premium",
                raw = JSONObject().put("source", "local_premium")
            )
        }
        val used = localUsedToday(ctx)
        // bonus_today has no day of its own; it counts only when uses_day is today or has never
        // been written, otherwise it is ignored.
        val bonus = sp(ctx).getInt("bonus_today", 0).coerceAtLeast(0)
        val bonusDay = sp(ctx).getString("uses_day", "") ?: ""
        val effectiveBonus = if (bonusDay == today() || bonusDay.isEmpty()) bonus else 0
        // Example: a bonus of 1 with 2 uses today gives limite 4 and restantes 2; a count above
        // limite leaves restantes at 0.
        val limite = FREE_LIMIT + effectiveBonus
        val restantes = (limite - used).coerceAtLeast(0)
        return Status(
            premium = false,
            podeUsar = restantes > 0,
            usosHoje = used,
            usosRestantes = restantes,
            limiteGratis = limite,
            premiumAte = null,
            plano = null,
            raw = JSONObject().put("source", "local_free")
        )
    }

    /**
     * Consome 1 uso grátis localmente.
     * Retorna false se o limite do dia (com o bônus) já foi atingido.
     */
    fun consumeLocalUse(ctx: Context): Boolean {
        // Premium devices are never counted or blocked here.
        if (isLocalPremium(ctx)) return true
        val p = sp(ctx)
        val day = p.getString(KEY_USES_DAY, "") ?: ""
        // A count from a previous day restarts at 0 before the limit check.
        var used = if (day == today()) p.getInt(KEY_USES_COUNT, 0) else 0
        val bonus = p.getInt("bonus_today", 0).coerceAtLeast(0)
        // The bonus applies when the stored day is today or when no use has been counted yet for
        // today.
        val effectiveBonus = if ((p.getString(KEY_USES_DAY, "") ?: "") == today() || used == 0) bonus else 0
        val limite = FREE_LIMIT + effectiveBonus
        // Example: with no bonus, used 3 returns false and writes nothing; used 2 becomes 3 and
        // stamps today.
        if (used >= limite) return false
        used++
        p.edit().putString(KEY_USES_DAY, today()).putInt(KEY_USES_COUNT, used).apply()
        return true
    }

    /**
     * Copies the server's premium flag into the cache; a null expiry or plan leaves the previously
     * cached value in place.
     */
    fun cacheFromServer(ctx: Context, st: Status) {
        val e = sp(ctx).edit()
        e.putBoolean(KEY_PREMIUM, st.premium)
        if (st.premiumAte != null) e.putString(KEY_PREMIUM_ATE, st.premiumAte)
        if (st.plano != null) e.putString(KEY_PLANO, st.plano)
        if (!st.premium) {
            // Sincroniza pelo MAIOR uso — server e cache local (preserva o uso grátis feito offline).
            val merged = maxOf(localUsedToday(ctx), st.usosHoje.coerceAtLeast(0))
            e.putString(KEY_USES_DAY, today())
            // The merged count is clamped, so local 2 and server 5 store 3.
            e.putInt(KEY_USES_COUNT, merged.coerceIn(0, FREE_LIMIT))
        }
        e.apply()
    }

    /**
     * Sends one JSON request with the secret and device-id headers and returns the response body,
     * adding _http with the status code, or -1 when no code could be read.
     */
    private fun http(
        method: String,
        path: String,
        deviceId: String,
        body: JSONObject? = null,
        timeoutConnect: Int = 4_000,
        timeoutRead: Int = 6_000
    ): JSONObject {
        // Trailing slashes on BASE_URL are trimmed so they don't double the leading slash of path.
        val full = BASE_URL.trimEnd('/') + path
        val url = URL(full)
        // Failures while opening the connection or writing the body are not caught here and reach
        // the caller.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = timeoutConnect
            readTimeout = timeoutRead
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Voice-Secret", API_SECRET)
            setRequestProperty("X-Device-Id", deviceId)
            doInput = true
            if (body != null) doOutput = true
        }
        // The body is written before responseCode is read, which is the call that completes the
        // exchange.
        if (body != null) {
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
        }
        val code = try { conn.responseCode } catch (_: Exception) { -1 }
        val stream = try {
            // Non-2xx replies are read from errorStream, or from inputStream when errorStream is
            // null; any read failure gives null and then an empty object.
            if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
        } catch (_: Exception) { null }
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
        // A body that is not a JSON object is kept under error, so callers can still read it with
        // optString.
        val json = try { JSONObject(text) } catch (_: Exception) { JSONObject().put("error", text) }
        json.put("_http", code)
        return json
    }

    // ─── Status ─────────────────────────────────────────

    fun status(ctx: Context): Status {
        // Premium no cache: confirma com o server; sem resposta válida, vale o cache.
        if (isLocalPremium(ctx)) {
            // A 2xx reply refreshes the cache; if it says not premium, this call still returns
            // premium-flagged local values, but the cached flag is now cleared for later calls.
            try {
                val d = deviceId(ctx)
                val json = http("GET", "/api/voiceswap/status?deviceId=$d", d)
                val code = json.optInt("_http", 0)
                if (code in 200..299) {
                    val st = parseStatus(json)
                    cacheFromServer(ctx, st)
                    return if (st.premium) st
                    else localStatus(ctx).copy(premium = true, podeUsar = true, usosRestantes = 999)
                }
            } catch (_: Exception) {
            }
            return localStatus(ctx) // premium válido pelo cache
        }
        // Free path: any exception or non-2xx reply falls back to localStatus.
        return try {
            val d = deviceId(ctx)
            val json = http("GET", "/api/voiceswap/status?deviceId=$d", d)
            val code = json.optInt("_http", 0)
            if (code !in 200..299) return localStatus(ctx)
            val st = parseStatus(json)
            cacheFromServer(ctx, st)
            // Grátis: o saldo exibido vem do cache local (já mesclado com o server).
            val loc = localStatus(ctx)
            if (st.premium) st
            else loc.copy(podeUsar = loc.podeUsar, usosHoje = loc.usosHoje, usosRestantes = loc.usosRestantes)
        } catch (_: Exception) {
            localStatus(ctx)
        }
    }

    // ─── Uso ────────────────────────────────────────────

    /**
     * Chame antes de converter áudio.
     * @return Pair(status, bloqueado) — se bloqueado, não converta e mostre paywall.
     * Contagem do grátis é LOCAL (cache do cliente): incrementa ANTES da conversão e o bloqueio
     * vem do cache; se o servidor recusar por limite, o cache é marcado como esgotado.
     */
    fun tryUse(ctx: Context): Pair<Status, Boolean> {
        // Premium: avisa o server do uso (não incrementa localmente).
        if (isLocalPremium(ctx)) {
            // The premium use report's reply and errors are ignored, though the call still waits
            // up to the http timeouts.
            try {
                val d = deviceId(ctx)
                val body = JSONObject().put("deviceId", d)
                http("POST", "/api/voiceswap/use", d, body)
            } catch (_: Exception) {
            }
            return Pair(localStatus(ctx), false) // premium válido = ilimitado
        }
        // Grátis: bloqueia pelo cache (sem rede) e incrementa LOCAL ANTES de converter.
        if (!localStatus(ctx).podeUsar) return Pair(localStatus(ctx), true)
        return try {
            val d = deviceId(ctx)
            val body = JSONObject().put("deviceId", d)
            val json = http("POST", "/api/voiceswap/use", d, body)
            val code = json.optInt("_http", 0)
            // A 402 or limit_reached error pins today's count at FREE_LIMIT, which blocks further
            // free use today unless a bonus raises the limit.
            if (code == 402 || json.optString("error") == "limit_reached") {
                // Server bloqueou → zera o saldo local (mantém o bloqueio).
                sp(ctx).edit().putString(KEY_USES_DAY, today()).putInt(KEY_USES_COUNT, FREE_LIMIT).apply()
                return Pair(localStatus(ctx), true)
            }
            // The local count goes up only after the server answered without a limit refusal;
            // false means the local limit was reached.
            if (!consumeLocalUse(ctx)) return Pair(localStatus(ctx), true)
            // A 2xx reply updates the cache only when it reports premium, which unlocks later
            // calls.
            if (code in 200..299) {
                val st = parseStatus(json)
                if (st.premium) cacheFromServer(ctx, st)
            }
            Pair(localStatus(ctx), false)
        } catch (_: Exception) {
            // Server inacessível: conta só no local. Bloqueia se já bateu o limite.
            if (!consumeLocalUse(ctx)) Pair(localStatus(ctx), true) else Pair(localStatus(ctx), false)
        }
    }

    // ─── PIX ────────────────────────────────────────────

    fun criarPix(ctx: Context, plano: String = "mensal"): PixResult {
        // Unlike the other calls, network errors escape, and a non-2xx reply becomes a
        // RuntimeException carrying the server's error text or a default message.
        val d = deviceId(ctx)
        val body = JSONObject().put("deviceId", d).put("plano", plano)
        val json = http("POST", "/api/voiceswap/criar-pix", d, body)
        val code = json.optInt("_http", 0)
        if (code !in 200..299) {
            val err = json.optString("error", "Falha ao criar PIX")
            throw RuntimeException(err)
        }
        // Copia-e-cola: primeiro campo que pareça payload PIX (EMV "000201…" ou BR.GOV.BCB.PIX) e não imagem.
        // Imagem: qr_code_base64 (na raiz ou em transaction_data), sem o prefixo data:...base64,.
        val pixCopiaECola = listOf(
            json.optString("qr_code", null),
            json.optJSONObject("point_of_interaction")?.optJSONObject("transaction_data")?.optString("qr_code", null),
            json.optString("pix_copia_cola", null)
        ).firstOrNull { !it.isNullOrBlank() && isPixPayload(it) && !looksLikeBase64Image(it) }?.trim()

        // The first non-blank base64 field wins, root before transaction_data.
        val qrBase64 = listOf(
            json.optString("qr_code_base64", null),
            json.optJSONObject("point_of_interaction")?.optJSONObject("transaction_data")?.optString("qr_code_base64", null)
        ).firstOrNull { !it.isNullOrBlank() }?.trim()?.let { stripDataUrl(it) }

        val pid = json.optString("paymentId")
        // A missing valor defaults to 9.90 and a missing paymentId to an empty string.
        val valor = json.optDouble("valor", 9.90)
        val msg = json.optString("mensagem", "Pague o PIX")
        return PixResult(pid, pixCopiaECola, qrBase64, valor, msg, json)
    }

    /**
     * Network errors propagate; an error reply is still parsed, giving non-premium defaults whose
     * usosHoje of 0 cannot lower the cached count because of the max merge.
     */
    fun verificarPagamento(ctx: Context, paymentId: String): Status {
        val d = deviceId(ctx)
        val body = JSONObject().put("deviceId", d).put("paymentId", paymentId)
        val json = http("POST", "/api/voiceswap/verificar-pagamento", d, body)
        val st = parseStatus(json)
        cacheFromServer(ctx, st)
        return if (st.premium) st else localStatus(ctx)
    }

    // ─── Compartilhar (+1 crédito) ──────────────────────

    fun claimShare(ctx: Context): ShareResult {
        // Bônus de compartilhar:
        //  • server OK → confia na resposta (ok/already);
        //  • server/rede falhou → fallback LOCAL (1×/dia).
        return try {
            val d = deviceId(ctx)
            val body = JSONObject().put("deviceId", d)
            val json = http("POST", "/api/voiceswap/share", d, body)
            val st = parseStatus(json)
            cacheFromServer(ctx, st)
            val ok = json.optBoolean("ok", false)
            val already = json.optBoolean("already", false)
            val msg = json.optString("mensagem", "Compartilhado")
            // Reflete o +1 também no cache LOCAL pra o saldo atualizar na tela na hora.
            if (ok && !already) {
                val p = sp(ctx)
                val day = today()
                // Se já converteu hoje (usos gastos): "devolve" 1 uso → 1 restante a mais.
                // Se ainda não converteu: +1 no bônus do dia (localStatus já soma).
                val usados = localUsedToday(ctx)
                if (usados > 0) {
                    // Stamps today so the reduced count isn't dropped as stale.
                    p.edit().putString(KEY_USES_DAY, day).putInt(KEY_USES_COUNT, (usados - 1).coerceAtLeast(0)).apply()
                } else {
                    p.edit().putInt("bonus_today", p.getInt("bonus_today", 0) + 1).apply()
                }
            }
            // When ok is false or already is true, the cache changes only through cacheFromServer
            // above.
            return ShareResult(ok, already, msg, localStatus(ctx))
        } catch (_: Exception) {
            // share_day guards only this offline path; the server path never writes it.
            val p = sp(ctx)
            if (p.getString("share_day", "") == today()) {
                return ShareResult(true, true, "Você já resgatou o bônus de compartilhar hoje.", localStatus(ctx))
            }
            // Fallback LOCAL: marca o dia e devolve 1 uso (ou +1 no bônus do dia).
            p.edit().putString("share_day", today()).apply()
            val usados = localUsedToday(ctx)
            if (usados > 0) {
                p.edit().putString(KEY_USES_DAY, today()).putInt(KEY_USES_COUNT, (usados - 1).coerceAtLeast(0)).apply()
            } else if (!isLocalPremium(ctx)) {
                p.edit().putInt("bonus_today", p.getInt("bonus_today", 0) + 1).apply()
            }
            return ShareResult(true, false, "Obrigado por compartilhar! +1 uso grátis hoje.", localStatus(ctx))
        }
    }

    // ─── Versão / avisos ────────────────────────────────

    /** Snapshot da checagem de versão — o cliente aplica as regras (versionCode + flag do server). */
    data class AppConfig(
        val forceUpdate: Boolean,
        val serverForceFlag: Boolean,
        val minVersionCode: Int,
        val updateMessage: String,
        val updateUrl: String,
        val blockReason: String,
        val clientVersionCode: Int,
        val httpOk: Boolean
    )

    data class Notice(val id: String, val titulo: String, val texto: String, val tipo: String)

    /**
     * Uses longVersionCode truncated to Int on API 28+ and the deprecated field before that;
     * returns 0 if the lookup fails.
     */
    fun appVersionCode(ctx: Context): Int {
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
        } catch (_: Exception) { 0 }
    }

    fun fetchAppConfig(ctx: Context): AppConfig {
        val client = appVersionCode(ctx)
        return try {
            val d = deviceId(ctx)
            // Longer timeouts than the 4 s connect and 6 s read defaults.
            val json = http("GET", "/api/voiceswap/app-config?versionCode=$client", d, null, 8_000, 10_000)
            val code = json.optInt("_http", 0)
            // A non-2xx reply still builds a config from the defaults, with httpOk false; only
            // exceptions reach the catch branch.
            val ok = code in 200..299
            // Example: flag on, client 10 and minimum 12 forces an update; an unknown client
            // version of 0 is forced only through forceUpdate.
            val serverFlag = json.optBoolean("serverForceFlag", false)
            val minv = json.optInt("minVersionCode", 1)
            // Força se o server mandar, ou se a flag do server estiver ligada e o app abaixo do mínimo.
            val forceFinal = json.optBoolean("forceUpdate", false) ||
                (serverFlag && client > 0 && client < minv)
            AppConfig(
                forceUpdate = forceFinal,
                serverForceFlag = serverFlag,
                minVersionCode = minv,
                updateMessage = json.optString("updateMessage", "Atualize o app para continuar."),
                updateUrl = json.optString("updateUrl", APP_SHARE_URL),
                blockReason = json.optString("blockReason", ""),
                clientVersionCode = client,
                httpOk = ok
            )
        } catch (_: Exception) {
            // Sem rede/erro: NÃO força, não bloqueia.
            AppConfig(false, false, 1, "", APP_SHARE_URL, "", client, false)
        }
    }

    fun fetchNotices(ctx: Context): List<Notice> {
        return try {
            val d = deviceId(ctx)
            val json = http("GET", "/api/voiceswap/notices", d)
            // Without a notices array the list is empty; entries that are not objects are skipped.
            val arr = json.optJSONArray("notices") ?: return emptyList()
            val out = ArrayList<Notice>()
            for (i in 0 until arr.length()) {
                // Missing fields default to an empty id, the title Aviso, empty text and type
                // info.
                val it = arr.optJSONObject(i) ?: continue
                out.add(Notice(it.optString("id", ""), it.optString("titulo", "Aviso"),
                    it.optString("texto", ""), it.optString("tipo", "info")))
            }
            out
        } catch (_: Exception) { emptyList() }
    }

    // ─── Parse ──────────────────────────────────────────

    private fun parseStatus(json: JSONObject): Status {
        // Missing fields fall back to a free state that still allows use, with 0 used and
        // FREE_LIMIT remaining; a JSON null for premiumAte or plano becomes Kotlin null.
        return Status(
            premium = json.optBoolean("premium", false),
            podeUsar = json.optBoolean("podeUsar", true),
            usosHoje = json.optInt("usosHoje", 0),
            usosRestantes = json.optInt("usosRestantes", FREE_LIMIT),
            limiteGratis = json.optInt("limiteGratis", FREE_LIMIT),
            premiumAte = if (json.isNull("premiumAte")) null else json.optString("premiumAte", null),
            plano = if (json.isNull("plano")) null else json.optString("plano", null),
            raw = json
        )
    }

    /**
     * A copy-paste payload is accepted when it starts with 000201 or contains the BR.GOV.BCB.PIX
     * marker.
     */
    private fun isPixPayload(s: String): Boolean =
        s.startsWith("000201") || s.contains("BR.GOV.BCB.PIX")

    /**
     * Strings with either prefix are treated as image data and rejected as copy-paste payloads.
     */
    private fun looksLikeBase64Image(s: String): Boolean =
        s.startsWith("iVBOR") || s.startsWith("data:image")

    /**
     * Keeps the text after base64, (seven characters), or the whole string when that marker is
     * absent.
     */
    private fun stripDataUrl(s: String): String {
        val idx = s.indexOf("base64,")
        return if (idx >= 0) s.substring(idx + 7) else s
    }
}

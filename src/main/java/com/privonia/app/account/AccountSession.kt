/*
 * Keeps a single end-user account session in a process-wide singleton. The token and account
 * fields are stored in private shared preferences and published through a StateFlow. init restores
 * the stored state and starts refresh, which asks the server about the session and then updates
 * the account, clears it on 401/403, or falls back to offlineCheck. While something plays,
 * onPlayback runs a coroutine loop that posts a heartbeat each minute: a 200 updates the account,
 * 401/403 stops playback and clears it, and 409 stops playback and sets the interruption flow.
 * init must run first, because every preferences access goes through ctx.
 */
package com.privonia.app.account

import android.content.Context
import android.os.Build
import android.util.Log
import com.privonia.app.R
import com.privonia.app.ui.common.isTvDevice
import com.privonia.domain.i18n.AppLanguage
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * End-user account login against the panel's /app API.
 *
 * login → session check → heartbeat every 60 s while playing. HTTP 409 from
 * the heartbeat stops playback and raises an [interruption].
 *
 * Failure policy: a DEFINITIVE denial (401/403) logs out immediately.
 * A NETWORK failure never logs out: only after 7 continuous days without any
 * successful check does it end the session (kept across restarts via the
 * stored last-confirmed timestamp).
 */
object AccountSession {

    const val BASE_URL = "https://api.service.example/app"
    private const val CLIENT = "EpicTV"
    private const val BEAT_MS = 60_000L
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The L on the first factor
     * keeps the product in Long arithmetic.
     */
    private const val OFFLINE_GRACE_MS = 7L * 24 * 60 * 60 * 1_000L
    private const val TAG = "Account"

    /**
     * Snapshot of the account as stored in preferences; readAccount builds it. Data-class equality
     * compares the stored fields, and beat relies on that to skip emitting an unchanged account.
     */
    data class Account(
        val username: String,
        val expDate: Long?,
        val maxConnections: Int,
        val adult: Boolean,
        val referralCode: String = "",
        val referrals: Int = 0,
    )

    /**
     * Loading is only the initial value until init picks Active or LoggedOut. LoggedOut carries a
     * message after a forced sign-out, and null after a user logout or a fresh start.
     */
    sealed interface State {
        data object Loading : State
        data class LoggedOut(val message: String? = null) : State
        data class Active(val account: Account) : State
    }

    sealed interface LoginResult {
        data object Ok : LoginResult
        data class Error(val message: String) : LoginResult
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state = _state.asStateFlow()

    /** Set when the heartbeat gets a 409 conflict. */
    private val _interruption = MutableStateFlow<Interruption?>(null)
    val interruption = _interruption.asStateFlow()

    data class Interruption(val message: String)

    /**
     * SupervisorJob keeps one failed coroutine (heartbeat loop, refresh, stop call) from
     * cancelling the others. The IO dispatcher is used because exec blocks on the network.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var beatJob: Job? = null

    private lateinit var ctx: Context
    /**
     * Volatile because onPlayback writes these from the caller's thread while beat reads them on
     * an IO coroutine.
     */
    @Volatile private var currentTitle: String? = null
    @Volatile private var currentKind: String = "live"

    /**
     * callTimeout caps a whole call at 90 s, so a stalled heartbeat or session check eventually
     * throws and is handled as a network failure.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(75, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()

    fun init(context: Context) {
        // Repeat calls are ignored, so the first context wins. Only the application context is
        // kept, so no Activity is held.
        if (::ctx.isInitialized) return
        ctx = context.applicationContext
        val p = prefs()
        val token = p.getString(KEY_TOKEN, null)
        val user = p.getString(KEY_USERNAME, null)
        // A stored account shows as Active at once, before the server confirms it, so a saved
        // login works offline. This needs both a token and a username.
        _state.value = if (token != null && user != null) State.Active(readAccount()) else State.LoggedOut()
        // A token without a username still triggers a server check, and a 200 from that check
        // writes the username back.
        if (token != null) refresh()
    }

    // ── Credentials / device identity ──────────────────────────────────────

    internal fun deviceId(): String {
        val p = prefs()
        // The id is generated once and persisted. clear never removes KEY_DEVICE_ID, so the same
        // id is reused after logout and on later logins.
        return p.getString(KEY_DEVICE_ID, null) ?: run {
            val id = UUID.randomUUID().toString()
            p.edit().putString(KEY_DEVICE_ID, id).apply()
            id
        }
    }

    internal fun deviceName(): String {
        val tv = isTvDevice(ctx)
        val make = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
        val model = Build.MODEL.orEmpty()
        // Avoids repeating the maker, case-insensitively: make "Foo" with model "X1" gives "Foo
        // X1", while model "foo X1" stays "foo X1".
        val full = when {
            model.startsWith(make, ignoreCase = true) -> model
            else -> "$make $model"
        }
        // Trimmed and capped at 40 characters. The "TV " prefix on TV devices counts toward that
        // limit.
        return (if (tv) "TV $full" else full).trim().take(40)
    }

    internal fun readAccount(): Account {
        val p = prefs()
        return Account(
            username = p.getString(KEY_USERNAME, "").orEmpty(),
            expDate = p.getLong(KEY_EXP, 0).takeIf { it > 0 },
            maxConnections = p.getInt(KEY_MAX_CONN, 1),
            adult = p.getBoolean(KEY_ADULT, false),
            referralCode = p.getString(KEY_REF_CODE, "").orEmpty(),
            referrals = p.getInt(KEY_REFERRALS, 0),
        )
    }

    /**
     * A null token keeps the stored one, so session and heartbeat responses update the profile
     * fields without replacing the credential. Every save also stamps KEY_CHECKED_AT, which
     * restarts the offline grace window.
     */
    internal fun saveAccount(user: JSONObject, token: String? = null) {
        prefs().edit().apply {
            token?.let { putString(KEY_TOKEN, it) }
            putString(KEY_USERNAME, user.optString("username"))
            putLong(KEY_EXP, if (user.isNull("exp_date")) 0L else user.optLong("exp_date"))
            putInt(KEY_MAX_CONN, user.optInt("max_connections", 1))
            putBoolean(KEY_ADULT, user.optBoolean("adult"))
            putString(KEY_REF_CODE, user.optString("referral_code"))
            putInt(KEY_REFERRALS, user.optInt("referrals", 0))
            putLong(KEY_CHECKED_AT, System.currentTimeMillis())
            apply()
        }
    }

    /**
     * Stops the heartbeat without posting /stop, because the token is being dropped or was already
     * rejected. The device id is kept.
     */
    internal fun clear(message: String?) {
        stopBeats(sendStop = false)
        prefs().edit()
            .remove(KEY_TOKEN).remove(KEY_USERNAME).remove(KEY_EXP)
            .remove(KEY_MAX_CONN).remove(KEY_ADULT).remove(KEY_CHECKED_AT)
            .remove(KEY_REF_CODE).remove(KEY_REFERRALS)
            .apply()
        _state.value = State.LoggedOut(message)
    }

    // ── API ────────────────────────────────────────────────────────────────

    suspend fun login(username: String, password: String): LoginResult {
        return withContext(Dispatchers.IO) {
            // The username is trimmed and lowercased; the password is only trimmed.
            val body = JSONObject()
                .put("username", username.trim().lowercase())
                .put("password", password.trim())
                .put("device_id", deviceId())
                .put("device_name", deviceName())
                .put("client", CLIENT)
            try {
                val res = post("/login", body, token = null)
                // For a non-200 status, reasonText turns a known reason code into localized text.
                // Otherwise it uses the server's error field, and if that is blank, the generic
                // network message.
                when (res.code) {
                    200 -> {
                        val u = res.json.getJSONObject("user")
                        // getJSONObject and getString throw if a 200 body lacks user or
                        // access_token. That lands in the catch below and is reported as a network
                        // error.
                        saveAccount(u, token = res.json.getString("access_token"))
                        _state.value = State.Active(readAccount())
                        LoginResult.Ok
                    }
                    // Any other status: surface the server's verdict.
                    else -> LoginResult.Error(
                        reasonText(res.json.optString("reason"), res.json.optString("error"))
                    )
                }
            } catch (e: Exception) {
                Log.w(TAG, "login: $e")
                LoginResult.Error(AppLanguage.str(R.string.account_err_network))
            }
        }
    }

    fun logout() {
        val tok = prefs().getString(KEY_TOKEN, null)
        // /stop is sent only while a heartbeat job exists. The token is read before clear removes
        // it.
        if (tok != null && beatJob != null) {
            // Best-effort: free the streaming slot right away.
            scope.launch {
                runCatching { post("/stop", JSONObject().put("device_id", deviceId()), tok) }
            }
        }
        clear(null)
    }

    /** Validate the session with the server. */
    fun refresh() {
        if (!::ctx.isInitialized) return
        val tok = prefs().getString(KEY_TOKEN, null) ?: return
        // Drops overlapping calls so only one session check is in flight. checking is reset in
        // finally whatever the outcome.
        if (checking) return
        checking = true
        scope.launch {
            try {
                val res = get("/session", tok)
                when (res.code) {
                    200 -> {
                        saveAccount(res.json.getJSONObject("user"))
                        _state.value = State.Active(readAccount())
                    }
                    // Only a definitive denial signs the user out. Any other status, such as 500,
                    // goes to offlineCheck and keeps the session.
                    401, 403 -> clear(
                        reasonText(res.json.optString("reason"), res.json.optString("error"))
                    )
                    else -> offlineCheck()
                }
            } catch (e: Exception) {
                Log.w(TAG, "session: $e")
                offlineCheck()
            } finally {
                checking = false
            }
        }
    }

    internal var checking = false

    internal fun offlineCheck() {
        val p = prefs()
        val last = p.getLong(KEY_CHECKED_AT, 0)
        // A timestamp of 0 never expires the session. Example: a last confirmation 8 days ago is
        // 691,200,000 ms, above the 604,800,000 ms grace, so the session ends.
        if (last > 0 && System.currentTimeMillis() - last > OFFLINE_GRACE_MS) {
            clear(AppLanguage.str(R.string.account_err_offline_long))
        }
        // Within grace: stay logged in.
    }

    // ── Heartbeat ──────────────────────────────────────────────────────────

    /**
     * Call with the title currently playing (or null to stop).
     * Starts a 60 s heartbeat loop that stops the player on 409 and signs the
     * user out on 401/403.
     */
    fun onPlayback(title: String?, kind: String, stopPlayback: () -> Unit) {
        if (!::ctx.isInitialized) return
        if (prefs().getString(KEY_TOKEN, null) == null) return
        if (title == null) {
            stopBeats(sendStop = true)
            return
        }
        // The same title with a running loop is a no-op, so repeated calls don't reset the
        // one-minute timer and a new kind is not picked up. A different title cancels the old loop
        // and starts a new one.
        if (beatJob?.isActive == true && currentTitle == title) return
        currentTitle = title
        currentKind = kind
        beatJob?.cancel()
        beatJob = scope.launch {
            // The first beat goes out immediately and then once every BEAT_MS. A false result from
            // beat ends the loop.
            while (isActive) {
                if (!beat(stopPlayback)) break
                delay(BEAT_MS)
            }
        }
    }

    private fun stopBeats(sendStop: Boolean) {
        // If no loop is running, nothing happens, so a null title sends no /stop.
        val job = beatJob ?: return
        job.cancel()
        beatJob = null
        currentTitle = null
        val tok = prefs().getString(KEY_TOKEN, null)
        if (sendStop && tok != null) {
            scope.launch {
                runCatching { post("/stop", JSONObject().put("device_id", deviceId()), tok) }
            }
        }
    }

    /** @return true to keep looping, false to stop (logout / takeover / invalid). */
    internal suspend fun beat(stopPlayback: () -> Unit): Boolean {
        // Once logout or clear has removed the token, the loop ends at its next turn.
        val tok = prefs().getString(KEY_TOKEN, null) ?: return false
        val body = JSONObject()
            .put("device_id", deviceId())
            .put("device_name", deviceName())
            .put("client", CLIENT)
            .put("kind", currentKind)
            .put("title", currentTitle.orEmpty())
        val res = try {
            post("/heartbeat", body, tok)
        } catch (e: Exception) {
            Log.w(TAG, "heartbeat: $e")
            // Unlike refresh, an exception here does not call offlineCheck; the loop simply tries
            // again on the next beat.
            return true // transient: keep looping
        }
        return when {
            res.code == 200 -> {
                res.json.optJSONObject("user")?.let {
                    saveAccount(it)
                    val fresh = readAccount()
                    val cur = _state.value as? State.Active
                    // Emits only when the stored account changed, so collectors aren't woken every
                    // minute. When the state is not Active, cur is null and the state becomes
                    // Active.
                    if (cur?.account != fresh) _state.value = State.Active(fresh)
                }
                true
            }
            res.code == 401 || res.code == 403 -> {
                // stopPlayback runs on the main thread because it drives the player. The following
                // clear also cancels this loop's job through stopBeats.
                withContext(Dispatchers.Main) { stopPlayback() }
                clear(reasonText(res.json.optString("reason"), res.json.optString("error")))
                false
            }
            res.code == 409 -> {
                // Conflict: stop playback and report why.
                val msg = reasonText(res.json.optString("reason"), res.json.optString("error"))
                withContext(Dispatchers.Main) { stopPlayback() }
                _interruption.value = Interruption(msg)
                // Clearing the title lets a later onPlayback for the same title start a new loop.
                // The token stays, so the user remains signed in.
                currentTitle = null
                false
            }
            else -> true
        }
    }

    /**
     * Resets the flow to null so the same interruption is not reported again.
     */
    fun dismissInterruption() { _interruption.value = null }

    // ── HTTP ───────────────────────────────────────────────────────────────

    internal class Res(val code: Int, val json: JSONObject)

    internal fun post(path: String, body: JSONObject, token: String?): Res {
        val req = Request.Builder()
            .url("${baseUrl()}$path")
            .post(body.toString().toRequestBody(JSON))
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        return exec(req)
    }

    internal fun get(path: String, token: String): Res {
        val req = Request.Builder()
            .url("${baseUrl()}$path")
            .header("Authorization", "Bearer $token")
            .build()
        return exec(req)
    }

    /** The API address: the one saved in settings (account_endpoint), or [BASE_URL]. */
    private fun baseUrl(): String = ctx.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
        .getString("account_endpoint", null)?.takeIf { it.isNotBlank() } ?: BASE_URL

    /**
     * use reads the body fully and closes the response. A non-JSON or empty body becomes an empty
     * JSONObject, so optString calls return "" while getJSONObject still throws.
     */
    private fun exec(req: Request): Res = http.newCall(req).execute().use { r ->
        val body = r.body?.string().orEmpty()
        Res(r.code, runCatching { JSONObject(body) }.getOrDefault(JSONObject()))
    }

    /**
     * Unknown or empty reason codes fall back to the server's error text. A blank error text falls
     * back to the generic network message.
     */
    internal fun reasonText(reason: String, fallback: String): String = when (reason) {
        "bad_credentials" -> AppLanguage.str(R.string.account_err_bad_credentials)
        "disabled" -> AppLanguage.str(R.string.account_err_disabled)
        "expired" -> AppLanguage.str(R.string.account_err_expired)
        "deleted" -> AppLanguage.str(R.string.account_err_deleted)
        "password_changed" -> AppLanguage.str(R.string.account_err_password_changed)
        "limit" -> AppLanguage.str(R.string.account_err_limit)
        "kicked" -> AppLanguage.str(R.string.account_err_kicked)
        else -> fallback.ifBlank { AppLanguage.str(R.string.account_err_network) }
    }

    /**
     * Account data lives in its own preferences file, separate from the settings file that baseUrl
     * reads.
     */
    private fun prefs() = ctx.getSharedPreferences("epictv_account", Context.MODE_PRIVATE)

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private const val KEY_TOKEN = "token"
    private const val KEY_USERNAME = "username"
    private const val KEY_EXP = "exp_date"
    private const val KEY_MAX_CONN = "max_connections"
    private const val KEY_ADULT = "adult"
    private const val KEY_CHECKED_AT = "checked_at"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_REF_CODE = "referral_code"
    private const val KEY_REFERRALS = "referrals"
}

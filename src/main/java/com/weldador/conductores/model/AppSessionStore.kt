/*
 * Keeps a driver's session, route choices and per-route flags in one private SharedPreferences
 * file, and keeps the login pair as an AES-GCM encrypted JSON blob whose key sits in the Android
 * Keystore. Every write ends in commit(), so values are on disk when the method returns. Most
 * route-scoped entries store the route id beside the value and are returned only when the caller
 * passes that same positive id, so an entry left by another route reads as absent. The consume
 * methods remove a pending flag once it matches, so each flag is reported once. clearRoute drops
 * the route-scoped keys; clearAll empties the whole file.
 */
package com.weldador.conductores.model

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.time.LocalDate
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore
import org.json.JSONObject

class AppSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("portal_conductores_session", Context.MODE_PRIVATE)

    /**
     * Recomputed on every read instead of cached, so it follows whatever ServerAddress.resolve
     * returns at that moment.
     */
    val baseUrl: String
        get() = normalizeBaseUrl(ServerAddress.resolve("https://service.example/v1/public/"))

    /**
     * Blank input falls back to the default address, and a missing trailing slash is added, e.g. a
     * value ending in "v1" becomes one ending in "v1/", so relative paths resolve beneath it.
     */
    private fun normalizeBaseUrl(value: String): String {
        val cleaned = value.trim().ifBlank { "https://service.example/v1/public/" }
        return if (cleaned.endsWith("/")) cleaned else "$cleaned/"
    }

    /**
     * The login is stamped with today's local date for hasValidSessionToday. With a null
     * conductor, the old document and name are read before the edit is committed, so they are
     * kept.
     */
    fun saveSession(sessionId: String, conductor: ConductorDto?) {
        prefs.edit()
            .putString("session_id", sessionId)
            .putString("login_date", LocalDate.now().toString())
            .putString("conductor_doc", conductor?.documento ?: conductorDocumento)
            .putString("conductor_name", conductor?.nombre ?: getConductorNombre())
            .commit()
    }

    /**
     * A blank user or password returns early and leaves any earlier stored pair untouched; the
     * user is trimmed, the password is stored as given.
     */
    fun saveCredentials(usuario: String, clave: String) {
        val cleanUser = usuario.trim()
        if (cleanUser.isBlank() || clave.isBlank()) return

        runCatching {
            val payload = JSONObject()
                .put("usuario", cleanUser)
                .put("clave", clave)
                .toString()
                .toByteArray(Charsets.UTF_8)

            // Init without a parameter spec lets the cipher pick a fresh IV. That IV is read back
            // from cipher.iv and saved, because decryption cannot work without it.
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
            val encrypted = cipher.doFinal(payload)

            prefs.edit()
                .putString(PREF_CREDENTIALS_DATA, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString(PREF_CREDENTIALS_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .commit()
        }.onFailure {
            // Any failure while building, encrypting or saving erases both entries, so no blob is
            // left without its IV.
            clearStoredCredentials()
        }
    }

    /**
     * Returns null when either entry is missing. A bad Base64 value, a missing key, a failed tag
     * check or broken JSON clears both entries and returns null, so the next call finds nothing
     * instead of failing again.
     */
    fun getStoredCredentials(): StoredCredentials? {
        val encodedData = prefs.getString(PREF_CREDENTIALS_DATA, null) ?: return null
        val encodedIv = prefs.getString(PREF_CREDENTIALS_IV, null) ?: return null

        return runCatching {
            val encrypted = Base64.decode(encodedData, Base64.NO_WRAP)
            val iv = Base64.decode(encodedIv, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateSecretKey(),
                GCMParameterSpec(128, iv)
            )

            val payload = JSONObject(String(cipher.doFinal(encrypted), Charsets.UTF_8))
            val usuario = payload.optString("usuario").trim()
            val clave = payload.optString("clave")
            // A payload that decrypts but has a blank user or password yields null and, unlike a
            // failure, stays in storage.
            if (usuario.isBlank() || clave.isBlank()) null else StoredCredentials(usuario, clave)
        }.getOrElse {
            clearStoredCredentials()
            null
        }
    }

    private fun clearStoredCredentials() {
        prefs.edit()
            .remove(PREF_CREDENTIALS_DATA)
            .remove(PREF_CREDENTIALS_IV)
            .commit()
    }

    /**
     * Looks up the alias first, so repeated calls return the same AES key and earlier ciphertext
     * stays readable. Otherwise it generates a key in the keystore limited to encrypt and decrypt
     * with GCM and no padding.
     */
    internal fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEYSTORE_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    val sessionId: String get() = prefs.getString("session_id", "").orEmpty()

    fun getLoginDate(): String = prefs.getString("login_date", "").orEmpty()

    /**
     * True only when a session id exists and the stored date string equals today's; a session
     * saved before local midnight stops counting after it.
     */
    fun hasValidSessionToday(): Boolean = sessionId.isNotEmpty() && getLoginDate() == LocalDate.now().toString()

    fun getConductorNombre(): String = prefs.getString("conductor_name", "").orEmpty()

    val conductorDocumento: String get() = prefs.getString("conductor_doc", "").orEmpty()

    fun saveSelectedRouteId(routeId: Int) {
        prefs.edit().putInt("selected_ruta_id", routeId).commit()
    }

    /**
     * Reads 0 when nothing was saved or after clearSelectedRoute.
     */
    val selectedRouteId: Int get() = prefs.getInt("selected_ruta_id", 0)

    /**
     * Non-positive ids are ignored, so a stored flag always names a positive route.
     */
    fun markPendingOrderChange(routeId: Int) {
        if (routeId <= 0) return
        prefs.edit()
            .putInt(PREF_PENDING_ORDER_CHANGE_ROUTE_ID, routeId)
            .putLong(PREF_PENDING_ORDER_CHANGE_AT, System.currentTimeMillis())
            .commit()
    }

    /**
     * Returns true and clears the flag only for the matching route; a flag for another route
     * stays, and a second call returns false.
     */
    fun consumePendingOrderChange(routeId: Int): Boolean {
        if (routeId <= 0) return false
        if (prefs.getInt(PREF_PENDING_ORDER_CHANGE_ROUTE_ID, 0) != routeId) return false
        prefs.edit()
            .remove(PREF_PENDING_ORDER_CHANGE_ROUTE_ID)
            .remove(PREF_PENDING_ORDER_CHANGE_AT)
            .commit()
        return true
    }

    fun clearPendingOrderChange() {
        prefs.edit()
            .remove(PREF_PENDING_ORDER_CHANGE_ROUTE_ID)
            .remove(PREF_PENDING_ORDER_CHANGE_AT)
            .commit()
    }

    /**
     * Only one transfer event is held; saving for a new route replaces the previous pair.
     */
    fun saveTransferEventId(routeId: Int, eventId: Int) {
        if (routeId <= 0 || eventId <= 0) return
        prefs.edit()
            .putInt(PREF_TRANSFER_EVENT_ROUTE_ID, routeId)
            .putInt(PREF_TRANSFER_EVENT_ID, eventId)
            .commit()
    }

    fun getTransferEventId(routeId: Int): Int {
        if (routeId <= 0) return 0
        return if (prefs.getInt(PREF_TRANSFER_EVENT_ROUTE_ID, 0) == routeId) {
            prefs.getInt(PREF_TRANSFER_EVENT_ID, 0)
        } else {
            0
        }
    }

    fun markPendingTransferNotice(routeId: Int, message: String) {
        if (routeId <= 0 || message.isBlank()) return
        prefs.edit()
            .putInt(PREF_PENDING_TRANSFER_ROUTE_ID, routeId)
            .putString(PREF_PENDING_TRANSFER_MESSAGE, message)
            .commit()
    }

    /**
     * On a match, both entries are removed even if the trimmed message is blank; null is then
     * returned, so each notice is handed out at most once.
     */
    fun consumePendingTransferNotice(routeId: Int): String? {
        if (routeId <= 0) return null
        if (prefs.getInt(PREF_PENDING_TRANSFER_ROUTE_ID, 0) != routeId) return null
        val message = prefs.getString(PREF_PENDING_TRANSFER_MESSAGE, null)?.trim().orEmpty()
        prefs.edit()
            .remove(PREF_PENDING_TRANSFER_ROUTE_ID)
            .remove(PREF_PENDING_TRANSFER_MESSAGE)
            .commit()
        return message.ifBlank { null }
    }

    /**
     * A non-positive id clears the snapshot instead of saving one; a null hash is stored as an
     * empty string.
     */
    fun saveOrderMonitorSnapshot(routeId: Int, rowHash: String?, order: Int?) {
        if (routeId <= 0) {
            clearOrderMonitorSnapshot()
            return
        }
        prefs.edit()
            .putInt(PREF_ORDER_ROUTE_ID, routeId)
            .putString(PREF_ORDER_ROW_HASH, rowHash?.trim().orEmpty())
            .apply {
                if (order != null) {
                    putInt(PREF_ORDER_ORDER, order)
                } else {
                    remove(PREF_ORDER_ORDER)
                }
            }
            .commit()
    }

    fun getOrderMonitorSnapshot(routeId: Int): OrderMonitorSnapshot? {
        if (routeId <= 0) return null
        if (prefs.getInt(PREF_ORDER_ROUTE_ID, 0) != routeId) return null
        return OrderMonitorSnapshot(
            routeId = routeId,
            rowHash = prefs.getString(PREF_ORDER_ROW_HASH, "").orEmpty().trim(),
            order = if (prefs.contains(PREF_ORDER_ORDER)) prefs.getInt(PREF_ORDER_ORDER, 0) else null
        )
    }

    fun clearOrderMonitorSnapshot() {
        prefs.edit()
            .remove(PREF_ORDER_ROUTE_ID)
            .remove(PREF_ORDER_ROW_HASH)
            .remove(PREF_ORDER_ORDER)
            .commit()
    }

    /**
     * Removes only the selected id; clearRoute leaves this key in place, and this method leaves
     * the active route alone.
     */
    fun clearSelectedRoute() {
        prefs.edit().remove("selected_ruta_id").commit()
    }

    /**
     * A null route writes id 0 and empty strings instead of removing keys, so activeRouteId then
     * reads 0 as if no route were set.
     */
    fun saveActiveRoute(route: RutaDto?) {
        prefs.edit()
            .putInt("ruta_id", route?.id ?: 0)
            .putString("ruta_estado", route?.estado.orEmpty())
            .putString("ruta_placa", route?.placa.orEmpty())
            .putString("ruta_nombre", route?.obs_ruta.orEmpty())
            .commit()
    }

    val activeRouteId: Int get() = prefs.getInt("ruta_id", 0)

    /**
     * Keeps the session, credentials and selected route id, but drops the active route and every
     * route-scoped snapshot and flag.
     */
    fun clearRoute() {
        prefs.edit()
            .remove("ruta_id")
            .remove("ruta_estado")
            .remove("ruta_placa")
            .remove("ruta_nombre")
            .remove(PREF_ORDER_ROUTE_ID)
            .remove(PREF_ORDER_ROW_HASH)
            .remove(PREF_ORDER_ORDER)
            .remove(PREF_PENDING_ORDER_CHANGE_ROUTE_ID)
            .remove(PREF_PENDING_ORDER_CHANGE_AT)
            .remove(PREF_TRANSFER_EVENT_ROUTE_ID)
            .remove(PREF_TRANSFER_EVENT_ID)
            .remove(PREF_PENDING_TRANSFER_ROUTE_ID)
            .remove(PREF_PENDING_TRANSFER_MESSAGE)
            .commit()
    }

    /**
     * Wipes every key, session and encrypted credentials included; the keystore key stays, so
     * later saves reuse it.
     */
    fun clearAll() {
        prefs.edit().clear().commit()
    }

    data class OrderMonitorSnapshot(
        val routeId: Int,
        val rowHash: String,
        val order: Int?
    )

    companion object {
        /**
         * Must match the GCM block mode and no-padding set on the key in getOrCreateSecretKey, or
         * Cipher.init rejects the key.
         */
        internal const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Renaming this alias orphans stored ciphertext; getStoredCredentials would then fail and
         * clear it.
         */
        private const val KEYSTORE_ALIAS = "portal_conductores_session_key_v1"
        private const val PREF_CREDENTIALS_DATA = "credentials_data"
        private const val PREF_CREDENTIALS_IV = "credentials_iv"
        private const val PREF_ORDER_ROUTE_ID = "order_monitor_route_id"
        private const val PREF_ORDER_ROW_HASH = "order_monitor_row_hash"
        private const val PREF_ORDER_ORDER = "order_monitor_order"
        private const val PREF_PENDING_ORDER_CHANGE_ROUTE_ID = "pending_order_change_route_id"
        private const val PREF_PENDING_ORDER_CHANGE_AT = "pending_order_change_at"
        private const val PREF_TRANSFER_EVENT_ROUTE_ID = "transfer_event_route_id"
        private const val PREF_TRANSFER_EVENT_ID = "transfer_event_id"
        private const val PREF_PENDING_TRANSFER_ROUTE_ID = "pending_transfer_route_id"
        private const val PREF_PENDING_TRANSFER_MESSAGE = "pending_transfer_message"
    }

    /**
     * When built by getStoredCredentials, both fields are non-blank and usuario is trimmed.
     */
    data class StoredCredentials(
        val usuario: String,
        val clave: String
    )
}

package com.weldador.conductores.model

import android.content.Context
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Credentials of each driver who still owns queued offline actions, keyed by document and kept
 * encrypted with the session's AndroidKeyStore key (AES/GCM), never in plain text.
 */
class OfflineOwnerAuthStore(context: Context) {
    private val sessionStore = AppSessionStore(context.applicationContext)
    private val prefs = context.applicationContext.getSharedPreferences("portal_conductores_offline_owners", Context.MODE_PRIVATE)

    fun remember(ownerDoc: String, credentials: AppSessionStore.StoredCredentials) {
        val doc = ownerDoc.trim()
        if (doc.isBlank()) return
        val cipher = Cipher.getInstance(AppSessionStore.CIPHER_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, sessionStore.getOrCreateSecretKey())
        val plain = JSONObject().put("usuario", credentials.usuario).put("clave", credentials.clave).toString()
        val encrypted = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val entry = JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
        prefs.edit().putString(doc, entry.toString()).commit()
    }

    /**
     * Unknown owners and entries that no longer decrypt give null.
     */
    fun get(ownerDoc: String): AppSessionStore.StoredCredentials? {
        val raw = prefs.getString(ownerDoc.trim(), null) ?: return null
        return runCatching {
            val entry = JSONObject(raw)
            val cipher = Cipher.getInstance(AppSessionStore.CIPHER_TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                sessionStore.getOrCreateSecretKey(),
                GCMParameterSpec(128, Base64.decode(entry.getString("iv"), Base64.NO_WRAP))
            )
            val payload = JSONObject(String(cipher.doFinal(Base64.decode(entry.getString("data"), Base64.NO_WRAP)), Charsets.UTF_8))
            AppSessionStore.StoredCredentials(payload.getString("usuario"), payload.getString("clave"))
        }.getOrNull()
    }

    /**
     * Drops the credentials of every owner not in keep.
     */
    fun prune(keep: Set<String>) {
        val editor = prefs.edit()
        prefs.all.keys.filterNot { it in keep }.forEach { editor.remove(it) }
        editor.commit()
    }
}

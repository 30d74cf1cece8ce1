/*
 * Runs the login screen by building a LoginController from a session store, a portal repository
 * and an offline route store, starting an update check, and passing the typed user and password to
 * the controller in a coroutine when the button is clicked. The activity gives itself to the
 * controller as its LoginView, which covers loading state, error dialogs and the switch to the
 * deliveries screen. Error text passes through friendlyMessage before it is shown.
 */
package com.weldador.conductores.view.login

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.weldador.conductores.controller.LoginController
import com.weldador.conductores.databinding.ActivityLoginBinding
import com.weldador.conductores.databinding.DialogMensajeBinding
import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.model.OfflineRouteStore
import com.weldador.conductores.model.PortalApiClient
import com.weldador.conductores.model.PortalRepository
import com.weldador.conductores.update.AppUpdateManager
import com.weldador.conductores.view.entregas.EntregasActivity
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

class LoginActivity : AppCompatActivity(), LoginView {
    private lateinit var binding: ActivityLoginBinding
    private lateinit var controller: LoginController
    private lateinit var sessionStore: AppSessionStore
    private lateinit var appUpdateManager: AppUpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The API client, the controller and the update manager all share this one session store
        // instance.
        sessionStore = AppSessionStore(this)
        controller = LoginController(
            this,
            PortalRepository(PortalApiClient(sessionStore)),
            sessionStore,
            OfflineRouteStore(this),
        )
        appUpdateManager = AppUpdateManager(this, sessionStore)
        appUpdateManager.checkAndContinue { }

        binding.txtServidor.text = "Servidor: ${sessionStore.baseUrl}"

        binding.btnIngresar.setOnClickListener {
            // The coroutine is tied to the activity's lifecycle, so it is cancelled if the
            // activity is destroyed. The fields are read at click time, and null text becomes an
            // empty string.
            lifecycleScope.launch {
                controller.iniciarSesion(
                    binding.edtUsuario.text?.toString().orEmpty(),
                    binding.edtClave.text?.toString().orEmpty(),
                )
            }
        }
    }

    /**
     * Disables the button and every input while loading so a second login cannot be submitted, and
     * dims the content under the overlay.
     */
    override fun showLoading(show: Boolean) {
        binding.overlayLogin.visibility = if (show) View.VISIBLE else View.GONE
        binding.btnIngresar.isEnabled = !show
        binding.edtUsuario.isEnabled = !show
        binding.edtClave.isEnabled = !show
        binding.inputUsuario.isEnabled = !show
        binding.inputClave.isEnabled = !show
        binding.contenidoLogin.alpha = if (show) 0.88f else 1f
    }

    override fun showError(message: String) {
        showMessageDialog("Aviso", message)
    }

    private fun showMessageDialog(title: String, message: String) {
        // Skips the dialog when the activity is finishing or destroyed, since a dialog cannot be
        // attached to a window that is going away.
        if (isFinishing || isDestroyed) return
        val dialogBinding = DialogMensajeBinding.inflate(layoutInflater)
        dialogBinding.txtTituloMensaje.text = title
        dialogBinding.txtMensajeModal.text = friendlyMessage(message)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .create()
            .also { safeDialog ->
                safeDialog.setOnShowListener {
                    // A transparent background and full-screen size let the inflated layout draw
                    // its own modal frame. The same settings are applied again right after show().
                    safeDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    safeDialog.window?.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                    )
                }
            }

        dialogBinding.btnCerrarMensaje.setOnClickListener { dialog.dismiss() }
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
        )
    }

    /**
     * finish() removes login from the back stack, so Back from the deliveries screen does not
     * return here.
     */
    override fun openEntregas() {
        startActivity(Intent(this, EntregasActivity::class.java))
        finish()
    }
}

/**
 * Takes the first non-blank value among msg, err, error and message from a JSON body; for example
 * {"msg":"","err":"Clave"} gives Clave. JSON that fails to parse or has no such text gets a
 * generic sentence.
 */
internal fun friendlyMessage(message: String): String {
    val clean = message.trim()
    if (clean.startsWith("{")) {
        runCatching {
            val json = JSONObject(clean)
            val text = json.optString("msg").ifBlank {
                json.optString("err").ifBlank {
                    json.optString("error").ifBlank {
                        json.optString("message")
                    }
                }
            }
            if (text.isNotBlank()) return text
        }
        return "No fue posible completar la solicitud. Revisa los datos e intenta nuevamente."
    }
    val lower = clean.lowercase(Locale.ROOT)
    // Order matters: text containing both timeout and network is reported as a timeout. Blank
    // input gets its own message, and anything else is returned unchanged.
    return when {
        "timeout" in lower || "timed out" in lower -> "La conexión tardó demasiado. Intenta nuevamente."
        "unable to resolve" in lower || "failed to connect" in lower || "network" in lower -> "No hay conexión con el servidor. Revisa internet e intenta nuevamente."
        clean.isBlank() -> "No fue posible completar la acción."
        else -> clean
    }
}

/*
 * Entry screen that clears a stale session, waits for the update check, then opens the deliveries
 * screen if today's session is valid or the login screen otherwise.
 */
package com.weldador.conductores

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.weldador.conductores.controller.SessionController
import com.weldador.conductores.databinding.ActivityMainBinding
import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.update.AppUpdateManager
import com.weldador.conductores.view.entregas.EntregasActivity
import com.weldador.conductores.view.login.LoginActivity

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var sessionStore: AppSessionStore
    private lateinit var appUpdateManager: AppUpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionStore = AppSessionStore(this)
        // Runs before the routing check below, so the store has already been cleared when
        // hasValidSessionToday is asked about a session that is not valid for today.
        SessionController(sessionStore).limpiarSiEsOtroDia(this)
        appUpdateManager = AppUpdateManager(this, sessionStore)
        appUpdateManager.checkAndContinue {
            val next = if (sessionStore.hasValidSessionToday()) {
                Intent(this, EntregasActivity::class.java)
            } else {
                Intent(this, LoginActivity::class.java)
            }
            startActivity(next)
            // Finishing removes this screen from the back stack, so pressing Back on the next
            // screen does not return here.
            finish()
        }
    }
}

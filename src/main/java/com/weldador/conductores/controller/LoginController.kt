/*
 * Validates the login form, asks the portal for a session and, on success, saves credentials,
 * session, active route and an offline route snapshot, schedules background sync, then opens
 * deliveries; failures become an error message, and loading is cleared in finally.
 */
package com.weldador.conductores.controller

import android.content.Context
import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.model.OfflineRouteStore
import com.weldador.conductores.model.PortalRepository
import com.weldador.conductores.sync.OfflineSyncScheduler
import com.weldador.conductores.view.login.LoginView

class LoginController(
    private val view: LoginView,
    private val repository: PortalRepository,
    private val sessionStore: AppSessionStore,
    private val routeStore: OfflineRouteStore,
) {
    suspend fun iniciarSesion(usuario: String, clave: String) {
        if (usuario.isBlank() || clave.isBlank()) {
            view.showError("Debes ingresar usuario y contraseña.")
            return
        }
        view.showLoading(true)
        try {
            runCatching {
                val response = repository.login(usuario, clave)
                val session = response.session_id.orEmpty()
                // A missing or blank session id counts as a failed login; the exception is caught
                // by runCatching and its message reaches showError.
                if (session.isBlank()) {
                    throw IllegalStateException("El portal no devolvió la sesión de la app.")
                }
                sessionStore.saveCredentials(usuario.trim(), clave)
                sessionStore.saveSession(
                    session,
                    response.conductor,
                )
                sessionStore.clearSelectedRoute()
                sessionStore.saveActiveRoute(response.resumen?.ruta)
                response.resumen?.let { summary ->
                    val routeId = summary.ruta?.id ?: 0
                    val plan = if (routeId > 0) {
                        // A failed offline-plan download does not block login, and the summary is
                        // saved with a null plan; a missing route or an id of 0 skips the request
                        // entirely.
                        runCatching { repository.planOffline(routeId) }.getOrNull()
                    } else {
                        null
                    }
                    routeStore.saveServerState(summary, plan)
                }
                // Scheduling errors, including a view that is not a Context, are swallowed, so
                // login still reaches the deliveries screen.
                runCatching { OfflineSyncScheduler.schedule(viewContext()) }
                view.openEntregas()
            }.onFailure {
                view.showError(it.message ?: it.javaClass.simpleName ?: "No fue posible iniciar sesión.")
            }
        } finally {
            view.showLoading(false)
        }
    }

    private fun viewContext() = (view as? Context)
        ?: throw IllegalStateException("No fue posible obtener el contexto de la aplicación.")
}

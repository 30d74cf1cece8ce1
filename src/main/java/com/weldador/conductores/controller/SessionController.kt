/*
 * Resets the app when the stored session is not valid for today, clearing the session store and
 * stopping the route tracking service.
 */
package com.weldador.conductores.controller

import android.content.Context
import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.service.RutaTrackingService

class SessionController(private val store: AppSessionStore) {
    fun limpiarSiEsOtroDia(context: Context) {
        if (!store.hasValidSessionToday()) {
            store.clearAll()
            RutaTrackingService.stop(context)
        }
    }
}

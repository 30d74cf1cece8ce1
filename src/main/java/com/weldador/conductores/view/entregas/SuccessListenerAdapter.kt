/*
 * Wraps a Kotlin lambda as a Play services OnSuccessListener and passes each result straight
 * through.
 */
package com.weldador.conductores.view.entregas

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessListenerAdapter(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = function(result)
}

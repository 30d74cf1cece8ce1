/*
 * Rebuilds spMotivo's adapter with the details of the selected cause, always with a placeholder
 * first.
 */
package com.weldador.conductores.view.entregas

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

class SpinnerMotivoListener(private val spMotivo: Spinner, private val activity: EntregasActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 maps to no cause, position 2 reads cause index 1, and a missing cause yields
        // an empty list.
        val detalles = if (position <= 0) emptyList() else EntregasActivity.ENTREGA_CAUSALES.getOrNull(position - 1)?.detalles.orEmpty()
        spMotivo.adapter = activity.makeSpinnerAdapter(listOf("Seleccionar") + detalles)
    }
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}

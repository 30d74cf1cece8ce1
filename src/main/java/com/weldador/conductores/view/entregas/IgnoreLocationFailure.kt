/*
 * A single shared OnFailureListener whose empty body discards any task failure.
 */
package com.weldador.conductores.view.entregas

import com.google.android.gms.tasks.OnFailureListener

internal val IgnoreLocationFailure: OnFailureListener = OnFailureListener {}

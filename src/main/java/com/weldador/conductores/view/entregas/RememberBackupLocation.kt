/*
 * Adapts rememberBestBackup to a non-null Location callback. Every reading it receives goes to the
 * backup slot with no freshness test.
 */
package com.weldador.conductores.view.entregas

import android.location.Location
import kotlin.jvm.internal.Ref

internal class RememberBackupLocation(
    private val bestBackup: Ref.ObjectRef<Location?>,
    private val captureStartedElapsedMs: Long,
    private val captureStartedWallMs: Long
) : (Location) -> Unit {
    override fun invoke(location: Location) {
        rememberBestBackup(
            bestBackup,
            captureStartedElapsedMs,
            captureStartedWallMs,
            location
        )
    }
}

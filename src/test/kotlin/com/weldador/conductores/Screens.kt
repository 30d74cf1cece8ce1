package com.weldador.conductores

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.weldador.conductores.stubs.PortalStandIn
import com.weldador.conductores.stubs.follow
import com.weldador.conductores.stubs.texts
import com.weldador.conductores.view.login.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers: drive the screens as a driver would, and wait for the app's background work. */

/** Runs the main looper until the condition holds (the app's calls run on Dispatchers.IO), max timeoutMs. */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < until) { "Condition not met within $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Logs in on the login screen as the data file's driver and returns the screen that opens. */
fun login(server: PortalStandIn, driver: Int = 0): Activity {
    val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    val who = server.drivers[driver]
    screen.findViewById<TextView>(R.id.edtUsuario)!!.text = who.usuario
    screen.findViewById<TextView>(R.id.edtClave)!!.text = who.clave
    screen.findViewById<View>(R.id.btnIngresar)!!.performClick()
    return follow()
}

fun shownTexts(activity: Activity): String = texts(activity.window.decorView).joinToString("\n")

/** The dialog on top, if one is showing. */
fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun dialogText(): String = openDialog()?.window?.decorView?.let { texts(it).joinToString("\n") }.orEmpty()

fun clickInDialog(id: Int) {
    openDialog()!!.findViewById<View>(id)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Answers the camera the screen just opened with a small photo. */
fun answerCamera(activity: Activity) {
    val request = shadowOf(activity).nextStartedActivityForResult
    val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(120, 80, 40)) }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, android.content.Intent().putExtra("data", photo))
    shadowOf(Looper.getMainLooper()).idle()
}

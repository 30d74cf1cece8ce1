// Stands in for Android starting the app: the host's part that starts the stand-ins, launches MainActivity under
// Robolectric as the launcher would, follows the screens it opens and reports them (texts and a screenshot PNG).
package com.weldador.conductores.stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import com.weldador.conductores.MainActivity
import com.weldador.conductores.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHost {
    @Test
    fun start() {
        val server = startStandIns()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
            Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
            println("START ${server.origin}")
            var screen = report(follow())

            if (System.getProperty("start.login") == "true") {
                val driver = server.drivers.first()
                screen.findViewById<EditText>(R.id.edtUsuario)!!.setText(driver.usuario)
                screen.findViewById<EditText>(R.id.edtClave)!!.setText(driver.clave)
                screen.findViewById<Button>(R.id.btnIngresar)!!.performClick()
                println("LOGIN as ${driver.usuario}")
                screen = report(follow())
            }
        } finally {
            server.stop()
        }
    }

    private fun report(activity: Activity): Activity {
        val name = activity.javaClass.simpleName
        println("SCREEN $name")
        texts(activity.window.decorView).forEach { println("  $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            println("  DIALOG")
            texts(dialog).forEach { println("    $it") }
        }
        runCatching {
            val root = activity.window.decorView.rootView
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screenshots/${name.removeSuffix("Activity").lowercase()}.png")
            file.parentFile!!.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  SCREENSHOT ${file.absolutePath}")
        }.onFailure { println("  (no screenshot: $it)") }
        return activity
    }
}

/** Starts the stand-in server, points the app at it and installs the phone's stand-ins, as Android and a run would. */
fun startStandIns(): PortalStandIn {
    val server = PortalStandIn()
    System.setProperty("conductores.server", server.start())
    AndroidKeyStoreStandIn.install()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS,
    )
    setNetwork(validated = true)
    giveLocation(4.6951, -74.0602, 8f)
    // A fresh process, as Android starts one: androidx.startup, WorkManager and its constraint trackers start anew on
    // this app, and the default process is named after the package (WorkManager runs work only there).
    ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
    ReflectionHelpers.setStaticField(Trackers::class.java, "sInstance", null)
    app.applicationInfo.processName = app.packageName
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.weldador.conductores.androidx-startup")
    return server
}

/** Sets the active network's capabilities (internet, validated or not) and tells every network callback, as the phone would. */
fun setNetwork(validated: Boolean) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    val network = connectivity.activeNetwork
    shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    shadowOf(connectivity).networkCallbacks.toList().forEach { it.onCapabilitiesChanged(network!!, capabilities) }
}

/** Gives the GPS a position taken now, as the device would. */
fun giveLocation(latitude: Double, longitude: Double, accuracy: Float) {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)!!).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = accuracy
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
    )
}

/** Lets the main looper run until an activity is started (max ~10 s), launches it and lets it settle. */
fun follow(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val until = System.currentTimeMillis() + 10_000
    var next: Intent? = null
    while (next == null && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        next = shadowOf(app).nextStartedActivity ?: run { Thread.sleep(50); null }
    }
    checkNotNull(next) { "No screen was opened within 10 s" }
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(next.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(type, next).setup().get()
    // Waits until what it shows has stayed the same for a second (its loads run on Dispatchers.IO), max ~10 s.
    var shown = ""
    var stableSince = System.currentTimeMillis()
    val settleUntil = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() - stableSince < 1_000 && System.currentTimeMillis() < settleUntil) {
        shadowOf(Looper.getMainLooper()).idle()
        val now = texts(activity.window.decorView).joinToString("\n")
        if (now != shown) {
            shown = now
            stableSince = System.currentTimeMillis()
        }
        Thread.sleep(50)
    }
    return activity
}

fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf((if (view is Button) "[${view.text}]" else view.text.toString()))
    else -> emptyList()
}

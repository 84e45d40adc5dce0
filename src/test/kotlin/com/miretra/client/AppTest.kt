package com.miretra.client

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import backend.BackendServer
import com.miretra.client.ui.activity.MainActivity
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import timber.log.Timber
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

val BackendServer.payPalTokens get() = synchronized(this) { paypal.keys.toList() }

/** Marks a PayPal order paid, as the billing side would; the next status check answers paid and credits the balance once. */
fun BackendServer.markPaid(token: String) = synchronized(this) { paypal.getValue(token).paid = true }

/** Runs the app from its manifest (Application, Koin, Room) against the backend replacement on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {

    companion object {
        lateinit var server: BackendServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            if (!::server.isInitialized) {
                server = BackendServer().start()
                System.setProperty("miretra.api.url", server.baseUrl)
            }
        }
    }

    /** Android creates the manifest's content providers at start; Robolectric leaves that to the test. */
    @Before
    fun createProviders() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /** Robolectric keeps statics from one app start to the next; a process of its own would not. */
    @After
    fun stopApp() {
        stopKoin()
        Timber.uprootAll()
    }

    inline fun <reified T : Any> koinGet(): T = KoinContextHandler.get().get()

    /** Lets the main looper (its clock moving on) and the app's background work (Rx io, Room, downloads) run for a while. */
    fun idle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits until [condition] holds (main looper idled meanwhile), failing after [millis]. */
    fun waitFor(millis: Long = 5000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            idle(50)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <A : Activity> launch(intent: Intent): A =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>, intent).setup().get()

    fun View.visible() = isShown

    fun MainActivity.top(container: Int = R.id.fragment_container_full): Fragment? = supportFragmentManager.findFragmentById(container)

    /** Opens a screen with [button] and leaves it at once, before its delayed first load runs. */
    fun MainActivity.openAndLeave(button: Int) {
        findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        onBackPressed()
        idle()
    }

    /** The texts of the views shown under [view]. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Taps [row] of [list] with touch events, as a finger would (rows handled by RecyclerItemClickListener). */
    fun tap(list: ViewGroup, row: View) {
        val (x, y) = (row.left + row.right) / 2f to (row.top + row.bottom) / 2f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /** Calls the backend directly: [form] is sent URL-encoded, [token] as the bearer; returns the status and the body. */
    fun http(method: String, path: String, vararg form: Pair<String, String>, token: String? = null): Pair<Int, ByteArray> {
        val c = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (form.isNotEmpty()) c.run {
            doOutput = true
            outputStream.use { out -> out.write(form.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }.toByteArray()) }
        }
        return c.responseCode to (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes() }
    }

    /** Registers a new email account on the backend and logs it in there; returns its token. */
    fun register(username: String, email: String, password: String): String {
        http("POST", "auth/register/email", "username" to username, "email" to email, "password" to password)
        val body = String(http("POST", "auth/login/email", "email" to email, "password" to password).second)
        return Regex("\"token\":\"([^\"]+)").find(body)!!.groupValues[1]
    }
}

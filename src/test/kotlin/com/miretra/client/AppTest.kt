package com.miretra.client

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import backend.BackendServer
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
}

package com.miretra.client

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.ui.activity.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start command (README): the app as Android starts it — the Application from the manifest, then the
 * launcher activity — against the backend replacement on 127.0.0.1. `-Dmiretra.launch=later` starts a later
 * launch (first launch already done); the texts on screen are printed and a screenshot is written under target/.
 */
class Start : AppTest() {

    @Test
    fun launch() {
        val later = System.getProperty("miretra.launch") == "later"
        if (later) koinGet<PreferenceData>().isFirstLaunch = false
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next: Intent? = shadowOf(main).nextStartedActivity
        val shown: Activity = if (main.isFinishing && next != null) launch(next) else main
        idle(1500)
        println("=== ${shown.javaClass.simpleName} (${if (later) "later" else "first"} launch) ===")
        texts(shown.window.decorView).forEach { println(it) }
        val out = File("target/screenshots/start-${if (later) "later" else "first"}.png")
        println("screenshot: ${screenshot(shown, out)}")
    }

    private fun screenshot(activity: Activity, out: File): File {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}

package com.miretra.client

import android.graphics.Bitmap
import android.graphics.Canvas
import com.miretra.client.data.local.database.AppDatabase
import com.miretra.client.data.local.database.entity.LibraryEntity
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.ui.activity.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

class ResATmpShots : AppTest() {
    @Test
    fun lib() {
        val p = koinGet<PreferenceData>()
        p.isFirstLaunch = false; p.theme = 0; p.isActiveUser = true; p.login = "a@b.uz"; p.libraryShowAllBooks = true
        val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).libraryDao()
        val t = Thread { for (i in 1..5) dao.insert(LibraryEntity("a@b.uz", i, "Book $i", null, null, null, 0, i == 2, i * 1000L, null)) }
        t.start(); t.join()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(800)
        val d = a.window.decorView
        val b = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888)
        d.draw(Canvas(b))
        File("/tmp/resa/shots/lib3.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

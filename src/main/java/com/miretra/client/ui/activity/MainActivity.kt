/*
 * Hosts the app's main screen: a bottom navigation bar swaps Library, Profile, Settings and Store
 * fragments into an inner container, and a shortcut button opens the most recently read book.
 * onCreate reads preferences, starts a Play in-app update check, applies the stored theme and
 * builds the views. Whether the menu has four or five items follows the last-read book observed
 * from MainViewModel. Books open in FolioReader, which reports reading positions back through
 * saveReadLocator so they are stored on the opened book. onActivityResult handles the update
 * flow's result under request code 123 and forwards every result to all attached fragments.
 */
package com.miretra.client.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.folioreader.FolioReader
import com.folioreader.model.HighLight
import com.folioreader.model.locators.ReadLocator
import com.folioreader.util.ObjectMapperSingleton
import com.folioreader.util.OnHighlightListener
import com.folioreader.util.ReadLocatorListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.miretra.client.R
import com.miretra.client.data.local.database.AppDatabase
import com.miretra.client.data.local.database.entity.LibraryEntity
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.ui.custom.ImageHelper
import com.miretra.client.ui.fragment.BookInfoFragment
import com.miretra.client.ui.fragment.LibraryFragment
import com.miretra.client.ui.fragment.ProfileFragment
import com.miretra.client.ui.fragment.SettingsFragment
import com.miretra.client.ui.fragment.StoreFragment
import com.miretra.client.util.LocaleHelper
import com.miretra.client.util.Utils
import com.miretra.client.util.extension.loga
import com.miretra.client.util.extension.toast
import com.miretra.client.viewmodel.MainViewModel
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalService

import java.io.File
import java.util.Date

import kotlinx.android.synthetic.main.activity_main.*

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

/**
 * Implements three listener interfaces so the activity itself can be registered with the bottom
 * navigation bar and with FolioReader for highlights and read positions.
 */
class MainActivity : AppCompatActivity(),
    BottomNavigationView.OnNavigationItemSelectedListener,
    OnHighlightListener,
    ReadLocatorListener {

    /**
     * Resolved lazily by Koin on first access, which happens in onCreate.
     */
    private val preferenceData: PreferenceData by inject()
    /**
     * Obtained through Koin's viewModel delegate, so it is scoped to this activity.
     */
    private val viewModel: MainViewModel by viewModel()
    /**
     * Assigned in initViews; openBook uses it, so initViews must have run first.
     */
    private lateinit var folioReader: FolioReader
    /**
     * Copied from preferences in onCreate before initViews reads it to choose the menu.
     */
    private var isActiveUser: Boolean = false
    /**
     * Set from the last-read LiveData; the recent_book click handler dereferences it with !!.
     */
    private var recentBook: LibraryEntity? = null
    /**
     * The book last handed to FolioReader; saveReadLocator writes positions into this one.
     */
    private var openedBook: LibraryEntity? = null
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Replaced together with listener by initManager; onDestroy and the successful update result
     * unregister the current listener.
     */
    private lateinit var appUpdateManager: AppUpdateManager
    private lateinit var listener: InstallStateUpdatedListener


    /**
     * Rebuilds the manager and asks Play for update info. Only when an update is available does it
     * register the install listener and start an immediate flow. It runs from onCreate and again
     * after a cancelled or failed flow.
     */
    private fun checkUpdate() {
        initManager()
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        loga("Checking for updates")
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            when (appUpdateInfo.updateAvailability()) {
                UpdateAvailability.UPDATE_NOT_AVAILABLE -> loga("Update not available")
                UpdateAvailability.UPDATE_AVAILABLE -> {
                    // Registered before the flow starts so the listener sees the DOWNLOADED state.
                    appUpdateManager.registerListener(listener)
                    requestUpdate(appUpdateInfo)
                    loga("Update available")
                }

                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> loga("Update in progress")
            }
        }
        appUpdateInfoTask.addOnFailureListener {
            loga("error")
            loga(it.localizedMessage!!)
            it.printStackTrace()
        }
    }

    private fun initManager() {
        // A re-check replaces the manager and listener, so the old listener is let go first.
        if (::appUpdateManager.isInitialized) appUpdateManager.unregisterListener(listener)
        appUpdateManager = AppUpdateManagerFactory.create(this)
        // The callback reads the appUpdateManager field when it fires, so completeUpdate runs on
        // whichever manager is current.
        listener = object : InstallStateUpdatedListener {
            override fun onStateUpdate(installState: InstallState) {
                // Once the update is downloaded, ask for a restart and finish installing it
                if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                    loga("An update has been downloaded")
                    toast(this@MainActivity, "An update has been downloaded, Please restart an app")
                    appUpdateManager.completeUpdate()
                }
            }
        }

    }

    /**
     * Uses synthetic view references, so it must run after setContentView.
     */
    private fun initViews() {
        recent_book.setOnClickListener {
            // A downloaded book whose epub is on disk opens in the reader; otherwise its info
            // screen is pushed over the full-screen container.
            if (recentBook!!.is_downloaded && isFileExists(recentBook!!.book_id)) {
                openBook(recentBook!!)
            } else {
                val f = BookInfoFragment.newInstance(
                    recentBook!!.book_id,
                    recentBook!!.title,
                    recentBook!!.thumbnail
                )
                // Added to the back stack so pressing back removes the info screen again.
                supportFragmentManager.beginTransaction().add(R.id.fragment_container_full, f)
                    .addToBackStack(null).commitAllowingStateLoss()

            }
        }
        // For active users the menu follows the last-read book; other users get a fixed four-item
        // menu.
        if (isActiveUser) {
            viewModel.getLastReadBook().observe(this, Observer {
                this.recentBook = it
                it?.let {
                    // The size check stops every LiveData emission from re-inflating the menu and
                    // resetting the tab. For example, with five items already shown, a new book
                    // only updates the cover.
                    if (bottom_navigation.menu.size() != 5) {
                        bottom_navigation.menu.clear()
                        bottom_navigation.inflateMenu(R.menu.menu_bnv_5)
                        bottom_navigation.setOnNavigationItemSelectedListener(this)
                        // Setting selectedItemId after the listener is registered loads the
                        // Library fragment through onNavigationItemSelected.
                        bottom_navigation.selectedItemId = R.id.nav_library
                    }
                    recent_book.visibility = View.VISIBLE
                    // The cover is a file name under filesDir; a local file is preferred, then the
                    // remote thumbnail, and with neither the image is left unchanged.
                    val coverFile = it.cover?.let { cover ->
                        File(filesDir, cover)
                    }
                    if (coverFile != null && coverFile.exists()) {
                        ImageHelper.setBookCoverFromFile(recent_book, coverFile)
                    } else if (it.thumbnail != null)
                        ImageHelper.setBookCover(recent_book, it.thumbnail)
                } ?: run {
                    if (bottom_navigation.menu.size() != 4) {
                        bottom_navigation.menu.clear()
                        bottom_navigation.inflateMenu(R.menu.menu_bnv_4)
                        bottom_navigation.setOnNavigationItemSelectedListener(this)
                        bottom_navigation.selectedItemId = R.id.nav_library
                        recent_book.visibility = View.GONE

                    }
                }
            })
        } else {
            bottom_navigation.menu.clear()
            bottom_navigation.inflateMenu(R.menu.menu_bnv_4)
            bottom_navigation.setOnNavigationItemSelectedListener(this)
            // Non-active users start on the Store tab.
            bottom_navigation.selectedItemId = R.id.nav_store
            recent_book.visibility = View.GONE
        }
        // Registers this activity as both the read-position and highlight listener on the shared
        // FolioReader.
        folioReader = FolioReader.get()
            .setReadLocatorListener(this)
            .setOnHighlightListener(this)

        // After each back stack change, the fragment on top of the full-screen container has its
        // onResume called directly.
        supportFragmentManager.addOnBackStackChangedListener {
            val f =
                supportFragmentManager.findFragmentById(R.id.fragment_container_full)
            f?.onResume()
        }
    }

    /**
     * Request code 123 is the one onActivityResult matches for update results.
     */
    private fun requestUpdate(appUpdateInfo: AppUpdateInfo) {
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo,
            AppUpdateType.IMMEDIATE,
            this,
            123
        )
    }

    private fun subscribeNotification() {
        // The token is only logged.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {
            Timber.i("newToken: %s", it.token)
        }
    }

    override fun attachBaseContext(base: Context) {
        // The base context is wrapped by LocaleHelper before the activity uses it.
        super.attachBaseContext(LocaleHelper.setLocale(base))
    }

    fun goToStore() {
        // Selecting the item fires the navigation listener, which swaps in a StoreFragment.
        bottom_navigation.selectedItemId = R.id.nav_store
    }

    /**
     * Checks for "<id>.epub" under the app's root directory, the same path openBook opens; a null
     * id gives "null.epub".
     */
    fun isFileExists(bookId: Int?) =
        File(Utils.getRootDirPath(this), "$bookId.epub").exists()

    /**
     * Known primitive types go into the bundle with their matching putter; anything else is stored
     * as a Gson JSON string. For example, logEvent("READ_BOOK", "Title") puts the string "Title"
     * under READ_BOOK.
     */
    fun logEvent(key: String, value: Any) {
        val bundle = Bundle()
        when (value) {
            is Int ->
                bundle.putInt(key, value)
            is Char ->
                bundle.putChar(key, value)
            is Long ->
                bundle.putLong(key, value)
            is Float ->
                bundle.putFloat(key, value)
            is Double ->
                bundle.putDouble(key, value)
            is String ->
                bundle.putString(key, value)
            is Boolean ->
                bundle.putBoolean(key, value)
            else ->
                bundle.putString(key, Gson().toJson(value))
        }
        // Every call logs the SELECT_CONTENT event, with the key as the parameter name.
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 404 is the request code openBook passes to FolioReader.
        if (requestCode == 404 && resultCode == 305) {
            toast(this, getString(R.string.book_not_found))
        }
        when (requestCode) {
            // A cancelled or failed update flow runs checkUpdate again, which restarts the flow if
            // an update is still available.
            123 -> when (resultCode) {
                RESULT_OK -> {
                    loga("Result Ok")
                    appUpdateManager.unregisterListener(listener)
                }
                RESULT_CANCELED -> {
                    checkUpdate()
                    toast(this, "Result Cancelled, Please download it again")
                }
                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    checkUpdate()
                    toast(this, "Update Failure, Please download it again")
                }
            }
        }
        // Every result, including update results, is passed on to each attached fragment.
        supportFragmentManager.fragments.forEach { f: Fragment ->
            f.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // Null when the current layout has no store drawer, in which case back works normally.
        val drawerStore = findViewById<DrawerLayout>(R.id.drawer_layout_store)
        if (drawerStore != null && drawerStore.isDrawerOpen(GravityCompat.START)) {
            drawerStore.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created first because logEvent and setCurrentScreen depend on it.
        analytics = FirebaseAnalytics.getInstance(this)
        val firstLaunch = preferenceData.isFirstLaunch
        isActiveUser = preferenceData.isActiveUser
        // Must run before onResume, which uses appUpdateManager.
        checkUpdate()
        if (firstLaunch) {
            preferenceData.isFirstLaunch = false
            startActivity(Intent(this, AuthenticationActivity::class.java))
            finish()
        }
        // Applied before setContentView so the inflated views use the chosen theme; 0 selects the
        // light theme.
        setTheme(
            if (preferenceData.theme == 0)
                R.style.AppTheme_Light
            else R.style.AppTheme_Dark
        )
        setContentView(R.layout.activity_main)
        subscribeNotification()
        initViews()
    }

    override fun onDestroy() {
        // Clears FolioReader and the database instance when the activity goes away.
        FolioReader.clear()
        AppDatabase.destroyInstance()
        appUpdateManager.unregisterListener(listener)
        super.onDestroy()
    }

    override fun onHighlight(
        highlight: HighLight?,
        type: HighLight.HighLightAction?
    ) {
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val selectedFragment =
            when (item.itemId) {
                // Unknown ids fall back to the Library fragment; each selection creates a new
                // fragment instance.
                R.id.nav_library -> LibraryFragment()
                R.id.nav_profile -> ProfileFragment()
                R.id.nav_settings -> SettingsFragment()
                R.id.nav_store -> StoreFragment()
                else -> LibraryFragment()
            }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_inner, selectedFragment)
            .commitAllowingStateLoss()
        return true
    }

    override fun onResume() {
        super.onResume()
        // When the app comes back while an immediate update is already running, the same flow is
        // resumed with request code 123.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            when (appUpdateInfo.updateAvailability()) {
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    //If an update is already running, resume the update.
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        123
                    )
                }
            }
        }

    }

    /**
     * Remembers the book for saveReadLocator, restores its saved position from JSON if there is
     * one, then opens the epub file.
     */
    fun openBook(book: LibraryEntity) {
        logEvent("READ_BOOK", book.title)
        openedBook = book
        if (book.read_position != null) {
            // read_position holds the JSON that saveReadLocator stored from ReadLocator.toJson.
            val mapper = ObjectMapperSingleton.getObjectMapper()
            val readLocator = mapper.reader()
                .forType(ReadLocator::class.java)
                .readValue<ReadLocator>(book.read_position)

            folioReader.setReadLocator(readLocator)
        }
        folioReader.openBook(
            this,
            "${Utils.getRootDirPath(this)}${File.separator}${book.book_id}.epub",
            404
        )
    }

    /**
     * Stores the position as JSON along with the current time in epoch milliseconds, then persists
     * the book through the view model; with no opened book nothing is saved.
     */
    override fun saveReadLocator(readLocator: ReadLocator?) {
        val time = Date().time
        openedBook?.read_position = readLocator?.toJson()
        openedBook?.read_time = time
        openedBook?.let {
            viewModel.updateBook(it)
        }
    }

    fun setCurrentScreen(screenName: String) {
        // Sets the screen name that Firebase Analytics reports for this activity.
        analytics.setCurrentScreen(this, screenName, null)
    }

    fun startPaypalService() {
        // The shared companion config is passed to the PayPal service as an intent extra.
        val intent = Intent(this, PayPalService::class.java)
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", config)
        startService(intent)
    }

    fun stopPaypalService() {
        // Stops the same service that startPaypalService started.
        stopService(Intent(this, PayPalService::class.java))
    }

    companion object {
        const val CONFIG_ENVIRONMENT = "mock"
        const val CONFIG_CLIENT_ID =
            "YOUR_PAYPAL_CLIENT_ID"
        /**
         * Built once and shared by every instance of the activity.
         */
        val config: PayPalConfiguration = PayPalConfiguration()
            .environment(CONFIG_ENVIRONMENT)
            .clientId(CONFIG_CLIENT_ID)
            .merchantName("Example Merchant")
            .merchantPrivacyPolicyUri(Uri.parse("https://www.example.com/privacy"))
            .merchantUserAgreementUri(Uri.parse("https://www.example.com/legal"))

        const val REQUEST_CODE_PAYMENT = 1

    }
}

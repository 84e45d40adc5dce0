/*
 * Robolectric tests that start MainActivity as a later launch, signed in as a freshly registered
 * account or as a guest, and drive the Profile and Settings tabs, the top-up screens,
 * notifications, help, support and feedback against the test server. The last tests cover the
 * update check at start-up, the push message service and the about list's view model. start opens
 * the activity and clicks a bottom tab once it exists; topUp builds on it to reach the top-up
 * screen with its balance loaded. Outside effects are read through shadows: started intents,
 * loaded WebView URLs, toasts and log lines.
 */
package com.miretra.client

import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.ui.activity.AuthenticationActivity
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.ui.fragment.SupportFragment
import com.miretra.client.ui.fragment.WebPageFragment
import com.miretra.client.ui.fragment.payment.PayPalFragment
import com.miretra.client.viewmodel.InfoListViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Profile and Settings tabs (P1–P3, T1–T5) and the background jobs X1–X3, from a later launch of MainActivity. */
class ProfileSettingsTest : AppTest() {

    /**
     * Resolved through koinGet on every access rather than held in a field.
     */
    private val prefs get() = koinGet<PreferenceData>()

    /** A new account of its own on the server, signed in as the login screen leaves it; returns its email. */
    private fun signIn(): String {
        // nanoTime makes the address unique, so the server gets a new account each time.
        val email = "p${System.nanoTime()}@example.com"
        // The token from register goes straight into preferences, leaving the user stored as after
        // a sign-in.
        prefs.setUser("Tester", email, register("Tester", email, "secret12"))
        return email
    }

    private fun open(): MainActivity {
        prefs.isFirstLaunch = false
        // Unlike StoreUserTest.main there is no idle() here, so callers do their own waiting.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Waits until the tab's view exists, then clicks it; click idles afterwards.
     */
    private fun start(tab: Int) = open().also { waitFor { it.findViewById<View>(tab) != null }; it.click(tab) }

    private fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The URL the fragment's WebView last loaded, as recorded by its shadow.
     */
    private fun Fragment.loaded(id: Int) = shadowOf(requireView().findViewById<WebView>(id)).lastLoadedUrl
    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next start.
     */
    private fun MainActivity.next(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun profileShowsUserWithServerBalanceAndSignsOut() {
        val email = signIn()
        prefs.balance = 5000 // stale cache: the server says 0
        val main = start(R.id.nav_profile)
        assertEquals("Tester", main.text(R.id.txt_username_profile))
        assertEquals(email, main.text(R.id.txt_login_profile))
        // The wait holds until the server's balance replaces the cached 5000 in the profile.
        waitFor(what = "balance") { main.text(R.id.txt_balance_profile) == "0 ${main.getString(R.string.sum)}" }
        main.click(R.id.btn_sign_out_profile)
        // Signing out clears the stored user and starts MainActivity again.
        assertNull(prefs.user)
        assertEquals(MainActivity::class.java.name, main.next().component!!.className)
    }

    @Test
    fun guestProfileOpensSignIn() {
        val main = start(R.id.nav_profile)
        assertTrue(main.findViewById<View>(R.id.layout_guest_profile).isShown)
        assertFalse(main.findViewById<View>(R.id.layout_user_profile).isShown)
        main.click(R.id.btn_sign_in_profile)
        assertEquals(AuthenticationActivity::class.java.name, main.next().component!!.className)
    }

    /** Signed in, Profile tab → top-up (PaymentNewFragment), its balance loaded. */
    private fun topUp(): MainActivity {
        signIn()
        val main = start(R.id.nav_profile)
        main.click(R.id.btn_top_up_profile)
        // The currency label becoming visible is taken as the sign that the top-up screen has its
        // balance.
        waitFor(what = "top-up balance") { main.findViewById<View>(R.id.txt_currency).isShown }
        return main
    }

    @Test
    fun paymeOpensServerUrlAndShortAmountShowsHint() {
        val main = topUp()
        main.click(R.id.btn_payme)
        val amount = main.findViewById<EditText>(R.id.field_amount_payment)
        val label = main.findViewById<TextInputLayout>(R.id.label_amount_payment)
        amount.setText("100")
        // 100 is below the minimum, so the hint names 500 and the Payme method.
        assertEquals(main.getString(R.string.hint_payment_amount, 500, "Payme"), label.error)
        amount.setText("1000")
        assertNull(label.error)
        main.click(R.id.btn_submit_payment)
        waitFor(what = "Payme intent") { shadowOf(main).peekNextStartedActivity() != null }
        val intent = main.next()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The typed 1000 appears as amount=100000 in the URL, a factor of 100, followed by the
        // user parameter.
        assertTrue(intent.dataString, intent.dataString!!.startsWith(server.baseUrl + "pay/payme?amount=100000&user="))
    }

    @Test
    fun payPalCreditsBalanceOnlyWhenPaid() {
        val main = topUp()
        main.click(R.id.btn_paypal)
        main.findViewById<EditText>(R.id.field_amount_payment).setText("20")
        main.click(R.id.btn_submit_payment)
        waitFor(what = "PayPal page") { main.top() is PayPalFragment }
        val url = main.top()!!.loaded(R.id.webView)
        // The token is everything after token= and must be one the server has issued.
        val token = url.substringAfter("token=")
        assertTrue(url.startsWith(server.baseUrl + "pay/paypal") && token in server.payPalTokens)
        val web = main.top()!!.requireView().findViewById<WebView>(R.id.webView)
        web.webViewClient.onPageFinished(web, url) // status: unpaid, the page stays
        // idle(500) gives the status check time to return; the unpaid order keeps the PayPal page
        // on top.
        idle(500)
        assertTrue(main.top() is PayPalFragment)
        server.markPaid(token)
        web.webViewClient.onPageFinished(web, url) // status: paid, back to the profile
        // top() being null means both the PayPal page and the top-up screen have been popped.
        waitFor(what = "payment screens closed") { main.top() == null }
        // Switching away and back to Profile makes it show the new balance of 20.
        main.click(R.id.nav_settings)
        main.click(R.id.nav_profile)
        waitFor(what = "balance 20") { main.text(R.id.txt_balance_profile) == "20 ${main.getString(R.string.sum)}" }
    }

    @Test
    fun clickOpensPageWithUserId() {
        val main = topUp()
        main.click(R.id.btn_click)
        // The page URL ends in the stored userId and must be loaded as soon as the click has been
        // handled.
        assertEquals("https://bookstore.example/pay/click/${prefs.userId}", (main.top() as WebPageFragment).loaded(R.id.web_page))
    }

    @Test
    fun notificationsListedAndLongOneExpands() {
        signIn()
        val main = start(R.id.nav_profile)
        main.openAndLeave(R.id.btn_notifications_profile)
        main.click(R.id.btn_notifications_profile)
        val rv = main.findViewById<RecyclerView>(R.id.rv_notification)
        // The server lists four notifications, the first titled Russian classics.
        waitFor(what = "notifications") { rv.adapter!!.itemCount == 4 }
        idle()
        assertEquals("Russian classics", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.txt_title_notification).text)
        // Scrolling is repeated inside the wait until the second row's holder exists.
        waitFor(what = "second row") { rv.scrollToPosition(1); rv.findViewHolderForAdapterPosition(1) != null }
        val content = { rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.txt_content_notification) }
        // The second row starts collapsed at 3 lines; expanding raises maxLines to 100, and a
        // lineCount above 3 shows its text really is longer.
        assertEquals(3, content().maxLines)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.action_expand).performClick()
        idle()
        assertEquals(100, content().maxLines)
        assertTrue(content().lineCount > 3)
    }

    @Test
    fun darkThemeStoredAndActivityReloaded() {
        val main = start(R.id.nav_settings)
        main.click(R.id.btn_theme_settings)
        main.click(R.id.btn_theme_dark)
        // Dark is stored as theme 1, and the activity finishes so a new one starts with it.
        assertEquals(1, prefs.theme)
        assertTrue(main.isFinishing)
        // The activity started from the old one's intent must resolve its window background to the
        // dark color.
        val again = launch<MainActivity>(main.next())
        val background = TypedValue().also { again.theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
        assertEquals(again.getColor(R.color.background_dark), background.data)
    }

    @Test
    fun russianStoredAndActivityReloadedInRussian() {
        val main = start(R.id.nav_settings)
        main.click(R.id.btn_language_settings)
        main.findViewById<NavigationView>(R.id.nav_view_language).menu.performIdentifierAction(R.id.btn_lang_ru, 0)
        assertEquals("ru", prefs.language)
        assertTrue(main.isFinishing)
        val again = launch<MainActivity>(main.next())
        // The reloaded activity's Settings tab title must be in Russian.
        assertEquals("Настройки", again.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.findItem(R.id.nav_settings).title)
    }

    @Test
    fun helpListedInCurrentLanguageOpensPage() {
        prefs.language = "en"
        val main = start(R.id.nav_settings)
        main.click(R.id.btn_help_settings)
        val rv = main.findViewById<RecyclerView>(R.id.rv_help)
        // Three help entries are listed for English.
        waitFor(what = "help list") { rv.childCount == 3 }
        assertEquals("How to buy a book", rv.getChildAt(0).findViewById<TextView>(R.id.txt_title_item).text)
        tap(rv, rv.findViewHolderForAdapterPosition(0)!!.itemView)
        assertEquals("https://bookshop.example/help/buy", (main.top() as WebPageFragment).loaded(R.id.web_page))
    }

    @Test
    fun supportLinksOpenViewIntents() {
        val main = start(R.id.nav_settings)
        main.click(R.id.btn_support_settings)
        // Each support link is clicked in turn and the host of its VIEW intent collected, in the
        // order clicked.
        val hosts = listOf(R.id.tg_support, R.id.whatsapp_support, R.id.instagram_support, R.id.fb_support).map {
            main.click(it)
            main.next().also { i -> assertEquals(Intent.ACTION_VIEW, i.action) }.data!!.host
        }
        assertEquals(listOf("t.me", "wa.me", "www.instagram.com", "www.facebook.com"), hosts)
        assertTrue(main.top() is SupportFragment)
        // The toolbar's home item pops SupportFragment, bringing the settings screen back.
        shadowOf(main).clickMenuItem(android.R.id.home)
        idle()
        assertNull(main.top())
        assertTrue(main.findViewById<View>(R.id.btn_support_settings).isShown)
    }

    @Test
    fun feedbackSentAndEmptyRejected() {
        val main = start(R.id.nav_settings)
        main.click(R.id.btn_feedback_settings)
        val label = main.findViewById<TextInputLayout>(R.id.label_content_feedback)
        // Sending with the field empty sets the field_is_empty error; typing text clears it.
        main.click(R.id.btn_send_feedback)
        assertEquals(main.getString(R.string.field_is_empty), label.error)
        val text = "Great shelf ${System.nanoTime()}"
        main.findViewById<EditText>(R.id.field_content_feedback).setText(text)
        assertNull(label.error)
        main.click(R.id.btn_send_feedback)
        waitFor(what = "sent toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.feedback_sent_successfully) }
        // The server's feedback log must hold this text after the prefix "0: "; nanoTime makes the
        // entry unique.
        assertTrue("0: $text" in server.feedback)
        // The field is cleared after a successful send.
        assertEquals("", main.text(R.id.field_content_feedback))
    }

    @Test
    fun updateCheckAtStartFindsNoUpdate() {
        val main = open()
        // The update check runs during start-up; idle lets it finish before its lines under tag
        // RRR are read.
        idle()
        val logged = ShadowLog.getLogsForTag("RRR").map { it.msg }
        assertTrue(logged.toString(), logged.containsAll(listOf("Checking for updates", "Update not available")))
        assertFalse(main.isFinishing)
        // With no update found, the activity neither finishes nor starts anything.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun pushMessageReachesServiceAndIsLogged() {
        val app = RuntimeEnvironment.getApplication()
        // The messaging service is found through its MESSAGING_EVENT intent filter, so the test
        // needs no class name; single() requires exactly one match.
        val found = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        val service = Robolectric.setupService(Class.forName(found.single().serviceInfo.name) as Class<out FirebaseMessagingService>)
        // A message with a data map and a notification body is handed to the service directly, and
        // its three log lines are checked in order.
        service.onMessageReceived(RemoteMessage("sender", mapOf("book" to "3"), RemoteMessage.Notification("New", "A new book")))
        val logged = ShadowLog.getLogsForTag("AppFirebaseMessagingService").map { it.msg }
        assertEquals(listOf("From: sender", "Message data payload: {book=3}", "Message Notification Body: A new book"), logged)
    }

    @Test
    fun aboutListInCurrentLanguage() {
        prefs.language = "ru"
        // The view model comes from the activity, with the ru language set above expected to
        // select the Russian titles.
        val viewModel = open().getViewModel<InfoListViewModel>()
        var done = false
        // loadAbout reports completion through its callback, and the wait polls the flag that
        // callback sets.
        viewModel.loadAbout { done = true }
        waitFor(what = "about list") { done }
        assertEquals(listOf("Условия использования", "Политика конфиденциальности", "О нас"), viewModel.infoList!!.map { it.title })
    }
}

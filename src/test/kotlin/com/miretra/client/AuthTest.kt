/*
 * Robolectric tests that walk the sign-in flows from the app's first launch against the shared
 * test backend. The helpers type into and click views of whichever fragment currently fills
 * fragment_container_auth. They then wait for a toast, a success screen or the hand-off back to
 * MainActivity with an active user stored. Accounts are prepared by calling the backend over HTTP,
 * and verification codes are read from server.lastCode. Random emails and phones keep runs from
 * clashing with accounts made earlier on the same server.
 */
package com.miretra.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.ui.activity.AuthenticationActivity
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.ui.fragment.AuthFragment
import com.miretra.client.ui.fragment.ConfirmPhoneFragment
import com.miretra.client.ui.fragment.NewPasswordFragment
import com.miretra.client.ui.fragment.RegisterFragment
import com.miretra.client.ui.fragment.StoreFragment
import com.miretra.client.ui.fragment.SuccessMessageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs A1–A11: the authentication screens from the app's first launch. */
class AuthTest : AppTest() {

    /** The app's first launch: MainActivity hands over to AuthenticationActivity. */
    private fun start(): AuthenticationActivity =
        launch(shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).nextStartedActivity)

    /**
     * The !! fails the test when the container holds no fragment.
     */
    private val AuthenticationActivity.top: Fragment
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container_auth)!!

    /**
     * The field gets focus before its text is set because the login pages pick the changed field
     * by focus; LoginPhoneFragment ignores text in an unfocused field.
     */
    private fun AuthenticationActivity.type(id: Int, text: String) =
        top.requireView().findViewById<EditText>(id).run { requestFocus(); setText(text) }

    private fun AuthenticationActivity.click(id: Int) {
        val view = top.requireView().findViewById<View>(id)
        // The message names the view, for example "enabled fab_login", so a button that validation
        // left disabled fails here instead of being clicked.
        assertTrue("enabled ${resources.getResourceEntryName(id)}", view.isEnabled)
        view.performClick()
        // The short idle lets the click's main-looper and background work run before the next
        // step.
        idle(100)
    }

    /** ResponseMessage resolves its texts through the application context, the sign-in screens through the activity. */
    private fun toast(message: Int, context: Context = koinGet()) {
        // Waits for any toast at all, then compares the newest toast's text with the expected
        // string.
        waitFor(what = "a toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(context.getString(message), ShadowToast.getTextOfLatestToast())
    }

    private fun AuthenticationActivity.success(title: Int) {
        // Polls until the success screen replaces the form, then checks its title against the
        // expected string.
        waitFor(what = "success screen") { top is SuccessMessageFragment }
        assertEquals(getString(title), top.requireView().findViewById<TextView>(R.id.txt_title_success_message).text)
    }

    private fun AuthenticationActivity.opensMain() {
        // A successful sign-in finishes AuthenticationActivity, starts MainActivity and leaves the
        // stored user flagged active.
        waitFor(what = "signed in") { isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
        assertTrue(koinGet<PreferenceData>().isActiveUser)
    }

    /** Logs in from the welcome screen; a login starting with +998 goes to the phone page. */
    private fun AuthenticationActivity.logIn(login: String, password: String) {
        // The login screen opens on the email page. The phone page's masked field takes only the
        // local digits, so "+998901234567" is typed as "901234567".
        click(R.id.btn_login_welcome)
        if (login.startsWith("+998")) {
            click(R.id.btn_go_phone)
            type(R.id.field_phone_login, login.removePrefix("+998"))
            type(R.id.field_password_phone_login, password)
        } else {
            type(R.id.field_email_login, login)
            type(R.id.field_password_email_login, password)
        }
        click(R.id.fab_login)
    }

    /** Goes through the stand-in sign-in screen started by [button], pressing Continue or Cancel. */
    private fun AuthenticationActivity.social(button: Int, proceed: Boolean) {
        click(button)
        // The sign-in screen's intent is taken from the requests this activity started for a
        // result, then launched for real.
        val started = shadowOf(this).nextStartedActivityForResult
        val sdk = launch<Activity>(started.intent)
        // android.R.id.button1 is the dialog's positive button and button2 its negative button.
        sdk.findViewById<View>(if (proceed) android.R.id.button1 else android.R.id.button2).performClick()
        // The sign-in screen's result code and intent are delivered back as the answer to the
        // pending request.
        shadowOf(this).receiveResult(started.intent, shadowOf(sdk).resultCode, shadowOf(sdk).resultIntent)
        idle(100)
    }

    /**
     * Only the HTTP status is returned, for example 200 for an accepted login.
     */
    private fun post(path: String, vararg params: Pair<String, String>) = http("POST", path, *params).first

    /**
     * The number is "+9989" plus eight digits, which makes 998 followed by nine digits, the form
     * TextValidator.isPhone accepts, for example +998912345678.
     */
    private fun newPhone() = "+9989" + (10_000_000..99_999_999).random()

    private fun newEmail() = "user${(1..999_999_999).random()}@example.com"

    /** A confirmed phone account created on the server. */
    private fun phoneAccount(password: String) = newPhone().also {
        // Registration issues a code; confirming it with server.lastCode makes the account usable
        // for phone login.
        post("auth/register/phone", "username" to "tester", "phone" to it, "password" to password)
        post("auth/register/phone/confirm", "phone" to it, "code" to server.lastCode(it)!!)
    }

    @Test
    fun a1_firstLaunchOpensWelcomeOnce() {
        // The first launch finishes MainActivity at once and clears isFirstLaunch. That is why the
        // second build at the end stays open.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        assertFalse(koinGet<PreferenceData>().isFirstLaunch)
        val auth = launch<AuthenticationActivity>(shadowOf(main).nextStartedActivity)
        assertTrue(auth.top is AuthFragment)
        assertFalse(Robolectric.buildActivity(MainActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun a2_continueAsGuestOpensStore() {
        val auth = start()
        val toolbar = auth.findViewById<Toolbar>(R.id.toolbar_welcome)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        assertTrue(auth.isFinishing)
        val main = launch<MainActivity>(shadowOf(auth).nextStartedActivity)
        assertEquals(R.id.nav_store, main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        // Continuing as a guest lands on the store tab, in the inner container, with no active
        // user stored.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container_inner) is StoreFragment)
        assertFalse(koinGet<PreferenceData>().isActiveUser)
    }

    @Test
    fun a3_registerWithEmail_takenEmailStays() = start().run {
        click(R.id.btn_register_welcome)
        type(R.id.field_username_register, "New Reader")
        type(R.id.field_login_register, "demo@example.com")
        type(R.id.field_password_register, "secret1")
        click(R.id.fab_register)
        toast(R.string.msg_login_taken)
        assertTrue(top is RegisterFragment)
        val email = newEmail()
        type(R.id.field_login_register, email)
        click(R.id.fab_register)
        success(R.string.account_created_successfully)
        // A direct login with the same password answers 200, so the new account exists on the
        // server.
        assertEquals(200, post("auth/login/email", "email" to email, "password" to "secret1"))
    }

    @Test
    fun a4_registerWithPhone_wrongCodeThenRightCode() = start().run {
        val phone = newPhone()
        click(R.id.btn_register_welcome)
        type(R.id.field_username_register, "Phone Reader")
        type(R.id.field_login_register, phone)
        type(R.id.field_password_register, "secret1")
        click(R.id.fab_register)
        waitFor(what = "confirm screen") { top is ConfirmPhoneFragment }
        val code = server.lastCode(phone)!!
        // Any six digits other than the real code are entered; 111111 is used only when the real
        // code is 000000.
        type(R.id.field_code_confirm_phone, if (code == "000000") "111111" else "000000")
        click(R.id.fab_confirm_phone)
        // ResponseMessage.confirmPhone maps 422 to msg_wrong_code, the toast expected here.
        toast(R.string.msg_wrong_code)
        type(R.id.field_code_confirm_phone, code)
        click(R.id.fab_confirm_phone)
        opensMain()
        assertEquals(phone, koinGet<PreferenceData>().login)
    }

    @Test
    fun a5_logInWithEmail_disabledWhileInvalid_wrongPassword() = start().run {
        click(R.id.btn_login_welcome)
        type(R.id.field_email_login, "demo@example")
        type(R.id.field_password_email_login, "wrong99")
        // "demo@example" has no top-level domain, so TextValidator.isEmail fails and fab_login
        // stays disabled even though the password is long enough.
        assertFalse(top.requireView().findViewById<View>(R.id.fab_login).isEnabled)
        type(R.id.field_email_login, "demo@example.com")
        click(R.id.fab_login)
        // ResponseMessage.loginEmail maps 401 to msg_wrong_credentials.
        toast(R.string.msg_wrong_credentials)
        type(R.id.field_password_email_login, "demo1234")
        click(R.id.fab_login)
        opensMain()
        assertEquals("demo@example.com", koinGet<PreferenceData>().login)
    }

    @Test
    fun a6_logInWithPhone() = start().run {
        // logIn goes through the phone page because of the +998 prefix.
        logIn("+998901234567", "demo1234")
        opensMain()
        assertEquals("+998901234567", koinGet<PreferenceData>().login)
    }

    @Test
    fun a7_forgotPasswordByEmail() = start().run {
        val email = newEmail()
        post("auth/register/email", "username" to "tester", "email" to email, "password" to "secret1")
        click(R.id.btn_login_welcome)
        click(R.id.btn_forgot_password)
        type(R.id.field_email_forgot_password, email)
        click(R.id.fab_forgot_password)
        success(R.string.request_accepted)
        // Once the reset request is accepted, the old password is rejected with 401.
        assertEquals(401, post("auth/login/email", "email" to email, "password" to "secret1"))
    }

    @Test
    fun a8_forgotPasswordByPhone_newPasswordLogsIn() = start().run {
        val phone = phoneAccount("secret1")
        click(R.id.btn_login_welcome)
        click(R.id.btn_forgot_password)
        click(R.id.btn_go_phone)
        type(R.id.field_phone_forgot_password, phone.removePrefix("+998"))
        click(R.id.fab_forgot_password)
        waitFor(what = "confirm screen") { top is ConfirmPhoneFragment }
        type(R.id.field_code_confirm_phone, server.lastCode(phone)!!)
        click(R.id.fab_confirm_phone)
        waitFor(what = "new password screen") { top is NewPasswordFragment }
        // "abc" is shorter than six characters, so pressing Done on the keyboard must leave the
        // new-password screen in place.
        type(R.id.field_new_password, "abc")
        top.requireView().findViewById<EditText>(R.id.field_new_password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertTrue("a too short password is not sent", top is NewPasswordFragment)
        type(R.id.field_new_password, "renewed7")
        click(R.id.fab_new_password)
        success(R.string.password_changed_successfully)
        // The success screen's button returns to the welcome AuthFragment, where logIn can start
        // again.
        click(R.id.fab_success_message)
        assertTrue(top is AuthFragment)
        logIn(phone, "renewed7")
        opensMain()
    }

    @Test
    fun a9_googleCancelThenSignIn() = start().run {
        social(R.id.btn_google_welcome, proceed = false)
        // Cancelling leaves the user on the welcome screen with the google_login_failed toast.
        toast(R.string.google_login_failed, this)
        assertFalse(isFinishing)
        social(R.id.btn_google_welcome, proceed = true)
        opensMain()
        // After Continue, the stored login is the fixed account that the Google screen returns.
        assertEquals("guest.google@example.com", koinGet<PreferenceData>().login)
    }

    @Test
    fun a10_facebookCancelThenSignIn() = start().run {
        social(R.id.btn_facebook_welcome, proceed = false)
        // Cancelling Facebook keeps the welcome screen and shows facebook_login_cancelled.
        toast(R.string.facebook_login_cancelled, this)
        assertFalse(isFinishing)
        social(R.id.btn_facebook_welcome, proceed = true)
        opensMain()
        assertEquals("guest.facebook@example.com", koinGet<PreferenceData>().login)
    }

    @Test
    fun a11_termsAndPrivacyLinksOpenBrowser() = start().run {
        val text = findViewById<TextView>(R.id.txt_term_of_use)
        // Every ClickableSpan in the terms text is clicked in order. There must be exactly two:
        // the first opens a URL containing "terms" and the second one containing "policy".
        val spans = (text.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        val opened = spans.map { span ->
            span.onClick(text)
            // Each click must start an ACTION_VIEW intent, and its data URI is collected.
            shadowOf(this).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.data.toString()
        }
        assertEquals(2, opened.size)
        assertTrue(opened[0], opened[0].contains("terms"))
        assertTrue(opened[1], opened[1].contains("policy"))
    }
}

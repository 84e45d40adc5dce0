/*
 * Checks three rules against the app under Robolectric: TextValidator's verdicts on sample inputs,
 * the message ResponseMessage picks for a status code per request kind, and a feedback send with
 * the backend stopped. The last test stops the shared server and, in finally, starts a new
 * BackendServer on the same port, so server.baseUrl stays the same for the tests that follow.
 */
package com.miretra.client

import android.view.View
import android.widget.EditText
import backend.BackendServer
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.ui.activity.MainActivity
import com.miretra.client.util.ResponseMessage
import com.miretra.client.util.TextValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** The rules the jobs rest on: input validation, error messages by code, and a request failing on screen. */
class RulesTest : AppTest() {

    @Test
    fun textValidatorRules() = with(TextValidator) {
        assertTrue(isEmail("ali.v+1@mail.example.uz"))
        assertFalse(isEmail("ali@mail"))
        assertTrue(isPhone("+998901234567"))
        assertTrue(isPhone("998901234567"))
        // Twelve digits pass with or without the plus, while both eleven-digit numbers here fail.
        assertFalse(isPhone("+99890123456"))
        assertFalse(isPhone("+79012345678"))
        // Six characters are enough for a password; five are not.
        assertTrue(isPassword("secret"))
        assertFalse(isPassword("short"))
        assertTrue(isLogin("ali@example.uz"))
        assertTrue(isLogin("+998901234567"))
        assertFalse(isLogin("ali"))
        assertTrue(isUsername("Ali Valiyev_2"))
        // Two letters are too short, and a "!" fails a name of valid length.
        assertFalse(isUsername("Al"))
        assertFalse(isUsername("ali!"))
        // Six digits pass even with a leading zero; one letter among them fails.
        assertTrue(isVerificationCode("012345"))
        assertFalse(isVerificationCode("12345a"))
    }

    @Test
    fun responseMessageByCodeAndRequestKind() {
        val m = koinGet<ResponseMessage>()
        val s = { id: Int -> RuntimeEnvironment.getApplication().getString(id) }
        // The same code maps by request kind: 401 is wrong credentials for an email registration
        // but the generic error for a phone one.
        assertEquals(s(R.string.msg_wrong_credentials), m.registerEmail(401))
        assertEquals(s(R.string.msg_login_taken), m.registerEmail(409))
        assertEquals(s(R.string.msg_login_taken), m.registerPhone(409))
        assertEquals(s(R.string.msg_other_error), m.registerPhone(401))
        assertEquals(s(R.string.msg_unknown_account), m.loginEmail(404))
        assertEquals(s(R.string.msg_wrong_credentials), m.loginPhone(401))
        assertEquals(s(R.string.msg_unknown_account), m.forgotPasswordPhone(404))
        assertEquals(s(R.string.msg_wrong_code), m.confirmPhone(422))
        // A 5xx code gives the server message, while an unlisted 4xx such as 402 falls back to the
        // generic error.
        assertEquals(s(R.string.msg_server_error), m.simpleRequest(502))
        assertEquals(s(R.string.msg_other_error), m.simpleRequest(402))
    }

    @Test
    fun failedRequestWithServerStoppedShowsNetworkError() {
        // Set before the activity is built, so it starts as a later launch.
        koinGet<PreferenceData>().isFirstLaunch = false
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val click = { id: Int -> main.findViewById<View>(id).performClick(); idle() }
        waitFor { main.findViewById<View>(R.id.nav_settings) != null }
        click(R.id.nav_settings)
        click(R.id.btn_feedback_settings)
        val field = main.findViewById<EditText>(R.id.field_content_feedback)
        field.setText("lost words")
        // The port is read before stopping, so the restart in finally binds the same address the
        // app already calls.
        val port = URL(server.baseUrl).port
        server.stop()
        try {
            click(R.id.btn_send_feedback)
            waitFor(what = "error toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.error_network) }
            // After the failure the typed text is kept and the send button is enabled again.
            assertEquals("lost words", field.text.toString())
            assertTrue(main.findViewById<View>(R.id.btn_send_feedback).isEnabled)
        } finally {
            server = BackendServer(port).start()
        }
    }
}

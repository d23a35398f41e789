package jp.dralenix.arrow

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import io.socket.client.Socket
import jp.dralenix.arrow.server.internal.ServerAPI
import jp.dralenix.arrow.stub.PunchServer
import jp.dralenix.arrow.stub.UsbReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs each test against a fresh punch server stand-in, on the ports the build points the app at. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTestBase {
    /**
     * A test may replace this with a server built from another seed, as LoginTest does. The
     * after-test step then stops the replacement.
     */
    lateinit var server: PunchServer

    @Before
    fun startServer() {
        server = PunchServer().start()
        UsbReader.reset()
    }

    /**
     * Closes the socket the test left in ServerAPI's static field before stopping the server, so
     * it does not carry into the next test.
     */
    @After
    fun stopServer() {
        (socketField.get(null) as Socket?)?.close()
        server.stop()
    }

    /**
     * Read with get(null) because the field is static. Tests compare its value before and after to
     * see whether a new socket was made.
     */
    val socketField = ServerAPI::class.java.getDeclaredField("socket").apply { isAccessible = true }

    /** Lets the io threads and the main looper run until [done] holds. */
    fun waitUntil(what: String, done: () -> Boolean) {
        // At most 1000 rounds of idling the main looper and sleeping 10 ms, so about 10 seconds of
        // sleep in all before failing. Idling comes before the check, so work the io threads
        // posted to the main looper runs first.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE read as not visible.
     */
    fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The success dialog shows the title, the time without seconds and the name with the message in the colour; OK hides it. */
    fun MainActivity.assertOk(title: Int, name: String, message: Int, colour: Int) {
        assertTrue(visible(R.id.view_dialog_ok))
        assertEquals(getString(title), text(R.id.dialog_ok_title))
        assertEquals(name + getString(message), text(R.id.dialog_ok_message))
        assertEquals(getColor(colour), findViewById<TextView>(R.id.dialog_ok_message).currentTextColor)
        // dropLast(3) removes ":ss" from the clock, so a clock reading "12:34:56" must match a
        // dialog time of "12:34".
        assertEquals(text(R.id.text_datetime).dropLast(3), text(R.id.dialog_ok_datetime))
        click(R.id.dialog_button_ok)
        assertFalse(visible(R.id.view_dialog_ok))
    }

    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Taking the intent removes it from the shadow's queue, so a second call looks at the next
        // started activity.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        // The new activity is built from the started intent itself, so whatever the intent carries
        // reaches it.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Logs the terminal in through LoginActivity and returns the LoginActivity once the reply is shown. */
    fun submitLogin(company: String = "C001", mail: String = "terminal@c001.example", pass: String = "term-1", remember: Boolean = false): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.editText_company_ID, company)
        // The branch is always B01, which LoginTest expects to see stored.
        login.type(R.id.editText_branch_ID, "B01")
        login.type(R.id.editText_mail, mail)
        login.type(R.id.editText_pass, pass)
        login.findViewById<CheckBox>(R.id.checkbox_message).isChecked = remember
        login.click(R.id.button_start)
        // The start button stays disabled while the login request is out. Once it is enabled again
        // the reply, accepted or refused, has been handled.
        waitUntil("the login reply") { login.findViewById<View>(R.id.button_start).isEnabled }
        return login
    }

    fun loginToMain(company: String = "C001", mail: String = "terminal@c001.example", pass: String = "term-1"): MainActivity =
        next(submitLogin(company, mail, pass), MainActivity::class.java)
}

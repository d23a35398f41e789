/*
 * Tests for the main screen in password mode, the clock, the rest buttons, the settings and exit
 * dialogs, and the close request. punchByPassword switches the mode to password, presses a punch
 * button, fills the auth dialog and waits until its button is enabled again. The outcome is then
 * either the success dialog, checked by assertOk, or a refusal written into the auth dialog,
 * checked by assertRefused. Most tests run a sequence for one employee, and each step depends on
 * what the earlier steps left on the server. Server effects are read from server.punches and from
 * server.events, the socket notices the app sends.
 */
package jp.dralenix.arrow

import android.os.Looper
import android.view.View
import android.widget.TextView
import jp.dralenix.arrow.server.apiRequestClose
import jp.dralenix.arrow.settings.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The main screen's jobs in password mode, against the punch server stand-in. */
class MainActivityTest : ServerTestBase() {
    /**
     * The screen starts in card mode, as ScreensTest checks, so password mode is chosen before
     * each punch.
     */
    private fun MainActivity.punchByPassword(button: Int, mail: String, pass: String) {
        click(R.id.radioButton_pass)
        click(button)
        assertTrue(visible(R.id.view_dialog_auth))
        type(R.id.dialog_auth_editText_mail, mail)
        type(R.id.dialog_auth_editText_pass, pass)
        click(R.id.dialog_button_auth)
        // The auth button is disabled while the request is out. Its being enabled again marks the
        // reply as handled, whether accepted or refused.
        waitUntil("the punch reply") { findViewById<View>(R.id.dialog_button_auth).isEnabled }
    }

    /**
     * A refusal keeps the auth dialog open and writes the message into it in color7.
     */
    private fun MainActivity.assertRefused(message: String) {
        assertTrue(visible(R.id.view_dialog_auth))
        assertEquals(message, text(R.id.dialog_auth_message))
        assertEquals(getColor(R.color.color7), findViewById<TextView>(R.id.dialog_auth_message).currentTextColor)
    }

    @Test
    fun clockShowsTheTimeAndMovesOn() {
        val main = loginToMain()
        val first = main.text(R.id.text_datetime)
        // The clock text has the form yyyy/MM/dd HH:mm:ss. The first argument makes the failure
        // message show the actual text.
        assertTrue(first, first.matches(Regex("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // The sleep moves the real clock on by more than a second. idleFor then runs the screen's
        // timed update, so the new text differs from the first.
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotEquals(first, main.text(R.id.text_datetime))
    }

    @Test
    fun passwordPunchInAndOut() {
        val main = loginToMain()
        main.punchByPassword(R.id.button_syukkin, "yamada@c001.example", "pass-101")
        assertFalse(main.visible(R.id.view_dialog_auth))
        main.assertOk(R.string.dialog_title_3, "山田太郎", R.string.dialog_message_7, R.color.color4)
        main.punchByPassword(R.id.button_taikin, "yamada@c001.example", "pass-101")
        main.assertOk(R.string.dialog_title_4, "山田太郎", R.string.dialog_message_9, R.color.color5)
        // Password punches are recorded with the same types as card punches, 0 for in and 1 for
        // out. The two punches bring four "update 1" notices on the socket.
        assertEquals(listOf("101:0", "101:1"), server.punches)
        waitUntil("update notices") { server.events.count { it == "update 1" } == 4 }
    }

    /**
     * The order matters, since each refusal depends on the state the previous step left. A wrong
     * password gives main_error_7 with no name. Clocking out before clocking in gives
     * main_error_2, clocking in twice gives main_error_3, and ending a rest that was never started
     * gives main_error_10.
     */
    @Test
    fun passwordRefusalsAreWrittenIntoTheDialog() {
        val main = loginToMain()
        main.punchByPassword(R.id.button_syukkin, "yamada@c001.example", "wrong")
        main.assertRefused(main.getString(R.string.main_error_7))
        main.punchByPassword(R.id.button_taikin, "yamada@c001.example", "pass-101")
        main.assertRefused("山田太郎" + main.getString(R.string.main_error_2))
        main.punchByPassword(R.id.button_syukkin, "yamada@c001.example", "pass-101")
        main.assertOk(R.string.dialog_title_3, "山田太郎", R.string.dialog_message_7, R.color.color4)
        main.punchByPassword(R.id.button_syukkin, "yamada@c001.example", "pass-101")
        main.assertRefused("山田太郎" + main.getString(R.string.main_error_3))
        main.punchByPassword(R.id.button_rest_end, "yamada@c001.example", "pass-101")
        main.assertRefused("山田太郎" + main.getString(R.string.main_error_10))
    }

    /**
     * After clocking in, a rest start succeeds, using titles 11 and 12 in password mode where card
     * mode shows 9 and 10. During the rest, clocking out gives main_error_8 and a second rest
     * start gives main_error_9. Once the rest has ended, another rest start is refused with
     * main_error_11 and no name, so only one rest is allowed here.
     */
    @Test
    fun restStartAndEndUpToTheLimit() {
        val main = loginToMain()
        assertTrue(main.visible(R.id.button_rest_start))
        main.punchByPassword(R.id.button_syukkin, "yamada@c001.example", "pass-101")
        // The success dialog of the clock-in is closed with OK before the rest starts.
        main.click(R.id.dialog_button_ok)
        main.punchByPassword(R.id.button_rest_start, "yamada@c001.example", "pass-101")
        assertFalse(main.visible(R.id.view_dialog_auth))
        main.assertOk(R.string.dialog_title_11, "山田太郎", R.string.dialog_message_10, R.color.color4)
        main.punchByPassword(R.id.button_taikin, "yamada@c001.example", "pass-101")
        main.assertRefused("山田太郎" + main.getString(R.string.main_error_8))
        main.punchByPassword(R.id.button_rest_start, "yamada@c001.example", "pass-101")
        main.assertRefused("山田太郎" + main.getString(R.string.main_error_9))
        main.punchByPassword(R.id.button_rest_end, "yamada@c001.example", "pass-101")
        assertFalse(main.visible(R.id.view_dialog_auth))
        main.assertOk(R.string.dialog_title_12, "山田太郎", R.string.dialog_message_11, R.color.color5)
        main.punchByPassword(R.id.button_rest_start, "yamada@c001.example", "pass-101")
        main.assertRefused(main.getString(R.string.main_error_11))
    }

    @Test
    fun restButtonsHiddenWithoutBreaks() {
        // The C002 terminal's company has no breaks, so both rest buttons are GONE rather than
        // just hidden.
        val main = loginToMain("C002", "terminal@c002.example", "term-2")
        assertEquals(View.GONE, main.findViewById<View>(R.id.button_rest_start).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.button_rest_end).visibility)
    }

    @Test
    fun noShiftYesPunchesInOutOfShift() {
        val main = loginToMain()
        // Employee 102 has no shift, so the punch asks with the yes/no dialog. "Yes" closes the
        // auth dialog and sends a forced punch, recorded as type 4, followed by two "create 1"
        // notices.
        main.punchByPassword(R.id.button_syukkin, "sato@c001.example", "pass-102")
        assertTrue(main.visible(R.id.view_dialog_yes_no))
        assertEquals("佐藤花子" + main.getString(R.string.dialog_message_6), main.text(R.id.dialog_yes_no_message))
        main.click(R.id.dialog_button_yes)
        assertFalse(main.visible(R.id.view_dialog_auth))
        waitUntil("the forced punch") { main.visible(R.id.view_dialog_ok) }
        main.assertOk(R.string.dialog_title_3, "佐藤花子", R.string.dialog_message_8, R.color.color4)
        assertEquals(listOf("102:4"), server.punches)
        waitUntil("create notices") { server.events.count { it == "create 1" } == 2 }
    }

    /**
     * Back closes the settings panel. Its close button opens the exit dialog, where "no" keeps the
     * screen and "yes" finishes it. Once the logout reply is handled, the server holds no tokens.
     */
    @Test
    fun exitSendsLogoutAndEndsTheTask() {
        val main = loginToMain()
        main.click(R.id.button_settei)
        assertTrue(main.visible(R.id.view_settei_background))
        main.onBackPressed()
        assertFalse(main.visible(R.id.view_settei_background))
        main.click(R.id.button_settei)
        main.click(R.id.button_settei_close)
        assertTrue(main.visible(R.id.view_dialog_0))
        main.click(R.id.button_no)
        assertFalse(main.visible(R.id.view_dialog_0))
        assertFalse(main.isFinishing)

        main.click(R.id.button_settei)
        main.click(R.id.button_settei_close)
        main.click(R.id.button_yes)
        assertTrue(main.isFinishing)
        waitUntil("logout") { server.tokens.isEmpty() }
    }

    @Test
    fun closeRequestCompletesOnceLoggedOut() {
        loginToMain()
        // The request is blocked on with a 10-second timeout, so a reply that never comes fails
        // the test instead of hanging it. Once it completes, the logout has already happened on
        // both sides: the server has no tokens and Config.token is null.
        apiRequestClose().timeout(10, TimeUnit.SECONDS).toBlocking().value()
        assertTrue(server.tokens.isEmpty())
        assertNull(Config.token)
    }
}

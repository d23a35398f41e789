package jp.dralenix.arrow

import android.view.View
import android.widget.TextView
import jp.dralenix.arrow.stub.FelicaTag
import jp.dralenix.arrow.stub.UsbReader
import jp.evnolia.nfc.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Punches by FeliCa card in MainActivity's card mode, through the reader stand-in. */
class CardPunchTest : ServerTestBase() {
    /**
     * A null idm plugs a reader with no card in its field.
     */
    private fun plugReader(idm: String?) = UsbReader.plug(0x054C, 0x06C3, true).also {
        it.card = idm?.let { FelicaTag.withIdm(idm) }
    }

    private fun MainActivity.punch(button: Int) {
        click(button)
        // The wait is on the clock-in button for every punch, whichever button was pressed.
        waitUntil("the punch reply") { findViewById<View>(R.id.button_syukkin).isEnabled }
    }

    private fun MainActivity.assertError(message: Int) {
        assertTrue(visible(R.id.text_error))
        assertEquals(getString(message), text(R.id.text_error))
    }

    @Test
    fun cardPunchesInRestsAndOut() {
        val reader = plugReader("0102030405060708")
        val main = loginToMain()
        main.punch(R.id.button_syukkin)
        main.assertOk(R.string.dialog_title_1, "山田太郎", R.string.dialog_message_7, R.color.color4)
        main.punch(R.id.button_rest_start)
        main.assertOk(R.string.dialog_title_9, "山田太郎", R.string.dialog_message_10, R.color.color4)
        main.punch(R.id.button_rest_end)
        main.assertOk(R.string.dialog_title_10, "山田太郎", R.string.dialog_message_11, R.color.color5)
        main.punch(R.id.button_taikin)
        main.assertOk(R.string.dialog_title_2, "山田太郎", R.string.dialog_message_9, R.color.color5)
        // The four punches are recorded with types 0, 2, 3 and 1, for clock in, rest start, rest
        // end and clock out, all for employee 101.
        assertEquals(listOf("101:0", "101:2", "101:3", "101:1"), server.punches)
        // A second clock-out is refused with the employee's name before main_error_2. The reader
        // is still opened only once for all five punches, so the connection is kept between
        // punches.
        main.punch(R.id.button_taikin)
        assertEquals("山田太郎" + main.getString(R.string.main_error_2), main.text(R.id.text_error))
        assertEquals(1, reader.connections)
    }

    @Test
    fun readerPluggedInWhileMainIsOpenPunches() {
        val main = loginToMain()
        plugReader("0102030405060708")
        // The reader is plugged after the main screen opened. Running the main looper lets the
        // screen take it up before the punch.
        idle()
        main.punch(R.id.button_syukkin)
        main.assertOk(R.string.dialog_title_1, "山田太郎", R.string.dialog_message_7, R.color.color4)
    }

    @Test
    fun cardWithoutShiftPunchesInOutOfShift() {
        // Setting employee 102's IDM on the server makes this card belong to an employee the
        // server then treats as having no shift. The forced punch after "yes" is recorded as type
        // 4.
        server.employee(102).idm = "1111222233334444"
        plugReader("1111222233334444")
        val main = loginToMain()
        main.punch(R.id.button_syukkin)
        assertTrue(main.visible(R.id.view_dialog_yes_no))
        assertEquals(main.getString(R.string.dialog_title_1), main.text(R.id.dialog_yes_no_title))
        main.click(R.id.dialog_button_yes)
        waitUntil("the forced punch") { main.visible(R.id.view_dialog_ok) }
        main.assertOk(R.string.dialog_title_1, "佐藤花子", R.string.dialog_message_8, R.color.color4)
        assertEquals(listOf("102:4"), server.punches)
    }

    @Test
    fun unknownCardIsRefused() {
        plugReader("9999999999999999")
        val main = loginToMain()
        main.punch(R.id.button_syukkin)
        main.assertError(R.string.main_error_4)
    }

    @Test
    fun noReaderSendsNothing() {
        val main = loginToMain()
        // The request count is taken before the punch. Comparing it afterwards shows that no
        // request reached the server when there is no reader.
        val requests = server.requests.size
        main.punch(R.id.button_syukkin)
        main.assertError(R.string.main_error_0)
        assertEquals(requests, server.requests.size)
    }

    @Test
    fun noCardSendsNothing() {
        plugReader(null)
        val main = loginToMain()
        // Same check as without a reader: a reader with an empty field refuses before anything is
        // sent, with main_error_1.
        val requests = server.requests.size
        main.punch(R.id.button_syukkin)
        main.assertError(R.string.main_error_1)
        assertEquals(requests, server.requests.size)
    }
}

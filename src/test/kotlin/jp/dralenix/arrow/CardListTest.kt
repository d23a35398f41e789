package jp.dralenix.arrow

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import jp.dralenix.arrow.stub.FelicaTag
import jp.dralenix.arrow.stub.UsbReader
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Card registration: the list, certification, the dialogs it leads to and the card read by the reader stand-in. */
class CardListTest : ServerTestBase() {
    /**
     * Set by openCardList so that a test can go back to the same main screen after the card list
     * finishes, as registersTheCardInTheField does.
     */
    lateinit var main: MainActivity

    /**
     * The defaults are the C001 terminal login. The C002 login is used where the server has no
     * employees to list.
     */
    fun openCardList(company: String = "C001", mail: String = "terminal@c001.example", pass: String = "term-1"): CardListActivity {
        main = loginToMain(company, mail, pass)
        main.click(R.id.button_touroku)
        return next(main, CardListActivity::class.java)
    }

    /**
     * The list is filled only after the employees reply arrives, so this waits until the adapter
     * holds at least one row. On a list that stays empty it fails after waitUntil's limit.
     */
    fun CardListActivity.rows(): ListView = findViewById<ListView>(R.id.listview_employees).also {
        waitUntil("the employee list") { it.adapter.count > 0 }
    }

    /**
     * Clicking the row at position opens the password dialog. The wait ends on either outcome: the
     * dialog closes when the password is accepted, or its error text shows when it is refused.
     * Callers must check which of the two happened.
     */
    fun CardListActivity.certify(position: Int, pass: String) {
        rows().performItemClick(null, position, position.toLong())
        assertTrue(visible(R.id.layout_dialog_password))
        type(R.id.edittext_password, pass)
        click(R.id.button_auth)
        waitUntil("the certify reply") { !visible(R.id.layout_dialog_password) || visible(R.id.textview_password_error) }
    }

    @Test
    fun listsEmployeesWithTheirCardState() {
        val list = openCardList().rows()
        // Each row view is built from the adapter itself rather than read from the ListView's
        // children. The check then covers every row the adapter holds.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("山田太郎", "佐藤花子", "鈴木一郎"), rows.map { it.findViewById<TextView>(R.id.textview_name).text.toString() })
        assertEquals(listOf(R.string.card_registered, R.string.card_unregistered, R.string.card_unregistered).map { list.context.getString(it) },
            rows.map { it.findViewById<TextView>(R.id.textview_register_state).text.toString() })
    }

    /**
     * Row 1 with a wrong password gives refusal code 1. Row 2 gives code 2 whatever the password.
     * After a refusal the password dialog stays open with its error shown.
     */
    @Test
    fun certifyRefusalsShowTheirError() {
        val cards = openCardList()
        cards.certify(1, "wrong")
        assertEquals(cards.getString(R.string.api_error_certify_code_1), cards.text(R.id.textview_password_error))
        cards.click(R.id.button_password_close)
        cards.certify(2, "anything")
        assertEquals(cards.getString(R.string.api_error_certify_code_2), cards.text(R.id.textview_password_error))
        assertTrue(cards.visible(R.id.layout_dialog_password))
    }

    @Test
    fun rightPasswordOpensTheRegisterDialog() {
        val cards = openCardList()
        cards.certify(1, "pass-102")
        assertTrue(cards.visible(R.id.layout_dialog_register))
        assertEquals("佐藤花子" + cards.getString(R.string.dialog_title_7), cards.text(R.id.textview_register_title))
    }

    /**
     * Row 0's employee already has a card, so a right password first asks for confirmation. Only
     * "yes" moves on to the register dialog.
     */
    @Test
    fun employeeWithACardConfirmsFirst() {
        val cards = openCardList()
        cards.certify(0, "pass-101")
        assertTrue(cards.visible(R.id.layout_dialog_confirm))
        assertFalse(cards.visible(R.id.layout_dialog_register))
        assertEquals("山田太郎" + cards.getString(R.string.dialog_message_3), cards.text(R.id.textview_confirm_message))
        cards.click(R.id.button_confirm_yes)
        assertTrue(cards.visible(R.id.layout_dialog_register))
    }

    @Test
    fun emptyListShowsItsMessageAndCloses() {
        // The C002 terminal's company has no employees, so the list shows its empty message
        // instead of rows.
        val cards = openCardList("C002", "terminal@c002.example", "term-2")
        waitUntil("the empty list message") { cards.visible(R.id.textview_employees_error) }
        assertEquals(cards.getString(R.string.api_error_employees_empty), cards.text(R.id.textview_employees_error))
        assertFalse(cards.isFinishing)
        // The screen does not finish at once. Advancing the main looper by 3 seconds is enough for
        // it to finish, so the close is posted with a delay of at most that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(cards.isFinishing)
    }

    /**
     * Returns whichever text the reply produced, the error or the registered message, so a test
     * compares a single string.
     */
    fun CardListActivity.register(): String {
        // The list's rows hold buttons of the same id, so the dialog's own is looked up inside it.
        findViewById<View>(R.id.layout_dialog_register).findViewById<View>(R.id.button_register).performClick()
        waitUntil("the register reply") { visible(R.id.layout_dialog_registered) || visible(R.id.textview_register_error) }
        return if (visible(R.id.textview_register_error)) text(R.id.textview_register_error) else text(R.id.textview_registered_message)
    }

    @Test
    fun registersTheCardInTheField() {
        // The IDM is given here in upper case. The server is expected to store it in lower case,
        // as "a1a2a3a4a5a6a7a8".
        UsbReader.plug(0x054C, 0x06C3, true).card = FelicaTag.withIdm("A1A2A3A4A5A6A7A8")
        val cards = openCardList()
        cards.certify(1, "pass-102")
        assertEquals("佐藤花子" + cards.getString(R.string.api_register_code_0), cards.register())
        assertEquals("a1a2a3a4a5a6a7a8", server.employee(102).idm)
        cards.click(R.id.button_registered_ok)
        assertTrue(cards.isFinishing)

        // The card just registered now identifies employee 102 when punching. The main screen
        // names that employee in its yes/no dialog.
        main.click(R.id.button_syukkin)
        waitUntil("the punch reply") { main.visible(R.id.view_dialog_yes_no) }
        assertEquals("佐藤花子" + main.getString(R.string.dialog_message_6), main.text(R.id.dialog_yes_no_message))
    }

    @Test
    fun cardOfAnotherEmployeeIsRefused() {
        // This IDM is the one employee 101 punches with in CardPunchTest. Registering it to
        // employee 102 is refused, and 102's card stays null.
        UsbReader.plug(0x054C, 0x06C3, true).card = FelicaTag.withIdm("0102030405060708")
        val cards = openCardList()
        cards.certify(1, "pass-102")
        assertEquals(cards.getString(R.string.api_error_register_code_1), cards.register())
        assertEquals(null, server.employee(102).idm)
    }

    @Test
    fun registerWithoutReaderShowsItsError() {
        val cards = openCardList()
        cards.certify(1, "pass-102")
        assertEquals(cards.getString(R.string.main_error_0), cards.register())
    }
}

package jp.dralenix.arrow

import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Card registration's server half: the list, certification and the dialogs it leads to. */
class CardListTest : ServerTestBase() {
    fun openCardList(company: String = "C001", mail: String = "terminal@c001.example", pass: String = "term-1"): CardListActivity {
        val main = loginToMain(company, mail, pass)
        main.click(R.id.button_touroku)
        return next(main, CardListActivity::class.java)
    }

    fun CardListActivity.rows(): ListView = findViewById<ListView>(R.id.listview_employees).also {
        waitUntil("the employee list") { it.adapter.count > 0 }
    }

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
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("山田太郎", "佐藤花子", "鈴木一郎"), rows.map { it.findViewById<TextView>(R.id.textview_name).text.toString() })
        assertEquals(listOf(R.string.card_registered, R.string.card_unregistered, R.string.card_unregistered).map { list.context.getString(it) },
            rows.map { it.findViewById<TextView>(R.id.textview_register_state).text.toString() })
    }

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
        val cards = openCardList("C002", "terminal@c002.example", "term-2")
        waitUntil("the empty list message") { cards.visible(R.id.textview_employees_error) }
        assertEquals(cards.getString(R.string.api_error_employees_empty), cards.text(R.id.textview_employees_error))
        assertFalse(cards.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(cards.isFinishing)
    }
}

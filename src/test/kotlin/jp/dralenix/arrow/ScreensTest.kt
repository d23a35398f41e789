/*
 * Tests that each activity starts from a bare intent with no server and no login. Each check finds
 * every listed id as the expected widget class and reads the screen's title from the custom action
 * bar. open runs an activity through Robolectric's start-up lifecycle. check walks a map from
 * widget class to ids, so one call covers a whole screen. The main screen test also checks its
 * starting state: card mode, with every dialog hidden.
 */
package jp.dralenix.arrow

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Each screen opens from an intent, holds every view its code looks up, and shows its title. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * The activity is started and made visible before the views are looked up, so ids in the
     * inflated layout can be found.
     */
    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    private fun check(activity: Activity, title: Int, views: Map<Class<out View>, List<Int>>) {
        views.forEach { (type, ids) ->
            ids.forEach { id ->
                val view = activity.findViewById<View>(id)
                // isInstance is false for a missing view, so an id absent from the layout fails
                // like a wrong class. The message names the id's resource entry and the class
                // found, or null. Subclasses pass, so a Button listed under TextView would also
                // match.
                assertTrue("${activity.resources.getResourceEntryName(id)} is ${view?.javaClass}", type.isInstance(view))
            }
        }
        // Every screen's title is in the same action-bar view, textview_custom_actionbar_title.
        assertEquals(activity.getString(title),
            activity.findViewById<TextView>(R.id.textview_custom_actionbar_title).text.toString())
    }

    @Test
    fun loginScreen() = check(open(LoginActivity::class.java), R.string.main_title, mapOf(
        EditText::class.java to listOf(R.id.editText_company_ID, R.id.editText_branch_ID, R.id.editText_mail, R.id.editText_pass),
        CheckBox::class.java to listOf(R.id.checkbox_message),
        Button::class.java to listOf(R.id.button_start),
        TextView::class.java to listOf(R.id.text_message)))

    @Test
    fun mainScreen() {
        val activity = open(MainActivity::class.java)
        check(activity, R.string.main_title, mapOf(
            ImageButton::class.java to listOf(R.id.button_touroku, R.id.button_syukkin, R.id.button_taikin, R.id.button_settei, R.id.dialog_close),
            Button::class.java to listOf(R.id.button_rest_start, R.id.button_rest_end, R.id.button_settei_close, R.id.dialog_button_auth,
                R.id.dialog_button_yes, R.id.dialog_button_no, R.id.dialog_button_ok, R.id.button_yes, R.id.button_no),
            RadioGroup::class.java to listOf(R.id.radioGroup_mode),
            RadioButton::class.java to listOf(R.id.radioButton_card, R.id.radioButton_pass),
            ImageView::class.java to listOf(R.id.dummy_radioButton_card, R.id.dummy_radioButton_card_off,
                R.id.dummy_radioButton_pass, R.id.dummy_radioButton_pass_off, R.id.imageView3),
            RelativeLayout::class.java to listOf(R.id.view_dialog_0, R.id.view_dialog_auth, R.id.view_dialog_yes_no,
                R.id.view_dialog_ok, R.id.view_settei_background),
            EditText::class.java to listOf(R.id.dialog_auth_editText_mail, R.id.dialog_auth_editText_pass),
            TextView::class.java to listOf(R.id.text_datetime, R.id.text_error, R.id.dialog_auth_title, R.id.dialog_auth_message,
                R.id.dialog_yes_no_title, R.id.dialog_yes_no_message, R.id.dialog_ok_title, R.id.dialog_ok_datetime, R.id.dialog_ok_message)))
        // The main screen starts in card mode.
        assertEquals(R.id.radioButton_card, activity.findViewById<RadioGroup>(R.id.radioGroup_mode).checkedRadioButtonId)
        // The dialogs, the settings panel and the error text all start INVISIBLE, not GONE. This
        // matters to the visible() checks in the other tests, which compare against VISIBLE only.
        listOf(R.id.view_dialog_0, R.id.view_dialog_auth, R.id.view_dialog_yes_no, R.id.view_dialog_ok, R.id.view_settei_background, R.id.text_error)
            .forEach { assertEquals(View.INVISIBLE, activity.findViewById<View>(it).visibility) }
    }

    /**
     * The card list screen opens without a login. Its four dialogs and their views exist from the
     * start, before any employee list arrives.
     */
    @Test
    fun cardListScreen() = check(open(CardListActivity::class.java), R.string.card_list_title, mapOf(
        ListView::class.java to listOf(R.id.listview_employees),
        ImageButton::class.java to listOf(R.id.button_password_close, R.id.button_register_close, R.id.button_registered_close),
        Button::class.java to listOf(R.id.button_auth, R.id.button_confirm_yes, R.id.button_confirm_no, R.id.button_register, R.id.button_registered_ok),
        EditText::class.java to listOf(R.id.edittext_password),
        RelativeLayout::class.java to listOf(R.id.layout_dialog_password, R.id.layout_dialog_confirm, R.id.layout_dialog_register, R.id.layout_dialog_registered),
        TextView::class.java to listOf(R.id.textview_employees_error, R.id.textview_password_message, R.id.textview_password_error,
            R.id.textview_confirm_message, R.id.textview_register_title, R.id.textview_register_message, R.id.textview_register_error,
            R.id.textview_registered_message)))
}

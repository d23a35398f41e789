/*
 * Runs the time-clock screen. A punch or rest button stores the wanted PunchType in mPunch_type,
 * re-creates the card reader and calls startPunch, which either reads a card IDm or opens the
 * email/password dialog, depending on the mode radio group. Each route calls a server API on the
 * io scheduler, observes the reply on the main thread and hands the PunchResponse to a matching
 * process...Response method, which shows the success dialog, the no-shift yes/no dialog or an
 * error line, each with a sound. A NoShift reply stores the employee id in mEmployee_Id, so the
 * yes button can later send a forced punch for that person. Every dialog is an overlay in the one
 * layout, shown or hidden by visibility, and setEnabledUI(false)/(true) brackets each request.
 */
package jp.dralenix.arrow

import android.content.Intent
import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.evnolia.nfc.USBFelica
import jp.evnolia.nfc.Util
import jp.dralenix.arrow.server.PUNCH_FEATURE_RESTABLE
import jp.dralenix.arrow.server.apiRequestClose
import jp.dralenix.arrow.server.apiRequestPunchCard
import jp.dralenix.arrow.server.apiRequestPunchForce
import jp.dralenix.arrow.server.apiRequestPunchPassword
import jp.dralenix.arrow.server.internal.ServerAPI
import jp.dralenix.arrow.server.internal.ServerAPI.Code
import jp.dralenix.arrow.server.internal.ServerAPI.PunchType
import jp.dralenix.arrow.settings.Config

import kotlin.math.abs
import kotlin.math.ceil

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Fields written after a server reply (mEmployee_Id and all the views) are only touched in
 * callbacks that observe on AndroidSchedulers.mainThread. The one exception is the close request,
 * whose callbacks only log.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Used as the log tag for the Log.w calls that record request errors.
         */
        private const val TAG = "MainActivity"
    }

    /**
     * Holds the employee id from the last NoShift reply, whether it came from a card or a
     * password. startPunchForce sends this value. It is 0 until the first NoShift reply and is
     * only ever overwritten, never reset, so a forced punch uses whichever id was stored last.
     */
    private var mEmployee_Id = 0

    /**
     * Both players are null while nothing plays. audioPlayYes/audioPlayNo create a fresh player on
     * every call, and the completion listener releases it and sets the field back to null.
     */
    private var mpn: MediaPlayer? = null // 打刻失敗音
    private var mpy: MediaPlayer? = null // 打刻成功音

    /**
     * init() replaces this instance in onCreate and again before every punch, after closing the
     * previous one. onDestroy closes the instance that is current at that moment.
     */
    private var mUSBFelica = USBFelica() // 単体版Felicaリーダーの利用

    /**
     * readFelicaIdm sets this to an empty string before each read and fills it only when polling
     * returns 0. startPunch treats an empty value as "no card read" and skips the request.
     */
    private var mIdm = "" // カードから読み取ったIDm

    /**
     * Set by whichever punch or rest button was pressed last, before startPunch runs. It is read
     * by the card and password API calls, showDialogAuth and showDialogOk, so it must already be
     * set when any of them runs. Before any button is pressed it is PunchIn.
     */
    private var mPunch_type = PunchType.PunchIn // ボタン種別

    /**
     * Runs the once-a-second clock; onDestroy removes its runnable.
     */
    private val handler = Handler()

    /**
     * Wires every button and overlay in the single layout, starts the once-a-second clock and
     * creates the card reader. Nothing is sent to the server until a button is pressed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // アクションバー
        supportActionBar?.let {
            // The custom layout replaces the standard title. The title text view is looked up only
            // after setCustomView, so that it can be found.
            it.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
            it.setCustomView(R.layout.custom_actionbar)
        }
        val title = findViewById<AppCompatTextView>(R.id.textview_custom_actionbar_title)
        title.setText(R.string.main_title)

        // 休憩ボタンタブ設定
        if ((Config.type and PUNCH_FEATURE_RESTABLE) == 0) {
            findViewById<Button>(R.id.button_rest_start).visibility = View.GONE
            findViewById<Button>(R.id.button_rest_end).visibility = View.GONE
        } else {
            // Every punch button follows the same order: set mPunch_type, rebuild the reader with
            // init(), then call startPunch. Because startPunch and everything after it read
            // mPunch_type, setting it later would send the previously chosen type.
            findViewById<Button>(R.id.button_rest_start).setOnClickListener {
                mPunch_type = PunchType.RestStart

                // NFC/FeliCaカードリーダ制御
                init()
                startPunch()
            }
            findViewById<Button>(R.id.button_rest_end).setOnClickListener {
                mPunch_type = PunchType.RestEnd

                // NFC/FeliCaカードリーダ制御
                init()
                startPunch()
            }
        }

        // The registration button only opens CardListActivity. It leaves mPunch_type and the
        // reader untouched.
        findViewById<ImageButton>(R.id.button_touroku).setOnClickListener {
            // カード登録画面へ移動
            val intent = Intent(this, CardListActivity::class.java)
            startActivity(intent)
        }

        // Punch-in follows the same order as the rest buttons. PunchIn is also the default value,
        // but it is set again here because another button may have changed it.
        findViewById<ImageButton>(R.id.button_syukkin).setOnClickListener {
            mPunch_type = PunchType.PunchIn

            // NFC/FeliCaカードリーダ制御
            init()
            startPunch()
        }
        findViewById<ImageButton>(R.id.button_taikin).setOnClickListener {
            mPunch_type = PunchType.PunchOut

            // NFC/FeliCaカードリーダ制御
            init()
            startPunch()
        }

        // 設定ボタン
        findViewById<ImageButton>(R.id.button_settei).setOnClickListener {
            // Opens the settings overlay. Its background and its close button are always shown
            // together and hidden together, both here, in the handlers below and in onBackPressed.
            findViewById<Button>(R.id.button_settei_close).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.view_settei_background).visibility = View.VISIBLE
        }

        // ラジオグループ
        findViewById<RadioGroup>(R.id.radioGroup_mode).setOnCheckedChangeListener { radioGroup, i ->

            when (i) {
                // The radio buttons are drawn through four image views, an on and an off picture
                // for each mode. Exactly one picture of each card/pass pair is visible at a time.
                R.id.radioButton_card -> {
                    findViewById<ImageView>(R.id.dummy_radioButton_card).visibility =
                        View.VISIBLE
                    findViewById<ImageView>(R.id.dummy_radioButton_card_off).visibility =
                        View.INVISIBLE

                    findViewById<ImageView>(R.id.dummy_radioButton_pass).visibility =
                        View.INVISIBLE
                    findViewById<ImageView>(R.id.dummy_radioButton_pass_off).visibility =
                        View.VISIBLE
                }
                // The pass choice is the mirror of the card case: the card pictures swap to off
                // and the pass pictures to on.
                R.id.radioButton_pass -> {
                    findViewById<ImageView>(R.id.dummy_radioButton_card).visibility =
                        View.INVISIBLE
                    findViewById<ImageView>(R.id.dummy_radioButton_card_off).visibility =
                        View.VISIBLE

                    findViewById<ImageView>(R.id.dummy_radioButton_pass).visibility =
                        View.VISIBLE
                    findViewById<ImageView>(R.id.dummy_radioButton_pass_off).visibility =
                        View.INVISIBLE
                }
                else -> {
                    // Any id other than the pass button, including -1 when the group has no
                    // checked button, shows the card-selected pictures.
                    findViewById<ImageView>(R.id.dummy_radioButton_card).visibility =
                        View.VISIBLE
                    findViewById<ImageView>(R.id.dummy_radioButton_card_off).visibility =
                        View.INVISIBLE

                    findViewById<ImageView>(R.id.dummy_radioButton_pass).visibility =
                        View.INVISIBLE
                    findViewById<ImageView>(R.id.dummy_radioButton_pass_off).visibility =
                        View.VISIBLE
                }
            }
        }

        // 現在時刻
        // The runnable re-posts itself every 1000 ms on a Handler created on the main thread, so
        // text_datetime refreshes about once a second. The first post runs before any button can
        // be pressed. showDialogOk later reads this text as the displayed punch time.
        handler.post(object : Runnable {
            override fun run() {
                // The format always gives 19 characters. showDialogOk depends on that fixed layout
                // when it trims the seconds.
                val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE)
                val now = Date()
                findViewById<TextView>(R.id.text_datetime).text = sdf.format(now)
                // Re-posting the same runnable object keeps a single repeating chain instead of
                // stacking new callbacks on each tick.
                handler.postDelayed(this, 1000)
            }
        })

        // NFC/FeliCaカードリーダ制御
        init()

        // ダイアログ外側クリックでのダイアログクローズの禁止
        findViewById<RelativeLayout>(R.id.view_dialog_auth).setOnClickListener {}
        // A view with a click listener consumes the touch. So taps on an overlay's dimmed area
        // neither close it nor reach the punch buttons underneath.
        findViewById<RelativeLayout>(R.id.view_dialog_yes_no).setOnClickListener {}
        findViewById<RelativeLayout>(R.id.view_dialog_ok).setOnClickListener {}
        findViewById<RelativeLayout>(R.id.view_dialog_0).setOnClickListener {}

        // 設定ウィンドウ
        findViewById<RelativeLayout>(R.id.view_settei_background).setOnClickListener {
            // Tapping the settings background closes settings the same way the close button does,
            // but without opening the exit dialog view_dialog_0.
            findViewById<Button>(R.id.button_settei_close).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.view_settei_background).visibility =
                View.INVISIBLE
        }
        // Closing the auth dialog leaves the typed email and password in the fields.
        // showDialogAuth clears them the next time the dialog opens.
        findViewById<ImageButton>(R.id.dialog_close).setOnClickListener {
            findViewById<RelativeLayout>(R.id.view_dialog_auth).visibility = View.INVISIBLE
        }

        // 打刻認証ボタン
        findViewById<Button>(R.id.dialog_button_auth).setOnClickListener {
            // 打刻API呼び出し
            startPunchPassword()
        }
        // Yes on the no-shift dialog sends a forced punch for mEmployee_Id, the id stored from the
        // preceding NoShift reply. It then hides both the yes/no dialog and the auth dialog, so
        // the password route also returns to the main screen. The hides happen as soon as the
        // request starts, not when the reply arrives.
        findViewById<Button>(R.id.dialog_button_yes).setOnClickListener {
            // 強制打刻API呼び出し
            startPunchForce()

            findViewById<RelativeLayout>(R.id.view_dialog_yes_no).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.view_dialog_auth).visibility = View.INVISIBLE
        }
        // No hides only the yes/no dialog. In password mode the auth dialog underneath stays open
        // with its entries, ready for another try.
        findViewById<Button>(R.id.dialog_button_no).setOnClickListener {
            findViewById<RelativeLayout>(R.id.view_dialog_yes_no).visibility = View.INVISIBLE
        }
        // The success dialog stays up until OK is pressed; no timer closes it.
        findViewById<Button>(R.id.dialog_button_ok).setOnClickListener {
            findViewById<RelativeLayout>(R.id.view_dialog_ok).visibility = View.INVISIBLE
        }
        // Yes on the exit dialog starts the close request on the io scheduler without waiting for
        // it. It has no observeOn, because neither callback touches views: success does nothing
        // and an error is only logged.
        findViewById<Button>(R.id.button_yes).setOnClickListener {
            // 閉じる呼び出しAPI
            apiRequestClose()
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {}
                ) { error ->
                    // 通信中にエラーが発生
                    Log.w(TAG, error)
                }

            // The task ends right after subscribe returns, so the app closes whether or not the
            // close request has answered yet.
            finishAndRemoveTask()
        }
        findViewById<Button>(R.id.button_no).setOnClickListener {
            findViewById<RelativeLayout>(R.id.view_dialog_0).visibility = View.INVISIBLE
        }
        // The settings close button also opens the exit confirmation. It hides settings and shows
        // view_dialog_0, whose yes button ends the task.
        findViewById<Button>(R.id.button_settei_close).setOnClickListener {
            findViewById<Button>(R.id.button_settei_close).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.view_settei_background).visibility =
                View.INVISIBLE
            findViewById<RelativeLayout>(R.id.view_dialog_0).visibility = View.VISIBLE
        }
    } // onCreate

    /**
     * super is never called, so the back key never leaves the activity. It only hides whichever
     * overlays are visible and does nothing when none are.
     */
    override fun onBackPressed() {
        // 表示中のダイアログ・設定画面を閉じる
        val views: Array<View> = arrayOf(
            findViewById(R.id.view_dialog_0),
            findViewById(R.id.view_dialog_auth),
            findViewById(R.id.view_dialog_yes_no),
            findViewById(R.id.view_dialog_ok),
            findViewById(R.id.view_settei_background),
            findViewById(R.id.button_settei_close)
        )

        // Every visible overlay in the list is hidden in one press. For example, with the yes/no
        // dialog open over the auth dialog, a single back closes both, and the settings background
        // closes together with its close button.
        val visibleViews = views.filter { it.visibility == View.VISIBLE }
        if (visibleViews.isNotEmpty()) {
            visibleViews.forEach { it.visibility = View.INVISIBLE }
        }
    } // onBackPressed


    /**
     * 打刻処理
     *
     */
    private fun startPunch() {
        // ラジオボタン種別
        val wRGID = findViewById<RadioGroup>(R.id.radioGroup_mode).checkedRadioButtonId

        // 打刻方法
        val wRBCID = findViewById<RadioButton>(R.id.radioButton_card).id

        // Every method here tells the modes apart by comparing the checked id with the card
        // button's id; any other value, including no selection, means password mode. In card mode,
        // readFelicaIdm runs synchronously on the main thread and shows its own error when it
        // fails, leaving mIdm empty so no request is sent. Otherwise the UI is locked, the card
        // punch runs on the io scheduler, and both the success and the error callback unlock it
        // afterwards.
        if (wRGID == wRBCID) {
            // カードタッチ

            // IDm読み取り
            readFelicaIdm()

            // IDmが取れた場合
            if (mIdm != "") {
                // UI制御とボタン連打抑止
                setEnabledUI(false)

                // 打刻API呼び出し
                apiRequestPunchCard(mIdm, mPunch_type)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { result ->
                            // 通信成功
                            processPunchCardResponse(result)

                            // UI制御／ボタン連打抑止の解除
                            setEnabledUI(true)
                        },

                        { error ->
                            // 通信エラー時
                            Log.w(TAG, error)
                            // This message covers only transport errors. Refusals from the server
                            // arrive through the success callback as response codes and are
                            // handled by processPunchCardResponse.
                            showError(R.string.api_error_card_exception)

                            // UI制御／ボタン連打抑止の解除
                            setEnabledUI(true)
                        }
                    )
            }
        } else {
            // 認証入力

            // 認証ダイアログを表示
            showDialogAuth()
        }
    } // startPunch

    /**
     * 打刻処理（パスワード）
     *
     */
    private fun startPunchPassword() {
        // UI制御とボタン連打抑止
        setEnabledUI(false)

        // 入力した打刻番号の取得
        val wemail = findViewById<EditText>(R.id.dialog_auth_editText_mail).text.toString()
        // Both fields are read exactly as typed and sent unchanged. The server's verdict,
        // including a wrong password, comes back as a code.
        val wpass = findViewById<EditText>(R.id.dialog_auth_editText_pass).text.toString()

        // The auth dialog stays visible while the request runs. processPunchPasswordResponse then
        // decides whether to hide it or to write an error into its message line.
        apiRequestPunchPassword(wemail, wpass, mPunch_type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    // 通信成功
                    processPunchPasswordResponse(result)
                    // UI制御／ボタン連打抑止の解除
                    setEnabledUI(true)
                },

                { error ->
                    // 通信中にエラーが発生
                    Log.w(TAG, error)
                    // On a transport error the auth dialog stays open with its entries. The fixed
                    // message goes to the main error line for 3 seconds, with the failure sound.
                    showError(R.string.api_error_pass_exception)

                    // UI制御／ボタン連打抑止の解除
                    setEnabledUI(true)
                })
    } // startPunchPassword

    /**
     * 打刻処理（強制打刻）
     *
     */
    private fun startPunchForce() {
        // UI制御とボタン連打抑止
        setEnabledUI(false)

        // 強制打刻API呼び出し
        apiRequestPunchForce(mEmployee_Id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Only NonShiftPunchInSucceeded counts as success here; every other code,
                    // Failed included, shows the single force error message.
                    result ->
                    // 通信成功
                    processPunchForceResponse(result)

                    // UI制御／ボタン連打抑止の解除
                    setEnabledUI(true)
                },
                { error ->
                    // 通信中にエラーが発生
                    Log.w(TAG, error)
                    // The yes handler has already hidden both dialogs, so a failed forced punch
                    // shows only the timed error line and plays the failure sound.
                    showError(R.string.api_error_force_exception)

                    // UI制御／ボタン連打抑止の解除
                    setEnabledUI(true)
                })
    } // startPunchForce

    /**
     * エラーメッセージ表示
     *
     * @param messageID    メッセージID
     */
    private fun showError(messageID: Int) {
        // エラーメッセージ表示
        findViewById<TextView>(R.id.text_error).text = getText(messageID)
        // The message is shown and the failure sound started in the same call, so text and sound
        // begin together.
        findViewById<TextView>(R.id.text_error).visibility = View.VISIBLE
        audioPlayNo()

        // A new main-thread Handler hides text_error 3000 ms after this call. The hide applies to
        // whatever text_error holds at that moment.
        Handler().postDelayed({
            findViewById<TextView>(R.id.text_error).visibility = View.INVISIBLE
        }, 3000)
    } // showError

    /**
     * エラーメッセージ表示
     *
     * @param messageID    メッセージID
     * @param employee_name    メッセージ前名前
     */
    private fun showError(messageID: Int, employee_name: String?) {
        // エラーメッセージ表示
        findViewById<TextView>(R.id.text_error).text = employee_name + getText(messageID)
        // The name is joined directly in front of the message, with no separator. Callers in this
        // class use this overload only when the name is non-empty, and use the one-argument
        // overload otherwise.
        findViewById<TextView>(R.id.text_error).visibility = View.VISIBLE
        audioPlayNo()

        Handler().postDelayed({
            findViewById<TextView>(R.id.text_error).visibility = View.INVISIBLE
        }, 3000)
    } // showError

    /**
     * 認証ダイアログ表示
     */
    private fun showDialogAuth() {
        // The dialog is made visible first and then styled by mPunch_type. In and rest-start use
        // color4; out and rest-end use color5. The button label names the action. The top line is
        // reset to dialog_message_1 in that colour, which removes any color7 error left by
        // processPunchPasswordResponse. Both fields are cleared, so each opening starts empty.
        findViewById<RelativeLayout>(R.id.view_dialog_auth).visibility = View.VISIBLE

        // 出退勤が押してあった場合 の表示変更
        if (mPunch_type == PunchType.PunchIn) {
            // 出勤が押下された

            // タイトル
            findViewById<TextView>(R.id.dialog_auth_title).setBackgroundColor(getColor(R.color.color4))
            // Both the punch-in title and the rest titles on this dialog (dialog_title_11/12) are
            // also used by showDialogOk in password mode.
            findViewById<TextView>(R.id.dialog_auth_title).text = getText(R.string.dialog_title_3)

            // 認証ボタン
            findViewById<Button>(R.id.dialog_button_auth).text =
                getText(R.string.dialog_button_syukkin)

            // 上部メッセージ
            findViewById<TextView>(R.id.dialog_auth_message).text =
                getText(R.string.dialog_message_1)
            findViewById<TextView>(R.id.dialog_auth_message).setTextColor(getColor(R.color.color4))

            // 打刻番号入力文字削除
            findViewById<EditText>(R.id.dialog_auth_editText_mail).text.clear()
            findViewById<EditText>(R.id.dialog_auth_editText_pass).text.clear()
        } else if (mPunch_type == PunchType.PunchOut) {
            // 退勤が押下された

            // タイトル
            findViewById<TextView>(R.id.dialog_auth_title).setBackgroundColor(getColor(R.color.color5))
            findViewById<TextView>(R.id.dialog_auth_title).text = getText(R.string.dialog_title_4)

            // 認証ボタン
            findViewById<Button>(R.id.dialog_button_auth).text =
                getText(R.string.dialog_button_taikin)

            // 上部メッセージ
            findViewById<TextView>(R.id.dialog_auth_message).text =
                getText(R.string.dialog_message_1)
            findViewById<TextView>(R.id.dialog_auth_message).setTextColor(getColor(R.color.color5))

            // 打刻番号入力文字削除
            findViewById<EditText>(R.id.dialog_auth_editText_mail).text.clear()
            findViewById<EditText>(R.id.dialog_auth_editText_pass).text.clear()
        } else if (mPunch_type == PunchType.RestStart) {
            // 休憩開始

            // タイトル
            findViewById<TextView>(R.id.dialog_auth_title).setBackgroundColor(getColor(R.color.color4))
            // The rest-start button label comes from button_text_1, not from a dialog_button_
            // resource as the punch cases do.
            findViewById<TextView>(R.id.dialog_auth_title).text =
                getText(R.string.dialog_title_11)

            // 認証ボタン
            findViewById<Button>(R.id.dialog_button_auth).text =
                getText(R.string.button_text_1)

            // 上部メッセージ
            findViewById<TextView>(R.id.dialog_auth_message).text =
                getText(R.string.dialog_message_1)
            findViewById<TextView>(R.id.dialog_auth_message).setTextColor(getColor(R.color.color4))

            // 打刻番号入力文字削除
            findViewById<EditText>(R.id.dialog_auth_editText_mail).text.clear()
            findViewById<EditText>(R.id.dialog_auth_editText_pass).text.clear()
        } else if (mPunch_type == PunchType.RestEnd) {
            // 休憩終了

            // タイトル
            findViewById<TextView>(R.id.dialog_auth_title).setBackgroundColor(getColor(R.color.color5))
            findViewById<TextView>(R.id.dialog_auth_title).text =
                getText(R.string.dialog_title_12)

            // 認証ボタン
            findViewById<Button>(R.id.dialog_button_auth).text =
                getText(R.string.button_text_2)

            // 上部メッセージ
            findViewById<TextView>(R.id.dialog_auth_message).text =
                getText(R.string.dialog_message_1)
            findViewById<TextView>(R.id.dialog_auth_message).setTextColor(getColor(R.color.color5))

            // 打刻番号入力文字削除
            findViewById<EditText>(R.id.dialog_auth_editText_mail).text.clear()
            findViewById<EditText>(R.id.dialog_auth_editText_pass).text.clear()
        }
    } // showDialogAuth

    /**
     * シフトなし打刻ダイアログ表示
     *
     * @param employee_name    メッセージ前名前
     */
    private fun showDialogYesNo(employee_name: String?) {
        // Shown for a NoShift reply, from either route. The title depends only on the mode:
        // dialog_title_1 for card, dialog_title_3 for password. The message is always the name
        // followed by dialog_message_6. Both title and message use color4 whatever mPunch_type is.
        findViewById<RelativeLayout>(R.id.view_dialog_yes_no).visibility = View.VISIBLE

        // ラジオボタン種別
        val wRGID = findViewById<RadioGroup>(R.id.radioGroup_mode).checkedRadioButtonId

        // 打刻方法
        val wRBCID = findViewById<RadioButton>(R.id.radioButton_card).id

        // In card mode no auth dialog is open, so this overlay is the only one visible. In
        // password mode it sits over the still-open auth dialog.
        if (wRGID == wRBCID) {
            // カードタッチ
            // タイトル
            findViewById<TextView>(R.id.dialog_yes_no_title).setBackgroundColor(getColor(R.color.color4))
            findViewById<TextView>(R.id.dialog_yes_no_title).text =
                getText(R.string.dialog_title_1)

            // 上部メッセージ
            findViewById<TextView>(R.id.dialog_yes_no_message).text =
                employee_name + getText(R.string.dialog_message_6)
            findViewById<TextView>(R.id.dialog_yes_no_message).setTextColor(getColor(R.color.color4))
        } else {
            // 認証入力
            // タイトル
            findViewById<TextView>(R.id.dialog_yes_no_title).setBackgroundColor(getColor(R.color.color4))
            findViewById<TextView>(R.id.dialog_yes_no_title).text =
                getText(R.string.dialog_title_3)

            // 上部メッセージ
            findViewById<TextView>(R.id.dialog_yes_no_message).text =
                employee_name + getText(R.string.dialog_message_6)
            findViewById<TextView>(R.id.dialog_yes_no_message).setTextColor(getColor(R.color.color4))
        }
    } // showDialogYesNo

    /**
     * 成功ダイアログ表示
     *
     * @param messageID            メッセージID
     * @param employee_name        メッセージ前名前
     */
    private fun showDialogOk(messageID: Int, employee_name: String?) {
        // Picks the title, the title and message colour and the icon tint from the mode and
        // mPunch_type. In and rest-start use color4 with icon color8; out and rest-end use color5
        // with icon color9. Card titles are dialog_title_1, 2, 9 and 10; password titles are
        // dialog_title_3, 4, 11 and 12. Every branch puts the name directly in front of the
        // message resource passed by the caller.
        findViewById<RelativeLayout>(R.id.view_dialog_ok).visibility = View.VISIBLE

        // 現在時刻
        val nowDate = findViewById<TextView>(R.id.text_datetime).text

        // ラジオボタン種別
        val wRGID = findViewById<RadioGroup>(R.id.radioGroup_mode).checkedRadioButtonId

        // 打刻方法
        val wRBCID = findViewById<RadioButton>(R.id.radioButton_card).id

        // Titles differ between the modes, but the colours, icon tints and time trimming are the
        // same in both branches.
        if (wRGID == wRBCID) {
            // カードタッチ

            // 出退勤か休憩開始休憩終了も

            if (mPunch_type == PunchType.PunchIn) {
                // 出勤

                // タイトル
                findViewById<TextView>(R.id.dialog_ok_title).setBackgroundColor(getColor(R.color.color4))
                findViewById<TextView>(R.id.dialog_ok_title).text =
                    getText(R.string.dialog_title_1)

                // 上部現在日時
                findViewById<TextView>(R.id.dialog_ok_datetime).text =
                    nowDate.subSequence(0, nowDate.length - 3).toString()

                // 上部メッセージ
                findViewById<TextView>(R.id.dialog_ok_message).text =
                    employee_name + getText(messageID)
                // color8 for the icon goes with the color4 branches and color9 with the color5
                // branches, in both modes.
                findViewById<TextView>(R.id.dialog_ok_message).setTextColor(getColor(R.color.color4))

                // アイコン
                findViewById<ImageView>(R.id.imageView3).setColorFilter(getColor(R.color.color8))
            } else if (mPunch_type == PunchType.PunchOut) {
                // 退勤
                // タイトル
                findViewById<TextView>(R.id.dialog_ok_title).setBackgroundColor(getColor(R.color.color5))
                findViewById<TextView>(R.id.dialog_ok_title).text =
                    getText(R.string.dialog_title_2)

                // 上部現在日時
                findViewById<TextView>(R.id.dialog_ok_datetime).text =
                    nowDate.subSequence(0, nowDate.length - 3).toString()

                // 上部メッセージ
                findViewById<TextView>(R.id.dialog_ok_message).text =
                    employee_name + getText(messageID)
                findViewById<TextView>(R.id.dialog_ok_message).setTextColor(getColor(R.color.color5))

                // アイコン
                findViewById<ImageView>(R.id.imageView3).setColorFilter(getColor(R.color.color9))
            } else if (mPunch_type == PunchType.RestStart) {
                // 休憩開始

                // タイトル
                findViewById<TextView>(R.id.dialog_ok_title).setBackgroundColor(getColor(R.color.color4))
                findViewById<TextView>(R.id.dialog_ok_title).text =
                    getText(R.string.dialog_title_9)

                // 上部現在日時
                findViewById<TextView>(R.id.dialog_ok_datetime).text =
                    nowDate.subSequence(0, nowDate.length - 3).toString()

                // 上部メッセージ
                findViewById<TextView>(R.id.dialog_ok_message).text =
                    employee_name + getText(messageID)
                findViewById<TextView>(R.id.dialog_ok_message).setTextColor(getColor(R.color.color4))

                // アイコン
                findViewById<ImageView>(R.id.imageView3).setColorFilter(getColor(R.color.color8))
            } else if (mPunch_type == PunchType.RestEnd) {
                // 休憩終了

                // タイトル
                findViewById<TextView>(R.id.dialog_ok_title).setBackgroundColor(getColor(R.color.color5))
                findViewById<TextView>(R.id.dialog_ok_title).text =
                    getText(R.string.dialog_title_10)

                // 上部現在日時
                findViewById<TextView>(R.id.dialog_ok_datetime).text =
                    nowDate.subSequence(0, nowDate.length - 3).toString()

                // 上部メッセージ
                findViewById<TextView>(R.id.dialog_ok_message).text =
                    employee_name + getText(messageID)
                findViewById<TextView>(R.id.dialog_ok_message).setTextColor(getColor(R.color.color5))

                // アイコン
                findViewById<ImageView>(R.id.imageView3).setColorFilter(getColor(R.color.color9))
            }
        } else {
            // その他
            // 出退勤か休憩開始休憩終了も
            if (mPunch_type == PunchType.PunchIn) {
                // 出勤

                // タイトル
                findViewById<TextView>(R.id.dialog_ok_title).setBackgroundColor(getColor(R.color.color4))
                findViewById<TextView>(R.id.dialog_ok_title).text =
                    getText(R.string.dialog_title_3)

                // 上部現在日時
                findViewById<TextView>(R.id.dialog_ok_datetime).text =
                    nowDate.subSequence(0, nowDate.length - 3).toString()

                // 上部メッセージ
                findViewById<TextView>(R.id.dialog_ok_message).text =
                    employee_name + getText(messageID)
                findViewById<TextView>(R.id.dialog_ok_message).setTextColor(getColor(R.color.color4))

                // アイコン
                findViewById<ImageView>(R.id.imageView3).setColorFilter(getColor(R.color.color8))
            } else if (mPunch_type == PunchType.PunchOut) {
                // 退勤

                // タイトル
                findViewById<TextView>(R.id.dialog_ok_title).setBackgroundColor(getColor(R.color.color5))
                findViewById<TextView>(R.id.dialog_ok_title).text =
                    getText(R.string.dialog_title_4)

                // 上部現在日時
                findViewById<TextView>(R.id.dialog_ok_datetime).text =
                    nowDate.subSequence(0, nowDate.length - 3).toString()

                // 上部メッセージ
                findViewById<TextView>(R.id.dialog_ok_message).text =
                    employee_name + getText(messageID)
                findViewById<TextView>(R.id.dialog_ok_message).setTextColor(getColor(R.color.color5))

                // アイコン
                findViewById<ImageView>(R.id.imageView3).setColorFilter(getColor(R.color.color9))
            } else if (mPunch_type == PunchType.RestStart) {
                // 休憩開始

                // タイトル
                findViewById<TextView>(R.id.dialog_ok_title).setBackgroundColor(getColor(R.color.color4))
                findViewById<TextView>(R.id.dialog_ok_title).text =
                    getText(R.string.dialog_title_11)

                // 上部現在日時
                findViewById<TextView>(R.id.dialog_ok_datetime).text =
                    nowDate.subSequence(0, nowDate.length - 3).toString()

                // 上部メッセージ
                findViewById<TextView>(R.id.dialog_ok_message).text =
                    employee_name + getText(messageID)
                findViewById<TextView>(R.id.dialog_ok_message).setTextColor(getColor(R.color.color4))

                // アイコン
                findViewById<ImageView>(R.id.imageView3).setColorFilter(getColor(R.color.color8))
            } else if (mPunch_type == PunchType.RestEnd) {
                // 休憩終了

                // タイトル
                findViewById<TextView>(R.id.dialog_ok_title).setBackgroundColor(getColor(R.color.color5))
                findViewById<TextView>(R.id.dialog_ok_title).text =
                    getText(R.string.dialog_title_12)

                // 上部現在日時
                findViewById<TextView>(R.id.dialog_ok_datetime).text =
                    nowDate.subSequence(0, nowDate.length - 3).toString()

                // 上部メッセージ
                findViewById<TextView>(R.id.dialog_ok_message).text =
                    employee_name + getText(messageID)
                findViewById<TextView>(R.id.dialog_ok_message).setTextColor(getColor(R.color.color5))

                // アイコン
                findViewById<ImageView>(R.id.imageView3).setColorFilter(getColor(R.color.color9))
            }
        }
        // The success sound plays after the views are set, on every call, whichever branch ran.
        audioPlayYes()
    } // showDialogOk

    /**
     * NFCライブラリーを初期化する
     */
    private fun init() {
        // Each call closes the previous reader object, builds a new one and runs its onCreate with
        // this activity. The punch buttons call this right before startPunch, so readFelicaIdm
        // always works on a just-created instance.
        mUSBFelica.onDestroy(this)
        mUSBFelica = USBFelica()
        mUSBFelica.onCreate(this)
    } // init

    /**
     * UI設定
     *
     * @param enabled    操作を有効にするか
     */
    private fun setEnabledUI(enabled: Boolean) {
        // Locks or unlocks the controls that could start a second request or change the mode while
        // one runs. The settings, close and exit buttons are not in this list, so they keep their
        // state during a request.
        findViewById<ImageButton>(R.id.button_touroku).isEnabled = enabled
        findViewById<ImageButton>(R.id.button_syukkin).isEnabled = enabled
        findViewById<ImageButton>(R.id.button_taikin).isEnabled = enabled
        findViewById<Button>(R.id.button_rest_start).isEnabled = enabled
        findViewById<Button>(R.id.button_rest_end).isEnabled = enabled
        findViewById<RadioButton>(R.id.radioButton_card).isEnabled = enabled
        findViewById<RadioButton>(R.id.radioButton_pass).isEnabled = enabled
        findViewById<Button>(R.id.dialog_button_auth).isEnabled = enabled
        findViewById<Button>(R.id.dialog_button_yes).isEnabled = enabled
        findViewById<Button>(R.id.dialog_button_no).isEnabled = enabled
        findViewById<Button>(R.id.dialog_button_ok).isEnabled = enabled
        findViewById<EditText>(R.id.dialog_auth_editText_mail).isEnabled = enabled
        findViewById<EditText>(R.id.dialog_auth_editText_pass).isEnabled = enabled
    } // setEnabledUI

    /**
     * 打刻API（打刻カード）の処理結果を振分ける
     *
     * @param response    処理結果
     */
    private fun processPunchCardResponse(response: ServerAPI.PunchResponse) {

        // Card replies never touch the auth dialog. Successes open the OK dialog, NoShift opens
        // the yes/no dialog, and refusals go to the timed error line, with the name in front when
        // the server sent one.
        when (response.code) {
            Code.NoShift -> {
                // シフトの登録が無い

                // 正常終了

                // Stored so that the yes button's startPunchForce can punch for this employee
                // without reading the card again.
                mEmployee_Id = response.employeeId

                // isNullOrEmpty sends both a null and an empty name to the empty-string branch, so
                // the dialog text then begins directly with dialog_message_6.
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogYesNo(response.employeeName)
                } else {
                    showDialogYesNo("")
                }
            }
            // The message resource chosen here (dialog_message_7 for in, 9 for out, 8 for
            // no-shift, 10 and 11 for rest) is what showDialogOk appends after the name.
            Code.PunchInSucceeded -> {
                // 出勤打刻が成功した

                // 正常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_7, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_7, "")
                }
            }
            Code.PunchOutSucceeded -> {
                // 退勤打刻が成功した

                // 正常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_9, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_9, "")
                }
            }
            Code.NonShiftPunchInSucceeded -> {
                // シフトなしの出勤打刻が成功した

                // 正常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_8, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_8, "")
                }
            }
            // A name, when sent, selects the two-argument showError so it is prefixed. Otherwise
            // the plain message is shown; both play the failure sound.
            Code.AlreadyPunchedIn -> {
                // すでに出勤済み

                // 異常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    showError(R.string.main_error_3, response.employeeName)
                } else {
                    showError(R.string.main_error_3)
                }
            }
            Code.NotPunchedIn -> {
                // 出勤してない

                // 異常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    showError(R.string.main_error_2, response.employeeName)
                } else {
                    showError(R.string.main_error_2)
                }
            }
            // NotRegistered, Failed, TooManyRests and unknown codes ignore any name and show a
            // fixed message.
            Code.NotRegistered -> {
                // カードが登録されていない

                // 異常終了
                showError(R.string.main_error_4)
            }
            Code.CannotPunchOutWhileResting -> {
                // 休憩中に退勤打刻しようとした

                // 異常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    showError(R.string.main_error_8, response.employeeName)
                } else {
                    showError(R.string.main_error_8)
                }
            }
            Code.AlreadyResting -> {
                // すでに休憩中

                // 異常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    showError(R.string.main_error_9, response.employeeName)
                } else {
                    showError(R.string.main_error_9)
                }
            }
            Code.NotResting -> {
                // 休憩中ではない

                if (!response.employeeName.isNullOrEmpty()) {
                    showError(R.string.main_error_10, response.employeeName)
                } else {
                    showError(R.string.main_error_10)
                }
            }
            // Failed and the else branch share api_error_card_other, so any code added on the
            // server side lands here until it gets its own case.
            Code.Failed -> {
                // その他の失敗

                // 異常終了
                showError(R.string.api_error_card_other)
            }
            Code.RestStartSucceeded -> {
                // 休憩開始打刻が成功した

                // 正常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_10, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_10, "")
                }
            }
            Code.RestEndSucceeded -> {
                // 休憩終了打刻が成功した

                // 正常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_11, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_11, "")
                }
            }
            Code.TooManyRests -> {
                // 休憩回数が一定回数を超えた

                // 異常終了
                showError(R.string.main_error_11)
            }
            else -> {
                // その他の失敗

                // 異常終了
                showError(R.string.api_error_card_other)
            }
        }
    } // processPunchCardResponse

    /**
     * 打刻API（打刻番号）の処理結果を振分ける
     *
     * @param response    処理結果
     */
    private fun processPunchPasswordResponse(response: ServerAPI.PunchResponse) {

        // Unlike the card handler, most refusals are written into the auth dialog's message line
        // in color7 with the failure sound, and the dialog stays open for another try. The
        // punch-in, punch-out and no-shift successes hide it first, and Failed and unknown codes
        // hide it and use the main error line.
        when (response.code) {
            Code.NoShift -> {
                // シフトの登録がない

                // 正常終了
                // The auth dialog stays open beneath the yes/no dialog. Yes hides both; no returns
                // the user to the filled-in dialog.
                mEmployee_Id = response.employeeId

                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogYesNo(response.employeeName)
                } else {
                    showDialogYesNo("")
                }
            }
            // The auth dialog is hidden before the OK dialog opens, so only the success dialog
            // remains.
            Code.PunchInSucceeded -> {
                // 出勤打刻が成功した

                // 正常終了
                findViewById<RelativeLayout>(R.id.view_dialog_auth).visibility =
                    View.INVISIBLE

                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_7, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_7, "")
                }
            }
            Code.PunchOutSucceeded -> {
                // 退勤打刻が成功した

                // 正常終了
                findViewById<RelativeLayout>(R.id.view_dialog_auth).visibility =
                    View.INVISIBLE

                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_9, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_9, "")
                }
            }
            Code.NonShiftPunchInSucceeded -> {
                // シフトなしの出勤打刻が成功した

                // 正常終了
                findViewById<RelativeLayout>(R.id.view_dialog_auth).visibility =
                    View.INVISIBLE

                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_8, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_8, "")
                }
            }
            // The dialog keeps its fields, so the user can correct them and press the auth button
            // again without reopening.
            Code.AlreadyPunchedIn -> {
                // すでに出勤済み

                // 異常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    // 上部メッセージ
                    findViewById<TextView>(R.id.dialog_auth_message).text =
                        response.employeeName + getText(R.string.main_error_3)
                    findViewById<TextView>(R.id.dialog_auth_message).setTextColor(
                        getColor(
                            R.color.color7
                        )
                    )
                } else {
                    // 上部メッセージ
                    findViewById<TextView>(R.id.dialog_auth_message).text =
                        getText(R.string.main_error_3)
                    findViewById<TextView>(R.id.dialog_auth_message).setTextColor(
                        getColor(
                            R.color.color7
                        )
                    )
                }
                audioPlayNo()
            }
            Code.NotPunchedIn -> {
                // 出勤してない

                // 異常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    // 上部メッセージ
                    findViewById<TextView>(R.id.dialog_auth_message).text =
                        response.employeeName + getText(R.string.main_error_2)
                    findViewById<TextView>(R.id.dialog_auth_message).setTextColor(
                        getColor(
                            R.color.color7
                        )
                    )
                } else {
                    // 上部メッセージ
                    findViewById<TextView>(R.id.dialog_auth_message).text =
                        getText(R.string.main_error_2)
                    findViewById<TextView>(R.id.dialog_auth_message).setTextColor(
                        getColor(
                            R.color.color7
                        )
                    )
                }
                audioPlayNo()
            }
            // An authentication failure never carries a name prefix and always stays inside the
            // dialog.
            Code.AuthenticationFailed -> {
                // パスワードが違う

                // 異常終了
                // 上部メッセージ
                findViewById<TextView>(R.id.dialog_auth_message).text =
                    getText(R.string.main_error_7)
                findViewById<TextView>(R.id.dialog_auth_message).setTextColor(
                    getColor(
                        R.color.color7
                    )
                )
                audioPlayNo()
            }
            Code.CannotPunchOutWhileResting -> {
                // 休憩中に退勤打刻しようとした

                // 異常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    // 上部メッセージ
                    findViewById<TextView>(R.id.dialog_auth_message).text =
                        response.employeeName + getText(R.string.main_error_8)
                    findViewById<TextView>(R.id.dialog_auth_message).setTextColor(
                        getColor(
                            R.color.color7
                        )
                    )
                } else {
                    // With no name, this case calls showError before setting the dialog line. That
                    // starts the main error line and the failure sound, and audioPlayNo below then
                    // recreates and restarts the same sound.
                    showError(R.string.main_error_8)
                    // 上部メッセージ
                    findViewById<TextView>(R.id.dialog_auth_message).text =
                        getText(R.string.main_error_8)
                    findViewById<TextView>(R.id.dialog_auth_message).setTextColor(
                        getColor(
                            R.color.color7
                        )
                    )
                }
                audioPlayNo()
            }
            Code.AlreadyResting -> {
                // すでに休憩中

                // 異常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    // 上部メッセージ
                    findViewById<TextView>(R.id.dialog_auth_message).text =
                        response.employeeName + getText(R.string.main_error_9)
                    findViewById<TextView>(R.id.dialog_auth_message).setTextColor(
                        getColor(
                            R.color.color7
                        )
                    )
                } else {
                    // 上部メッセージ
                    findViewById<TextView>(R.id.dialog_auth_message).text =
                        getText(R.string.main_error_9)
                    findViewById<TextView>(R.id.dialog_auth_message).setTextColor(
                        getColor(
                            R.color.color7
                        )
                    )
                }
                audioPlayNo()
            }
            Code.NotResting -> {
                // 休憩中ではない

                // 異常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    // 上部メッセージ
                    findViewById<TextView>(R.id.dialog_auth_message).text =
                        response.employeeName + getText(R.string.main_error_10)
                    findViewById<TextView>(R.id.dialog_auth_message).setTextColor(
                        getColor(
                            R.color.color7
                        )
                    )
                } else {
                    // 上部メッセージ
                    findViewById<TextView>(R.id.dialog_auth_message).text =
                        getText(R.string.main_error_10)
                    findViewById<TextView>(R.id.dialog_auth_message).setTextColor(
                        getColor(
                            R.color.color7
                        )
                    )
                }
                audioPlayNo()
            }
            // Failed closes the dialog and moves the message to the main error line for 3 seconds.
            Code.Failed -> {
                // その他の失敗

                // 異常終了
                findViewById<RelativeLayout>(R.id.view_dialog_auth).visibility =
                    View.INVISIBLE
                showError(R.string.api_error_pass_other)
            }
            // Rest successes hide the auth dialog before the OK dialog opens, as the punch successes do.
            Code.RestStartSucceeded -> {
                // 休憩開始打刻が成功した
                findViewById<RelativeLayout>(R.id.view_dialog_auth).visibility =
                    View.INVISIBLE
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_10, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_10, "")
                }
            }
            Code.RestEndSucceeded -> {
                // 休憩終了打刻が成功した
                findViewById<RelativeLayout>(R.id.view_dialog_auth).visibility =
                    View.INVISIBLE
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_11, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_11, "")
                }
            }
            // Like authentication failure, the rest limit never carries a name and keeps the
            // dialog open.
            Code.TooManyRests -> {
                // 休憩回数が一定回数を超えた

                // 異常終了
                // 上部メッセージ
                findViewById<TextView>(R.id.dialog_auth_message).text =
                    getText(R.string.main_error_11)
                findViewById<TextView>(R.id.dialog_auth_message).setTextColor(
                    getColor(
                        R.color.color7
                    )
                )
                audioPlayNo()
            }
            else -> {
                // その他の失敗

                // 異常終了
                findViewById<RelativeLayout>(R.id.view_dialog_auth).visibility =
                    View.INVISIBLE
                showError(R.string.api_error_pass_other)
            }
        }
    } // processPunchPasswordResponse

    /**
     * 打刻API（強制打刻）の処理結果を振分ける
     *
     * @param response    処理結果
     */
    private fun processPunchForceResponse(response: ServerAPI.PunchResponse) {

        // A forced punch expects only NonShiftPunchInSucceeded. Failed and every other code show
        // the same message, and mEmployee_Id is kept as it was.
        when (response.code) {
            Code.NonShiftPunchInSucceeded -> {
                // シフトなしの出勤打刻が成功した

                // 正常終了
                if (!response.employeeName.isNullOrEmpty()) {
                    showDialogOk(R.string.dialog_message_8, response.employeeName)
                } else {
                    showDialogOk(R.string.dialog_message_8, "")
                }
            }
            Code.Failed -> {
                // 失敗

                // 異常終了
                showError(R.string.api_error_force_other)
            }
            else -> {
                // その他の失敗

                // 異常終了
                showError(R.string.api_error_force_other)
            }
        }
    } // processPunchForceResponse

    /**
     * NFCカードからIDmを読み取る
     */
    private fun readFelicaIdm() {
        var err = 0

        // Cleared first, so a failed or skipped read can never reuse a previous card's IDm.
        // startPunch relies on this to skip the request.
        mIdm = ""

        // オープンしてなければ終了
        if (!mUSBFelica.opened()) {
            // USB変換アダプタをさしてね。
            showError(R.string.main_error_0)
            // When the reader is not open, the method returns before polling and before rfOff,
            // after showing main_error_0 with the failure sound.
            return
        }

        // IDmをカードから読み取る
        err = mUSBFelica.polling(0xFFFF)
        // Only a zero result counts as a read. mIdm then becomes the Util.toHexString form of
        // getIdm(), the string the card API receives. Any other value shows main_error_1 and
        // leaves mIdm empty.
        if (err == 0) {
            // IDm読み取り出来た！
            mIdm = Util.toHexString(mUSBFelica.getIdm())
        } else {
            // IDm読み取り失敗
            showError(R.string.main_error_1)
        }

        // 非接触通信を終了
        mUSBFelica.rfOff()
        // rfOff is reached after both polling outcomes, whether or not a card was found.
        return
    } // readFelicaIdm

    /**
     * アクティビティ終了処理
     */
    override fun onDestroy() {
        // The current reader's onDestroy runs with this activity, and the clock is stopped, before
        // the framework teardown in super.onDestroy.
        mUSBFelica.onDestroy(this)
        handler.removeCallbacksAndMessages(null)

        super.onDestroy()
    } // onDestroy

    /**
     * 画面サイズの比率を設定
     *
     * @param res        リソース
     */
    private fun overwriteDensity(res: Resources) {
        // The density values are written into the DisplayMetrics that res returns.
        val dm = res.displayMetrics
        val originalDensity = dm.scaledDensity
        // Float divided by Int gives Float in Kotlin, so the ratio keeps its fraction;
        // densityRatio casts densityDpi for the same reason.
        val xdpiRatio = dm.xdpi / dm.densityDpi
        val densityRatio = dm.densityDpi.toFloat() / dm.xdpi
        val xDiff = abs(originalDensity - xdpiRatio)
        val yDiff = abs(originalDensity - densityRatio)
        val threshold = 0.3f
        // No change happens unless both differences exceed 0.3; the branch is then picked by the
        // larger difference. For example, with scaledDensity 1.0, densityDpi 160 and xdpi 320:
        // xdpiRatio is 2.0 and densityRatio is 0.5, so xDiff is 1.0 and yDiff is 0.5. xDiff is
        // larger, so the scale becomes ceil(10 × 0.5) / 10 = 0.5.
        if (xDiff > threshold && yDiff > threshold) {
            if (xDiff > yDiff) {
                val scale =
                    ceil(10 * (dm.densityDpi.toDouble() / dm.xdpi)) / 10
                // Density and scaledDensity receive the same value, so dp and sp sizes scale alike
                // from then on.
                dm.density = scale.toFloat()
                dm.scaledDensity = scale.toFloat()
            } else {
                // Rounds up to one decimal. For example, with scaledDensity 3.0, densityDpi 240
                // and xdpi 320: xDiff is 1.67 and yDiff is 2.25, so this branch runs, and ceil(10
                // × 1.333) / 10 gives 1.4.
                val scale = ceil(10 * (dm.xdpi / dm.densityDpi.toDouble())) / 10
                dm.density = scale.toFloat()
                dm.scaledDensity = scale.toFloat()
            }
        }
    } // overwriteDensity

    /**
     * 画面サイズの調整
     *
     */
    override fun getResources(): Resources {
        // Every resource lookup passes through here, so the adjustment is re-checked on each call.
        // After one change, the new value lies within 0.1 of one ratio, which fails the 0.3 test.
        // In the second example, 1.4 against 1.333, the next call changes nothing.
        val res = super.getResources()
        overwriteDensity(res)
        return res
    } // getResources

    /**
     * 打刻成功音声
     *
     */
    private fun audioPlayYes() {
        // An existing success player is stopped, reset and released, and a new one is created. So
        // back-to-back successes restart the sound instead of overlapping it.
        if (mpy == null) {
            mpy = MediaPlayer.create(this, R.raw.yes)
            // Hardware volume keys then adjust the music stream while this activity is in front.
            volumeControlStream = AudioManager.STREAM_MUSIC
        } else {
            mpy?.stop()
            mpy?.reset()
            mpy?.release()
            mpy = MediaPlayer.create(this, R.raw.yes)
            volumeControlStream = AudioManager.STREAM_MUSIC
        }
        mpy?.start()

        // The listener is set after start(). audioStopYes releases the player and nulls mpy, so
        // the next call takes the first branch.
        mpy?.setOnCompletionListener { audioStopYes() } // 再生終了時のリスナを設定
    } // audioPlayYes

    /**
     * 打刻成功音声を停止
     *
     */
    private fun audioStopYes() {
        // Runs from the completion listener: stop, reset and release in that order, then null so
        // that audioPlayYes creates a new player.
        mpy?.stop()
        mpy?.reset()
        mpy?.release()
        mpy = null
    }// audioStopYes

    /**
     * 打刻失敗音声
     *
     */
    private fun audioPlayNo() {
        // Mirrors audioPlayYes, using R.raw.no in mpn. The two players are separate, so a failure
        // sound can play while a success sound is still playing.
        if (mpn == null) {
            mpn = MediaPlayer.create(this, R.raw.no)
            volumeControlStream = AudioManager.STREAM_MUSIC
        } else {
            mpn?.stop()
            mpn?.reset()
            mpn?.release()
            mpn = MediaPlayer.create(this, R.raw.no)
            volumeControlStream = AudioManager.STREAM_MUSIC
        }
        mpn?.start()

        // On completion, audioStopNo frees the player and nulls mpn, making the next call create a
        // new one.
        mpn?.setOnCompletionListener { audioStopNo() } // 再生終了時のリスナを設定
    } // audioPlayNo

    /**
     * 打刻失敗音声を停止
     *
     */
    private fun audioStopNo() {
        // Same teardown order as audioStopYes, applied to the failure player.
        mpn?.stop()
        mpn?.reset()
        mpn?.release()
        mpn = null
    }// audioStopNo
}

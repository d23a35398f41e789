/*
 * Login screen that collects company code, branch code, mail address and password, sends them
 * through apiRequestLogin and opens MainActivity on success. onStart refills the fields from
 * Config and, when a stored token exists, asks ServerAPI whether it is still valid and goes
 * straight to MainActivity if so. Every network call runs on the io scheduler and delivers its
 * result on the main thread. The form is disabled while a request is pending and re-enabled by the
 * request's callbacks. getResources is overridden so that every resource lookup first passes the
 * display metrics through overwriteDensity.
 */
package jp.dralenix.arrow

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import jp.dralenix.arrow.server.apiRequestLogin
import jp.dralenix.arrow.server.internal.ServerAPI
import jp.dralenix.arrow.settings.Config
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import kotlin.math.ceil

/**
 * ログイン画面
 *
 * 会社コード、支店コード、メールアドレス、パスワードを入力し、ログイン処理を行う。
 */
class LoginActivity : AppCompatActivity() {
    companion object {
        /**
         * デバッグ用ログ出力対象TAG
         */
        private const val TAG = "LoginActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.custom_actionbar)
        }
        findViewById<AppCompatTextView>(R.id.textview_custom_actionbar_title)!!.setText(R.string.main_title)

        // Each tap starts a new login, and startLogin disables the button first, so a second tap
        // cannot send another request until a callback re-enables the form.
        findViewById<Button>(R.id.button_start).setOnClickListener {
            startLogin()
        }
    }

    override fun onStart() {
        super.onStart()
        // branchCode, companyCode, mailAddress の設定値があれば EditText に初期値として定義する
        findViewById<EditText>(R.id.editText_company_ID).setText(Config.companyCode)
        findViewById<EditText>(R.id.editText_branch_ID).setText(Config.branchCode)
        findViewById<EditText>(R.id.editText_mail).setText(Config.mailAddress)
        // CheckBox の状態を適宜設定
        findViewById<CheckBox>(R.id.checkbox_message).isChecked =
                Config.companyCode != null ||
                Config.branchCode != null ||
                Config.mailAddress != null

        // token が存在する場合は有効性チェックに入る
        if (Config.token?.isNotEmpty() == true) {
            // This runs on every onStart, so coming back to this screen checks the token again; a
            // false result leaves the form untouched for a fresh login.
            ServerAPI.checkTokenViability()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        when(it) {
                            // 現在の token が有効である場合はそのままメイン画面へ遷移
                            true -> {
                                // token を更新する
                                ServerAPI.reloadToken()

                                // UI を無効にして画面遷移へ
                                setEnabledUI(false)
                                // メイン画面へ遷移
                                startMainActivity()
                                // As after a login, the form is usable again if the user returns here.
                                setEnabledUI(true)
                            }
                            // ログインのやり直し
                            false -> {
                            }
                        }
                    }, {
                        // Any error from the check lands here, and the form is re-enabled so the
                        // user can log in by hand.
                        Log.w(TAG, it)
                        showMessage(R.string.api_error_login_exception)
                        setEnabledUI(true)
                    })
        }
    }

    /**
     * ログイン処理を開始する。
     */
    private fun startLogin() {
        // UI を無効にする
        setEnabledUI(false)
        // フォームに入力された値を取得して変数へ格納
        val companyCode = findViewById<EditText>(R.id.editText_company_ID).text.toString()
        val branchCode = findViewById<EditText>(R.id.editText_branch_ID).text.toString()
        val mailAddress = findViewById<EditText>(R.id.editText_mail).text.toString()
        val password = findViewById<EditText>(R.id.editText_pass).text.toString()

        // The saving step runs before the request and whatever its outcome. The password is never
        // written to Config, and an unchecked box clears all three stored values.
        if (findViewById<CheckBox>(R.id.checkbox_message).isChecked) {
            Config.companyCode = companyCode
            Config.branchCode = branchCode
            Config.mailAddress = mailAddress
        } else {
            Config.companyCode = null
            Config.branchCode = null
            Config.mailAddress = null
        }

        // 入力されたユーザ情報を元にログイン処理を行う
        apiRequestLogin(companyCode, branchCode, mailAddress, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The form is re-enabled even when Success has just started MainActivity, so
                    // it is usable again if the user returns to this screen.
                    processLoginResponse(it)
                    setEnabledUI(true)
                }, {
                    Log.w(TAG, it)
                    showMessage(R.string.api_error_login_exception)
                    setEnabledUI(true)
                })
    }

    /**
     * ログインの処理結果を受け、適宜処理を行う。
     *
     * @param response サーバからのレスポンス
     */
    private fun processLoginResponse(response: ServerAPI.LaunchResponse) {
        // 通知されたコードから適宜処理を変更
        when (response.code) {
            // ログイン完了時はメイン画面へ遷移
            ServerAPI.LaunchResult.Success -> startMainActivity()
            // 未登録の場合はエラーメッセージを表示
            ServerAPI.LaunchResult.NotRegistered -> showMessage(R.string.api_error_login_code_1)
            // 認証に失敗した場合はエラーメッセージを表示
            ServerAPI.LaunchResult.AuthenticationFailed -> showMessage(R.string.api_error_login_code_2)
            // 失敗時はエラーメッセージを表示
            ServerAPI.LaunchResult.Failed -> showMessage(R.string.api_error_login_code_10)
            else -> showMessage(R.string.api_error_login_other)
        }
    }

    /**
     * 全 UI の有効/無効を適用する。
     *
     * 主にログイン処理中のUIを無効にするために使用する。
     *
     * @param isEnabled 全 UI の有効/無効
     */
    private fun setEnabledUI(isEnabled: Boolean) {
        // Views are looked up on every call, and all six controls are switched together, including
        // the password field.
        findViewById<EditText>(R.id.editText_company_ID).isEnabled = isEnabled
        findViewById<EditText>(R.id.editText_branch_ID).isEnabled = isEnabled
        findViewById<EditText>(R.id.editText_mail).isEnabled = isEnabled
        findViewById<EditText>(R.id.editText_pass).isEnabled = isEnabled
        findViewById<CheckBox>(R.id.checkbox_message).isEnabled = isEnabled
        findViewById<Button>(R.id.button_start).isEnabled = isEnabled
    }

    /**
     * 指定された ID の文字列をアラートUIに表示する。
     *
     * @param messageId 表示する文字列の ID
     */
    private fun showMessage(@StringRes messageId: Int) {
        // The message stays until another call replaces it; nothing here clears it or resets its
        // colour.
        findViewById<TextView>(R.id.text_message).text = getText(messageId)
        findViewById<TextView>(R.id.text_message).setTextColor(getColor(R.color.red))
    }

    /**
     * メイン画面へ遷移する。
     */
    private fun startMainActivity() {
        // メイン画面へ遷移
        startActivity(Intent(this, MainActivity::class.java))
    }

    /**
     * 端末フォントサイズ設定の影響を受けないようにフォントサイズ計算を調整する。
     *
     * scaledDensity が xdpi と densityDpi の比のいずれからも離れている場合に、
     * density と scaledDensity を比から求めた値で上書きする。
     *
     * @param res 適応対象の Resources
     */
    private fun overwriteDensity(res: Resources) {
        val metrics = res.displayMetrics
        // These are two reciprocal ratios of xdpi and densityDpi, and scaledDensity is compared
        // with both of them.
        val xdpiDensityRatio = metrics.xdpi / metrics.densityDpi
        val densityXdpiRatio = metrics.densityDpi.toFloat() / metrics.xdpi

        val xdpiScaledDensityDiff = Math.abs(metrics.scaledDensity - xdpiDensityRatio)
        val densityScaledDensityDiff = Math.abs(metrics.scaledDensity - densityXdpiRatio)

        // どちらの差分も 0.3f を超える場合のみ補正する
        if (xdpiScaledDensityDiff > 0.3f && densityScaledDensityDiff > 0.3f) {
            // For example, densityDpi 480, xdpi 403.4 and scaledDensity 3.0 give ratios of about
            // 0.84 and 1.19 and differences of 2.16 and 1.81, both above 0.3. The first difference
            // is larger, so density becomes ceil(480 / 403.4 × 10) / 10 = ceil(11.899) / 10 = 1.2.
            if (xdpiScaledDensityDiff > densityScaledDensityDiff) {
                // Rounding up to one decimal keeps the new value within 0.1 of the chosen ratio,
                // so on the next call that difference is under 0.3 and the metrics are left alone.
                val newDensity = ceil(metrics.densityDpi.toDouble() / metrics.xdpi * 10.0) / 10
                metrics.density = newDensity.toFloat()
                metrics.scaledDensity = newDensity.toFloat()
            } else {
                val newDensity = ceil(metrics.xdpi / metrics.densityDpi.toDouble() * 10.0) / 10
                metrics.density = newDensity.toFloat()
                metrics.scaledDensity = newDensity.toFloat()
            }
        }
    }

    /**
     * This runs on every resource access, including the lookups made during setContentView, so the
     * density check is repeated each time.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        overwriteDensity(res)
        return res
    }
}

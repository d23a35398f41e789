/*
 * Loads the employee list from the server and takes one chosen employee through password
 * certification, an optional confirmation step and registration of a FeliCa card read over USB.
 * Control runs from onStart (fetch the list) to a row tap (password overlay), then startCertify
 * and its processResponse. From there it goes to the confirm or register overlay, then
 * startRegister and its processResponse, and ends at the registered overlay, whose OK finishes the
 * activity. The dialogs are RelativeLayout overlays shown and hidden by visibility, and
 * selectedEmployee is the state they share. Server calls run on the io scheduler and deliver
 * results on the main thread. Failures play the "no" sound and show a message that a main-looper
 * handler clears after three seconds.
 */
package jp.dralenix.arrow

import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.annotation.StringRes
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.concurrent.TimeUnit
import jp.evnolia.nfc.USBFelica
import jp.evnolia.nfc.Util
import jp.dralenix.arrow.list.EmployeeAdapter
import jp.dralenix.arrow.server.apiRequestCertifyRegisterCard
import jp.dralenix.arrow.server.apiRequestRegisterCard
import jp.dralenix.arrow.server.apiRequestViewRegisterCard
import jp.dralenix.arrow.server.internal.ServerAPI
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CardListActivity : AppCompatActivity() {
    /**
     * USB FeliCa reader, opened in onCreate and closed in onDestroy; only readFelicaIdm talks to
     * it.
     */
    private val felica = USBFelica()
    /**
     * Main-looper handler that runs the delayed three-second error resets and the delayed finish.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Built on first access during onCreate; the list response later assigns its employees array.
     */
    private val adapter by lazy { EmployeeAdapter(this) }

    /**
     * Employee the overlays act on. A row tap sets it, and any close button, back press, "no"
     * answer or successful registration clears it; while it is null, startCertify and
     * startRegister do nothing.
     */
    private var selectedEmployee: ServerAPI.RegistrationEmployeeData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_list)

        // Replaces the standard action bar content with the custom title layout.
        supportActionBar?.also {
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            it.setCustomView(R.layout.custom_actionbar)
        }
        findViewById<AppCompatTextView>(R.id.textview_custom_actionbar_title).setText(R.string.card_list_title)

        findViewById<ListView>(R.id.listview_employees).apply { adapter = this@CardListActivity.adapter }
        // A tap resets the password field and hides any earlier error before showing the overlay,
        // so each attempt starts clean; items that are not RegistrationEmployeeData are ignored.
        findViewById<ListView>(R.id.listview_employees).setOnItemClickListener { parent, _, position, _ ->
            val employee = parent.adapter.getItem(position) as? ServerAPI.RegistrationEmployeeData
            employee?.let {
                selectedEmployee = it

                val message = it.employee_name + getString(R.string.dialog_message_2)
                findViewById<TextView>(R.id.textview_password_message).apply { text = message }
                findViewById<EditText>(R.id.edittext_password).apply { text = null }
                findViewById<TextView>(R.id.textview_password_message).apply { visibility = View.VISIBLE }
                findViewById<TextView>(R.id.textview_password_error).apply { visibility = View.INVISIBLE }
                findViewById<RelativeLayout>(R.id.layout_dialog_password).apply { visibility = View.VISIBLE }
            }
        }
        findViewById<ImageButton>(R.id.button_password_close).setOnClickListener {
            selectedEmployee = null

            findViewById<RelativeLayout>(R.id.layout_dialog_password).apply { visibility = View.INVISIBLE }
        }
        findViewById<Button>(R.id.button_auth).setOnClickListener { startCertify() }
        // "Yes" keeps selectedEmployee, because startRegister on the next overlay still needs it.
        findViewById<Button>(R.id.button_confirm_yes).setOnClickListener {
            selectedEmployee?.let { showRegisterDialog(it) }

            findViewById<RelativeLayout>(R.id.layout_dialog_confirm).apply { visibility = View.INVISIBLE }
        }
        findViewById<Button>(R.id.button_confirm_no).setOnClickListener {
            selectedEmployee = null

            findViewById<RelativeLayout>(R.id.layout_dialog_confirm).apply { visibility = View.INVISIBLE }
        }
        findViewById<ImageButton>(R.id.button_register_close).setOnClickListener {
            selectedEmployee = null

            findViewById<RelativeLayout>(R.id.layout_dialog_register).apply { visibility = View.INVISIBLE }
        }
        findViewById<Button>(R.id.button_register).setOnClickListener { startRegister() }
        findViewById<ImageButton>(R.id.button_registered_close).setOnClickListener {
            selectedEmployee = null

            findViewById<RelativeLayout>(R.id.layout_dialog_registered).apply { visibility = View.INVISIBLE }
        }
        // After a successful registration, OK leaves the whole screen.
        findViewById<Button>(R.id.button_registered_ok).setOnClickListener { finish() }

        // The reader must be opened here before readFelicaIdm can poll; onDestroy releases it.
        felica.onCreate(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        felica.onDestroy(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The close item finishes the activity; the call still falls through to the superclass
        // handler.
        when(item?.itemId) {
            R.id.close -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * While any overlay is visible, back hides all of them and clears the selection instead of
     * leaving; the activity exits only when none is showing.
     */
    override fun onBackPressed() {
        val dialogs = arrayOf<RelativeLayout>(
                findViewById(R.id.layout_dialog_password),
                findViewById(R.id.layout_dialog_confirm),
                findViewById(R.id.layout_dialog_register),
                findViewById(R.id.layout_dialog_registered)
        )

        val visibles = dialogs.filter {
            it.visibility == View.VISIBLE
        }
        when {
            visibles.isNotEmpty() -> {
                selectedEmployee = null
                visibles.forEach { it.visibility = View.INVISIBLE }
            }
            else -> super.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so coming back to this screen fetches the list again.
        startReadEmployees()
    }

    /**
     * Exactly one side of the pair is non-null: a string resource id on failure, or the IDm as a
     * hex string on success. For example, a closed reader gives (main_error_0, null), and a
     * successful poll gives (null, hex).
     */
    private fun readFelicaIdm(): Pair<Int?, String?> {
        if (! felica.opened()) {
            return R.string.main_error_0 to null
        }

        val result: Pair<Int?, String?>
        // A polling result of 0 is the only one treated as a card found; any other value maps to
        // main_error_1.
        if (felica.polling(0xFFFF) == 0) {
            val idm = felica.getIdm()
            val idmStr = Util.toHexString(idm)

            result = null to idmStr
        }
        else {
            result = R.string.main_error_1 to null
        }

        // The RF field is switched off whichever way polling went, but not on the early return for
        // a closed reader.
        felica.rfOff()

        return result
    }

    private fun startReadEmployees() {
        // A failed request is logged, then the error is shown and the screen closes.
        apiRequestViewRegisterCard()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { processResponse(it) },
                        {
                            Log.w(TAG, it)
                            showReadEmployeesErrorAndClose(R.string.api_error_employees_exception)
                        }
                )
    }

    private fun processResponse(employees: Array<ServerAPI.RegistrationEmployeeData>?) {
        // A null or empty list counts as an error and the screen closes, because no employee could
        // be chosen.
        if (employees == null || employees.isEmpty()) {
            showReadEmployeesErrorAndClose(R.string.api_error_employees_empty)
        }
        else {
            adapter.setEmployees(employees)
        }
    }

    /**
     * Swaps the list for the error text, plays the "no" sound and finishes after 3 seconds (3000
     * ms).
     */
    private fun showReadEmployeesErrorAndClose(@StringRes messageId: Int) {
        audioPlayNo()

        findViewById<TextView>(R.id.textview_employees_error).setText(messageId)
        findViewById<ListView>(R.id.listview_employees).apply { visibility = View.INVISIBLE }
        findViewById<TextView>(R.id.textview_employees_error).apply { visibility = View.VISIBLE }

        handler.postDelayed({ finish() }, TimeUnit.SECONDS.toMillis(3))
    }

    private fun startCertify() {
        // The response handler uses the employee captured at press time, so it acts on that
        // employee even if selectedEmployee changes before the reply arrives.
        selectedEmployee?.let { selectedEmployee ->
            val employeeId = selectedEmployee.employee_id
            val password = findViewById<EditText>(R.id.edittext_password).text.toString()

            apiRequestCertifyRegisterCard(employeeId, password)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { processResponse(it, selectedEmployee) },
                            {
                                Log.w(TAG, it)
                                showCertifyDialogError(R.string.api_error_certify_exception)
                            }
                    )
        }
    }

    /**
     * Code 0 means certified, and the password overlay is hidden. Codes 1, 2 and 10 each have
     * their own message, and any other code gets the generic one.
     */
    private fun processResponse(response: ServerAPI.RegistrationAuthResult, selectedEmployee: ServerAPI.RegistrationEmployeeData) {
        when (response.code) {
            0 -> {
                // When the card flag is set, the user must confirm on the confirm overlay first;
                // otherwise the register overlay opens directly.
                if (selectedEmployee.card) {
                    findViewById<TextView>(R.id.textview_confirm_message).text = selectedEmployee.employee_name + getString(R.string.dialog_message_3)
                    findViewById<RelativeLayout>(R.id.layout_dialog_confirm).apply { visibility = View.VISIBLE }
                } else {
                    showRegisterDialog(selectedEmployee)
                }

                findViewById<RelativeLayout>(R.id.layout_dialog_password).apply { visibility = View.INVISIBLE }
            }
            1 -> showCertifyDialogError(R.string.api_error_certify_code_1)
            2 -> showCertifyDialogError(R.string.api_error_certify_code_2)
            10 -> showCertifyDialogError(R.string.api_error_certify_code_10)
            else -> showCertifyDialogError(R.string.api_error_certify_code_other)
        }
    }

    /**
     * Shows the error in place of the prompt, plays the "no" sound, then after 3 seconds puts the
     * prompt back and hides the error; the password overlay stays open.
     */
    private fun showCertifyDialogError(@StringRes messageId: Int) {
        audioPlayNo()

        findViewById<TextView>(R.id.textview_password_error).setText(messageId)
        findViewById<TextView>(R.id.textview_password_message).apply { visibility = View.INVISIBLE }
        findViewById<TextView>(R.id.textview_password_error).apply { visibility = View.VISIBLE }

        handler.postDelayed(
                {
                    findViewById<TextView>(R.id.textview_password_message).apply { visibility = View.VISIBLE }
                    findViewById<TextView>(R.id.textview_password_error).apply { visibility = View.INVISIBLE }
                },
                TimeUnit.SECONDS.toMillis(3)
        )
    }

    /**
     * Shows the register overlay titled with the employee's name, with the prompt visible and any
     * earlier error hidden.
     */
    private fun showRegisterDialog(selectedEmployee: ServerAPI.RegistrationEmployeeData) {
        findViewById<TextView>(R.id.textview_register_title).text = selectedEmployee.employee_name + getString(R.string.dialog_title_7)
        findViewById<TextView>(R.id.textview_register_message).apply { visibility = View.VISIBLE }
        findViewById<TextView>(R.id.textview_register_error).apply { visibility = View.INVISIBLE }
        findViewById<RelativeLayout>(R.id.layout_dialog_register).apply { visibility = View.VISIBLE }
    }

    /**
     * The card is read on the calling thread before any network call, and a reader error stops the
     * flow before the server is contacted.
     */
    private fun startRegister() {
        selectedEmployee?.let { selectedEmployee ->
            val employeeId = selectedEmployee.employee_id
            val (errorId, idm) = readFelicaIdm()
            when {
                errorId != null -> {
                    showRegisterDialogError(errorId)
                }
                else -> {
                    // checkNotNull holds because readFelicaIdm returns a null IDm only together
                    // with an error id.
                    apiRequestRegisterCard(employeeId, checkNotNull(idm))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { processResponse(it, selectedEmployee) },
                                    {
                                        Log.w(TAG, it)
                                        showRegisterDialogError(R.string.api_error_certify_exception)
                                    }
                            )
                }
            }
        }
    }

    /**
     * On code 0 the registered overlay opens with the employee's name, the selection is cleared
     * and the register overlay is hidden. Codes 1 and 10 have their own messages, and any other
     * code gets the generic one.
     */
    private fun processResponse(response: ServerAPI.RegistrationResult, selectedEmployee: ServerAPI.RegistrationEmployeeData) {
        when (response.code) {
            0 -> {
                showRegisteredDialog(selectedEmployee.employee_name + getString(R.string.api_register_code_0))

                this.selectedEmployee = null

                findViewById<RelativeLayout>(R.id.layout_dialog_register).apply { visibility = View.INVISIBLE }
            }
            1 -> showRegisterDialogError(R.string.api_error_register_code_1)
            10 -> showRegisterDialogError(R.string.api_error_register_code_10)
            else -> showRegisterDialogError(R.string.api_error_register_code_other)
        }
    }

    /**
     * Same pattern as the certify error, applied to the register overlay's message and error
     * texts.
     */
    private fun showRegisterDialogError(@StringRes messageId: Int) {
        audioPlayNo()

        findViewById<TextView>(R.id.textview_register_error).setText(messageId)
        findViewById<TextView>(R.id.textview_register_message).apply { visibility = View.INVISIBLE }
        findViewById<TextView>(R.id.textview_register_error).apply { visibility = View.VISIBLE }

        handler.postDelayed(
                {
                    findViewById<TextView>(R.id.textview_register_message).apply { visibility = View.VISIBLE }
                    findViewById<TextView>(R.id.textview_register_error).apply { visibility = View.INVISIBLE }
                },
                TimeUnit.SECONDS.toMillis(3)
        )
    }

    /**
     * Plays the "yes" sound and shows the success overlay with the given text.
     */
    private fun showRegisteredDialog(message: String) {
        audioPlayYes()

        findViewById<TextView>(R.id.textview_registered_message).text = message
        findViewById<RelativeLayout>(R.id.layout_dialog_registered).apply { visibility = View.VISIBLE }
    }

    // Recomputes density from the xdpi/densityDpi ratio when scaledDensity matches neither ratio
    private fun overwriteDensity(res: Resources) {
        // The displayMetrics object is changed in place. The rewrite happens only when
        // scaledDensity is more than 0.3 away from both ratios, and the new value is the ratio
        // nearer to scaledDensity, rounded up to one decimal. Example: densityDpi 320, xdpi 160,
        // scaledDensity 1.0 gives differences 0.5 and 1.0. Both exceed 0.3, and 0.5 is not greater
        // than 1.0, so the else branch sets density = ceil(0.5 × 10) / 10 = 0.5.
        val dm = res.displayMetrics
        val diffDensityScaled = Math.abs(dm.scaledDensity - dm.xdpi / dm.densityDpi)
        val diffScaledDensity = Math.abs(dm.scaledDensity - dm.densityDpi / dm.xdpi)
        val threshold = 0.3f
        if (diffDensityScaled > threshold && diffScaledDensity > threshold) {
            if (diffDensityScaled > diffScaledDensity) {
                dm.density = (Math.ceil(dm.densityDpi.toDouble() / dm.xdpi * 10.0) / 10.0).toFloat()
                // density and scaledDensity are set together, so after a rewrite text scaling
                // matches layout scaling.
                dm.scaledDensity = dm.density
            } else {
                dm.density = (Math.ceil(dm.xdpi / dm.densityDpi.toDouble() * 10.0) / 10.0).toFloat()
                dm.scaledDensity = dm.density
            }
        }
    }

    /**
     * Every call runs the density check on the returned Resources before handing them out.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        overwriteDensity(resources)
        return resources
    }

    /**
     * Player for the success sound; it is non-null only from playback until completion releases
     * it.
     */
    private var mpy: MediaPlayer? = null

    /**
     * Any existing player is stopped and released before a new one is created, so a repeated call
     * restarts the sound instead of overlapping it. The volume keys are also pointed at the music
     * stream.
     */
    private fun audioPlayYes() {
        if (null == mpy) {
            mpy = MediaPlayer.create(this, R.raw.yes)
            volumeControlStream = AudioManager.STREAM_MUSIC
        }
        else {
            mpy?.stop()
            mpy?.reset()
            mpy?.release()
            mpy = MediaPlayer.create(this, R.raw.yes)
            volumeControlStream = AudioManager.STREAM_MUSIC
        }
        mpy?.start()
        // On completion the player is released and the field nulled, so the next call takes the
        // create-only branch.
        mpy?.setOnCompletionListener { audioStopYes() }
    }

    private fun audioStopYes() {
        mpy?.stop()
        mpy?.reset()
        mpy?.release()
        mpy = null
    }

    private var mpn: MediaPlayer? = null

    /**
     * Same lifecycle as audioPlayYes, for the failure sound used by every error path.
     */
    private fun audioPlayNo() {
        if (null == mpn) {
            mpn = MediaPlayer.create(this, R.raw.no)
            volumeControlStream = AudioManager.STREAM_MUSIC
        }
        else {
            mpn?.stop()
            mpn?.reset()
            mpn?.release()
            mpn = MediaPlayer.create(this, R.raw.no)
            volumeControlStream = AudioManager.STREAM_MUSIC
        }
        mpn?.start()
        mpn?.setOnCompletionListener { audioStopNo() }
    }

    private fun audioStopNo() {
        mpn?.stop()
        mpn?.reset()
        mpn?.release()
        mpn = null
    }

    companion object {
        /**
         * Log tag for the warnings from failed server calls.
         */
        private const val TAG = "CardListActivity"
    }
}

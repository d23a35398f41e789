/*
 * Keeps login and company settings in the default SharedPreferences, one key per property. Assign
 * context before reading or writing any property, because the preferences object is built lazily
 * from it on first use and then reused. Setters call apply(), so reads see a new value at once
 * while the disk write finishes in the background.
 */
package jp.dralenix.arrow.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

@SuppressLint("StaticFieldLeak")
object Config {
    /**
     * Reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    private val sharedPreference: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    /**
     * Stored keys are these constant names, so renaming one loses its saved value.
     */
    private enum class Key {
        CompanyCode, BranchCode, MailAddress, Token, company_id, Type
    }

    var companyCode: String?
        set(value) {
            sharedPreference.edit().putString(Key.CompanyCode.name, value).apply()
        }
        get() = sharedPreference.getString(Key.CompanyCode.name, null)

    var branchCode: String?
        set(value) {
            sharedPreference.edit().putString(Key.BranchCode.name, value).apply()
        }
        get() = sharedPreference.getString(Key.BranchCode.name, null)

    var mailAddress: String?
        set(value) {
            sharedPreference.edit().putString(Key.MailAddress.name, value).apply()
        }
        get() = sharedPreference.getString(Key.MailAddress.name, null)

    var token: String?
        set(value) {
            sharedPreference.edit().putString(Key.Token.name, value).apply()
        }
        get() = sharedPreference.getString(Key.Token.name, null)

    /**
     * Returns -1 when nothing has been stored.
     */
    var company_id: Int
        set(value) {
            sharedPreference.edit().putInt(Key.company_id.name, value).apply()
        }
        get() = sharedPreference.getInt(Key.company_id.name, -1)

    var type: Int
        set(value) {
            sharedPreference.edit().putInt(Key.Type.name, value).apply()
        }
        get() = sharedPreference.getInt(Key.Type.name, -1)
}

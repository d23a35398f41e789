/*
 * Hands the application context to Config when the process starts.
 */
package jp.dralenix.arrow

import android.app.Application
import jp.dralenix.arrow.settings.Config

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Config.context = applicationContext
    }
}

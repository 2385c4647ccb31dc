/*
 * Holds the app's process-wide state and prepares it at startup. On launch it points Fuel's base
 * path at BASE_URL and reads the saved user, company and token from private shared preferences
 * into the companion fields. It then starts Koin with appModule, after the preferences are loaded.
 * The companion also shares number and date formats and a progress bar reference. updateToken
 * writes TOKEN, COMPANY and USER back, so changes to them last past a restart only after it is
 * called.
 */
package id.web.aplikasi.appqc

import android.app.Application
import android.content.SharedPreferences
import android.view.View
import android.widget.ProgressBar
import com.github.kittinunf.fuel.core.FuelManager
import com.google.gson.Gson
import id.web.aplikasi.appqc.di.appModule
import id.web.aplikasi.appqc.model.Company
import id.web.aplikasi.appqc.model.User
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import org.koin.android.ext.android.startKoin

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before any request, so relative paths in Fuel requests resolve against BASE_URL.
        FuelManager.instance.apply {
            basePath = BASE_URL
        }
        loadPreferences()
        startKoin(this, listOf(appModule))
    }

    private fun loadPreferences() {
        PREF = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE)
        PREF?.apply{
            var savedJson = getString(PREF_USER, "")
            // An empty default means nothing was saved, so USER stays null; otherwise the stored
            // JSON is parsed with Gson.
            if(savedJson != "") USER = Gson().fromJson(savedJson, User::class.java)
            savedJson = getString(PREF_COMPANY, "")
            if(savedJson != "") COMPANY = Gson().fromJson(savedJson, Company::class.java)
            TOKEN = getString(PREF_TOKEN, "")
        }
    }

    companion object {
        var USER:User? = null
        var COMPANY:Company? = null

        val DEC_F = DecimalFormat("0.00")
        val DATE_DISPLAY_FORMAT = SimpleDateFormat("dd MMM yyyy")
        val DF_MONTH_FROM_MY = SimpleDateFormat("MMM yyyy")
        /**
         * Gives 14 digits with no separators; ts() formats the current time with it.
         */
        val DF_TIMESTAMP = SimpleDateFormat("yyyyMMddHHmmss")
        val DATE_MY_FORMAT = SimpleDateFormat("yyyy-MM-dd")

        var PREF: SharedPreferences? = null

        var TOKEN = ""

        // The system property appqc.base_url, when set, points the app at another server (the
        // stand-in on this machine).
        val BASE_URL = System.getProperty("appqc.base_url", "https://qc-server.example/android/")

        val API_QCAPP = ""

        val PREFS_FILENAME = "id.web.aplikasi.appqc.prefs"
        val PREF_USER = "User"
        val PREF_COMPANY = "Company"
        val PREF_TOKEN = "Token"

        var LAST_QUERY = ""

        var IsReagentEdit = true

        /**
         * Assigned from outside; show_progress and hide_progress do nothing while it is null.
         */
        var PG_BAR: ProgressBar? = null
        fun updateToken() {
            PREF?.apply {
                val J_COMP = Gson().toJson(COMPANY, Company::class.java)
                val J_USER = Gson().toJson(USER, User::class.java)
                // All three values go into one editor; apply() writes them in the background.
                edit().putString(PREF_TOKEN, TOKEN).putString(PREF_COMPANY, J_COMP).putString(PREF_USER, J_USER).apply()
            }
        }

        fun ts():String {
            return DF_TIMESTAMP.format(Calendar.getInstance().time)
        }

        fun show_progress() {
            PG_BAR?.visibility = View.VISIBLE
        }

        fun hide_progress() {
            PG_BAR?.visibility = View.GONE
        }
    }
}

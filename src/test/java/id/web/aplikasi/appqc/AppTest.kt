package id.web.aplikasi.appqc

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import kotlinx.android.synthetic.main.a0_login.*
import kotlinx.android.synthetic.main.a1_main.*
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import qcserver.QcServer
import java.net.URI

/**
 * Runs the app as Robolectric hosts it (App, then the manifest's launcher) against a fresh server
 * stand-in on the port that App.BASE_URL names, and drives its screens as a user does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: QcServer
    val db get() = server.db

    @Before
    fun startServer() {
        // App's session lives in statics, which outlive one test in the same sandbox.
        App.USER = null
        App.COMPANY = null
        App.TOKEN = ""
        App.LAST_QUERY = ""
        server = QcServer(URI(App.BASE_URL).port).start()
    }

    @After
    fun stopServer() = server.stop()

    /** Lets the main looper run, while the app's IO threads talk to the stand-in, until [done]. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The activity that the manifest's MAIN/LAUNCHER entry names. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Starts the activity that [from] asked for with startActivity. */
    fun follow(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("an activity was started", intent)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun typeLogin(login: A0Login, user: String, password: String) {
        login.a0_login_login.setText(user)
        login.a0_login_password.setText(password)
        login.findViewById<Button>(R.id.a0_login_btn).performClick()
    }

    /** Logs in with the seeded user and gives the main screen. */
    fun logIn(user: String = "admin", password: String = "admin123"): A1Main {
        val login = launch() as A0Login
        typeLogin(login, user, password)
        waitUntil("A1Main started") { shadowOf(login).peekNextStartedActivity() != null }
        return follow(login) as A1Main
    }

    /** Picks a drawer item as a tap does, and gives the screen it opens. */
    fun open(main: A1Main, item: Int): Fragment {
        main.a1_main_nav_view.menu.performIdentifierAction(item, 0)
        idle()
        return main.supportFragmentManager.findFragmentById(R.id.a1_main_frame)!!
    }

    fun screen(main: A1Main): Fragment = main.supportFragmentManager.findFragmentById(R.id.a1_main_frame)!!

    /**
     * The row view at [pos], once the list has laid it out. A row that is there already is given
     * without letting the looper run, so that reading several rows sees one state of the list.
     */
    fun row(list: RecyclerView, pos: Int): View {
        fun laidOut(): View? {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
            list.layout(0, 0, 1080, list.measuredHeight)
            return list.findViewHolderForAdapterPosition(pos)?.itemView
        }
        laidOut()?.let { return it }
        waitUntil("row $pos") { laidOut() != null }
        return laidOut()!!
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Presses a button of the latest dialog. */
    fun press(button: Int) {
        dialog().findViewById<View>(button).performClick()
        idle()
    }

    /**
     * Taps a drop-down field once its list has loaded, and picks item [i] of the list it shows. A
     * screen may replace the field's list while it loads; the field is then tapped again.
     */
    fun pickItem(field: android.widget.AutoCompleteTextView, i: Int) {
        waitUntil("drop-down loaded") { field.adapter != null && field.isEnabled }
        field.performClick()
        var tapped = field.adapter
        waitUntil("drop-down list") {
            if (field.adapter === tapped) field.adapter.count > i
            else {
                tapped = field.adapter
                field.performClick()
                false
            }
        }
        field.listSelection = i
        field.performCompletion()
        idle()
    }

    /** Message of the latest "OK" alert. */
    fun okAlertText(): String = dialog().findViewById<android.widget.TextView>(R.id.alert_ok_message).text.toString()
}

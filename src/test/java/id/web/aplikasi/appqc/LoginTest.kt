/*
 * Checks the login screen that the launcher opens: a successful login, refusals that keep the form
 * open, and a session saved in shared preferences that a later start uses to log in without the
 * form. restart() stands for a new process by clearing App's statics and running App.onCreate
 * again, which reloads what was saved. When the server no longer knows the saved token, the screen
 * shows its error and stays.
 */
package id.web.aplikasi.appqc

import android.view.View
import com.google.gson.Gson
import id.web.aplikasi.appqc.model.Company
import id.web.aplikasi.appqc.model.User
import kotlinx.android.synthetic.main.a0_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    /** Starts the app anew: the statics are lost and App.onCreate loads the saved session. */
    private fun restart() {
        App.USER = null
        App.COMPANY = null
        App.TOKEN = ""
        RuntimeEnvironment.getApplication().onCreate()
    }

    @Test
    fun launcherShowsLoginFormAndLogsIn() {
        val login = launch()
        assertTrue(login is A0Login)
        login as A0Login
        // With no saved session, both fields of the form are shown.
        assertEquals(View.VISIBLE, login.a0_login_login.visibility)
        assertEquals(View.VISIBLE, login.a0_login_password.visibility)

        typeLogin(login, "admin", "admin123")
        waitUntil("A1Main started") { org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null }
        assertTrue(follow(login) is A1Main)
        // closed behind the main screen, so Back there leaves the app instead of coming back here
        assertTrue(login.isFinishing)
        assertEquals("Administrator", App.USER?.userName)
        assertEquals(db.users.first { it.userLogin == "admin" }.userToken, App.TOKEN)

        // The token, user and company are saved as preferences, the user and company as Gson JSON,
        // which a restart reads back.
        val prefs = login.getSharedPreferences(App.PREFS_FILENAME, 0)
        assertEquals(App.TOKEN, prefs.getString(App.PREF_TOKEN, ""))
        assertEquals("admin", Gson().fromJson(prefs.getString(App.PREF_USER, ""), User::class.java).userLogin)
        assertEquals(1, Gson().fromJson(prefs.getString(App.PREF_COMPANY, ""), Company::class.java).companyID)
    }

    @Test
    fun emptyFieldsAndWrongPasswordStayOnLoginForm() {
        val login = launch() as A0Login
        typeLogin(login, "", "")
        // Empty fields get an error on the field itself and send nothing, so no toast follows.
        assertEquals("Please enter login", login.a0_login_login.error?.toString())
        typeLogin(login, "admin", "")
        assertEquals("Please enter password", login.a0_login_password.error?.toString())
        idle()
        assertNull(toast())

        typeLogin(login, "admin", "wrong")
        // The wrong password reaches the server, which refuses it; its message comes back as a
        // toast.
        waitUntil("error toast") { toast() != null }
        assertEquals("Error : Wrong login or password", toast())
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertEquals("", App.TOKEN)
        // A refused login leaves no token in the app or on the server.
        assertEquals("", db.users.first { it.userLogin == "admin" }.userToken)
    }

    @Test
    fun savedTokenLogsInAtNextStartUnknownTokenDoesNot() {
        logIn()
        val token = App.TOKEN
        restart()
        // The token is back after restart, before any screen has run, so it came from the
        // preferences.
        assertEquals(token, App.TOKEN)
        val login = launch()
        // The launcher logs in with the saved token by itself and starts the main screen.
        waitUntil("A1Main started") { shadowOf(login).peekNextStartedActivity() != null }
        assertTrue(follow(login) is A1Main)
        assertEquals("Administrator", App.USER?.userName)
        assertEquals(token, App.TOKEN)

        // the stand-in has forgotten the session
        db.users.first { it.userLogin == "admin" }.userToken = "ended"
        restart()
        val again = launch()
        waitUntil("error toast") { toast() != null }
        assertEquals("Error : Session expired, please login again", toast())
        // The expired session leaves the launcher on the login form.
        assertNull(shadowOf(again).peekNextStartedActivity())
    }
}

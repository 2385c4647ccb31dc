package id.web.aplikasi.appqc

import android.view.View
import kotlinx.android.synthetic.main.a0_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun launcherShowsLoginFormAndLogsIn() {
        val login = launch()
        assertTrue(login is A0Login)
        login as A0Login
        assertEquals(View.VISIBLE, login.a0_login_login.visibility)
        assertEquals(View.VISIBLE, login.a0_login_password.visibility)

        typeLogin(login, "admin", "admin123")
        waitUntil("A1Main started") { org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null }
        assertTrue(follow(login) is A1Main)
        assertEquals("Administrator", App.USER?.userName)
        assertEquals(db.users.first { it.userLogin == "admin" }.userToken, App.TOKEN)
    }
}

/*
 * Checks the main screen's navigation drawer. Its header is built from the logged-in user and from
 * a picture file in the app's private storage, each menu item opens its own fragment and sets the
 * title, and logout ends the session on the server, in App's statics and in the saved preferences.
 * The state used by the header is prepared before logIn, because the header is filled while the
 * main screen starts.
 */
package id.web.aplikasi.appqc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import id.web.aplikasi.appqc.ui.control.FrControl
import id.web.aplikasi.appqc.ui.groupPx.FrGroupPx
import id.web.aplikasi.appqc.ui.instrument.FrInstrument
import id.web.aplikasi.appqc.ui.level.FrLevel
import id.web.aplikasi.appqc.ui.methode.FrMethode
import id.web.aplikasi.appqc.ui.profile.FrProfile
import id.web.aplikasi.appqc.ui.qc.FrQc
import id.web.aplikasi.appqc.ui.reagent.FrReagent
import id.web.aplikasi.appqc.ui.report.FrReport
import id.web.aplikasi.appqc.ui.user.FrUser
import kotlinx.android.synthetic.main.a1_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DrawerTest : AppTest() {

    @Test
    fun headerShowsUserAndPictureAndEachItemOpensItsScreen() {
        // The name is changed on the server before login, so the header can only show it if the
        // login answer carries it.
        db.users.first { it.userLogin == "admin" }.userName = "Ann Admin"
        // profile.jpg goes into the app's files directory before the main screen starts; a 48 by
        // 32 bitmap lets its width of 48 identify it in the header.
        RuntimeEnvironment.getApplication().openFileOutput("profile.jpg", Context.MODE_PRIVATE).use {
            Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
        val main = logIn()
        val header = main.a1_main_nav_view.getHeaderView(0)
        assertEquals("Ann Admin", header.findViewById<TextView>(R.id.navTitle).text.toString())
        // The subtitle stays "Administrator" while the user name has changed, so it is not taken
        // from userName.
        assertEquals("Administrator", header.findViewById<TextView>(R.id.navSubTitle).text.toString())
        assertEquals(48, (header.findViewById<ImageView>(R.id.navImage).drawable as BitmapDrawable).bitmap.width)

        val items = listOf(
            Triple(R.id.nav_report, FrReport::class.java, "Report"),
            Triple(R.id.nav_qc, FrQc::class.java, "Qc"),
            Triple(R.id.nav_profile, FrProfile::class.java, "Profile"),
            Triple(R.id.nav_user, FrUser::class.java, "User"),
            Triple(R.id.nav_control, FrControl::class.java, "Control"),
            Triple(R.id.nav_level, FrLevel::class.java, "Qc Level"),
            Triple(R.id.nav_reagent, FrReagent::class.java, "Reagent"),
            Triple(R.id.nav_methode, FrMethode::class.java, "Methode"),
            Triple(R.id.nav_instrument, FrInstrument::class.java, "Instrument"),
            Triple(R.id.nav_group_px, FrGroupPx::class.java, "Group Test"))
        // All items are opened from the same main activity, and open() returns whatever fragment
        // then fills the frame.
        for ((item, screen, title) in items) {
            assertEquals(screen, open(main, item).javaClass)
            assertEquals(title, main.title.toString())
        }
    }

    @Test
    fun logoutEndsSessionAndLoginFormStaysPut() {
        val main = logIn()
        main.a1_main_nav_view.menu.performIdentifierAction(R.id.nav_logout, 0)
        // Logout waits on the server, so the test waits until main is finishing before following
        // it to the login form.
        waitUntil("A1Main finishing") { main.isFinishing }
        assertTrue(follow(main) is A0Login)
        val admin = db.users.first { it.userLogin == "admin" }
        assertEquals("", admin.userToken)
        assertEquals("N", admin.userIsLogin)
        assertEquals("", App.TOKEN)
        assertNull(App.USER)
        assertNull(App.COMPANY)

        // a new start reads the saved (ended) session
        RuntimeEnvironment.getApplication().onCreate()
        assertEquals("", App.TOKEN)
        assertNull(App.USER)
        val login = launch()
        idle()
        assertTrue(login is A0Login)
        // No activity is started, so the form does not try to log in by itself once the session
        // has ended.
        assertNull(shadowOf(login).peekNextStartedActivity())
    }
}

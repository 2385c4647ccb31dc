/*
 * Checks the profile screen against the logged-in user record with id 1 in db. The tests cover
 * showing the login and name, saving a new name, and changing the password, which ends the session
 * and needs a fresh login. They also cover the form's checks, a refusal from the server, and
 * taking a camera picture. admin looks the record up again on every access, so each assertion
 * reads current db state. Passwords are compared as the md5 of the plain text, and each save is
 * awaited through its toast or through the activity finishing.
 */
package id.web.aplikasi.appqc

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.widget.ImageView
import id.web.aplikasi.appqc.base.md5
import id.web.aplikasi.appqc.ui.profile.FrProfile
import kotlinx.android.synthetic.main.a1_main.*
import kotlinx.android.synthetic.main.profile.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class ProfileTest : AppTest() {

    private val admin get() = db.users.first { it.userID == 1 }

    @Test
    fun profileShowsUserAndSavesNewName() {
        val main = logIn()
        val fr = open(main, R.id.nav_profile) as FrProfile
        assertEquals("admin", fr.profile_login.text.toString())
        assertEquals("Administrator", fr.profile_name.text.toString())
        fr.profile_name.setText("Ann Admin")
        fr.profile_save.performClick()
        waitUntil("saved") { toast() == "Profile Updated." }
        assertEquals("Ann Admin", admin.userName)
        // Saving without ticking change-password must leave the stored hash equal to the md5 of
        // the login password and the picture empty.
        assertEquals("admin123".md5(), admin.userPassword)
        assertEquals(0, admin.userPicture.size)
        idle()
        // No fragment remains in the main frame after the save, so the profile screen removes
        // itself.
        assertNull(main.supportFragmentManager.findFragmentById(R.id.a1_main_frame))
    }

    @Test
    fun newPasswordLogsOutAndThenLogsIn() {
        val main = logIn()
        val fr = open(main, R.id.nav_profile) as FrProfile
        // The two password fields are used only when the box is checked, and here they match.
        fr.profile_change_password.isChecked = true
        fr.profile_password.setText("new123")
        fr.profile_re_password.setText("new123")
        fr.profile_save.performClick()
        // The password change finishes A1Main, and follow then yields the next started activity,
        // which must be the login screen.
        waitUntil("logged out") { main.isFinishing }
        assertTrue(follow(main) is A0Login)
        assertEquals("Profile Updated. Please Login again", toast())
        assertEquals("new123".md5(), admin.userPassword)
        // Both the app's token and the stored token are cleared. Logging in again with the new
        // password then gives a token equal to the stored one.
        assertEquals("", App.TOKEN)
        assertEquals("", admin.userToken)
        logIn("admin", "new123")
        assertEquals(admin.userToken, App.TOKEN)
    }

    @Test
    fun saveChecksAndServerErrorKeepProfileUnsaved() {
        val main = logIn()
        val fr = open(main, R.id.nav_profile) as FrProfile
        // The checks run in order: name first, then the password match. Each failure shows an OK
        // alert that is dismissed before the next attempt.
        fr.profile_name.setText("")
        fr.profile_save.performClick()
        idle()
        assertEquals("Name is mandatory", okAlertText())
        press(R.id.alert_ok_dialog_ok)

        fr.profile_name.setText("Ann Admin")
        fr.profile_change_password.isChecked = true
        fr.profile_password.setText("new123")
        fr.profile_re_password.setText("new124")
        fr.profile_save.performClick()
        idle()
        assertEquals("Password and ReType Password not match", okAlertText())
        press(R.id.alert_ok_dialog_ok)
        // No toast means neither failed check reached the server.
        assertNull(toast())

        // the stand-in has ended the session
        admin.userIsLogin = "N"
        fr.profile_change_password.isChecked = false
        fr.profile_save.performClick()
        waitUntil("error toast") { toast() != null }
        assertEquals("Error : Session expired, please login again", toast())
        assertSame(fr, screen(main))
        assertEquals("Administrator", admin.userName)
        assertEquals("admin123".md5(), admin.userPassword)
    }

    @Test
    fun cameraPictureIsShownSavedSentAndInTheDrawer() {
        // logIn() as it is, but keeping the controller to pause and resume the main screen
        val login = launch() as A0Login
        typeLogin(login, "admin", "admin123")
        // Waits for the login to start A1Main, then builds that activity by hand from the same
        // intent so ctl can pause and resume it later.
        waitUntil("A1Main started") { shadowOf(login).peekNextStartedActivity() != null }
        val ctl = Robolectric.buildActivity(A1Main::class.java, shadowOf(login).nextStartedActivity).setup()
        val main = ctl.get()
        // Registers an activity that answers ACTION_IMAGE_CAPTURE, so the package manager can
        // resolve the camera intent the screen sends.
        val camera = ActivityInfo().apply {
            packageName = "camera.app"
            name = "camera.app.Capture"
            applicationInfo = ApplicationInfo().apply { packageName = "camera.app" }
        }
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply { activityInfo = camera })

        val fr = open(main, R.id.nav_profile) as FrProfile
        fr.profile_change_image.performClick()
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.action)
        val photo = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888)
        // The result carries the bitmap under "data", as a camera thumbnail does, and the very
        // same bitmap object must be shown.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        assertSame(photo, (fr.profile_image.drawable as BitmapDrawable).bitmap)

        fr.profile_save.performClick()
        waitUntil("saved") { toast() == "Profile Updated." }
        assertTrue(admin.userPicture.isNotEmpty())
        // The picture is stored both in the user record and as profile.jpg in the app's files
        // directory.
        assertTrue(File(main.filesDir, "profile.jpg").length() > 0)
        // Pausing and resuming the main screen refreshes the drawer header, whose image must now
        // be 48 pixels wide like the photo.
        ctl.pause().resume()
        val navImage = main.a1_main_nav_view.getHeaderView(0).findViewById<ImageView>(R.id.navImage)
        assertEquals(48, (navImage.drawable as BitmapDrawable).bitmap.width)
    }
}

/*
 * Exercises the user screens: the list, the add and edit form, deletion behind a confirmation, and
 * the refusals made by the form and by the server. Each step acts on the UI, waits for the
 * asynchronous result (a toast or a changed list), then compares both the screen and the rows in
 * db.users. The first test ends by logging in with the password typed in the editor, which ties
 * the stored md5 to the login. The second shows that failed form checks leave db unchanged and
 * that server refusals keep the current screen open.
 */
package id.web.aplikasi.appqc

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import id.web.aplikasi.appqc.base.md5
import id.web.aplikasi.appqc.ui.user.FrUser
import id.web.aplikasi.appqc.ui.user.FrUserEdit
import kotlinx.android.synthetic.main.a1_main.*
import kotlinx.android.synthetic.main.user.*
import kotlinx.android.synthetic.main.user_edit.*
import kotlinx.android.synthetic.main.user_row.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import qcserver.User as SUser

class UserTest : AppTest() {

    /**
     * Reads the name field of every row, in adapter order.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { row(list, it).user_row_fld_name.text.toString() }

    private fun openUsers(main: A1Main): FrUser {
        val fr = open(main, R.id.nav_user) as FrUser
        // The list fills asynchronously, so an empty adapter means the first load has not arrived
        // yet.
        waitUntil("user list") { fr.user_list.adapter!!.itemCount > 0 }
        return fr
    }

    private fun addForm(main: A1Main, fr: FrUser): FrUserEdit {
        fr.user_fab.performClick()
        idle()
        return screen(main) as FrUserEdit
    }

    @Test
    fun listAddEditDeleteAndNewUserLogsIn() {
        // Dodi goes straight into the table with user level 3 (Analyst in Db's seeding) and no
        // parent, so the list starts with two users.
        db.users += SUser(db.nextId("user"), 1, "Dodi", "dodi", "", 3, 0)
        val main = logIn()
        var fr = openUsers(main)
        assertEquals(listOf("Administrator", "Dodi"), names(fr.user_list))
        row(fr.user_list, 0).apply {
            assertEquals("admin", user_row_fld_login.text.toString())
            assertEquals("Administrator", user_row_fld_level.text.toString())
        }

        // add: level Supervisor, then a parent from the look-up that the level loads
        val ed = addForm(main, fr)
        ed.user_edit_name.setText("Budi")
        ed.user_edit_login.setText("budi")
        // The parent look-up first loads with no level picked. Its adapter is kept so that the
        // reload after the level pick can be detected by identity.
        waitUntil("parents of level 0") { ed.user_edit_parent.adapter != null }
        val noParents = ed.user_edit_parent.adapter
        // Index 1 of the level list is Supervisor, which is stored as user level id 2.
        pickItem(ed.user_edit_level, 1)
        assertEquals("Supervisor", ed.user_edit_level.text.toString())
        waitUntil("parents of Supervisor") { ed.user_edit_parent.adapter !== noParents }
        // Parent index 0 is the administrator, id 1, as the assertion below shows.
        pickItem(ed.user_edit_parent, 0)
        ed.user_edit_password.setText("budi123")
        ed.user_edit_re_password.setText("budi123")
        ed.user_edit_save.performClick()
        waitUntil("User Added") { toast() == "User Added" }
        val budi = db.users.single { it.userLogin == "budi" }
        // The password is stored as the md5 hex of the typed text.
        assertEquals(listOf("Budi", 2, 1, "budi123".md5()), listOf(budi.userName, budi.userUserLevelID, budi.userParentID, budi.userPassword))
        fr = screen(main) as FrUser
        waitUntil("list shows Budi") { fr.user_list.adapter!!.itemCount == 3 }
        // Budi has a higher id than Dodi yet comes first, so the list is ordered by name.
        assertEquals(listOf("Administrator", "Budi", "Dodi"), names(fr.user_list))
        assertEquals("Administrator", row(fr.user_list, 1).user_row_fld_parent.text.toString())

        // edit Dodi: form filled in, new name, parent Budi, new password
        row(fr.user_list, 2).user_row_footer_edit.performClick()
        idle()
        val ed2 = screen(main) as FrUserEdit
        assertEquals("Dodi", ed2.user_edit_name.text.toString())
        assertEquals("Analyst", ed2.user_edit_level.text.toString())
        ed2.user_edit_name.setText("Dodi Wijaya")
        // For an Analyst, parent index 1 is Budi, as the userParentID assertion shows.
        pickItem(ed2.user_edit_parent, 1)
        ed2.user_edit_password.setText("dodi456")
        ed2.user_edit_re_password.setText("dodi456")
        ed2.user_edit_save.performClick()
        waitUntil("User Updated") { toast() == "User Updated" }
        val dodi = db.users.single { it.userLogin == "dodi" }
        assertEquals(listOf("Dodi Wijaya", budi.userID, "dodi456".md5()), listOf(dodi.userName, dodi.userParentID, dodi.userPassword))
        fr = screen(main) as FrUser
        waitUntil("list shows the new name") { names(fr.user_list).contains("Dodi Wijaya") }

        // delete Dodi after the question
        row(fr.user_list, 2).user_row_footer_delete.performClick()
        idle()
        assertEquals("Delete Dodi Wijaya?", dialog().findViewById<TextView>(R.id.alert_ok_cancel_message).text.toString())
        press(R.id.alert_ok_cancel_ok)
        waitUntil("User Deleted") { toast() == "User Deleted" }
        assertTrue(db.users.none { it.userLogin == "dodi" })
        waitUntil("list without Dodi") { fr.user_list.adapter!!.itemCount == 2 }

        // the password typed in the editor is the one the new user logs in with
        main.a1_main_nav_view.menu.performIdentifierAction(R.id.nav_logout, 0)
        waitUntil("logged out") { App.TOKEN == "" }
        assertTrue(follow(main) is A0Login)
        logIn("budi", "budi123")
        assertEquals("Budi", App.USER?.userName)
    }

    @Test
    fun editorChecksSendNothingAndServerErrorsShow() {
        val main = logIn()
        val fr = openUsers(main)
        val ed = addForm(main, fr)
        // Each failing save must show an OK alert with exactly this text. The calls below fill one
        // more field each time, so they also fix the order of the checks.
        fun save(expected: String) {
            ed.user_edit_save.performClick()
            idle()
            assertEquals(expected, okAlertText())
        }
        save("Please fill Name")
        ed.user_edit_name.setText("Eka")
        save("Please fill Login")
        // ADMIN differs from the stored admin only in case, and the server is expected to refuse
        // it as already used.
        ed.user_edit_login.setText("ADMIN")
        save("Please select user level")
        pickItem(ed.user_edit_level, 2)
        save("Please fill password")
        ed.user_edit_password.setText("eka123")
        ed.user_edit_re_password.setText("eka12")
        save("Password not match")
        // None of the refused saves reached the table.
        assertEquals(1, db.users.size)

        ed.user_edit_re_password.setText("eka123")
        ed.user_edit_save.performClick()
        waitUntil("duplicate login refused") { toast() == "Error : Login 'ADMIN' is already used" }
        // After a server error the same editor instance stays on screen.
        assertTrue(screen(main) === ed)
        assertEquals(1, db.users.size)

        ed.user_edit_cancel.performClick()
        idle()
        assertTrue(screen(main) === fr)
        // The first delete is cancelled and changes nothing. The second is confirmed but refused,
        // because row 0 is the administrator who is logged in.
        row(fr.user_list, 0).user_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_cancel)
        row(fr.user_list, 0).user_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_ok)
        waitUntil("own delete refused") { toast() == "Error : You cannot delete yourself" }
        assertEquals(1, db.users.size)
    }
}

/*
 * The main screen hosts a navigation drawer whose menu items swap a fragment into one frame and
 * push each swap onto the back stack. For every list screen except report, qc and profile, it
 * first posts an empty query to the matching view model and clears App.LAST_QUERY, so the screen
 * opens unfiltered; the qc screen gets the same reset through its queryControl. onCreate wires the
 * toolbar, the drawer toggle and the item listener and hands the progress bar to App. onResume
 * fills the drawer header from App.USER and a stored picture. Logout goes through the system view
 * model, then clears the session fields in App and reopens login.
 */
package id.web.aplikasi.appqc

import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.repository.UserCompany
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
import id.web.aplikasi.appqc.viewmodel.ControlViewModel
import id.web.aplikasi.appqc.viewmodel.GroupPxViewModel
import id.web.aplikasi.appqc.viewmodel.InstrumentViewModel
import id.web.aplikasi.appqc.viewmodel.LevelViewModel
import id.web.aplikasi.appqc.viewmodel.MethodeViewModel
import id.web.aplikasi.appqc.viewmodel.QcViewModel
import id.web.aplikasi.appqc.viewmodel.ReagentViewModel
import id.web.aplikasi.appqc.viewmodel.SystemViewModel
import id.web.aplikasi.appqc.viewmodel.UserViewModel

import java.io.FileInputStream

import kotlinx.android.synthetic.main.a1_main.*

import org.koin.android.architecture.ext.viewModel

/**
 * The activity is its own drawer item listener, registered in onCreate.
 */
class A1Main : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Passed to processResult during logout; it starts as null.
     */
    var alertDialogPb: AlertDialog? = null

    /**
     * Koin's viewModel delegate creates each view model lazily on first access, tied to this
     * activity's lifecycle.
     */
    val systemViewModel  by viewModel<SystemViewModel>()
    val groupPxViewModel   by viewModel<GroupPxViewModel>()
    val instrumentViewModel   by viewModel<InstrumentViewModel>()
    val methodeViewModel   by viewModel<MethodeViewModel>()
    val reagentViewModel   by viewModel<ReagentViewModel>()
    val levelViewModel   by viewModel<LevelViewModel>()
    val controlViewModel   by viewModel<ControlViewModel>()
    val userViewModel   by viewModel<UserViewModel>()
    val qcViewModel   by viewModel<QcViewModel>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a1_main)

        setSupportActionBar(toolbar)

        // The toggle ties the drawer to the toolbar's navigation icon and opens or closes the
        // drawer when that icon is tapped.
        val toggle = ActionBarDrawerToggle(
          this,
          drawer_layout,
          toolbar,
          R.string.navigation_drawer_open,
          R.string.navigation_drawer_close
        )

        drawer_layout.addDrawerListener(toggle)
        // Matches the icon to the drawer's current open or closed state; the toggle must be
        // registered as a listener first so it tracks later changes.
        toggle.syncState()

        a1_main_nav_view.setNavigationItemSelectedListener(this)

         /** pg bar **/
        App.PG_BAR = app_progress_bar

    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the header is reread from App.USER and the picture file each
        // time the activity returns to the foreground.
        val navHeader = a1_main_nav_view.getHeaderView(0)
        val titleView = navHeader.findViewById<TextView>(R.id.navTitle)
        // With no user set, ?. yields null and the field shows blank.
        titleView.text = App.USER?.userName

        val subTitleView = navHeader.findViewById<TextView>(R.id.navSubTitle)
        subTitleView.text = App.USER?.userLevelName

        val bitmap = getProfilePic()
        // If no picture could be read, the header keeps whatever image it already had.
        if (bitmap!=null) {
            navHeader.findViewById<CircleImageView>(R.id.navImage).setImageBitmap(bitmap)
        }
    }

    /**
     * Reads profile.jpg from the app's private file storage; use closes the stream, any exception
     * such as a missing file gives null, and decodeStream also returns null for data it cannot
     * decode.
     */
    fun getProfilePic(): Bitmap? {
        try {
            val imgFile = "profile.jpg"
            val istream: FileInputStream = openFileInput(imgFile)
            return istream.use { BitmapFactory.decodeStream(it) }
        }catch (e: Exception) {
            return null
        }
    }

    /**
     * Back closes an open drawer first; otherwise the default handling pops the fragment back
     * stack, or finishes the activity when the stack is empty.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    private fun navReport(){
        val frReport = FrReport()

        // Replacing and adding to the back stack lets Back return to the previous screen instead
        // of leaving the activity.
        supportFragmentManager.beginTransaction()
          .replace(R.id.a1_main_frame,frReport )
          .addToBackStack("frReport")
          .commit()
    }

    private fun navQc(){
        // The qc view model is reset through queryControl, not query; postValue hands the value to
        // the main thread later rather than setting it at once.
        qcViewModel.queryControl.postValue("")
        App.LAST_QUERY = ""
        val frQc = FrQc()

        supportFragmentManager.beginTransaction()
          .replace(R.id.a1_main_frame,frQc )
          .addToBackStack("frQc")
          .commit()
    }

    private fun navProfile(){
        val fr = FrProfile()

        supportFragmentManager.beginTransaction()
          .replace(R.id.a1_main_frame,fr )
          .addToBackStack("frProfile")
          .commit()
    }



    private fun navUser(){
        userViewModel.query.postValue("")
        App.LAST_QUERY = ""
        val fr = FrUser()

        supportFragmentManager.beginTransaction()
          .replace(R.id.a1_main_frame,fr )
          .addToBackStack("frUser")
          .commit()
    }

    private fun navControl(){

        controlViewModel.query.postValue("")
        App.LAST_QUERY = ""
        val fr = FrControl()

        supportFragmentManager.beginTransaction()
          .replace(R.id.a1_main_frame,fr )
          .addToBackStack("frControl")
          .commit()
    }

    private fun navQcLevel(){

        levelViewModel.query.postValue("")
        App.LAST_QUERY = ""
        val fr = FrLevel()

        supportFragmentManager.beginTransaction()
          .replace(R.id.a1_main_frame,fr )
          .addToBackStack("fragmentLevel")
          .commit()
    }

    private fun navReagent(){

        reagentViewModel.query.postValue("")
        App.LAST_QUERY = ""
        val fr = FrReagent()

        supportFragmentManager.beginTransaction()
          .replace(R.id.a1_main_frame,fr )
          .addToBackStack("fragmentReagent")
          .commit()
    }

    private fun navMethode(){

        methodeViewModel.query.postValue("")
        App.LAST_QUERY = ""
        val fr = FrMethode()

        supportFragmentManager.beginTransaction()
          .replace(R.id.a1_main_frame,fr )
          .addToBackStack("fragmentMethode")
          .commit()
    }

    private fun navInstrument(){

        instrumentViewModel.query.postValue("")
        App.LAST_QUERY = ""
        val fr = FrInstrument()

        supportFragmentManager.beginTransaction()
          .replace(R.id.a1_main_frame,fr )
          .addToBackStack("fragmentInstrument")
          .commit()
    }

    /**
     * Only the fragment instance is built here; nothing runs until the transaction is committed,
     * so creating it before the reset has no effect on the reset.
     */
    private fun navGroupPx(){
        val fr = FrGroupPx()
        groupPxViewModel.query.postValue("")
        App.LAST_QUERY = ""

        supportFragmentManager.beginTransaction()
          .replace(R.id.a1_main_frame,fr )
          .addToBackStack("fragmentGroupPx")
          .commit()
    }

    /**
     * Most items set the title and then swap screens; profile and qc level use literal titles
     * instead of string resources.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_report -> {
                title = getString(R.string.report)
                navReport()
            }
            R.id.nav_qc -> {
                title = getString(R.string.qc)
                navQc()
            }

            R.id.nav_profile -> {
                title = "Profile"
                navProfile()
            }


            R.id.nav_user -> {
                title = getString(R.string.user)
                navUser()
            }
                R.id.nav_control -> {
                title = getString(R.string.control)
                navControl()
            }
            R.id.nav_level -> {
                title = "Qc Level"
                navQcLevel()
            }
            R.id.nav_reagent -> {
                title = getString(R.string.reagent)
                navReagent()
            }
            R.id.nav_methode -> {
                title = getString(R.string.methode)
                navMethode()
            }
            R.id.nav_instrument -> {
                title = getString(R.string.instrument)
                navInstrument()
            }

            R.id.nav_group_px -> {
                title = getString(R.string.group_px)
                navGroupPx()
            }

            // Logout changes neither the title nor the shown fragment; it only starts the logout
            // request.
            R.id.nav_logout -> {
                observeLogout()
            }
        }

        // The drawer is closed for every item, and returning true marks the item as selected.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The observer is bound to this activity's lifecycle. Both callbacks given to processResult,
     * the one taking a String and the one taking a UserCompany, do the same clearing, so the local
     * session ends whichever one is called.
     */
    fun observeLogout() {
        systemViewModel.logout().observe(this, Observer { res: Resource<UserCompany>? ->
            processResult(
              res,
              "Processing Logout",
              alertDialogPb,
              { _: String ->
                  App.USER = null
                  App.TOKEN = ""
                  App.COMPANY = null
                  // Called only after TOKEN and the other fields are reset, so it sees the emptied
                  // token.
                  App.updateToken()
                  gotoLogin()
              },
              { _: UserCompany? ->
                  App.USER = null
                  App.TOKEN = ""
                  App.COMPANY = null
                  App.updateToken()
                  gotoLogin()
              }
            )

        })
    }

    /**
     * The login screen closed when this one opened, so it is started again.
     */
    internal fun gotoLogin() {
        // The application context is enough to start the login screen, and finish removes this
        // activity, so Back from login cannot return to the signed-out main screen.
        startActivity(Intent(applicationContext, A0Login::class.java))
        this.finish()
    }

}

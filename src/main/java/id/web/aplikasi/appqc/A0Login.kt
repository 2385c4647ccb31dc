/*
 * Login screen that either re-checks a saved token or sends typed credentials, then opens A1Main.
 * On resume, a non-empty App.TOKEN starts a server check through systemViewModel.isLogin(), and
 * the button sends a login request once both fields are filled. Both requests are observed as
 * LiveData and passed to processResult with two lambdas: one shows message text as a toast, the
 * other stores company, user and token in App, calls App.updateToken() and opens the main screen.
 */
package id.web.aplikasi.appqc

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import id.web.aplikasi.appqc.base.md5
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.viewmodel.SystemViewModel
import id.web.aplikasi.appqc.viewmodel.UserViewModel
import kotlinx.android.synthetic.main.a0_login.*
import org.koin.android.architecture.ext.viewModel

class A0Login : AppCompatActivity() {


    val systemViewModel : SystemViewModel by viewModel()
    val userViewModel: UserViewModel by viewModel()
    var alertDialogPb: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a0_login)

    }

    override fun onResume() {
        super.onResume()
        // An empty token means there was no earlier login, so only the credential form is used.
        if (App.TOKEN != "")
            observeChekToken()
        // This runs on every resume, but setOnClickListener replaces any earlier listener, so the
        // button keeps a single handler.
        setupButton()

    }

    private fun setupButton() {
        val b = findViewById<Button>(R.id.a0_login_btn)
        b.setOnClickListener {
            // An empty field stops the click with an inline error, so a request goes out only when
            // both fields have text.
            if (a0_login_login.text.toString() == "") {
                a0_login_login.error = "Please enter login"
                return@setOnClickListener
            }
            if (a0_login_password.text.toString() == "") {
                a0_login_password.error = "Please enter password"
                return@setOnClickListener
            }

            observeLogin()
        }
    }

    private fun observeLogin() {
        // The password is hashed with md5() before sending, and this activity is the lifecycle
        // owner of the observer.
        systemViewModel.login(
            a0_login_login.text.toString(),
            a0_login_password.text.toString().md5())
            .observe(this,
                Observer { res ->
                    res.processResult("Login to Server",
                        alertDialogPb,
                        { txt -> toast(txt) },
                        {
                            App.COMPANY = it?.company
                            App.USER = it?.user
                            // The token changes only when the response carries one, but company
                            // and user are overwritten even with null.
                            it?.user?.userToken?.let {App.TOKEN = it }
                            App.updateToken()
                            gotoMain() })
                })
    }

    private fun observeChekToken() {
        systemViewModel.isLogin()
            .observe(this,
                Observer { r ->
                    r.processResult("Checking Login",
                        alertDialogPb,
                        { txt -> toast(txt) },
                        {
                            App.COMPANY = it?.company
                            App.USER = it?.user
                            it?.user?.userToken?.let {App.TOKEN = it }
                            App.updateToken()
                            gotoMain() })
                })
    }

    /**
     * The login screen closes behind the main screen, so Back there leaves the app.
     */
    internal fun gotoMain() {
        val i = Intent(applicationContext, A1Main::class.java)
        startActivity(i)
        finish()
    }
}

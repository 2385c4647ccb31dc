/*
 * Shows and edits the signed-in user's profile. onCreateView takes the user from App.USER, and
 * onViewCreated fills the form and wires the buttons. A camera capture replaces the displayed
 * picture. doSave validates the fields, reads the picture back from the image view, stores it as a
 * private JPEG and Base64 text, and sends it with the user and password through the shared
 * UserViewModel. A successful result either logs the user out, when the password changed, or goes
 * back.
 */
package id.web.aplikasi.appqc.ui.profile

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

import de.hdodenhof.circleimageview.CircleImageView

import id.web.aplikasi.appqc.A1Main
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.requireView
import id.web.aplikasi.appqc.base.alertDialogOk
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.User
import id.web.aplikasi.appqc.viewmodel.UserViewModel

import java.io.ByteArrayOutputStream

import org.koin.android.architecture.ext.sharedViewModel

class FrProfile : Fragment() {
    /**
     * Obtained through Koin's sharedViewModel, so it is scoped to the host activity rather than to
     * this fragment.
     */
    val userViewModel by sharedViewModel<UserViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // App.USER must be set before this fragment is shown, because onViewCreated reads cur_user
        // and the lateinit would otherwise be uninitialized.
        App.USER?.let {
            cur_user = it
        }
        return inflater.inflate(R.layout.profile, container, false)
    }

    /**
     * The user being edited; doSave writes the new name straight into this object.
     */
    lateinit var cur_user: User

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<EditText>(R.id.profile_login).setText(cur_user.userLogin)
        requireView().findViewById<EditText>(R.id.profile_name).setText(cur_user.userName)
        // The checkbox starts unticked and both password fields start empty, so password rules
        // apply only after the user ticks it.
        requireView().findViewById<CheckBox>(R.id.profile_change_password).isChecked = false
        requireView().findViewById<EditText>(R.id.profile_password).setText("")
        requireView().findViewById<EditText>(R.id.profile_re_password).setText("")

        setupButton()

        // Assumes the host activity is A1Main; it supplies the current picture and, after a
        // password change, the logout.
        val myHomeActivity = activity as A1Main

        requireView().findViewById<CircleImageView>(R.id.profile_image)
            .setImageBitmap(myHomeActivity.getProfilePic())
    }

    private fun setupButton() {
        requireView().findViewById<LinearLayout>(R.id.profile_save)
            .setOnClickListener { doSave() }
        requireView().findViewById<LinearLayout>(R.id.profile_cancel)
            .setOnClickListener { activity?.onBackPressed() }
        requireView().findViewById<LinearLayout>(R.id.profile_change_image)
            .setOnClickListener { takePicture() }
    }

    /**
     * Matched in onActivityResult to recognise the camera's reply.
     */
    private val REQUEST_IMAGE_CAPTURE: Int = 1018

    private fun takePicture() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(activity?.packageManager)?.also {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Without an output URI, the capture intent returns only a small thumbnail bitmap in
            // the "data" extra.
            val bmp = data?.extras?.get("data") as Bitmap
            requireView().findViewById<CircleImageView>(R.id.profile_image).setImageBitmap(bmp)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun doSave() {
        // Only an exactly empty field is rejected, so text made of spaces passes; login is checked
        // but never copied into cur_user.
        if (requireView().findViewById<EditText>(R.id.profile_login).text.toString() == "") {
            alertDialogOk("Login is mandatory")
            return
        }
        if (requireView().findViewById<EditText>(R.id.profile_name).text.toString() == "") {
            alertDialogOk("Name is mandatory")
            return
        }

        // The name is set before the password checks, so a later validation failure still leaves
        // the new name in cur_user.
        cur_user.userName = requireView().findViewById<EditText>(R.id.profile_name).text.toString()
        if (requireView().findViewById<CheckBox>(R.id.profile_change_password).isChecked) {
            if (requireView().findViewById<EditText>(R.id.profile_password).text.toString() == "") {
                alertDialogOk("Password is mandatory")
                return
            }
            if (requireView().findViewById<EditText>(R.id.profile_password).text.toString() != requireView().findViewById<EditText>(
                    R.id.profile_re_password
                ).text.toString()
            ) {
                alertDialogOk("Password and ReType Password not match")
                return
            }
        }

        val imgFile = "profile.jpg"
        var sPicture = ""
        // Whatever the view shows is saved: either the camera thumbnail or the picture from
        // getProfilePic.
        val bmp = (requireView().findViewById<CircleImageView>(R.id.profile_image).drawable as BitmapDrawable).bitmap
        if (bmp != null) {
            try {
                val bs = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bs)
                // MODE_PRIVATE overwrites profile.jpg in the app's internal files on every save,
                // using the same bytes that are encoded below.
                context?.openFileOutput(imgFile, Context.MODE_PRIVATE)?.use {
                    it.write(bs.toByteArray())
                }
                // If compressing or writing throws, sPicture keeps its initial value and the
                // update still goes ahead.
                sPicture = Base64.encodeToString(bs.toByteArray(), Base64.DEFAULT)
            } catch (e: Exception) {
                // the profile is still saved, without a picture
            }
        }
        // The password text is sent whatever the checkbox state.
        userViewModel.updateProfile(
            cur_user,
            requireView().findViewById<EditText>(R.id.profile_password).text.toString(),
            sPicture
        ).observe(this@FrProfile, Observer {
            // The first callback shows its message as a toast, and the second handles success.
            processResult(
                it, "Update Profile", alertDialogPb,
                { message -> toast(message) },
                { _ ->
                    if (requireView().findViewById<CheckBox>(R.id.profile_change_password).isChecked) {
                        toast("Profile Updated. Please Login again")
                        (activity as A1Main).observeLogout()
                    } else {
                        toast("Profile Updated.")
                        activity?.onBackPressed()
                    }
                }
            )
        })
    }

    /**
     * Handed to processResult on every update; it is null until something assigns it.
     */
    var alertDialogPb: AlertDialog? = null
}

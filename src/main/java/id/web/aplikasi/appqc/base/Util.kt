/*
 * Extension helpers for Android screens: dialogs, toasts, hashing, URL encoding, dp conversion,
 * routing a Resource's state to progress, error or success handlers, card margins, and date or
 * month pickers tied to an EditText. Each dialog helper inflates a layout into an AlertDialog.
 * Unless the message already contains "font", it wraps the message in a red font tag. It wires the
 * text and buttons in the show listener, once the inflated views are part of the dialog. Activity
 * and fragment variants mirror each other, but the fragment ones do nothing when the fragment has
 * no context.
 */
package id.web.aplikasi.appqc.base

import android.app.DatePickerDialog
import android.content.res.Resources
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.whiteelephant.monthpicker.MonthPickerDialog

import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Calendar

/**
 * Uses form encoding, so a space becomes "+" rather than "%20", and non-ASCII characters become
 * percent-escaped UTF-8 bytes.
 */
fun String.urlencode(): String {
    return URLEncoder.encode(this, "utf-8")
}

/**
 * The support library's Fragment has no requireView(): the fragment's view, which must exist by now.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("$this has no view")

/**
 * dur is passed straight to Toast.makeText, so it takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
 */
fun Fragment.toast(m: String, dur: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this.context, m, dur).show()
}

fun AppCompatActivity.toast(m: String, dur: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, m, dur).show()
}

/**
 * Unlike the fragment variant, this dialog stays cancelable, so back or an outside touch closes it
 * without funDone running.
 */
fun AppCompatActivity.alertDialogOk(message: String, funDone: () -> Any = { Unit }) {
    val alertDialog = AlertDialog.Builder(this).create()
    alertDialog.setView(layoutInflater.inflate(R.layout.alert_ok, null))
    // The message is parsed as HTML in both branches, so any "<" or "&" in it is read as markup.
    var msg: Spanned =
        Html.fromHtml("<font color='#a02415'>" + message + "</font>")  // default red color
    // Any occurrence of the substring counts, so plain text such as "fontsize" skips the red
    // wrapping.
    if (message.indexOf("font") >= 0)
        msg = Html.fromHtml(message)  // html already using font tag

    // The views are looked up only once the dialog is showing; the ?. calls quietly skip an id
    // that is missing from the layout.
    alertDialog.setOnShowListener {
        val tmsg = alertDialog.findViewById<TextView>(R.id.alert_ok_message)
        tmsg?.text = msg
        val tbtn = alertDialog.findViewById<Button>(R.id.alert_ok_dialog_ok)
        tbtn?.let { b ->
            b.setOnClickListener {
                // The dialog is dismissed before the callback, so funDone runs with this dialog
                // already closing.
                alertDialog.dismiss()
                funDone()
            }
        }
    }
    alertDialog.show()
}

/**
 * Not cancelable, so the dialog only closes through one of its buttons: OK calls funDone(true) and
 * Cancel calls funDone(false). The labels are applied on show and replace whatever text the layout
 * sets.
 */
fun AppCompatActivity.alertDialogOkCancel(
    message: String,
    label_ok: String = "OK",
    label_cancel: String = "Cancel",
    funDone: (Boolean) -> Any = { Unit }
) {
    val alertDialog = AlertDialog.Builder(this).create()
    alertDialog.setCancelable(false)
    alertDialog.setView(layoutInflater.inflate(R.layout.alert_ok_cancel, null))
    var msg: Spanned =
        Html.fromHtml("<font color='#a02415'>" + message + "</font>")  // default red color
    if (message.indexOf("font") >= 0)
        msg = Html.fromHtml(message)  // html already using font tag

    alertDialog.setOnShowListener {
        val tmsg = alertDialog.findViewById<TextView>(R.id.alert_ok_cancel_message)
        tmsg?.text = msg
        val tbtn_ok = alertDialog.findViewById<Button>(R.id.alert_ok_cancel_ok)
        tbtn_ok?.text = label_ok
        tbtn_ok?.let { b ->
            b.setOnClickListener {
                alertDialog.dismiss()
                funDone(true)
            }
        }
        val tbtn_cancel = alertDialog.findViewById<Button>(R.id.alert_ok_cancel_cancel)
        tbtn_cancel?.text = label_cancel
        tbtn_cancel?.let { b ->
            b.setOnClickListener {
                alertDialog.dismiss()
                funDone(false)
            }
        }
    }
    alertDialog.show()
}

/**
 * Returns the dialog already shown, so the caller can dismiss it when the work ends. It stays
 * cancelable, and the alert_progress_ok button, if the layout has one, dismisses it and calls
 * funDone.
 */
fun AppCompatActivity.alertDialogProgress(message: String, funDone: () -> Any = { Unit }): AlertDialog {
    val alertDialog = AlertDialog.Builder(this).create()
    alertDialog.setView(layoutInflater.inflate(R.layout.alert_progress, null))
    var msg: Spanned =
        Html.fromHtml("<font color='#a02415'>" + message + "</font>")  // default red color
    if (message.indexOf("font") >= 0)
        msg = Html.fromHtml(message)  // html already using font tag

    alertDialog.setOnShowListener {
        val tmsg = alertDialog.findViewById<TextView>(R.id.alert_progress_text)
        tmsg?.text = msg
        val tbtn = alertDialog.findViewById<Button>(R.id.alert_progress_ok)
        tbtn?.let { b ->
            b.setOnClickListener {
                alertDialog.dismiss()
                funDone()
            }
        }
    }
    alertDialog.show()
    return alertDialog
}

/**
 * Shows nothing and never calls funDone when the fragment has no context; unlike the activity
 * variant, this dialog is not cancelable.
 */
fun Fragment.alertDialogOk(message: String, funDone: () -> Any = { Unit }) {
    context?.let { ctx ->
        val alertDialog = AlertDialog.Builder(ctx).create()
        alertDialog.setCancelable(false)
        alertDialog.setView(layoutInflater.inflate(R.layout.alert_ok, null))
        var msg: Spanned =
            Html.fromHtml("<font color='#a02415'>" + message + "</font>")  // default red color
        if (message.indexOf("font") >= 0)
            msg = Html.fromHtml(message)  // html already using font tag

        alertDialog.setOnShowListener {
            val tmsg = alertDialog.findViewById<TextView>(R.id.alert_ok_message)
            tmsg?.text = msg
            val tbtn = alertDialog.findViewById<Button>(R.id.alert_ok_dialog_ok)
            tbtn?.let { b ->
                b.setOnClickListener {
                    alertDialog.dismiss()
                    funDone()
                }
            }
        }
        alertDialog.show()
    }
}

fun Fragment.alertDialogOkCancel(
    message: String,
    label_ok: String = "OK",
    label_cancel: String = "Cancel",
    funDone: (Boolean) -> Any = { Unit }
) {
    context?.let { ctx ->
        val alertDialog = AlertDialog.Builder(ctx).create()
        alertDialog.setCancelable(false)
        alertDialog.setView(layoutInflater.inflate(R.layout.alert_ok_cancel, null))
        var msg: Spanned =
            Html.fromHtml("<font color='#a02415'>" + message + "</font>")  // default red color
        if (message.indexOf("font") >= 0)
            msg = Html.fromHtml(message)  // html already using font tag

        alertDialog.setOnShowListener {
            val tmsg = alertDialog.findViewById<TextView>(R.id.alert_ok_cancel_message)
            tmsg?.text = msg
            val tbtn_ok = alertDialog.findViewById<Button>(R.id.alert_ok_cancel_ok)
            tbtn_ok?.text = label_ok
            tbtn_ok?.let { b ->
                b.setOnClickListener {
                    alertDialog.dismiss()
                    funDone(true)
                }
            }
            val tbtn_cancel = alertDialog.findViewById<Button>(R.id.alert_ok_cancel_cancel)
            tbtn_cancel?.text = label_cancel
            tbtn_cancel?.let { b ->
                b.setOnClickListener {
                    alertDialog.dismiss()
                    funDone(false)
                }
            }
        }
        alertDialog.show()
    }
}

/**
 * The return inside let exits the whole function with the shown dialog; null comes back only when
 * there is no context and nothing was shown.
 */
fun Fragment.alertDialogProgress(message: String, funDone: () -> Any = { Unit }): AlertDialog? {
    context?.let { ctx ->
        val alertDialog = AlertDialog.Builder(ctx).create()
        alertDialog.setView(layoutInflater.inflate(R.layout.alert_progress, null))
        var msg: Spanned =
            Html.fromHtml("<font color='#a02415'>" + message + "</font>")  // default red color
        if (message.indexOf("font") >= 0)
            msg = Html.fromHtml(message)  // html already using font tag

        alertDialog.setOnShowListener {
            val tmsg = alertDialog.findViewById<TextView>(R.id.alert_progress_text)
            tmsg?.text = msg
            val tbtn = alertDialog.findViewById<Button>(R.id.alert_progress_ok)
            tbtn?.let { b ->
                b.setOnClickListener {
                    alertDialog.dismiss()
                    funDone()
                }
            }
        }
        alertDialog.show()
        return alertDialog
    }

    return null
}


/**
 * Returns the digest as 32 lowercase hex characters; toByteArray uses UTF-8.
 */
fun String.md5(): String {
    val bytes = MessageDigest.getInstance("MD5")
        .digest(this.toByteArray())
    return bytes.joinToString("") {
        // Formatter treats a Byte as unsigned for %x, so a byte of -1 prints "ff" and a byte of 10
        // prints "0a".
        String.format("%02x", it)
    }
}

fun Float.dpToPx(): Int {
    val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
    // densityDpi/DENSITY_DEFAULT (160) is the density scale factor. For example, at 480 dpi, 20f
    // gives 3.0 × 20 = 60 px. System resources are used, so no Context is needed.
    val px = metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat() * this
    // Rounds half up, so 1.5 px becomes 2.
    return Math.round(px)
}

/**
 * LOADING shows the app-wide progress. SUCCESS hides it and passes data, which may be null, to
 * fun_success. ERROR shows "Error : " plus the message through ftoast, then hides the progress. A
 * null res or any other status does nothing.
 */
fun <T> processResult(
    res: Resource<T>?,
    msg: String?,
    dlg: android.support.v7.app.AlertDialog?,
    ftoast: (String) -> Any,
    fun_success: (T?) -> Any?
) {
    when (res?.status) {
        Resource.Status.LOADING -> {
            App.show_progress()
        }
        Resource.Status.SUCCESS -> {
            App.hide_progress()
            fun_success(res?.data)
        }
        Resource.Status.ERROR -> {
            ftoast("Error : ${res?.message}")
            App.hide_progress()
        }
        else -> {}
    }
}

/**
 * The JvmName is needed because the receiver compiles to a first parameter, which would give this
 * function the same JVM signature as the top-level processResult above.
 */
@JvmName("processResultOf")
fun <T> Resource<T>?.processResult(msg: String?, dlg: AlertDialog?, ftoast: (String) -> Any, fun_success: (T?) -> Any?) =
    processResult(this, msg, dlg, ftoast, fun_success)

/**
 * The last card gets a 120 dp bottom margin and every other card 20 dp. The cast throws
 * ClassCastException if the parent's layout params lack margins.
 */
fun CardView.bottomMargin(last: Boolean) {
    val lp = this.layoutParams as ViewGroup.MarginLayoutParams
    if (last) {
        lp.bottomMargin = 120f.dpToPx()
    } else
        lp.bottomMargin = 20f.dpToPx()
    // Changing the params in place does not relayout the view by itself, so this call applies the
    // new margin.
    this.requestLayout()
}

/**
 * Returns the dialog without showing it; it opens on day's date, and the caller must call show().
 */
fun EditText.myDatePicker(day: Calendar): DatePickerDialog {

    val listener = object : DatePickerDialog.OnDateSetListener {
        // month is 0-based, the same as Calendar.MONTH, so it is set unchanged. The time of day
        // stays at the current time, and only the formatted date reaches the EditText.
        override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
            val cal = Calendar.getInstance()
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            this@myDatePicker.setText("${App.DATE_DISPLAY_FORMAT.format(cal.time)}")
        }
    }

    return DatePickerDialog(
        this.context, listener,
        day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)
    )
}

fun EditText.myMonthPicker(day: Calendar): MonthPickerDialog {
    // The field is filled with day's month as soon as the picker is built, before the user picks
    // anything.
    this.setText(App.DF_MONTH_FROM_MY.format(day.time))

    val builder = MonthPickerDialog.Builder(
        this.context,
        object : MonthPickerDialog.OnDateSetListener {
            override fun onDateSet(selectedMonth: Int, selectedYear: Int) {
                // handle month year here
                val cal = Calendar.getInstance()
                // The day is set to 1 first so that a short month cannot roll over: if today is
                // the 31st, picking April with day 31 would become May 1.
                cal.set(Calendar.DAY_OF_MONTH, 1)
                cal.set(Calendar.MONTH, selectedMonth)
                cal.set(Calendar.YEAR, selectedYear)
                this@myMonthPicker.setText(App.DF_MONTH_FROM_MY.format(cal.time))
            }
        },
        day.get(Calendar.YEAR),
        day.get(Calendar.MONTH)
    )
    // Selection spans from five years before day's year up to day's year, with day's month passed
    // as the maximum month; the dialog is returned unshown.
    return builder
        .setActivatedMonth(day.get(Calendar.MONTH)) // activated month
        .setActivatedYear(day.get(Calendar.YEAR)) // activated year
        .setMaxYear(day.get(Calendar.YEAR))
        .setMinYear(day.get(Calendar.YEAR).minus(5))
        .setMaxMonth(day.get(Calendar.MONTH))
        .setTitle("Qc Month")
        .build()
}

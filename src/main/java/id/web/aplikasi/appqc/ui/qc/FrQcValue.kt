/*
 * Edits the date, note and up to three level values of a Qc record held in a view model shared
 * with other fragments. The observer on selected copies the chosen record into cur_qc and fills
 * the form. The save handler converts the date back to storage format, parses each level's text
 * and writes everything into cur_qc in place. It then calls edit or add depending on isEdit; on
 * success it posts the record's control ID to queryQcControlID and goes back. cur_qc must be set
 * by that observer before save is pressed.
 */
package id.web.aplikasi.appqc.ui.qc

import android.app.DatePickerDialog
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.alertDialogOk
import id.web.aplikasi.appqc.base.myDatePicker
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Qc
import id.web.aplikasi.appqc.model.QcLevel
import id.web.aplikasi.appqc.viewmodel.QcViewModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.koin.android.architecture.ext.sharedViewModel

class FrQcValue : Fragment() {
  val qcViewModel: QcViewModel by sharedViewModel()
  /**
   * Chooses edit over add at save time; nothing in this fragment changes it from true.
   */
  var isEdit:Boolean=true
  lateinit var dlgDatePicker: DatePickerDialog
  /**
   * The same object is read by setupForm and mutated by the save handler, so edits land on the
   * record the view model handed out.
   */
  lateinit var cur_qc:Qc
  var alertDialogPb: AlertDialog? = null
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.qc_value, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initForm()
    observeModel()
    setupButton()
  }

  private fun initForm() {
    // The second and third fields stay hidden until setupForm meets a level at index 1 or 2, so a
    // record with one level shows only the first field.
    view!!.findViewById<TextInputLayout>(R.id.qc_value_two_layout).visibility = View.GONE
    view!!.findViewById<TextInputLayout>(R.id.qc_value_three_layout).visibility = View.GONE
    view!!.findViewById<TextView>(R.id.qc_value_two_label).visibility = View.GONE
    view!!.findViewById<TextView>(R.id.qc_value_three_label).visibility = View.GONE

    val dt:EditText = view!!.findViewById<EditText>(R.id.qc_value_date)
    val newcalendar = Calendar.getInstance()
    // Kept in a field so the date image button can reopen the same picker, which starts at today's
    // date.
    dlgDatePicker = dt.myDatePicker(newcalendar)

  }

  private fun setupButton() {
    view!!.findViewById<ImageView>(R.id.qc_value_date_image).setOnClickListener () {
      dlgDatePicker.show()
    }

    view!!.findViewById<LinearLayout>(R.id.qc_value_cancel).setOnClickListener {
      activity?.onBackPressed()
    }
    view!!.findViewById<LinearLayout>(R.id.qc_value_save).setOnClickListener (object: View.OnClickListener {
      override fun onClick(it: View?) {
        // Stays empty when the field text does not parse with DATE_DISPLAY_FORMAT, so an empty or
        // malformed date is rejected below.
        var sdate:String=""
        try {
          val df: SimpleDateFormat = App.DATE_MY_FORMAT
          val dfd: SimpleDateFormat = App.DATE_DISPLAY_FORMAT
          val ds:String = view!!.findViewById<EditText>(R.id.qc_value_date).text.toString()
          val dd:Date = dfd.parse(ds)
          sdate = df.format(dd.time)
        } catch (exc: Exception) {
        }
        if (sdate.equals("")) {
          alertDialogOk("Invalid Qc Date")
          return
        }
        cur_qc.qcDate = sdate
        cur_qc.qcNote = view!!.findViewById<EditText>(R.id.qc_value_note).text.toString()
        // Levels map in order to the first, second and third value fields
        var i=0;
        // A level at index 3 or beyond leaves s empty, and parsing an empty string fails, so the
        // save stops with that level's error.
        for (l:QcLevel in cur_qc.level) {
          var f:Float=0.0f
          var s:String=""
          var s_msg:String=""
          when (i) {
            0 -> {
              s = view!!.findViewById<EditText>(R.id.qc_value_one).text.toString()
            }
            1 -> {
              s = view!!.findViewById<EditText>(R.id.qc_value_two).text.toString()
            }
            2 -> {
              s = view!!.findViewById<EditText>(R.id.qc_value_three).text.toString()
            }
          }
          try {
            f = App.DEC_F.parse(s).toFloat()
          } catch (exc: Exception) {
            s_msg = "Invalid ${l.levelName} value, ${exc.message}"
          }
          // The first bad value stops the save. The date, note and any earlier levels have already
          // been written into cur_qc by then and are not rolled back.
          if (!s_msg.equals("")) {
            alertDialogOk(s_msg)
            return
          }
          l.qcLevelValue = f
          // l is the list's own element, so this writes the same object back at its index.
          cur_qc.level[i] = l
          i++

        }

        if (isEdit) {
          // Observed with this fragment as owner. The success callback posts the control ID before
          // popping back, so the post happens while the view model is still reachable.
          qcViewModel.edit(cur_qc).observe(this@FrQcValue, Observer {
            processResult(it, "", alertDialogPb, {},
                {
                  toast("Qc Updated")
                  qcViewModel.queryQcControlID.postValue(cur_qc.qcControlID)
                  activity?.onBackPressed()
                })

          })
        } else {
          qcViewModel.add(cur_qc).observe(this@FrQcValue, Observer {
            // Unlike the edit path, this passes a callback that toasts the value it receives.
            processResult(it, "", alertDialogPb, {toast(it)},
                {
                  toast("Qc Added")
                  qcViewModel.queryQcControlID.postValue(cur_qc.qcControlID)
                  activity?.onBackPressed()
                })

          })
        }

      }

    })

  }

  private fun observeModel() {
    qcViewModel.selected.observe(this@FrQcValue, Observer {
      // A null selection is ignored, leaving the form and cur_qc as they were.
      if (it != null) {
        cur_qc = it
        setupForm()
      }
    })
  }

  private fun setupForm() {
    var s_date = ""
    try {
      val df2: SimpleDateFormat = App.DATE_DISPLAY_FORMAT
      val df: SimpleDateFormat = App.DATE_MY_FORMAT
      // If qcDate does not parse with DATE_MY_FORMAT, the date field is left blank and save will
      // refuse until a date is chosen.
      val dd: Date = df.parse(cur_qc.qcDate)
      s_date = df2.format(dd.time)
    } catch (exc:Exception) {

    }
    view!!.findViewById<EditText>(R.id.qc_value_date).setText(s_date)
    view!!.findViewById<EditText>(R.id.qc_value_note).setText(cur_qc.qcNote)
    var i=0

    for (l:QcLevel in cur_qc.level) {
      // For a record with two levels, indexes 0 and 1 fill the first and second fields and reveal
      // the second. The third stays hidden as initForm set it.
      when (i) {
        0 -> {
          view!!.findViewById<TextView>(R.id.qc_value_one_label).setText(l.levelName)
          view!!.findViewById<EditText>(R.id.qc_value_one).setText(App.DEC_F.format(l.qcLevelValue).toString())
        }
        1 -> {
          view!!.findViewById<TextView>(R.id.qc_value_two_label).setText(l.levelName)
          view!!.findViewById<EditText>(R.id.qc_value_two).setText(App.DEC_F.format(l.qcLevelValue).toString())
          view!!.findViewById<TextInputLayout>(R.id.qc_value_two_layout).visibility = View.VISIBLE
          view!!.findViewById<TextView>(R.id.qc_value_two_label).visibility = View.VISIBLE

        }
        2 -> {
          view!!.findViewById<TextView>(R.id.qc_value_three_label).setText(l.levelName)
          view!!.findViewById<EditText>(R.id.qc_value_three).setText(App.DEC_F.format(l.qcLevelValue).toString())
          view!!.findViewById<TextInputLayout>(R.id.qc_value_three_layout).visibility = View.VISIBLE
          view!!.findViewById<TextView>(R.id.qc_value_three_label).visibility = View.VISIBLE
        }
      }
      i++

    }
  }
}

/*
 * Shows a form for editing or adding a reagent and writes the user's input back into the shared
 * reagent before saving it. When the reagent view model emits an edited reagent, it becomes
 * `cur_reagent`. The form fields are filled from it, and its rules and levels are then loaded
 * through further view-model lookups. Level checkboxes are tracked in `arr_level`, and
 * `updateReagentLevelScreen` turns them into `cur_reagent.levels`. Instrument, methode and group
 * px spinners get their lists from separate view models. The save button checks the fields in a
 * fixed order, then calls `edit` or `add` depending on `isEdit`.
 */
package id.web.aplikasi.appqc.ui.reagent

import android.app.DatePickerDialog
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.weiwangcn.betterspinner.library.BetterSpinner

import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.base.alertDialogOk
import id.web.aplikasi.appqc.base.myDatePicker
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.GroupPx
import id.web.aplikasi.appqc.model.Instrument
import id.web.aplikasi.appqc.model.Level
import id.web.aplikasi.appqc.model.Methode
import id.web.aplikasi.appqc.model.Reagent
import id.web.aplikasi.appqc.model.ReagentLevel
import id.web.aplikasi.appqc.model.Rule
import id.web.aplikasi.appqc.viewmodel.GroupPxViewModel
import id.web.aplikasi.appqc.viewmodel.InstrumentViewModel
import id.web.aplikasi.appqc.viewmodel.MethodeViewModel
import id.web.aplikasi.appqc.viewmodel.ReagentViewModel

import java.util.Calendar

import org.koin.android.architecture.ext.sharedViewModel

class FrReagentEdit : Fragment() {

    lateinit var adpInstrument: AdpInstrument
    lateinit var adpMethode: AdpMethode
    lateinit var adpGroupPx: AdpGroupPx
    lateinit var adpLevel: AdpLevel
    lateinit var adpRule: AdpRule
    lateinit var adpReagentLevel: AdpReagentLevel


    lateinit var dlgOpen: DatePickerDialog
    lateinit var dlgFactory: DatePickerDialog

    /**
     * The reagent being edited. Callers must assign it before using any member that reads it; the
     * edited-reagent observer does this.
     */
    lateinit var cur_reagent: Reagent

    /**
     * Chooses between `edit` and `add` on save, and between the group px spinner and its read-only
     * label. Nothing in this file sets it to false.
     */
    var isEdit: Boolean = true

    val reagentViewModel by sharedViewModel<ReagentViewModel>()
    val methodeViewModel by sharedViewModel<MethodeViewModel>()
    val instrumentViewModel by sharedViewModel<InstrumentViewModel>()
    val groupPxViewModel by sharedViewModel<GroupPxViewModel>()





    var alertDialogPb: AlertDialog? = null
    var alertDlg: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.reagent_edit, container, false)

        setHasOptionsMenu(true)

        return v

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers are registered here, before the adapters exist. LiveData only delivers values
        // once the fragment is at least STARTED, which comes after this method returns, so
        // `adpRule`, `adpLevel` and `adpReagentLevel` are set before any callback uses them.
        observeModel()

        setupButton()

        setupRules()

        setupLevel()

        setupReagent()

    }

    /**
     * Holds every level available for the reagent's group px, each with its `curCheckBox` flag set
     * to "Y" or "N". It is replaced whenever levels are reloaded.
     */
    var arr_level: ArrayList<Level> = arrayListOf()

    /**
     * Swaps every entry whose `levelID` matches for the given item, marked "Y", then rebuilds the
     * reagent levels. A null item changes nothing, but the rebuild still runs.
     */
    fun addLevel(item: Level?) {
        for ((idx, lvl) in arr_level.withIndex()) {

            if (item != null && lvl.levelID == item.levelID) {
                item.curCheckBox = "Y"
                arr_level[idx] = item

            }

        }

        updateReagentLevelScreen()

    }

    /**
     * Works like `addLevel`, but marks the matching entries "N", so the rebuild leaves them out of
     * the reagent's levels.
     */
    fun removeLevel(item: Level?) {

        for ((idx, lvl) in arr_level.withIndex()) {

            if (item != null && lvl.levelID == item.levelID) {

                item.curCheckBox = "N"
                arr_level[idx] = item

            }

        }

        updateReagentLevelScreen()

    }

    // Builds the reagent levels for all checked levels, reusing existing ones where present
    internal
    /**
     * Walks `arr_level` in order. For a checked level, it keeps the reagent's first existing
     * ReagentLevel with that level ID, so values already on it are preserved. Otherwise it creates
     * a new one. Unchecked levels are dropped. For example, with L1=Y, L2=N and L3=Y, and only L1
     * present on the reagent, the result is the existing L1 followed by a new L3. Levels not in
     * `arr_level` are also dropped, for example those from a previous group px.
     */
    fun updateReagentLevelScreen() {

        val arr = arrayListOf<ReagentLevel>()

        arr_level.forEachIndexed { _, lvl ->
            val flt = cur_reagent.levels.filter { it.reagentLevelLevelID == lvl.levelID }

            if (flt != emptyList<ReagentLevel>()) {
                if (lvl.curCheckBox == "Y")
                    arr.add(flt[0])
            } else {
                if (lvl.curCheckBox == "Y") {
                    val rl = ReagentLevel()
                    rl.reagentLevelLevelID = lvl.levelID
                    rl.reagentLevelReagentID = cur_reagent.reagentID
                    rl.levelName = lvl.levelName
                    arr.add(rl)
                }

            }

        }

        adpReagentLevel.setDataSource(arr.toList())

        // The reagent's list is reassigned only when the rebuilt list is not equal to it.
        if (cur_reagent.levels != arr.toList())
            cur_reagent.levels = arr.toList()

    }

    private
    fun setupRules() {

        adpRule = AdpRule(this@FrReagentEdit)
        // A two-column grid that scrolls vertically.
        var glm = GridLayoutManager(context, 2)
        glm.orientation = LinearLayoutManager.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.reagent_edit_rule_choice_list).adapter = adpRule
        view!!.findViewById<RecyclerView>(R.id.reagent_edit_rule_choice_list).layoutManager = glm

    }

    private
    fun setupLevel() {

        // The level choices use a two-column grid. The chosen reagent levels below it use a single
        // vertical list.
        var glm = GridLayoutManager(context, 2)
        glm.orientation = LinearLayoutManager.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.reagent_edit_level_choice).layoutManager = glm

        adpLevel = AdpLevel(this@FrReagentEdit)
        view!!.findViewById<RecyclerView>(R.id.reagent_edit_level_choice).adapter = adpLevel


        adpReagentLevel = AdpReagentLevel(this@FrReagentEdit)
        var llm = LinearLayoutManager(context)
        llm.orientation = LinearLayoutManager.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.reagent_edit_level_list).adapter = adpReagentLevel
        view!!.findViewById<RecyclerView>(R.id.reagent_edit_level_list).layoutManager = llm

    }


    private
    fun setupReagent() {
        // The spinners stay disabled until `observeForLookup` receives their lists and sets their
        // adapters. This stops the item-click listeners from reaching `adpInstrument`,
        // `adpMethode` or `adpGroupPx` before those fields are assigned.
        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_instrument).isEnabled = false
        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_methode).isEnabled = false
        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_group_px).isEnabled = false

        // Both pickers receive this same Calendar instance as their starting date.
        val day = Calendar.getInstance()
        dlgFactory = view!!.findViewById<EditText>(R.id.reagent_edit_reagent_exp_factory).myDatePicker(
            day
        )
        dlgOpen = view!!.findViewById<EditText>(R.id.reagent_edit_reagent_exp_open).myDatePicker(
            day
        )

        view!!.findViewById<ImageView>(R.id.reagent_edit_reagent_exp_factory_image).setOnClickListener {

            // Presets the dialog to the date currently in the field. Any parse failure, such as an
            // empty field, is swallowed, and the dialog opens on the date it already holds.
            try {
                val df = App.DATE_DISPLAY_FORMAT
                val d = df.parse(view!!.findViewById<EditText>(R.id.reagent_edit_reagent_exp_factory).getText().toString())
                val cal = Calendar.getInstance()
                cal.time = d
                dlgFactory.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
            } catch (e: Exception) {
            }

            dlgFactory.show()

        }

        view!!.findViewById<ImageView>(R.id.reagent_edit_reagent_exp_open_image).setOnClickListener {

            // Uses the same preset-then-show approach as the factory expiry picker, applied to the
            // open expiry field.
            try {
                val df = App.DATE_DISPLAY_FORMAT
                val d = df.parse(view!!.findViewById<EditText>(R.id.reagent_edit_reagent_exp_open).getText().toString())
                val cal = Calendar.getInstance()
                cal.time = d
                dlgOpen.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
            } catch (e: Exception) {
            }


            dlgOpen.show()

        }

    }

    private fun observeModel() {


        observeForLookup()

        // Null emissions are ignored. Each non-null reagent replaces `cur_reagent`, refills the
        // form, then starts new rule and level lookups for it.
        reagentViewModel.edited.observe(this@FrReagentEdit, Observer<Reagent> { reagent ->
            if (reagent != null) {
                cur_reagent = reagent

                updateReagentField(cur_reagent)

                reagentViewModel.lookup_rule("", reagent.reagentID)
                    .observe(this@FrReagentEdit, Observer<Resource<List<Rule>>> {
                        processResult(it, "", alertDialogPb, {
                            toast(it)
                        }, { list ->

                            list?.let {

                                run {
                                    // The rule adapter gets the looked-up rules. This file never
                                    // copies them into `cur_reagent.rules`.
                                    adpRule.setDataSource(it)
                                    true
                                }

                            }
                        })
                    })


                // Runs after `cur_reagent` has been assigned, because the level lookup reads its
                // group px and reagent IDs.
                observeReagentLevel()


            }
        })

    }

    internal
    /**
     * Loads the levels available for the reagent's current group px. It is called again whenever a
     * new group px is chosen.
     */
    fun observeReagentLevel() {

        reagentViewModel.lookup_level("", cur_reagent.reagentGroupPxID, cur_reagent.reagentID)
            .observe(this@FrReagentEdit, Observer<Resource<List<Level>>> {
                processResult(it, "", alertDialogPb, {
                    toast(it)
                }, { l_level ->

                    l_level?.let {
                        adpLevel.setDataSource(it)

                        // `arr_level` is always a new list, so it is never the list that was
                        // handed to `adpLevel`.
                        if (it == emptyList<Level>())
                            arr_level = ArrayList()
                        else
                            arr_level = ArrayList(it)

                        for ((idx, lvl) in arr_level.withIndex()) {

                            // A level counts as checked only if the reagent already has a
                            // ReagentLevel for it whose own `curCheckBox` is "Y".
                            val isChecked = cur_reagent.levels.any { it.reagentLevelLevelID == lvl.levelID &&
                                    it.curCheckBox == "Y"}
                            if (isChecked)
                                lvl.curCheckBox = "Y"
                            else
                                lvl.curCheckBox = "N"

                            arr_level.set(idx, lvl)


                        }

                        // Rebuilds `cur_reagent.levels` so it matches the new level list.
                        updateReagentLevelScreen()

                    }
                })
            })

    }

    internal
    /**
     * Fills the form from the given reagent and attaches the spinner selection handlers, which
     * write into the `cur_reagent` field.
     */
    fun updateReagentField(cur_reagent: Reagent) {


        view!!.findViewById<EditText>(R.id.reagent_edit_reagent_name).setText(cur_reagent.reagentName)
        view!!.findViewById<EditText>(R.id.reagent_edit_reagent_lot).setText(cur_reagent.reagentLot)


        var s_exp_factory = ""

        try {
            val df = App.DATE_DISPLAY_FORMAT
            // Dates are stored in `DATE_MY_FORMAT` and shown in `DATE_DISPLAY_FORMAT`. If the
            // stored value does not parse, the field is left empty.
            val d = App.DATE_MY_FORMAT.parse(cur_reagent.reagentExpFactory)
            s_exp_factory = df.format(d.time).toString()
        } catch (e: Exception) {
        }

        view!!.findViewById<EditText>(R.id.reagent_edit_reagent_exp_factory).setText(s_exp_factory)


        var s_exp_open = ""

        try {
            val df = App.DATE_DISPLAY_FORMAT
            val d = App.DATE_MY_FORMAT.parse(cur_reagent.reagentExpOpen)
            s_exp_open = df.format(d.time).toString()
        } catch (e: Exception) {
        }

        view!!.findViewById<EditText>(R.id.reagent_edit_reagent_exp_open).setText(s_exp_open)



        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_instrument).setText(cur_reagent.instrumentName)
        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_methode).setText(cur_reagent.methodeName)
        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_group_px).setText(cur_reagent.groupPxName)
        view!!.findViewById<TextView>(R.id.reagent_edit_reagent_group_px_ro).setText(cur_reagent.groupPxName)



        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_instrument)
            .setOnItemClickListener { adapterView, view, pos, l ->
                val item = adpInstrument.getItem(pos)

                // Copies both the ID and the display name into the reagent, so the spinner text
                // and the saved ID stay in step.
                cur_reagent.reagentInstrumentID = item.instrumentID
                cur_reagent.instrumentName = item.instrumentName

            }


        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_group_px)
            .setOnItemClickListener { adapterView, view, pos, l ->
                val item = adpGroupPx.getItem(pos)

                cur_reagent.reagentGroupPxID = item.groupPxID
                cur_reagent.groupPxName = item.groupPxName

                // A new group px has a different set of levels, so the level list is reloaded.
                // Checked levels that are absent from the new group are removed from the reagent.
                observeReagentLevel()
            }


        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_methode)
            .setOnItemClickListener { adapterView, view, pos, l ->
                val item = adpMethode.getItem(pos)
                cur_reagent.reagentMethodeID = item.methodeID
                cur_reagent.methodeName = item.methodeName

            }

    }



    private
    fun observeForLookup() {

        // Posts a query to each of the three lookup view models before their lists are observed.
        methodeViewModel.query.postValue("")
        instrumentViewModel.query.postValue("")
        groupPxViewModel.query.postValue("")

        instrumentViewModel.list.observe(this@FrReagentEdit, Observer<Resource<List<Instrument>>> {

            processResult(it, "", alertDlg, {
                toast(it)
            }, { list ->

                list?.let {

                    run {
                        // Each new list replaces the spinner's adapter. The spinner is enabled
                        // only now, once `adpInstrument` exists for its click listener.
                        adpInstrument = AdpInstrument(this@FrReagentEdit.context!!, it)
                        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_instrument).setAdapter(adpInstrument)
                        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_instrument).isEnabled = true
                        true
                    }

                }

            })


        })

        groupPxViewModel.list.observe(this@FrReagentEdit, Observer<Resource<List<GroupPx>>> {

            processResult(it, "", alertDlg, {
                toast(it)
            }, { list ->

                list?.let {

                    run {

                        // The adapter is set on the spinner even when editing, where the spinner
                        // is hidden and the read-only label shows the name instead.
                        adpGroupPx = AdpGroupPx(this@FrReagentEdit.context!!, it)
                        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_group_px).setAdapter(adpGroupPx)

                        // Group Px can only be chosen for a new reagent
                        if (!isEdit) {
                            view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_group_px).visibility =
                                View.VISIBLE
                            view!!.findViewById<TextView>(R.id.reagent_edit_reagent_group_px_ro).visibility = View.INVISIBLE
                        } else {
                            view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_group_px).visibility =
                                View.INVISIBLE
                            view!!.findViewById<TextView>(R.id.reagent_edit_reagent_group_px_ro).visibility = View.VISIBLE
                        }

                        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_group_px).isEnabled = true

                        true

                    }

                }
            })
        })

        methodeViewModel.list.observe(this@FrReagentEdit, Observer<Resource<List<Methode>>> {

            processResult(it, "", alertDlg, {
                toast(it)
            }, { list ->

                list?.let {

                    run {
                        adpMethode = AdpMethode(this@FrReagentEdit.context!!, it)
                        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_methode).setAdapter(adpMethode)
                        view!!.findViewById<BetterSpinner>(R.id.reagent_edit_reagent_methode).isEnabled = true
                        true
                    }

                }

            })

        })
    }


    private
    fun setupButton() {

        view!!.findViewById<LinearLayout>(R.id.reagent_edit_cancel).setOnClickListener {
            // Posts `App.LAST_QUERY` back to the reagent query before leaving the screen.
            reagentViewModel.query.postValue(App.LAST_QUERY)
            activity?.onBackPressed()
        }

        view!!.findViewById<LinearLayout>(R.id.reagent_edit_save).setOnClickListener {

            // Each check runs in order, and the first one that fails shows an alert and returns.
            // Values that already passed, such as name and lot, stay written to `cur_reagent` even
            // when a later check fails.
            if (view!!.findViewById<EditText>(R.id.reagent_edit_reagent_name).getText().toString().equals("")) {
                alertDialogOk("Please fill in reagent name")
                return@setOnClickListener
            } else {
                cur_reagent.reagentName = view!!.findViewById<EditText>(R.id.reagent_edit_reagent_name).text.toString()
            }

            if (view!!.findViewById<EditText>(R.id.reagent_edit_reagent_lot).getText().toString().equals("")) {
                alertDialogOk("Please fill in reagent lot")
                return@setOnClickListener
            } else {
                cur_reagent.reagentLot = view!!.findViewById<EditText>(R.id.reagent_edit_reagent_lot).text.toString()
            }

            var sdate: String = ""
            try {
                sdate = view!!.findViewById<EditText>(R.id.reagent_edit_reagent_exp_open).getText().toString()
                // Converts the displayed date to the storage format. If parsing fails, `sdate`
                // keeps the raw field text, so only an empty field is rejected.
                sdate = App.DATE_MY_FORMAT.format(App.DATE_DISPLAY_FORMAT.parse(sdate).time)
            } catch (e: Exception) {
            }

            if (sdate == "") {
                alertDialogOk("Please fill in Expiry Open")
                return@setOnClickListener
            } else
                cur_reagent.reagentExpOpen = sdate
            

            sdate = ""
            var sdate2 = ""
            try {
                sdate = view!!.findViewById<EditText>(R.id.reagent_edit_reagent_exp_factory).getText().toString()
                // If parsing fails, the raw text is kept through the catch block, so only an empty
                // field is rejected.
                sdate2 = App.DATE_MY_FORMAT.format(App.DATE_DISPLAY_FORMAT.parse(sdate).time)
            } catch (e: Exception) {
                sdate2 = sdate
            }

            if (sdate2 == "") {
                alertDialogOk("Please fill in Expiry Factory")
                return@setOnClickListener
            } else
                cur_reagent.reagentExpFactory = sdate2




            // A group px ID of 0 is treated as no selection.
            if (cur_reagent.reagentGroupPxID == 0) {
                alertDialogOk("Please Select Group Px")
                return@setOnClickListener
            }

            // Levels come from the checkboxes through `updateReagentLevelScreen`, so at least one
            // level must be checked.
            if (cur_reagent.levels.size == 0) {
                alertDialogOk("Please Choose Level")
                return@setOnClickListener
            }

            if (cur_reagent.rules.size == 0) {
                alertDialogOk("Please Choose Rule")
                return@setOnClickListener
            }

            if (isEdit) {
                reagentViewModel.edit(cur_reagent).observe(this@FrReagentEdit, Observer<Resource<String>> {
                    processResult(it, "Save Reagent", alertDialogPb, {
                        toast(it)
                    }, {
                        toast("Reagent Saved")
                        activity?.onBackPressed()
                    })
                })
            } else {
                // Unlike the edit path, adding also posts `App.LAST_QUERY` to the reagent query
                // after going back.
                reagentViewModel.add(cur_reagent).observe(this@FrReagentEdit, Observer<Resource<String>> {
                    processResult(it, "Save Reagent", alertDialogPb, {
                        toast(it)
                    }, {
                        toast("Reagent Saved")
                        activity?.onBackPressed()

                        reagentViewModel.query.postValue(App.LAST_QUERY)

                    })
                })
            }


        }

    }

}

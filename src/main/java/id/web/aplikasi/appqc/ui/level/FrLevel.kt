/*
 * Shows the Level list in a vertical RecyclerView and opens FrLevelEdit to add a level.
 * onViewCreated wires the add button, builds the adapter, then observes levelViewModel.list.
 * Observing must come after setupList because the observer writes into the lateinit
 * adpMasterLevel. The add button seeds selected with a blank Level before swapping in the edit
 * fragment.
 */
package id.web.aplikasi.appqc.ui.level

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Level
import id.web.aplikasi.appqc.viewmodel.LevelViewModel

import kotlinx.android.synthetic.main.level.view.*

import org.koin.android.architecture.ext.sharedViewModel

class FrLevel : Fragment() {
    // Shared with the host activity so the edit screen sees the same selection
    val levelViewModel : LevelViewModel by sharedViewModel()
    val alertDialogPb : AlertDialog? = null

    /**
     * Assigned in setupList; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var adpMasterLevel: AdpMasterLevel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.level, container, false)
        this.setHasOptionsMenu(true)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupButton()
        setupList()
        observeModel()

    }

    private fun observeModel() {
        levelViewModel.list.observe(viewLifecycleOwner, Observer {
            // The first callback shows a message as a toast; the second pushes a non-null list
            // into the adapter and skips a null one.
            processResult(it, "", alertDialogPb,
                {msg:String -> toast(msg)},
                {data: List<Level>?-> if (data != null) {
                    adpMasterLevel.setDataSource(data)
                }
                    // The block returns true whether or not data was null.
                    true
                }
            )
        })

    }

    private fun setupList() {
        val llm = LinearLayoutManager(context)
        llm.orientation = LinearLayoutManager.VERTICAL
        // view is non-null here because this runs from onViewCreated.
        view!!.level_list.layoutManager = llm
        adpMasterLevel = AdpMasterLevel(this)
        view!!.level_list.adapter = adpMasterLevel

    }

    private fun setupButton() {

        view!!.level_fab.setOnClickListener {
            // postValue hands the update to the main thread, so observers get the blank Level
            // after this handler returns.
            levelViewModel.selected.postValue(Level())

            val frAdd = FrLevelEdit()
            frAdd.isEdit = false
            activity?.apply {
                // The back stack entry lets Back return to this list.
                this.supportFragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.a1_main_frame, frAdd)
                    ?.addToBackStack("fragmentLevelAdd")
                    ?.commit()
            }

        }
    }

}

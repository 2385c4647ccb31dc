/*
 * Shows a searchable list of instruments in a RecyclerView, fed by an InstrumentViewModel shared
 * with the host activity. onViewCreated wires the add button and the list, then starts observing
 * the view model. Search submits and the show-all menu item post a query string to the view model
 * and also store it in App.LAST_QUERY. The add button opens FrInstrumentEdit in add mode on the
 * back stack.
 */
package id.web.aplikasi.appqc.ui.instrument

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Instrument
import id.web.aplikasi.appqc.viewmodel.InstrumentViewModel

import org.koin.android.architecture.ext.sharedViewModel

class FrInstrument: Fragment() {

    /**
     * Assigned in setupList, which must run before observeModel; otherwise a success result would
     * touch the uninitialized adapter and throw.
     */
    lateinit var adpInstrument : AdpInstrument
    var alertDialogPb: AlertDialog? = null
    /**
     * Kept so the show-all action can collapse the search view opened from the menu.
     */
    var searchItem: MenuItem? = null

    // Shared with the host activity
    val instrumentViewModel by sharedViewModel<InstrumentViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.instrument, container, false)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupButton()
        setupList()
        observeModel()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        if (inflater != null) {
            inflater.inflate(R.menu.a1_search, menu)
        }
        searchItem = menu?.findItem(R.id.a1_action_search)
        // The cast needs the menu item to exist with a SearchView as its action view; a null here
        // throws instead of skipping setup.
        val searchView: SearchView = searchItem?.actionView as SearchView
        searchView.queryHint = "Search Name, S/N"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Typing alone posts nothing; only a submitted query reaches the view model.
            override fun onQueryTextChange(newText: String?): Boolean {
                return true
            }
            override fun onQueryTextSubmit(query: String?): Boolean {
                // A null query is still posted, but only a non-null one is stored in
                // App.LAST_QUERY.
                instrumentViewModel.query.postValue(query)
                if (query != null) {
                    App.LAST_QUERY = query
                }
                return true
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.a1_action_show_all) {
            instrumentViewModel.query.postValue("")
            App.LAST_QUERY = ""
            // Collapses the search field so it no longer shows the query that was just cleared.
            searchItem?.collapseActionView()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun observeModel() {
        // Bound to the view's lifecycle, so a re-created view does not leave an older observer
        // attached.
        instrumentViewModel.list.observe(viewLifecycleOwner, Observer<Resource<List<Instrument>>> {
            it.processResult(msg = "Loading instrument",dlg = alertDialogPb,
                ftoast = { toast(it) },
                fun_success = { data ->
                    data?.let { adpInstrument.setDataSource(it) }
                })
        })
    }

    private fun setupList() {
        val llm = LinearLayoutManager(context)
        llm.orientation = RecyclerView.VERTICAL
        // The non-null assertion holds because this runs from onViewCreated, after the view
        // exists.
        view!!.findViewById<RecyclerView>(R.id.instrument_list).layoutManager = llm
        adpInstrument = AdpInstrument(this)
        view!!.findViewById<RecyclerView>(R.id.instrument_list).adapter = adpInstrument
    }

    private fun setupButton() {
        view!!.findViewById<FloatingActionButton>(R.id.instrument_fab).setOnClickListener {
            val frAdd = FrInstrumentEdit()
            // False marks the edit screen as adding a new instrument rather than editing one.
            frAdd.isEdit = false
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(R.id.a1_main_frame, frAdd)
                ?.addToBackStack("fragmentInstrumentEdit")
                ?.commit()
        }
    }

}

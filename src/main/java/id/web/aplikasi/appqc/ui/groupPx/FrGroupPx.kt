/*
 * Shows the group test list in a RecyclerView with a search action and an add button. Searches are
 * posted to the shared view model's `query` and copied into App.LAST_QUERY, so reloads after a
 * change reuse the same filter. The view model's `list` results pass through processResult into
 * the adapter. onViewCreated runs setupButton, setupList and observeModel in that order, so
 * adpGroupPx is initialised before any result can reach the observer.
 */
package id.web.aplikasi.appqc.ui.groupPx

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
import id.web.aplikasi.appqc.model.GroupPx
import id.web.aplikasi.appqc.viewmodel.GroupPxViewModel
import org.koin.android.architecture.ext.sharedViewModel

class FrGroupPx : Fragment() {
    // View model shared with the hosting activity
    val groupPxViewModel: GroupPxViewModel by sharedViewModel()
    /**
     * Kept so the show-all action can collapse the expanded search field.
     */
    var searchItem: MenuItem? = null
    lateinit var adpGroupPx: AdapterGroupPx
    var alertDialogPb: AlertDialog? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.group_px, container, false)
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupButton()
        setupList()
        observeModel()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.a1_action_show_all) {
            // An empty query means "show all", also for the reloads after a change.
            groupPxViewModel.query.postValue("")
            App.LAST_QUERY = ""
            searchItem?.collapseActionView()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.a1_search, menu)
        searchItem = menu?.findItem(R.id.a1_action_search)
        // The menu must contain the search item with a SearchView action view; the non-null cast
        // fails otherwise.
        val searchView = searchItem?.actionView as SearchView

        searchView.queryHint = "Name"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Filtering happens only on submit; a null query is ignored and both the list and
            // LAST_QUERY stay unchanged.
            override fun onQueryTextSubmit(query: String?): Boolean {
                query?.let {
                    groupPxViewModel.query.postValue(it)
                    App.LAST_QUERY = it
                }

                return true
            }

            // Returning true without posting means typing alone never filters the list.
            override fun onQueryTextChange(p0: String?): Boolean {
                return true
            }

        })
    }

    private fun observeModel() {
        // Observing through viewLifecycleOwner ends the observer with the view, so recreating the
        // view does not add duplicate observers.
        groupPxViewModel.list.observe(viewLifecycleOwner,
                Observer<Resource<List<GroupPx>>> { res ->
                    processResult(res, "Loading Group Test", alertDialogPb,
                            { msg ->
                                toast(msg)
                            },
                            {
                                // A successful result with null data is skipped and the adapter
                                // keeps its current rows.
                                it?.let {
                                    adpGroupPx.setDataSource(it)
                                }
                            })
                })
    }

    private fun setupList() {
        val llm = LinearLayoutManager(context)
        llm.orientation = LinearLayoutManager.VERTICAL
        // The view is non-null here because setupList runs from onViewCreated, after onCreateView
        // returned it.
        view!!.findViewById<RecyclerView>(R.id.group_px_list).layoutManager = llm
        adpGroupPx = AdapterGroupPx(this)
        view!!.findViewById<RecyclerView>(R.id.group_px_list).adapter = adpGroupPx
    }

    private fun setupButton() {
        view!!.findViewById<FloatingActionButton>(R.id.group_px_fab).setOnClickListener {
            val frAdd = FrGroupPxEdit()
            // isEdit false opens the shared edit screen in add mode; the back-stack entry lets
            // Back return here.
            frAdd.isEdit = false

            activity?.supportFragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.a1_main_frame, frAdd)
                    ?.addToBackStack("fragmentGroupPxAdd")
                    ?.commit()
        }
    }
}

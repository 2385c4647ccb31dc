/*
 * Shows the Methode list with a search menu and an add button. A submitted search is posted to
 * methodeViewModel.query and also stored in App.LAST_QUERY, so later reloads can repeat it. The
 * view model's list LiveData is observed and passed through processResult, which gets the progress
 * dialog, a toast callback and a callback that fills AdpMethode.
 */
package id.web.aplikasi.appqc.ui.methode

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
import id.web.aplikasi.appqc.model.Methode
import id.web.aplikasi.appqc.viewmodel.MethodeViewModel

import org.koin.android.architecture.ext.sharedViewModel

class FrMethode : Fragment() {
    /**
     * Koin's sharedViewModel takes the instance from the host activity, so other fragments of that
     * activity see the same query and list.
     */
    val methodeViewModel by sharedViewModel<MethodeViewModel>()
    lateinit var adpMethode: AdpMethode
    lateinit var searchItem: MenuItem
    var alertDialogPb: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call, the options menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.methode, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.a1_search, menu)
        menu?.findItem(R.id.a1_action_search)?.let {
            searchItem = it
            val searchView = it.actionView as SearchView
            searchView.queryHint = "Name"
            searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
                // Only submit triggers a search, and text changes are ignored. A null query is
                // still posted but leaves LAST_QUERY unchanged.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    methodeViewModel.query.postValue(query)
                    query?.let {
                        App.LAST_QUERY = it
                    }
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    return true
                }
            })
        }
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.a1_action_show_all) {
            // An empty query shows every methode, also for the reloads after a change.
            methodeViewModel.query.postValue("")
            App.LAST_QUERY = ""
            // Collapsing the search view hides the old query text once everything is shown.
            searchItem.collapseActionView()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupList must run before observeModel, because the observer calls
        // adpMethode.setDataSource and would otherwise hit the uninitialized lateinit.
        setupList()
        setupButton()
        observeModel()
    }

    private fun observeModel() {
        // viewLifecycleOwner ties the observer to the view, so coming back from the back stack
        // with a new view leaves no old observers behind.
        methodeViewModel.list.observe(viewLifecycleOwner, object : Observer<Resource<List<Methode>>> {
            override fun onChanged(resource: Resource<List<Methode>>?) {
                resource.processResult("Loading Methode", alertDialogPb, {
                    toast(it)
                }) {
                    // The block yields true for a non-null list and null otherwise, and
                    // processResult receives that value from this callback.
                    it?.let {
                        adpMethode.setDataSource(it)
                        true
                    }
                }
            }
        })
    }

    private fun setupButton() {
        view!!.findViewById<FloatingActionButton>(R.id.methode_fab).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                val fr = FrMethodeEdit()
                // isEdit false opens the edit fragment in add mode. The back stack entry lets Back
                // return to this list.
                fr.isEdit = false
                activity?.supportFragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.a1_main_frame, fr)
                    ?.addToBackStack("fragmentMethodeAdd")
                    ?.commit()
            }
        })
    }

    private fun setupList() {
        // view!! is non-null here, since this setup runs from onViewCreated.
        val llm = LinearLayoutManager(context)
        llm.orientation = LinearLayoutManager.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.methode_list).layoutManager = llm
        adpMethode = AdpMethode(this)
        view!!.findViewById<RecyclerView>(R.id.methode_list).adapter = adpMethode
    }

}

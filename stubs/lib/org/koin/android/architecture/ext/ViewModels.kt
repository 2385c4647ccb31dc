// Stand-in, written for this app from its callers: view-model definitions and the lazy delegates
// that give them to activities and fragments (the library the app was written against is served by
// no registry reachable here). The owner's android.arch ViewModelProvider keeps each instance.
package org.koin.android.architecture.ext

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import org.koin.android.ext.android.StandInContainer
import org.koin.dsl.module.Module

/** A view model is made anew each time a ViewModelProvider asks for it. */
inline fun <reified T : ViewModel> Module.viewModel(noinline definition: Module.() -> T) =
    define(T::class.java, false, definition)

/** Makes view models from the started modules' definitions. */
object StandInFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.cast(StandInContainer.resolve(modelClass))
}

/** The activity's own instance, made on first use. */
inline fun <reified T : ViewModel> FragmentActivity.viewModel(): Lazy<T> =
    lazy { ViewModelProviders.of(this, StandInFactory).get(T::class.java) }

/** The instance of the fragment's activity, so the activity and its fragments share it. */
inline fun <reified T : ViewModel> Fragment.sharedViewModel(): Lazy<T> =
    lazy { ViewModelProviders.of(requireActivity(), StandInFactory).get(T::class.java) }

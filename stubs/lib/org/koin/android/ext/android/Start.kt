// Stand-in, written for this app from its callers: starts the dependency-injection container
// (the library the app was written against is served by no registry reachable here).
package org.koin.android.ext.android

import android.app.Application
import org.koin.dsl.module.Module

/** The modules of the last start; a new start replaces them, with fresh shared instances. */
object StandInContainer {
    var modules: List<Module> = listOf()

    fun resolve(type: Class<*>): Any =
        (modules.firstOrNull { it.has(type) } ?: error("Not started, or no definition for ${type.name}")).resolve(type)
}

fun startKoin(application: Application, modules: List<Module>) {
    StandInContainer.modules = modules
}

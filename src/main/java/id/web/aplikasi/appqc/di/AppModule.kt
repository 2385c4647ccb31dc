/*
 * Registers a Koin module that wires each ViewModel to a backing API object. The bean entries
 * register one shared instance per API class, and each viewModel entry builds its ViewModel on
 * request, with get() pulling the constructor argument from Koin's definitions by type. The module
 * must be loaded into Koin before any of these ViewModels are requested.
 */
package id.web.aplikasi.appqc.di

import id.web.aplikasi.appqc.repository.ApiControl
import id.web.aplikasi.appqc.repository.ApiGroupPx
import id.web.aplikasi.appqc.repository.ApiInstrument
import id.web.aplikasi.appqc.repository.ApiLevel
import id.web.aplikasi.appqc.repository.ApiMethode
import id.web.aplikasi.appqc.repository.ApiQc
import id.web.aplikasi.appqc.repository.ApiReagent
import id.web.aplikasi.appqc.repository.ApiReport
import id.web.aplikasi.appqc.repository.ApiSystem
import id.web.aplikasi.appqc.repository.ApiUser
import id.web.aplikasi.appqc.viewmodel.ControlViewModel
import id.web.aplikasi.appqc.viewmodel.GroupPxViewModel
import id.web.aplikasi.appqc.viewmodel.InstrumentViewModel
import id.web.aplikasi.appqc.viewmodel.LevelViewModel
import id.web.aplikasi.appqc.viewmodel.MethodeViewModel
import id.web.aplikasi.appqc.viewmodel.QcViewModel
import id.web.aplikasi.appqc.viewmodel.ReagentViewModel
import id.web.aplikasi.appqc.viewmodel.ReportViewModel
import id.web.aplikasi.appqc.viewmodel.SystemViewModel
import id.web.aplikasi.appqc.viewmodel.UserViewModel
import org.koin.android.architecture.ext.viewModel
import org.koin.dsl.module.applicationContext

/**
 * Definitions are resolved only when first requested, so a ViewModel may be listed before the bean
 * it depends on.
 */
val appModule = applicationContext {
    // viewModel ties creation to the Android ViewModel lifecycle, so a screen keeps the same
    // instance across configuration changes.
    viewModel {
        SystemViewModel(get())
    }

    // bean keeps a single instance for the life of the Koin context.
    bean {
        ApiSystem()
    }

    viewModel {
        UserViewModel(get())
    }

    bean {
        ApiUser()
    }

    viewModel {
        GroupPxViewModel(get())
    }

    bean {
        ApiGroupPx()
    }

    viewModel {
        InstrumentViewModel(get())
    }

    bean {
        ApiInstrument()
    }

    viewModel {
        MethodeViewModel(get())
    }

    bean {
        ApiMethode()
    }

    viewModel {
        ReagentViewModel(get())
    }

    bean {
        ApiReagent()
    }

    viewModel {
        LevelViewModel(get())
    }

    bean {
        ApiLevel()
    }

    viewModel {
        ControlViewModel(get())
    }

    bean {
        ApiControl()
    }

    viewModel {
        QcViewModel(get())
    }

    bean {
        ApiQc()
    }

    viewModel {
        ReportViewModel(get())
    }

    bean {
        ApiReport()
    }
}

/*
 * Gathers the app's screen view models into one Koin module and binds each of eighteen view model
 * types to a definition object, which Koin calls whenever it needs a new instance. Loading the
 * module only stores these factories. The repositories a view model needs are looked up when an
 * instance is built, not when the module loads, so the order of the declarations here does not
 * matter. The module must be loaded into Koin before any of these view models is injected.
 */
package com.miretra.client.di

import com.miretra.client.viewmodel.AuthViewModel
import com.miretra.client.viewmodel.AuthorInfoViewModel
import com.miretra.client.viewmodel.BookInfoViewModel
import com.miretra.client.viewmodel.ConfirmPhoneViewModel
import com.miretra.client.viewmodel.FeedbackViewModel
import com.miretra.client.viewmodel.ForgotPasswordViewModel
import com.miretra.client.viewmodel.FrontStoreViewModel
import com.miretra.client.viewmodel.InfoListViewModel
import com.miretra.client.viewmodel.LibraryViewModel
import com.miretra.client.viewmodel.LoginViewModel
import com.miretra.client.viewmodel.MainViewModel
import com.miretra.client.viewmodel.NewPasswordViewModel
import com.miretra.client.viewmodel.NotificationsViewModel
import com.miretra.client.viewmodel.PaymentViewModel
import com.miretra.client.viewmodel.ProfileViewModel
import com.miretra.client.viewmodel.RegisterViewModel
import com.miretra.client.viewmodel.StoreBooksViewModel
import com.miretra.client.viewmodel.StoreInnerViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Declared as a top-level value so it can be passed to Koin's module loading at startup.
 */
val viewModelModule: Module = module {
    // The type argument is the lookup key, and the compiler checks it against the type the
    // definition object returns.
    viewModel<AuthViewModel>(definition = AuthViewModelDefinition)
    viewModel<LoginViewModel>(definition = LoginViewModelDefinition)
    viewModel<RegisterViewModel>(definition = RegisterViewModelDefinition)
    viewModel<ForgotPasswordViewModel>(definition = ForgotPasswordViewModelDefinition)
    viewModel<ConfirmPhoneViewModel>(definition = ConfirmPhoneViewModelDefinition)
    viewModel<NewPasswordViewModel>(definition = NewPasswordViewModelDefinition)
    viewModel<ProfileViewModel>(definition = ProfileViewModelDefinition)
    viewModel<FeedbackViewModel>(definition = FeedbackViewModelDefinition)
    viewModel<PaymentViewModel>(definition = PaymentViewModelDefinition)
    viewModel<InfoListViewModel>(definition = InfoListViewModelDefinition)
    viewModel<LibraryViewModel>(definition = LibraryViewModelDefinition)
    viewModel<MainViewModel>(definition = MainViewModelDefinition)
    viewModel<BookInfoViewModel>(definition = BookInfoViewModelDefinition)
    viewModel<AuthorInfoViewModel>(definition = AuthorInfoViewModelDefinition)
    viewModel<FrontStoreViewModel>(definition = FrontStoreViewModelDefinition)
    viewModel<StoreInnerViewModel>(definition = StoreInnerViewModelDefinition)
    viewModel<StoreBooksViewModel>(definition = StoreBooksViewModelDefinition)
    viewModel<NotificationsViewModel>(definition = NotificationsViewModelDefinition)
}

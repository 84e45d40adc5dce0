package com.miretra.client.di

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Definitions resolve their repositories only when a view model is requested, so the modules
 * declaring those repositories may be loaded in any order with this one.
 */
public val viewModelModule: Module = module {
    // viewModel registers a factory; the Android ViewModelStore then keeps one instance per owner
    // across configuration changes.
    viewModel<com.miretra.client.viewmodel.AuthViewModel>(
        definition =
        AuthViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.LoginViewModel>(
        definition =
        LoginViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.RegisterViewModel>(
        definition =
        RegisterViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.ForgotPasswordViewModel>(
        definition =
        ForgotPasswordViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.ConfirmPhoneViewModel>(
        definition =
        ConfirmPhoneViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.NewPasswordViewModel>(
        definition =
        NewPasswordViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.ProfileViewModel>(
        definition =
        ProfileViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.FeedbackViewModel>(
        definition =
        FeedbackViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.PaymentViewModel>(
        definition =
        PaymentViewModelDefinition
    )
    // Register each ViewModel class only once here; a second definition for the same class clashes
    // with the first.
    viewModel<com.miretra.client.viewmodel.InfoListViewModel>(
        definition =
        InfoListViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.LibraryViewModel>(
        definition =
        LibraryViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.MainViewModel>(
        definition =
        MainViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.BookInfoViewModel>(
        definition =
        BookInfoViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.AuthorInfoViewModel>(
        definition =
        AuthorInfoViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.FrontStoreViewModel>(
        definition =
        FrontStoreViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.StoreInnerViewModel>(
        definition =
        StoreInnerViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.StoreBooksViewModel>(
        definition =
        StoreBooksViewModelDefinition
    )
    viewModel<com.miretra.client.viewmodel.NotificationsViewModel>(
        definition =
        NotificationsViewModelDefinition
    )
}

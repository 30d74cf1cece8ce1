/*
 * Screen operations the login activity implements: loading state, errors and navigation.
 */
package com.weldador.conductores.view.login

interface LoginView {
    fun showLoading(show: Boolean)
    fun showError(message: String)
    fun openEntregas()
}

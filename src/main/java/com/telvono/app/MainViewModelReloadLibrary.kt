/*
 * Reloads the library by handing the call straight to the repository.
 */
package com.telvono.app

private fun MainViewModel.reloadLibrary() {
    repository.reload()
}

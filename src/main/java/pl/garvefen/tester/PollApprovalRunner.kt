/*
 * Private suspend helper that forwards to the view model's refreshInternal call.
 */
package pl.garvefen.tester

private suspend fun pollApproval(viewModel: TesterViewModel) = viewModel.refreshInternal()

/*
 * Callback contract for async work; only onSuccess is required, and the progress and error hooks
 * do nothing by default.
 */
package info.garmerix.cathmessenger.services

interface IAsyncResponse<in TOut, in TError> {

    fun onProgress1(percentage: Double) { }

    fun onProgress2(percentage: Double) { }

    fun onSuccess(response: TOut)

    fun onError(error: TError) { }
}

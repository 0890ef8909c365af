package info.garmerix.cathmessenger.backend.request.restclient

import info.garmerix.cathmessenger.exceptions.ShitHappensException

import java.io.File
import java.io.InputStream

/**
 * Describes one REST call. typeOut passes the response class explicitly because TResponse is
 * erased at runtime.
 */
interface IRequest<TResponse> {
    val route: String
    val restVerb: RestVerb
    val typeOut: Class<TResponse>
    val requiresAuthentication: Boolean
    /**
     * Default of 15000 applies to every request that does not override it.
     */
    val timeout: Int
        get() = 15000
    // Here you have to override if you want to use upload stream feature
    val isStreamUpload: Boolean
        get() = false
    // Here you have to override if you want to use download feature
    val isDownload: Boolean
        get() = false

    /**
     * Both branches throw. ShitHappensException means isStreamUpload is true but this getter was
     * not overridden. UnsupportedOperationException means uploads were never enabled.
     */
    val uploadStream: InputStream
        get() = if (isStreamUpload)
            throw ShitHappensException("getUploadStream() in IRequest<T> is required to be implemented if isStreamUpload() returns true.")
        else
            throw UnsupportedOperationException("To use upload feature you have to override isStreamUpload() to return true")

    /**
     * Same rule as uploadStream: it must be overridden together with isStreamUpload.
     */
    val uploadStreamSize: Long
        get() = if (isStreamUpload)
            throw ShitHappensException("getUploadStreamSize() in IRequest<T> is required to be implemented if isStreamUpload() returns true.")
        else
            throw UnsupportedOperationException("To use upload feature you have to override isStreamUpload() to return true")

    // Should be overridden if you want to use download feature
    val downloadDestinationFile: File
        get() = if (isDownload)
            /**
             * Must be overridden together with isDownload, or reading it throws.
             */
            throw ShitHappensException("getDownloadDestinationFileName() in IRequest<T> is required to be implemented if isDownload() returns true.")
        else
            throw UnsupportedOperationException("To use download feature you have to override isDownload() to return true")
}

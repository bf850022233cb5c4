/*
 * Keeps the state for adding a profile from typed text, a picked file or a scanned QR code, as
 * Compose state a screen can observe. readFile parses the document on the IO dispatcher and stores
 * either the profile or a string resource id for the error, while acceptQr validates a scanned
 * string instead. reader and readerCancellation track the newest read so that cancelFileRead,
 * discardFile, clear and onCleared can stop it.
 */
package com.telvono.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvono.app.R
import com.telvono.app.core.ProfileDocumentReader
import com.telvono.app.core.ProfileFileProblem
import com.telvono.app.core.SelectedProfile
import com.telvono.app.core.net.DownloadCancellation
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LinkDraft : ViewModel() {
    private var reader: Job? = null
    /**
     * The token passed to ProfileDocumentReader.read, cancelled alongside reader so that the read
     * itself is told to stop.
     */
    private var readerCancellation: DownloadCancellation? = null

    var text by mutableStateOf("")
    var source: String? = null
    var pendingImport by mutableStateOf<Long?>(null)
    var connectAfterImport by mutableStateOf(false)
    var importError by mutableStateOf<String?>(null)
    var selectedFile by mutableStateOf<SelectedProfile?>(null)
        private set
    var fileError by mutableStateOf<Int?>(null)
    var reading by mutableStateOf(false)
        private set

    private fun cancelFileRead() {
        reader?.cancel()
        readerCancellation?.cancel()
        reader = null
        readerCancellation = null
        reading = false
    }

    fun discardFile() {
        cancelFileRead()
        selectedFile = null
        fileError = null
        importError = null
    }

    fun readFile(context: Context, uri: Uri) {
        // A new pick supersedes any read still running, so an older result cannot overwrite this
        // one.
        cancelFileRead()
        fileError = null
        importError = null
        reading = true
        val cancellation = DownloadCancellation()
        readerCancellation = cancellation
        val job = viewModelScope.launch {
            try {
                val parsed = withContext(Dispatchers.IO) {
                    ProfileDocumentReader.read(context.contentResolver, uri, cancellation)
                }
                // A cancelled job drops its result, so after a second pick only the newer file is
                // shown.
                if (isActive) {
                    selectedFile = parsed
                    text = ""
                }
            } catch (e: ProfileFileProblem) {
                if (isActive) fileError = e.messageId
            } catch (_: IOException) {
                if (isActive) fileError = R.string.file_unreadable
            } catch (_: SecurityException) {
                if (isActive) fileError = R.string.file_unreadable
            } catch (_: IllegalArgumentException) {
                if (isActive) fileError = R.string.file_unreadable
            } finally {
                // Only the latest read may reset the shared state.
                if (readerCancellation === cancellation) {
                    readerCancellation = null
                    reader = null
                    reading = false
                }
            }
        }
        // However the job ends, including by cancellation, its token is cancelled too.
        job.invokeOnCompletion { cancellation.cancel() }
        reader = job
    }

    fun acceptQr(raw: String): Boolean {
        val parsed = try {
            ProfileDocumentReader.validate(raw, true)
        } catch (_: ProfileFileProblem) {
            return false
        }
        // A valid scan drops any file read in progress and any old errors before taking their
        // place, while an invalid scan returns false and changes nothing.
        discardFile()
        selectedFile = parsed
        text = ""
        return true
    }

    fun clear() {
        discardFile()
        text = ""
        source = null
        pendingImport = null
        connectAfterImport = false
    }

    /**
     * Stops any read still running when the ViewModel is destroyed.
     */
    override fun onCleared() = discardFile()
}

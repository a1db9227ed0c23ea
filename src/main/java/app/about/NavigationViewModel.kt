/*
 * Turns deep-link invitations into saved server entries and builds the share intent for log files,
 * both for the navigation screen. processInvitation runs on the main dispatcher: it parses the
 * intent, converts the result into ServerInfo and saves it on the IO dispatcher, then calls
 * completion on the main thread with exactly one InvitationResult. The repository is created with
 * the view model and told to stop listening in onCleared.
 */
package app.about

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.invitation.open.ServerDataProvider
import app.invitation.open.ServerInfo
import com.dralevel.android.accessframework.DeepLinkParser
import com.mellelor.accessapp.ApplicationImpl
import com.mellelor.accessapp.R
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppLogger

class NavigationViewModel(application: Application) : AndroidViewModel(application) {
    enum class InvitationResult {
        SUCCESS, UNABLE_TO_SAVE, NOT_INVITATION
    }

    private val repository: ServerDataProvider = ServerDataProvider(application)

    /**
     * The result is whatever commit returns; an IOException from adding or committing is logged
     * and turned into false, while any other exception propagates.
     */
    private suspend fun saveServerData(data: ServerInfo): Boolean = withContext(Dispatchers.IO) {
        try {
            repository.addServer(data)
            repository.commit()
        } catch (e: IOException) {
            AppLogger.error(TAG, "An error occurred on saving server data", e)
            false
        }
    }

    override fun onCleared() {
        super.onCleared()
        repository.stopListening()
    }

    /**
     * Only log files that exist are attached, so the list may be empty. Each becomes a content URI
     * through FileProvider under the given authority, which must match a provider declared in the
     * manifest. The read-grant flag lets the receiving app open them, and the whole intent is
     * wrapped in a chooser.
     */
    fun createLogsIntent(): Intent? {
        val app = getApplication<Application>()
        // The cast requires the application to be ApplicationImpl; any other class throws
        // ClassCastException.
        val uris: ArrayList<Uri> = (app as ApplicationImpl).logFiles
            .filter(File::exists)
            .mapTo(ArrayList()) { file ->
                FileProvider.getUriForFile(
                    app, "com.mellelor.accessapp.SupportProvider", file
                )
            }
        return Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            type = "text/plain"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.run {
            Intent.createChooser(this, app.getString(R.string.chooser_title_send_logs))
        }
    }

    fun processInvitation(intent: Intent, completion: (InvitationResult) -> Unit) {
        // Main dispatcher, so completion runs on the main thread, where the fragment shows toasts
        // and commits transactions.
        viewModelScope.launch(Dispatchers.Main) {
            if (Intent.ACTION_VIEW != intent.action) {
                completion(InvitationResult.NOT_INVITATION)
                return@launch
            }
            // A link that does not parse counts as NOT_INVITATION; one that parses but yields no
            // ServerInfo counts as UNABLE_TO_SAVE.
            val json = DeepLinkParser.parseInvitation(intent)
            val data = ServerInfo.fromBundle(json ?: run {
                completion(InvitationResult.NOT_INVITATION)
                return@launch
            }) ?: run {
                completion(InvitationResult.UNABLE_TO_SAVE)
                return@launch
            }
            // Suspends while the IO dispatcher writes, without blocking the main thread.
            if (saveServerData(data)) {
                completion(InvitationResult.SUCCESS)
            } else {
                completion(InvitationResult.UNABLE_TO_SAVE)
            }
        }
    }

    companion object {
        private const val TAG = "NavigationViewModel"
    }
}

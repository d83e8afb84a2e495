package com.meta.spatial.runtime

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handle for a single download. Provides access to the current
 * [DownloadState], whether the download has been cancelled, and a
 * `CompletableFuture<File>` that completes when the PAK is ready.
 *
 * State transitions are enforced so that once a terminal state
 * ([DownloadState.Ready] or [DownloadState.Failed]) is reached, no further
 * transitions will take effect.
 */
class DownloadHandle internal constructor(
    /** The request this handle is tracking. */
    val request: DownloadRequest,
) {
    /** Current lifecycle state of this download. */
    @Volatile
    var state: DownloadState = DownloadState.Idle
        internal set

    /**
     * Completes with the local [File] once the download reaches
     * [DownloadState.Ready], or completes exceptionally with a
     * [PakDownloadException] on failure.
     */
    val future: CompletableFuture<File> = CompletableFuture()

    /** Optional callback invoked on every state transition. */
    @Volatile
    var onStateChanged: ((DownloadState) -> Unit)? = null

    private val cancelled = AtomicBoolean(false)

    /**
     * Kept apart from state so isTerminated can be read without taking the lock.
     */
    private val terminated = AtomicBoolean(false)

    // Guards the terminal check together with the state update.
    private val transitionLock = Any()

    /**
     * Returns true after this handle has already been driven into a terminal
     * state ([DownloadState.Ready] or [DownloadState.Failed]). Transitions
     * performed after the first terminal transition are silently ignored.
     */
    val isTerminated: Boolean
        get() = terminated.get()

    /** Request cancellation. */
    fun cancel() {
        // This only sets the flag; state and future change only through a later transitionTo.
        cancelled.set(true)
    }

    /** Whether [cancel] has been called. */
    val isCancelled: Boolean
        get() = cancelled.get()

    /** Called internally by [PakDownloadManager] to transition state. */
    internal fun transitionTo(newState: DownloadState) {
        val isTerminal = newState is DownloadState.Ready || newState is DownloadState.Failed
        synchronized(transitionLock) {
            // Once a terminal state has been reached, refuse further transitions.
            // This prevents the caller-reachable [future] from being completed twice
            // or the handle being mutated after it is logically complete.
            if (isTerminal) {
                // Only the first Ready or Failed wins this compare-and-set; a later terminal state
                // returns here, so the future is completed at most once.
                if (!terminated.compareAndSet(false, true)) return
            } else if (terminated.get()) {
                return
            }
            state = newState
        }
        // The listener runs after the lock is released, so a slow listener never blocks another
        // thread's transition.
        try {
            onStateChanged?.invoke(newState)
        } catch (t: Throwable) {
            // A throwing listener must not prevent completion of the future
            // or escape to the caller.
            System.err.println(
                "PakDownloadManager: onStateChanged listener threw for state=$newState: $t",
            )
        }

        // The future completes only after the listener has returned, so the listener sees the
        // terminal state before anything waiting on the future resumes.
        when (newState) {
            is DownloadState.Ready -> future.complete(newState.file)
            is DownloadState.Failed -> future.completeExceptionally(
                PakDownloadException(newState.error),
            )
            else -> { /* no terminal action */ }
        }
    }
}

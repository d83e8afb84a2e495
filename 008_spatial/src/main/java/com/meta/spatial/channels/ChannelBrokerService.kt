/*
 * Keeps a registry of channels reachable across processes, keyed by the uuid string of each
 * ChannelId. Each entry holds the Messenger that delivers to the channel, a type token and a set
 * of advertised capabilities. Clients bind to the service and call the IChannelBroker stub to
 * register, unregister, look up and discover channels. A death recipient is linked once per
 * Messenger binder, so when a process hosting channels dies, every channel on its binder is
 * dropped. onDestroy unlinks all recipients and empties both maps.
 */
package com.meta.spatial.channels

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Android Service that hosts the channel broker and manages channel lifecycle.
 */
class ChannelBrokerService : Service() {
    /**
     * Capabilities use a concurrent key set because binder calls can arrive on several threads at
     * once. A binding starts with no capabilities, and registering the same uuid again replaces
     * the binding and drops them.
     */
    private data class ChannelBinding(
        val channelId: ChannelId,
        val messenger: Messenger,
        val typeToken: String,
        val capabilities: MutableSet<String> = ConcurrentHashMap.newKeySet()
    )

    private val channels = ConcurrentHashMap<String, ChannelBinding>()
    /**
     * Holds one recipient per binder, shared by every channel registered over that binder.
     */
    private val deathRecipients = ConcurrentHashMap<IBinder, IBinder.DeathRecipient>()

    private val binder = object : IChannelBroker.Stub() {
        override fun registerChannel(channelId: ChannelId, messenger: Messenger, typeToken: String) {
            Log.d(TAG, "Registering channel: ${channelId.uuid} (type: $typeToken)")

            val binding = ChannelBinding(channelId, messenger, typeToken)
            channels[channelId.uuid] = binding

            // Monitor when the messenger's binder dies to auto-cleanup
            val binderToMonitor = messenger.binder
            if (binderToMonitor != null) {
                val deathRecipient = object : IBinder.DeathRecipient {
                    override fun binderDied() {
                        handleBinderDeath(binderToMonitor, channelId)
                    }
                }

                try {
                    binderToMonitor.linkToDeath(deathRecipient, 0)
                    // If this binder already has a recipient, the new one is unlinked and the
                    // first is kept. This works because handleBinderDeath clears every channel on
                    // the binder, whichever channelId the recipient captured.
                    if (deathRecipients.putIfAbsent(binderToMonitor, deathRecipient) != null) {
                        binderToMonitor.unlinkToDeath(deathRecipient, 0)
                    }
                } catch (e: Exception) {
                    // Linking fails if the remote binder has already died; the registration made
                    // above is kept either way.
                    Log.w(TAG, "Failed to link death recipient for channel: ${channelId.uuid}", e)
                }
            }
        }

        override fun unregisterChannel(channelId: ChannelId) {
            Log.d(TAG, "Unregistering channel: ${channelId.uuid}")
            val binding = channels.remove(channelId.uuid)
            if (binding != null) {
                val binderToMonitor = binding.messenger?.binder
                // The recipient is unlinked only once no remaining channel uses the same binder,
                // so unregistering one of two channels from one process keeps the other monitored.
                if (binderToMonitor != null && channels.values.none { it.messenger.binder == binderToMonitor }) {
                    deathRecipients.remove(binderToMonitor)?.let { recipient ->
                        try {
                            binderToMonitor.unlinkToDeath(recipient, 0)
                        } catch (e: Exception) {
                            // Ignore
                        }
                    }
                }
            }
        }

        override fun lookupChannel(channelId: ChannelId): Messenger? {
            return channels[channelId.uuid]?.messenger
        }

        override fun discoverByType(typeToken: String): List<ChannelId> {
            // This matches the typeToken passed at registration, not the one inside channelId, and
            // the two may differ.
            return channels.values
                .filter { it.typeToken == typeToken }
                .map { it.channelId }
        }

        override fun discoverByCapability(capability: String): List<ChannelId> {
            return channels.values
                .filter { it.capabilities.contains(capability) }
                .map { it.channelId }
        }

        override fun advertiseCapability(channelId: ChannelId, capability: String) {
            // Calls for a uuid that is not registered do nothing.
            channels[channelId.uuid]?.capabilities?.add(capability)
        }

        override fun removeCapability(channelId: ChannelId, capability: String) {
            channels[channelId.uuid]?.capabilities?.remove(capability)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        Log.d(TAG, "Client binding to ChannelBrokerService")
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d(TAG, "Client unbinding from ChannelBrokerService")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        Log.d(TAG, "ChannelBrokerService destroyed, cleaning up ${channels.size} channels")

        // Unlink all death recipients
        deathRecipients.forEach { (binder, recipient) ->
            try {
                binder.unlinkToDeath(recipient, 0)
            } catch (e: Exception) {
                // Ignore
            }
        }
        deathRecipients.clear()

        channels.clear()
        super.onDestroy()
    }

    private fun handleBinderDeath(binder: IBinder, channelId: ChannelId) {
        Log.d(TAG, "Binder died for channel: ${channelId.uuid}")
        // Removes every channel on the dead binder, not just channelId, which is used only in the
        // log line.
        channels.values.removeAll { it.messenger.binder == binder }
        deathRecipients.remove(binder)
    }

    companion object {
        private const val TAG = "ChannelBrokerService"
    }
}

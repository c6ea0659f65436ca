package com.elvaro.photobackup.server.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.turbo.TurboFilter
import ch.qos.logback.core.spi.FilterReply
import org.slf4j.LoggerFactory
import org.slf4j.Marker
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drops the warnings JmDNS logs when another device on the network sends a malformed mDNS packet:
 * the packet dump from `DNSIncoming` and the "DNSIncoming corrupted message" failure from
 * `SocketListener`, both logged at WARN with an [IOException]. Anything else passes through.
 *
 * The first match logs one summary line (through a logger that is not denied here), so the loss of
 * the dumps is visible.
 */
class MdnsNoiseFilter : TurboFilter() {
    /**
     * Compared exactly with the IOException message, so any other wording from the listener is
     * logged as usual.
     */
    private val parseFailureMessage = "DNSIncoming corrupted message"

    private val announced = AtomicBoolean(false)

    override fun decide(
        marker: Marker?,
        logger: Logger?,
        level: Level?,
        format: String?,
        params: Array<out Any?>?,
        t: Throwable?,
    ): FilterReply {
        // Events without a logger pass through.
        val name = logger?.name ?: return FilterReply.NEUTRAL
        if (level != Level.WARN || t !is IOException) {
            return FilterReply.NEUTRAL
        }
        val noise = when (name) {
            // The packet dump itself.
            "javax.jmdns.impl.DNSIncoming" -> true
            // The failure line; other IOExceptions from the listener stay visible.
            "javax.jmdns.impl.SocketListener" -> t.message == parseFailureMessage
            else -> false
        }
        if (!noise) {
            return FilterReply.NEUTRAL
        }

        // compareAndSet lets only the first matching event log the summary, even when events
        // arrive on several threads.
        if (announced.compareAndSet(false, true)) {
            // The summary is at INFO under this class's own logger name, so this filter passes it
            // through. runCatching keeps a failure here from escaping; the noise event is still
            // denied.
            runCatching {
                LoggerFactory.getLogger(MdnsNoiseFilter::class.java).info(
                    "[mDNS] Another device on this network is sending malformed mDNS packets. " +
                        "They are rejected and ignored; discovery and backups are unaffected. " +
                        "Further occurrences are not logged.",
                )
            }
        }
        // DENY drops the event whatever the logger's level or any later filters.
        return FilterReply.DENY
    }
}

/*
 * Advertises the backup server over multicast DNS so that clients on the local network can find
 * it. One JmDNS instance is held between startAdvertising and stopAdvertising. startAdvertising
 * takes an IPv4 address from getLocalIpAddress, falling back to the host's own address, and skips
 * advertising if that address is loopback. It then registers one service carrying the build
 * version. Both start and stop catch and log any exception, so neither one throws to its caller.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.server.BuildInfo
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import org.slf4j.LoggerFactory

/**
 * JmDNS implementation to advertise the backup service on the local network.
 */
class JmDnsDiscoveryService : DiscoveryService {
    private val logger = LoggerFactory.getLogger(JmDnsDiscoveryService::class.java)
    /**
     * Stays null until advertising starts and is set back to null by stopAdvertising.
     */
    private var jmdns: JmDNS? = null



    override fun startAdvertising(port: Int) {
        try {
            // getLocalHost can itself resolve to a loopback address, which the next check catches.
            val localAddress = getLocalIpAddress() ?: InetAddress.getLocalHost()
            if (localAddress.isLoopbackAddress) {
                logger.warn("Local network interface is loopback (offline). Skipping mDNS advertising to prevent UDP errors.")
                return
            }

            jmdns = JmDNS.create(localAddress)

            val type = "_photobackup._tcp.local."
            val name = "FamilyPhotoBackupServer"
            val props = mapOf(
                "version" to BuildInfo.VERSION,
                "name" to "FamilyPhotoBackup"
            )

            // Weight and priority are both zero, and the map becomes the service's text record.
            val serviceInfo = ServiceInfo.create(type, name, port, 0, 0, props)
            jmdns?.registerService(serviceInfo)

            logger.info("mDNS Service Registered: '{}' of type '{}' on port {}", name, type, port)
            logger.info("Local IP: {}", localAddress.hostAddress)
        } catch (e: Exception) {
            logger.error("mDNS Advertisement failed to start: {}", e.message, e)
        }
    }

    override fun stopAdvertising() {
        try {
            // Safe calls make stop a no-op before start or after a loopback skip, though the
            // success line is still logged.
            jmdns?.unregisterAllServices()
            jmdns?.close()
            jmdns = null
            logger.info("mDNS Service successfully unregistered.")
        } catch (e: Exception) {
            logger.error("mDNS Advertisement failed to stop: {}", e.message, e)
        }
    }

    /**
     * Helper to find a non-loopback, non-link-local IPv4 address.
     *
     * Skips tunnel, bridge and similar interfaces and prefers `en*` interfaces;
     * otherwise the first remaining candidate is used.
     */
    private fun getLocalIpAddress(): InetAddress? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            val candidates = mutableListOf<InetAddress>()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                // Interfaces that are down, loopback or lacking multicast cannot carry mDNS
                // traffic.
                if (iface.isLoopback || !iface.isUp || !iface.supportsMulticast()) continue
                val name = iface.name.lowercase()
                // Prefix matching skips every interface whose name begins with any of these
                // strings.
                if (name.startsWith("utun") || name.startsWith("awdl") ||
                    name.startsWith("llw") || name.startsWith("bridge") ||
                    name.startsWith("gif") || name.startsWith("stf") ||
                    name.startsWith("anpi") || name.startsWith("ap")
                ) continue
                val addresses = iface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    // Only IPv4 addresses that are neither loopback nor link-local qualify.
                    if (!addr.isLoopbackAddress && addr is Inet4Address && !addr.isLinkLocalAddress) {
                        if (name.startsWith("en")) return addr // primary LAN wins immediately
                        candidates.add(addr)
                    }
                }
            }
            // When no en interface qualified, the first candidate in enumeration order is used.
            if (candidates.isNotEmpty()) return candidates.first()
        } catch (_: Exception) { }
        return null
    }
}

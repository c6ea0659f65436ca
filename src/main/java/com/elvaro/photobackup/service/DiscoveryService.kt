/*
 * Advertises this server on the local network over mDNS so clients can find it without knowing its
 * address. startAdvertising picks a local IPv4 address, creates a JmDNS instance on it and
 * registers one TCP service that carries a version and a name property. stopAdvertising
 * unregisters and closes that same instance. The two calls share the jmdns field, so
 * stopAdvertising only releases whatever the most recent start created.
 */
package com.elvaro.photobackup.service

import com.elvaro.photobackup.BuildInfo
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import org.slf4j.LoggerFactory

object DiscoveryService {
    private val logger = LoggerFactory.getLogger(DiscoveryService::class.java)
    /**
     * Null until startAdvertising succeeds and again after stopAdvertising, so stopping when
     * nothing was started does nothing.
     */
    private var jmdns: JmDNS? = null

    fun startAdvertising(port: Int = 8080) {
        try {
            // When no interface qualifies, getLocalHost is used; if that resolves to loopback,
            // advertising is skipped entirely.
            val localAddress = getLocalIpAddress() ?: InetAddress.getLocalHost()
            if (localAddress.isLoopbackAddress) {
                logger.warn("Local network interface is loopback (offline). Skipping mDNS advertising to prevent UDP errors.")
                return
            }
            jmdns = JmDNS.create(localAddress)

            val serviceType = "_photobackup._tcp.local."
            val serviceName = "FamilyPhotoBackupServer"
            val serviceProperties = mapOf("version" to BuildInfo.VERSION, "name" to "FamilyPhotoBackup")

            // Weight and priority are both 0, and the properties map becomes the service's TXT
            // record.
            val serviceInfo = ServiceInfo.create(
                serviceType,
                serviceName,
                port,
                0,
                0,
                serviceProperties
            )

            jmdns?.registerService(serviceInfo)
            logger.info("mDNS Service Registered: '{}' of type '{}' on port {}", serviceName, serviceType, port)
            logger.info("Local IP: {}", localAddress.hostAddress)
        } catch (e: Exception) {
            // Failures are logged and swallowed, so startup carries on without advertising.
            logger.error("mDNS Advertisement failed to start: {}", e.message, e)
        }
    }

    fun stopAdvertising() {
        try {
            jmdns?.unregisterAllServices()
            jmdns?.close()
            // Cleared so that a repeated stop is a no-op.
            jmdns = null
            logger.info("mDNS Service successfully unregistered.")
        } catch (e: Exception) {
            logger.error("mDNS Advertisement failed to stop: {}", e.message, e)
        }
    }

    /**
     * Returns the first qualifying address on an interface whose name starts with "en" at once;
     * otherwise it returns the first qualifying address from any other allowed interface, in
     * enumeration order. It returns null when nothing qualifies or enumeration throws.
     */
    private fun getLocalIpAddress(): InetAddress? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            val candidateList = mutableListOf<InetAddress>()
            
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                // Exclude loopback, non-up, non-multicast, and common virtual/tunnel/AWDL interfaces
                if (iface.isLoopback || !iface.isUp || !iface.supportsMulticast()) continue
                
                val ifaceName = iface.name.lowercase()
                // Prefix match: "en0" passes, while "utun3" and any name starting with "ap" are
                // skipped.
                if (ifaceName.startsWith("utun") || ifaceName.startsWith("awdl") || 
                    ifaceName.startsWith("llw") || ifaceName.startsWith("bridge") ||
                    ifaceName.startsWith("gif") || ifaceName.startsWith("stf") ||
                    ifaceName.startsWith("anpi") || ifaceName.startsWith("ap")) {
                    continue
                }
                
                val addresses = iface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    // Keeps only routable IPv4 addresses, so a 169.254.x.x link-local address is
                    // dropped.
                    if (!addr.isLoopbackAddress && addr is Inet4Address && !addr.isLinkLocalAddress) {
                        // Prefer "en" interfaces; keep others as fallback candidates
                        if (ifaceName.startsWith("en")) {
                            return addr
                        }
                        candidateList.add(addr)
                    }
                }
            }
            if (candidateList.isNotEmpty()) return candidateList.first()
        } catch (e: Exception) {
            // ignored
        }
        return null
    }
}

package com.elvaro.photobackup.server.service

/**
 * Advertises the running server on the local network via mDNS.
 */
interface DiscoveryService {
    /**
     * The companion delegates to a single JmDnsDiscoveryService, so
     * DiscoveryService.startAdvertising(port) can be called on the interface name.
     */
    companion object : DiscoveryService by JmDnsDiscoveryService()
    fun startAdvertising(port: Int)
    fun stopAdvertising()
}

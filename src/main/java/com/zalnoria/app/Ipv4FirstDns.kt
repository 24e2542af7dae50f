/*
 * Supplies OkHttp with a Dns that reorders the system lookup result without dropping any address.
 */
package com.zalnoria.app

import java.net.Inet4Address
import java.net.InetAddress

import okhttp3.Dns

// Resolves with the system DNS and puts IPv4 addresses before IPv6 ones.
internal class Ipv4FirstDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // sortedBy is stable and false sorts before true, so each address family keeps its system
        // order.
        return Dns.SYSTEM.lookup(hostname).sortedBy { it !is Inet4Address }
    }
}

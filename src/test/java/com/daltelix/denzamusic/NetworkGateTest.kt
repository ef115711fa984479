/*
 * Checks the refusals of NetworkGate.get, each surfacing as an IOException message. The cases are
 * a gate built disabled, a token taken before a disable and enable toggle, and plain http to a
 * listed host. The refusal helper uses the gate's current token unless one is passed.
 */
package com.daltelix.denzamusic

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NetworkGateTest {
    private fun refusal(gate: NetworkGate, url: String, token: Long = gate.token()) =
        assertThrows(IOException::class.java) { gate.get(url, token, 1024) }.message

    @Test fun refusesADisabledGateAndATokenFromBeforeAToggle() {
        assertEquals("网络已关闭", refusal(NetworkGate(false), "https://lrclib.net/api/search"))
        val gate = NetworkGate(true)
        val old = gate.token()
        // Turning the gate off and on again leaves it enabled, but the old token is still refused.
        gate.setEnabled(false); gate.setEnabled(true)
        assertEquals("网络已关闭", refusal(gate, "https://lrclib.net/api/search", old))
    }

    @Test fun refusesPlainHttpEvenToAListedHost() {
        // lrclib.net leads to 127.0.0.1 (stubs/host/hosts); the socket only lets a connection open.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use {
            // ServerSocket(0) takes any free port. The message differs from the network-off one,
            // so the gate refuses because of the http scheme.
            assertEquals("拒绝未批准的资料来源", refusal(NetworkGate(true), "http://lrclib.net:${it.localPort}/"))
        }
    }
}

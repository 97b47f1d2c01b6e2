/*
 * Runs one NSD discovery at a time and hands resolved centers to the caller as CenterEndpoint
 * values. start goes through stop, which bumps the generation, then captures the new value as its
 * token; every callback is posted to the main handler and acts only while the generation still
 * equals that token, so results from a stopped run are dropped. Found services queue in pending,
 * and resolveNext resolves them strictly one after another, guarded by resolving. deliver passes
 * each endpoint to onFound once per run. close is final: later start calls return at once.
 */
package com.dalmevia.corehub.data

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger

/**
 * Finds centers announced over mDNS as [CENTER_SERVICE_TYPE]. Every callback runs on the main
 * thread; resolving happens one service at a time, as older NsdManager versions allow.
 */
class CenterDiscovery(context: Context) {
    private val nsdManager = context.applicationContext.getSystemService(NsdManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private val generation = AtomicInteger(0)
    private var listener: NsdManager.DiscoveryListener? = null
    private val pending = ArrayDeque<NsdServiceInfo>()
    /**
     * Not reset by stop, because a resolve may still be outstanding and must finish before the
     * next one starts.
     */
    private var resolving = false
    private var onFound: (CenterEndpoint) -> Unit = {}
    /**
     * Cleared at each start, so a center found in an earlier run is reported again.
     */
    private val delivered = mutableSetOf<String>()
    @Volatile private var closed = false

    fun start(
        onFound: (CenterEndpoint) -> Unit,
        onError: (String) -> Unit
    ) {
        if (closed) return
        // Stopping first makes callbacks still queued from an earlier run see a stale token.
        stop()
        val token = generation.get()
        val manager = nsdManager
        if (manager == null) {
            // Posted rather than called inline, so onError runs on the main thread after start has
            // returned, and only if no newer start or stop came first.
            handler.post { if (generation.get() == token) onError("系统 mDNS 服务不可用") }
            return
        }
        this.onFound = onFound
        delivered.clear()
        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                handler.post {
                    if (generation.get() != token) return@post
                    pending.addLast(serviceInfo)
                    resolveNext()
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}

            override fun onDiscoveryStopped(serviceType: String) {}

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                handler.post {
                    if (generation.get() != token) return@post
                    // Clearing the listener keeps a later stop from unregistering one that never
                    // started.
                    listener = null
                    onError("系统 mDNS 搜索启动失败（$errorCode）")
                }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        listener = discoveryListener
        try {
            manager.discoverServices(CENTER_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (error: RuntimeException) {
            listener = null
            handler.post { if (generation.get() == token) onError("系统 mDNS 搜索启动失败") }
        }
    }

    fun stop() {
        // Incrementing invalidates every token handed out so far, including those in callbacks
        // still queued on the handler.
        generation.incrementAndGet()
        pending.clear()
        val active = listener ?: return
        listener = null
        try {
            nsdManager?.stopServiceDiscovery(active)
        } catch (_: IllegalArgumentException) { /* The listener was never registered or already stopped. */ }
    }

    fun close() {
        if (closed) return
        closed = true
        stop()
        // Queued callbacks are dropped too; a resolve already in flight still posts its result
        // later, but closed keeps it from delivering or starting another.
        handler.removeCallbacksAndMessages(null)
    }

    // Runs on the main thread. A resolve still in flight from an earlier run is waited for, so two
    // never overlap; its result is then dropped by the token check.
    private fun resolveNext() {
        if (resolving || closed) return
        val manager = nsdManager ?: return
        val next = pending.removeFirstOrNull() ?: return
        val token = generation.get()
        resolving = true
        val resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                handler.post {
                    // A failed resolve simply moves on to the next queued service.
                    resolving = false
                    resolveNext()
                }
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                handler.post {
                    resolving = false
                    if (generation.get() == token && !closed) deliver(serviceInfo)
                    resolveNext()
                }
            }
        }
        try {
            @Suppress("DEPRECATION")
            manager.resolveService(next, resolveListener)
        } catch (_: RuntimeException) {
            resolving = false
            resolveNext()
        }
    }

    private fun deliver(serviceInfo: NsdServiceInfo) {
        @Suppress("DEPRECATION")
        val host = serviceInfo.host?.hostAddress ?: return
        val attributes = serviceInfo.attributes.orEmpty().mapValues { (_, value) ->
            value?.toString(Charsets.UTF_8).orEmpty()
        }
        val endpoint = parseCenterEndpoint(serviceInfo.serviceName.orEmpty(), host, serviceInfo.port, attributes)
            ?: return
        // A stable identity makes the endpoint id the dedup key; otherwise the lower-cased api
        // base URL is used, so one center announced twice in a run is reported once.
        val key = if (endpoint.identityStable) endpoint.id else endpoint.apiBaseUrl.lowercase()
        if (delivered.add(key)) onFound(endpoint)
    }
}

/*
 * Picks one mirror host by timing a download from each allowlisted host, then fetches the version
 * manifest and downloads APK files only from that host. The flow depends on call order: runProbes
 * must succeed and set selectedHost before fetchManifest or downloadApk. Until then, both throw
 * IOException, and clearSelection puts the object back in that state. Probes run in parallel on a
 * shared pool and collect results into a locked list. Every request URL is checked against the
 * same lowercased host list.
 */
package com.platform.devicesync.installer.network

import android.util.Log
import com.platform.devicesync.installer.BuildConfig
import com.platform.devicesync.installer.model.Manifest
import com.platform.devicesync.installer.model.VersionInfo
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Network client for fetching updates over HTTPS.
 *
 * EDGE POLICY:
 * - HTTPS ONLY (no cleartext)
 * - Allowlisted hosts only
 * - Edge selection: run probes (warmup 32KB, measure 256KB, stall/timeout) and select best GREEN/YELLOW
 * - Sticky selection: reused across all downloads/checks until cleared
 */
object NetworkClient {
    
    private const val CONNECT_TIMEOUT = 5000
    private const val MANIFEST_TIMEOUT_MS = 15000
    private const val DOWNLOAD_TIMEOUT_MS = 120000
    private const val EDGE_TIMEOUT_MS = 5000
    /**
     * Both thresholds are in KiB per second, which is how measure computes kbps. 80 or more rates
     * GREEN, 30 to 79 rates YELLOW, and anything lower rates RED.
     */
    private const val GREEN_THRESHOLD_KBPS = 80
    private const val YELLOW_THRESHOLD_KBPS = 30
    private const val WARMUP_BYTES = 32 * 1024L
    private const val MEASURE_BYTES = 256 * 1024L
    private const val STALL_MS = 1500L
    
    /**
     * This is 314,572,800 bytes, compared against the Int Content-Length in downloadApk.
     */
    private const val MAX_FILE_SIZE = 300 * 1024 * 1024
    
    private const val MANIFEST_PATH = "/version.json"

    // Allowlisted edge hosts.
    private val EDGE_HOSTS: List<String> = BuildConfig.INSTALLER_MIRROR_HOSTS
        .split(",")
        .map { it.trim().lowercase() }
        .filter { it.isNotEmpty() }
    
    // Cached winning edge per policy (null until probes succeed)
    // Sticky choice: reused across all downloads/checks
    var selectedHost: String? = null
        private set  // Only allow reading from outside

    // Fixed pool with one thread per edge host
    private val probeExecutor = Executors.newFixedThreadPool(EDGE_HOSTS.size)
    
    /**
     * Fetches the version manifest via the selected edge and parses it
     */
    fun fetchManifest(): Manifest {
        // Requires a prior successful runProbes. A cleared or never-set selection fails here
        // before any connection is opened.
        val host = selectedHost ?: throw IOException("No edge selected. Run probes first.")
        Log.d("NetworkClient", "Fetching manifest from $host")
        
        val url = URL("https://$host$MANIFEST_PATH")
        // The host comes from selectedHost, which runProbes takes from EDGE_HOSTS. It is still
        // checked here before a connection is opened.
        validateHost(url)
        
        // Ensure HTTPS
        if (url.protocol != "https") {
            throw IOException("Insecure protocol: ${url.protocol}")
        }
        
        val connection = url.openConnection() as HttpURLConnection
        val startTime = System.currentTimeMillis()
        
        try {
            connection.apply {
                // With redirects off, a 3xx response is not followed to another host. Like any
                // other non-200 status, it throws below.
                instanceFollowRedirects = false
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = MANIFEST_TIMEOUT_MS
                requestMethod = "GET"
            }
            
            connection.connect()
            
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} fetching manifest")
            }
            
            // The whole body is read into memory as UTF-8 text before parsing.
            val json = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }
            
            val duration = System.currentTimeMillis() - startTime
            Log.d("NetworkClient", "Manifest fetched in ${duration}ms, size=${json.length}")
            
            return parseManifest(json)
            
        } finally {
            connection.disconnect()
        }
    }
    
    /**
     * Parses the manifest JSON into Manifest object
     */
    private fun parseManifest(json: String): Manifest {
        // org.json throws JSONException on malformed text or a missing required key. That is a
        // RuntimeException, not an IOException, so it reaches callers of fetchManifest that way.
        val root = JSONObject(json)

        val appObj = root.getJSONObject("app")
        val app = VersionInfo(
            versionCode = appObj.getInt("version_code"),
            versionName = appObj.getString("version_name"),
            downloadUrl = appObj.getString("download_url")
        )

        // Optional installer version info; falls back to the app info
        val installerObj = root.optJSONObject("installer")
        // If the manifest has no "installer" object, the app entry is used for both fields of
        // Manifest.
        val installer = if (installerObj != null) {
            VersionInfo(
                versionCode = installerObj.getInt("version_code"),
                versionName = installerObj.getString("version_name"),
                downloadUrl = installerObj.getString("download_url")
            )
        } else {
            app
        }

        // optString gives an empty string rather than null when "download_page" is absent.
        val downloadPage = root.optString("download_page")

        return Manifest(app, installer, downloadPage)
    }
    
    /**
     * Probe host(s) and return the best host based on measured transfer speed.
     *
     * Note: Only allowlisted hosts are probed.
     */
    fun runProbes(onProgress: (String, Rating) -> Unit): String {
        val hosts = EDGE_HOSTS
        Log.d("NetworkClient", "Starting probes for ${hosts.size} edges: $hosts")
        // The list's own monitor guards both the list and the closed flag, because probe threads
        // add to it concurrently.
        val results = java.util.ArrayList<EdgeProbeResult>()
        var closed = false  // set under the list's lock once selection reads it
        val startTime = System.currentTimeMillis()

        // Each host gets one task. onProgress is therefore invoked on pool threads, not on the
        // caller's thread.
        val tasks = hosts.map { host: String ->
            Callable {
                Log.d("NetworkClient", "Starting probe for $host")
                try {
                    val result = probeEdge(host)
                    Log.d("NetworkClient", "Probe $host completed: rating=${result.rating}, kbps=${result.kbps}, error=${result.error}")
                    // A probe finishing after selection has started returns without adding its
                    // result or calling onProgress. This keeps the list unchanged while it is
                    // filtered below.
                    synchronized(results) { if (closed) return@Callable result; results.add(result) }
                    onProgress(host, result.rating)
                    result
                } catch (e: Exception) {
                    Log.e("NetworkClient", "Probe $host crashed: ${e.message}", e)
                    // An exception escaping probeEdge's own handling is turned into a RED result
                    // with zero speed.
                    val result = EdgeProbeResult(host, Rating.RED, 0, "Exception: ${e.message}")
                    synchronized(results) { if (closed) return@Callable result; results.add(result) }
                    onProgress(host, Rating.RED)
                    result
                }
            }
        }

        try {
            // Tasks still running at 15 s are cancelled; a probe blocked in a read runs on, but the
            // list is closed before selection reads it, so its result is neither added nor reported.
            val futures = probeExecutor.invokeAll(tasks, PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            val duration = System.currentTimeMillis() - startTime
            val completed = futures.count { it.isDone && !it.isCancelled }
            val cancelled = futures.count { it.isCancelled }
            Log.d("NetworkClient", "Probes completed in ${duration}ms, completed=$completed, cancelled=$cancelled")
            if (cancelled > 0) {
                Log.w("NetworkClient", "Probe timeout: $cancelled edges did not respond in ${PROBE_TIMEOUT_SECONDS}s")
            }
        } catch (e: InterruptedException) {
            Log.e("NetworkClient", "Probe invokeAll interrupted: ${e.message}")
            // The thread's interrupt status is restored, and selection still proceeds with
            // whatever results arrived before the interrupt.
            Thread.currentThread().interrupt()
        }

        // After this point no late probe can add a result, so the filters below see a fixed list.
        synchronized(results) { closed = true }
        // Filter GREEN first, then YELLOW
        val green = results.filter { it.rating == Rating.GREEN }.maxByOrNull { it.kbps }
        val yellow = results.filter { it.rating == Rating.YELLOW }.maxByOrNull { it.kbps }
        val best = green ?: yellow
        
        Log.d("NetworkClient", "Probe selection: results=${results.size}, winner=${best?.host}, green=${green?.host}, yellow=${yellow?.host}")

        if (best != null) {
            // The selection stays in place for later manifest fetches and downloads until
            // clearSelection or another successful runProbes.
            selectedHost = best.host
            Log.i("NetworkClient", "Selected edge: ${best.host} with rating ${best.rating} (${best.kbps} kbps)")
            return best.host
        } else {
            Log.e("NetworkClient", "No suitable edge found. Results: ${results.map { "${it.host}=${it.rating}" }}")
            // Reached when there are no results at all or every result is RED.
            throw IOException("No suitable edge found. All probes failed or too slow.")
        }
    }
    
    /**
     * This is the overall bound passed to invokeAll for the whole probe round, not a per-host
     * limit.
     */
    private const val PROBE_TIMEOUT_SECONDS = 15L
    
    /**
     * Probe a single edge, returning host + rating + kbps
     */
    private fun probeEdge(host: String): EdgeProbeResult {
        // Every host is probed at the same fixed path.
        val url = URL("https://$host/probe.bin")
        var connection: HttpURLConnection? = null
        try {
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                instanceFollowRedirects = false
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = EDGE_TIMEOUT_MS
                requestMethod = "GET"
            }
            connection.connect()
            
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                // Any non-200 status, including a redirect, rates the host RED without reading the
                // body.
                return EdgeProbeResult(host, Rating.RED, 0, "HTTP ${connection.responseCode}")
            }
            
            return connection.inputStream.use { input ->
                measure(host, connection, input)
            }
        } catch (e: Exception) {
            // Connection errors, timeouts and I/O failures all become a RED result instead of
            // propagating to runProbes.
            return EdgeProbeResult(host, Rating.RED, 0, e.message)
        } finally {
            connection?.disconnect()
        }
    }
    
    /**
     * Measure: warmup 32KB, measure 256KB, stall timeout 1500ms
     */
    private fun measure(host: String, connection: HttpURLConnection, input: InputStream): EdgeProbeResult {
        val buffer = ByteArray(8192)
        var totalRead = 0L
        var warmupDone = false
        var warmupBytes = 0L
        var measureStart = 0L
        // The deadline is checked only between reads, so a single blocked read can run past it by
        // up to the current read timeout.
        val globalStart = System.currentTimeMillis()
        // Hard timeout: warmup must end within 5 s; the measurement then gets as long as 256 KB
        // takes at the YELLOW threshold, past which it could only rate RED
        var deadline = globalStart + EDGE_TIMEOUT_MS
        
        while (true) {
            if (System.currentTimeMillis() > deadline) {
                return EdgeProbeResult(host, Rating.RED, 0, "Timeout")
            }
            
            // Read with timeout
            val bytesRead = try {
                // The read timeout here is EDGE_TIMEOUT_MS during warmup and STALL_MS once
                // measurement has started.
                input.read(buffer)
            } catch (e: SocketTimeoutException) {
                return EdgeProbeResult(host, Rating.RED, 0, "Stall/Timeout detected")
            }
            
            if (bytesRead == -1) {
                // A body shorter than warmup plus measurement (at least 288 KiB in total) cannot
                // produce a rating, so the host is RED.
                return EdgeProbeResult(host, Rating.RED, 0, "Stream ended early")
            }
            
            totalRead += bytesRead
            
            if (!warmupDone) {
                // Warmup ends on the read that crosses 32 KiB. Any overshoot is counted in
                // warmupBytes, so only bytes read after warmup are measured.
                if (totalRead >= WARMUP_BYTES) {
                    warmupDone = true
                    warmupBytes = totalRead
                    measureStart = System.currentTimeMillis()
                    // 262,144 × 1000 / 30,720 gives 8533 ms, the time 256 KiB takes at exactly 30
                    // KiB/s. A host that has not finished by then could only have rated RED.
                    deadline = measureStart + MEASURE_BYTES * 1000 / (YELLOW_THRESHOLD_KBPS * 1024)
                    // Reset read timeout for stall detection during measurement
                    connection.readTimeout = STALL_MS.toInt()
                }
            } else {
                val measuredBytes = totalRead - warmupBytes
                if (measuredBytes >= MEASURE_BYTES) {
                    val duration = System.currentTimeMillis() - measureStart
                    val seconds = duration / 1000.0
                    // The minimum of one millisecond avoids dividing by zero. For example, 256 KiB
                    // in 2000 ms gives 128, rated GREEN, and 256 KiB in 5000 ms gives 51, rated
                    // YELLOW.
                    val kbps = ((measuredBytes / 1024.0) / maxOf(seconds, 0.001)).toInt()
                    
                    val rating = when {
                        kbps >= GREEN_THRESHOLD_KBPS -> Rating.GREEN
                        kbps >= YELLOW_THRESHOLD_KBPS -> Rating.YELLOW
                        else -> Rating.RED
                    }
                    return EdgeProbeResult(host, rating, kbps, null)
                }
            }
        }
    }
    
    /**
     * Downloads APK from the selected edge with progress callback
     */
    fun downloadApk(urlString: String, outputFile: File, progressCallback: (Int) -> Unit) {
        // Download only from the selected edge
        val targetHost = selectedHost ?: throw IOException("No edge selected")
        
        // Rewrite URL to use the selected host
        val originalUrl = URL(urlString)
        // Only the path and query of urlString are kept. Its scheme, host and port are replaced by
        // https, the selected host and the default port.
        val targetUrl = URL("https", targetHost, originalUrl.file)
        
        // The rebuilt URL always names the selected host, which comes from the allowlist.
        validateHost(targetUrl)
        
        Log.d("NetworkClient", "Downloading APK from $targetHost to ${outputFile.name}")
        
        val connection = targetUrl.openConnection() as HttpURLConnection
        val startTime = System.currentTimeMillis()
        
        try {
            connection.apply {
                instanceFollowRedirects = false
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = DOWNLOAD_TIMEOUT_MS
                requestMethod = "GET"
            }
            
            connection.connect()
            
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} downloading APK")
            }
            
            val totalSize = connection.contentLength
            // HttpURLConnection reports -1 when the length is absent or does not fit in an Int, so
            // a download of unknown size is refused.
            if (totalSize <= 0) {
                throw IOException("Missing Content-Length header")
            }
            if (totalSize > MAX_FILE_SIZE) {
                throw IOException("File too large: $totalSize bytes")
            }
            
            Log.d("NetworkClient", "APK download started: size=$totalSize bytes")
            
            var downloaded = 0L
            var lastProgress = -1
            
            // If the copy fails partway, outputFile is left holding the bytes written so far, and
            // nothing in this method deletes it.
            connection.inputStream.use { input ->
                FileOutputStream(outputFile).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead
                        
                        // Report progress
                        if (totalSize > 0) {
                            // Progress is an integer percentage computed in Long arithmetic. For
                            // example, 1,500,000 of 3,000,000 bytes gives 50.
                            val progress = ((downloaded * 100) / totalSize).toInt()
                            // The callback fires only when the whole percentage changes, so a
                            // large file does not trigger a call per buffer.
                            if (progress != lastProgress) {
                                progressCallback(progress)
                                lastProgress = progress
                            }
                        }
                    }
                }
            }
            
            val duration = System.currentTimeMillis() - startTime
            // This speed is used only for the log line below. It is computed from the file's
            // length on disk after the streams are closed.
            val speedKbps = ((outputFile.length() / 1024.0) / (duration / 1000.0)).toInt()
            Log.d("NetworkClient", "APK download completed: ${outputFile.length()} bytes in ${duration}ms ($speedKbps KB/s)")
            
        } finally {
            connection.disconnect()
        }
    }
    
    /**
     * Validates that the host is in the allowed list
     */
    private fun validateHost(url: URL) {
        // EDGE_HOSTS was lowercased when it was built, so lowercasing here makes the match
        // case-insensitive. The port is not checked.
        val host = url.host.lowercase()
        if (host !in EDGE_HOSTS) {
            throw IOException("Host not allowed: ${url.host}")
        }
    }
    
    /**
     * Allows manually clearing the selection to force re-probe
     */
    fun clearSelection() {
        // After this call, fetchManifest and downloadApk throw until runProbes selects a host
        // again.
        selectedHost = null
    }

    // Probe result holder
    data class EdgeProbeResult(val host: String, val rating: Rating, val kbps: Int, val error: String?)

    /**
     * This is the rating assigned by measure from the measured speed, or RED for any failure.
     */
    enum class Rating {
        GREEN,
        YELLOW,
        RED
    }
}

/*
 * runningBenchmark lets only one session measure at a time. Each run times three passes over a 1
 * MiB block repeated 64 times: writing and syncing a temp file, reading it back, and hashing with
 * SHA-256. The rates and a timestamp replace the previous profile file.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper

/**
 * Measures the disk under the temp folder (write and read) and the CPU (SHA-256), in MB/s, and
 * writes the results as one JSON line to olaplogs/profile/benchmark.profile.
 */
class BenchmarkCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String
        get() = "{\"type\":\"benchmark.v1\"}"

    override val action: String
        get() = "olap:benchmark"

    override val cmdName: String
        get() = "HttpBenchmarkCommandExecutor"

    override fun executeCore(): String {
        synchronized(Companion) {
            // A second caller gets an empty string at once instead of waiting; the check and the
            // claim happen under one lock, so two sessions cannot both start.
            if (runningBenchmark >= 0) return ""
            runningBenchmark = olapAgency.session.id
        }
        try {
            val result = LinkedHashMap<String, Any>()
            result["time"] = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            val block = ByteArray(1024 * 1024) { it.toByte() }
            val file = File(currentServer.tempFolderPath, "benchmark.tmp")
            try {
                result["diskWriteMBps"] = speed {
                    file.outputStream().use { out ->
                        repeat(SIZE_MB) { out.write(block) }
                        // Syncing forces the data out to the disk, so the write time does not stop
                        // at the page cache.
                        out.fd.sync()
                    }
                }
                // Reads into the same buffer until end of file; the finally deletes the file even
                // if a pass throws.
                result["diskReadMBps"] = speed { file.inputStream().use { input -> while (input.read(block) >= 0) { } } }
            } finally {
                file.delete()
            }
            val digest = MessageDigest.getInstance("SHA-256")
            result["cpuSha256MBps"] = speed { repeat(SIZE_MB) { digest.update(block) } }
            val profile = File(currentServer.rootPath, "olaplogs/profile/benchmark.profile")
            profile.parentFile.mkdirs()
            profile.writeText(JsonHelper.mapper.writeValueAsString(result))
        } finally {
            // Cleared in finally, so a failed run does not block later benchmarks.
            runningBenchmark = -1
        }
        return rtnValue
    }

    private fun speed(block: () -> Unit): Long {
        val start = System.nanoTime()
        block()
        val ms = (System.nanoTime() - start) / 1_000_000
        // Example: 64 MB in 500 ms gives 64*1000/500 = 128 MB/s; a pass under 1 ms counts as 1 ms,
        // giving 64000.
        return SIZE_MB * 1000L / maxOf(ms, 1L)
    }

    companion object {
        private const val SIZE_MB = 64

        /**
         * The id of the session running the benchmark, -1 when none runs.
         */
        @Volatile
        var runningBenchmark: Long = -1
    }
}

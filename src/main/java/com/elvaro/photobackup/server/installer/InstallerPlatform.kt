/*
 * Installs and controls a local photo backup server process on macOS, Linux and Windows. The
 * constructor detects the platform and resolves the install directory once, and the jar, config
 * and log files hang off it. The launchd, systemd and Startup-folder paths are open getters,
 * recomputed on each access so subclasses can redirect them. startServer tries the platform's
 * service mechanism first and falls back to running the jar with Java directly. stopServer stops
 * the service, then kills anything still listening on port 8080. pollHealthCheck, readServerLog
 * and getLanIpAddress report on the running server.
 */
package com.elvaro.photobackup.server.installer

import java.io.File
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URI
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Cross-platform installer engine.
 */
open class InstallerPlatform(
    val platformType: PlatformType = detectPlatform(),
    val customInstallDir: File? = null
) {
    /**
     * Both become an empty string when the property is absent; userHome feeds most default paths
     * below, and userName is one of the two root checks in isRootUser.
     */
    val userHome = System.getProperty("user.home") ?: ""
    val userName = System.getProperty("user.name") ?: ""

    // Paths
    val installDir: File = customInstallDir ?: when (platformType) {
        PlatformType.MACOS -> File(userHome, "Applications/FamilyPhotoBackup")
        // Linux uses /opt/fotoloka when running as root or when it (or, if missing, its parent) is
        // writable; otherwise it uses the same per-user folder as macOS. A constructor-supplied
        // directory overrides every platform choice.
        PlatformType.LINUX -> {
            val rootDir = File("/opt/fotoloka")
            if (isRootUser() || canWriteDir(rootDir)) {
                rootDir
            } else {
                File(userHome, "Applications/FamilyPhotoBackup")
            }
        }
        PlatformType.WINDOWS -> {
            val appData = System.getenv("APPDATA") ?: userHome
            File(appData, "FamilyPhotoBackup")
        }
    }

    val defaultStorageRoot = if (platformType == PlatformType.WINDOWS) {
        "$userHome\\Pictures\\FamilyPhotoBackup"
    } else {
        "$userHome/Pictures/FamilyPhotoBackup"
    }

    /**
     * These files always sit directly in installDir, so a custom directory moves them too.
     */
    val installedJarFile = File(installDir, "photo-backup-server-all.jar")
    val configFile = File(installDir, "photobackup.properties")
    val exampleConfigFile = File(installDir, "photobackup.properties.example")

    // Log files
    val logFile = when (platformType) {
        // On macOS the log goes to the user's Library/Logs folder; Linux and Windows keep it
        // inside installDir.
        PlatformType.MACOS -> File(userHome, "Library/Logs/FamilyPhotoBackup.log")
        PlatformType.LINUX -> File(installDir, "server_log.log")
        PlatformType.WINDOWS -> File(installDir, "server_log.log")
    }

    // macOS launchd paths
    open val macLaunchAgentDir: File
        get() = File(userHome, "Library/LaunchAgents")
    open val macPlistFile: File
        get() = File(macLaunchAgentDir, "com.elvaro.photobackup.plist")

    // Linux systemd paths
    open val linuxServiceFile: File
        get() = File("/etc/systemd/system/fotoloka.service")

    // Windows startup paths
    open val windowsStartupDir: File
        get() = File(
            System.getenv("APPDATA") ?: userHome,
            "Microsoft/Windows/Start Menu/Programs/Startup"
        )
    open val windowsStartupBat: File
        get() = File(windowsStartupDir, "FamilyPhotoBackup.bat")
    open val windowsStartupVbs: File
        get() = File(windowsStartupDir, "FamilyPhotoBackup.vbs")

    companion object {
        // Substring tests on the lowercased os.name are checked in order, "mac" first; anything
        // matching neither, including a missing name, is treated as Linux.
        fun detectPlatform(): PlatformType {
            val os = (System.getProperty("os.name") ?: "").lowercase()
            return when {
                os.contains("mac") -> PlatformType.MACOS
                os.contains("win") -> PlatformType.WINDOWS
                else -> PlatformType.LINUX
            }
        }

        // Returns the exit code, or -1 if the command can't start. It also returns -1 when the
        // command is still running after 10 seconds, because exitValue then throws; the process is
        // not destroyed.
        fun runShellCommand(command: List<String>): Int {
            return try {
                val proc = ProcessBuilder(command).start()
                proc.waitFor(10, TimeUnit.SECONDS)
                proc.exitValue()
            } catch (e: Throwable) {
                -1
            }
        }

        // Returns all of standard output, or an empty string on any failure. readText blocks until
        // the command closes its output, and the exit code is not checked.
        fun runShellCommandWithOutput(command: List<String>): String {
            return try {
                val proc = ProcessBuilder(command).start()
                val output = proc.inputStream.bufferedReader().use { it.readText() }
                proc.waitFor(10, TimeUnit.SECONDS)
                output
            } catch (e: Throwable) {
                ""
            }
        }
    }

    /**
     * An existing jar or config file counts on its own. With a custom directory the service files
     * are skipped, since none of their paths depend on installDir.
     */
    fun isAlreadyInstalled(): Boolean {
        // If we have a stored custom installDir or existing fixed paths
        if (installedJarFile.exists() || configFile.exists()) return true
        if (customInstallDir != null) return false

        return when (platformType) {
            PlatformType.MACOS -> macPlistFile.exists()
            PlatformType.LINUX -> linuxServiceFile.exists()
            PlatformType.WINDOWS -> windowsStartupVbs.exists() || windowsStartupBat.exists()
        }
    }

    /**
     * Each stop command's result is ignored; on Linux, systemctl runs even if no unit file exists.
     */
    open fun stopServer() {
        when (platformType) {
            PlatformType.MACOS -> {
                if (macPlistFile.exists()) {
                    runShellCommand(listOf("launchctl", "unload", macPlistFile.absolutePath))
                }
            }
            PlatformType.LINUX -> {
                runShellCommand(listOf("systemctl", "stop", "fotoloka"))
            }
            PlatformType.WINDOWS -> {
                runShellCommand(listOf("taskkill", "/f", "/fi", "WINDOWTITLE eq FamilyPhotoBackup Server"))
            }
        }
        // Kill whatever process still listens on port 8080
        killListenersOnPort(8080)
        // Returns only after a one-second pause following the kills, so an immediate restart
        // begins after that delay.
        Thread.sleep(1000)
    }

    open fun startServer(): Boolean {
        return when (platformType) {
            PlatformType.MACOS -> {
                if (macPlistFile.exists()) {
                    // A nonzero launchctl exit falls through to launching the jar directly.
                    val result = runShellCommand(listOf("launchctl", "load", macPlistFile.absolutePath))
                    if (result == 0) return true
                }
                startBackgroundJavaProcess()
            }
            PlatformType.LINUX -> {
                // systemd is used only as root. The results of daemon-reload and enable are
                // ignored, and only the start exit code decides whether to fall back.
                if (linuxServiceFile.exists() && isRootUser()) {
                    runShellCommand(listOf("systemctl", "daemon-reload"))
                    runShellCommand(listOf("systemctl", "enable", "fotoloka"))
                    val result = runShellCommand(listOf("systemctl", "start", "fotoloka"))
                    if (result == 0) return true
                }
                startBackgroundJavaProcess()
            }
            PlatformType.WINDOWS -> {
                if (windowsStartupVbs.exists()) {
                    // These branches return true as soon as the launcher starts, without checking
                    // its exit. An exception from start propagates to the caller instead of
                    // falling back.
                    ProcessBuilder(listOf("wscript.exe", windowsStartupVbs.absolutePath))
                        .directory(installDir)
                        .start()
                    return true
                } else if (windowsStartupBat.exists()) {
                    ProcessBuilder(listOf("cmd.exe", "/c", "start", "\"\"", windowsStartupBat.absolutePath))
                        .directory(installDir)
                        .start()
                    return true
                }
                startBackgroundJavaProcess()
            }
        }
    }

    protected open fun startBackgroundJavaProcess(): Boolean {
        return try {
            val javaBin = findJavaExecutable(preferNoConsole = true)
            val logDest = logFile
            logDest.parentFile?.mkdirs()
            // The stderr log sits beside the main log, e.g. server_log.log gives
            // server_log-stderr.log and FamilyPhotoBackup.log gives FamilyPhotoBackup-stderr.log.
            // Standard output only repeats what logback writes to LOG_FILE, so it is discarded.
            val errLog = File(logDest.parentFile, "${logDest.nameWithoutExtension}-stderr.log")

            // The jar runs with installDir as its working directory and LOG_FILE set to logFile.
            // The child is not waited on, so true means only that it started; any failure, such as
            // a missing Java binary, returns false.
            ProcessBuilder(
                listOf(
                    javaBin,
                    "-DLOG_FILE=${logDest.absolutePath}",
                    "-Djava.net.preferIPv4Stack=true",
                    "-jar",
                    installedJarFile.absolutePath
                )
            )
                .directory(installDir)
                .redirectError(ProcessBuilder.Redirect.appendTo(errLog))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * The default 18 gives endTime = start + 18000 ms. Each attempt can take 1.2 s to connect plus
     * 1.2 s to read, followed by the 1 s sleep, so a last attempt begun just before the deadline
     * can end after it.
     */
    open fun pollHealthCheck(timeoutSeconds: Int = 18): Boolean {
        val startTime = System.currentTimeMillis()
        val endTime = startTime + TimeUnit.SECONDS.toMillis(timeoutSeconds.toLong())
        val healthUrl = URI("http://127.0.0.1:8080/api/v2").toURL()

        while (System.currentTimeMillis() < endTime) {
            var conn: HttpURLConnection? = null
            try {
                conn = healthUrl.openConnection() as HttpURLConnection
                conn.connectTimeout = 1200
                conn.readTimeout = 1200
                conn.requestMethod = "GET"

                val code = conn.responseCode
                if (code == 200) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // A 200 reply counts only if its body contains the exact compact fragment
                    // "status":"online" or the text serverId; any other body keeps polling.
                    if (response.contains("\"status\":\"online\"") || response.contains("serverId")) {
                        return true
                    }
                }
            } catch (e: Exception) {
                // Connection refused, server is still starting
            } finally {
                // Releases the connection, so a reply whose body is left unread (any non-200) does
                // not keep its socket open.
                conn?.disconnect()
            }
            Thread.sleep(1000)
        }
        return false
    }

    /**
     * Loads the whole log and keeps its last maxLines lines. An empty file or a read error falls
     * through to the journal on Linux, or to the placeholder message.
     */
    fun readServerLog(maxLines: Int = 100): String {
        val lines = mutableListOf<String>()
        if (logFile.exists() && logFile.length() > 0) {
            try {
                lines.addAll(logFile.useLines { it.toList().takeLast(maxLines) })
            } catch (e: Throwable) {
                // Ignore reading errors
            }
            if (lines.isNotEmpty()) return lines.joinToString("\n")
        }

        // Check system logs on some platforms if application log file is empty
        if (platformType == PlatformType.LINUX) {
            // A failing or missing journalctl yields an empty string, which leads to the
            // placeholder.
            val journal = runShellCommandWithOutput(listOf("journalctl", "-u", "fotoloka", "-n", maxLines.toString(), "--no-pager"))
            if (journal.isNotBlank()) return journal
        }

        return "No log output recorded yet in: ${logFile.absolutePath}"
    }

    /**
     * Returns the first non-127 IPv4 address on an up, non-loopback interface, in the system's
     * enumeration order, so with several adapters the result depends on that order. If there is
     * none, or any error occurs, the result is "localhost".
     */
    fun getLanIpAddress(): String {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            val interfaceList = Collections.list(interfaces)
            interfaceList.asSequence()
                .filter { !it.isLoopback && it.isUp }
                .flatMap { Collections.list(it.inetAddresses).asSequence() }
                .filterIsInstance<Inet4Address>()
                .map { it.hostAddress }
                .firstOrNull { !it.startsWith("127.") } ?: "localhost"
        } catch (e: Throwable) {
            "localhost"
        }
    }

    /**
     * Prefers the binary of the running JVM. If it is missing, the bare name is resolved through
     * PATH when the process starts.
     */
    private fun findJavaExecutable(preferNoConsole: Boolean = false): String {
        val currentJavaHome = System.getProperty("java.home")
        if (!currentJavaHome.isNullOrBlank()) {
            val exeName = if (platformType == PlatformType.WINDOWS) {
                if (preferNoConsole) "bin/javaw.exe" else "bin/java.exe"
            } else {
                "bin/java"
            }
            val bin = File(currentJavaHome, exeName)
            if (bin.exists()) return bin.absolutePath
        }
        return if (platformType == PlatformType.WINDOWS && preferNoConsole) {
            "javaw" // Fallback for launching in background
        } else {
            "java" // Fallback to system path
        }
    }

    private fun isRootUser(): Boolean {
        if (platformType == PlatformType.WINDOWS) return false
        // Windows never counts as root here.
        return System.getenv("USER") == "root" || userName == "root"
    }

    private fun canWriteDir(dir: File): Boolean {
        // A missing directory is judged by whether its parent is writable; a missing parent gives
        // false.
        return if (dir.exists()) dir.canWrite() else dir.parentFile?.canWrite() ?: false
    }

    private fun killListenersOnPort(port: Int) {
        // Errors are swallowed, so stopServer continues even when netstat, lsof or kill is
        // unavailable.
        try {
            if (platformType == PlatformType.WINDOWS) {
                // findstr matches the text anywhere in a row, so :80801 or a remote :8080 also
                // match; the field check below narrows these.
                val output = runShellCommandWithOutput(listOf("cmd.exe", "/c", "netstat -ano | findstr :$port"))
                for (line in output.lines()) {
                    // netstat -ano ends each row with the owning PID. Rows whose last field isn't
                    // a number are skipped, and so are rows whose local address (second field) is
                    // not on the port, such as clients connected to it.
                    val fields = line.trim().split(Regex("\\s+"))
                    val pid = fields.lastOrNull()?.toIntOrNull()
                    if (pid != null && pid > 0 && fields.getOrNull(1)?.endsWith(":$port") == true) {
                        runShellCommand(listOf("taskkill", "/f", "/pid", pid.toString()))
                    }
                }
            } else {
                // Only the process listening on the port, not those connected to it.
                val pidOut = runShellCommandWithOutput(listOf("lsof", "-t", "-iTCP:$port", "-sTCP:LISTEN"))
                // lsof -t prints one PID per line; non-numeric lines are dropped, and each PID
                // gets kill -9 with no graceful stop.
                val pids = pidOut.lines().mapNotNull { it.trim().toIntOrNull() }
                for (pid in pids) {
                    runShellCommand(listOf("kill", "-9", pid.toString()))
                }
            }
        } catch (e: Throwable) {}
    }
}

/*
 * Installs or updates the server from an unpacked bundle directory, using InstallerPlatform for
 * every OS-specific path and for process control. execute runs a fixed sequence: stop the server,
 * in UPDATE mode make .bak copies, copy the JAR and support files, write the config, set up
 * autostart for the current OS, start the server and poll its health. Each step reports a message
 * and a rising percent through onProgress. The result is an InstallResult carrying either the URLs
 * or the server log. Backups must run before copies and cleanups, because each backup slot and
 * each cleaned folder is overwritten or emptied later in the same run.
 */
package com.elvaro.photobackup.server.installer

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.text.Charsets

/**
 * Post-installation configurator and lifecycle management engine.
 */
class InstallerEngine(
    val platform: InstallerPlatform,
    val bundleDir: File
) {

    /**
     * Performs the entire installation flow.
     */
    fun execute(
        mode: InstallMode,
        config: InstallProperties,
        onProgress: (message: String, percent: Int) -> Unit = { _, _ -> }
    ): InstallResult {
        // 1. Stop current server instances
        onProgress("Stopping existing server...", 10)
        // The server is stopped first, so the installed JAR and config are replaced while no
        // instance is running from them.
        platform.stopServer()

        // 2. Prepare installation directories
        platform.installDir.mkdirs()

        // 3. Backup current files if UPDATE mode
        onProgress("Preparing file backups...", 25)
        // Each backup is a single name.bak slot beside the original. The config file is never
        // copied with a backup later, because saveToFile overwrites it directly, so this is its
        // only backup.
        if (mode == InstallMode.UPDATE) {
            backupFileIfExists(platform.installedJarFile)
            backupFileIfExists(platform.configFile)
            backupFileIfExists(platform.exampleConfigFile)
        }

        // 4. Copy executable JAR and scripts from Dist Bundle
        onProgress("Copying server files and scripts...", 45)
        // A missing JAR ends the run with a failure result. At this point the server is already
        // stopped and the backups are made, but no installed file has been replaced yet.
        val sourceJar = findSourceJar()
        if (sourceJar == null || !sourceJar.exists()) {
            return InstallResult(
                success = false,
                message = "Source JAR not found in bundle: ${bundleDir.absolutePath}",
                localUrl = "",
                networkUrl = "",
                logContent = "Missing photo-backup-server-all.jar in bundle root."
            )
        }

        // Passing mode lets an existing installed JAR be saved to .bak before it is overwritten.
        copyFileWithBakIfUpdate(sourceJar, platform.installedJarFile, mode)

        // The bundle root is checked before dist/. If neither location has the file, the example
        // config is simply not installed.
        val sourceExample = File(bundleDir, "photobackup.properties.example")
            .takeIf { it.exists() } ?: File(bundleDir, "dist/photobackup.properties.example")
        if (sourceExample.exists()) {
            copyFileWithBakIfUpdate(sourceExample, platform.exampleConfigFile, mode)
        }

        // Setup README and extraction utilities correctly
        val filesToCopy = listOf("extract_takeout_media.py", "README.txt")
        // These two files are looked up only in the bundle root, with no dist/ fallback, and any
        // that are missing are skipped without notice.
        for (fileName in filesToCopy) {
            val srcFile = File(bundleDir, fileName)
            if (srcFile.exists()) {
                val dstFile = File(platform.installDir, fileName)
                copyFileWithBakIfUpdate(srcFile, dstFile, mode)
            }
        }

        // 5. Write Validated Config
        onProgress("Writing configuration...", 60)
        // The config is written unconditionally, replacing any existing file. In UPDATE mode the
        // old content survives only in the .bak made in step 3.
        InstallProperties.saveToFile(config, platform.configFile)

        // 6. Platform Daemon/Autostart Configuration
        onProgress("Configuring platform service...", 75)
        // Autostart is configured before starting, so the service files are in place even if the
        // launch below fails.
        configurePlatformService(config, mode)

        // 7. Start Server!
        onProgress("Starting Fotoloka server...", 85)
        // A failed launch returns the server log content, so the caller can show why the process
        // did not come up.
        val started = platform.startServer()
        if (!started) {
            return InstallResult(
                success = false,
                message = "Failed to launch server process.",
                localUrl = "",
                networkUrl = "",
                logContent = platform.readServerLog(),
                configFile = platform.configFile,
                logFile = platform.logFile
            )
        }

        // 8. Health check polling!
        onProgress("Verifying server health at http://127.0.0.1:8080/api/v2...", 92)
        // The failure message below reports this argument of 20 as seconds of waiting.
        val isHealthy = platform.pollHealthCheck(20)
        return if (isHealthy) {
            // Both URLs use port 8080 and /app/. The network URL takes its host from the
            // platform's LAN address.
            InstallResult(
                success = true,
                message = "Fotoloka server is up and running successfully!",
                localUrl = "http://localhost:8080/app/",
                networkUrl = "http://${platform.getLanIpAddress()}:8080/app/",
                storageRoot = config.storageRoot,
                configFile = platform.configFile,
                logFile = platform.logFile
            )
        } else {
            InstallResult(
                success = false,
                message = "Server did not answer discovery endpoint within 20 seconds.",
                localUrl = "",
                networkUrl = "",
                logContent = platform.readServerLog(),
                configFile = platform.configFile,
                logFile = platform.logFile
            )
        }
    }

    /**
     * Searches in order: the exact JAR name in the bundle root, then the first -all.jar in
     * build/libs, then the exact name in the bundle's parent directory. Returns null when none
     * exists.
     */
    private fun findSourceJar(): File? {
        // 1. Try standard dir layout
        val bundledJar = File(bundleDir, "photo-backup-server-all.jar")
        if (bundledJar.exists()) return bundledJar

        // 2. Try scanning standard distribution paths
        val buildLibsFolder = File(bundleDir, "build/libs")
        if (buildLibsFolder.exists()) {
            val jars = buildLibsFolder.listFiles()?.filter { it.name.endsWith("-all.jar") }
            // If several -all.jar files exist, the one chosen depends on listFiles order, which
            // java.io.File does not define.
            if (jars?.isNotEmpty() == true) return jars.first()
        }

        // 3. Try the parent directory
        val parentJar = File(bundleDir.parentFile, "photo-backup-server-all.jar")
        if (parentJar.exists()) return parentJar

        return null
    }

    /**
     * Copies the file to name.bak in backupDir, or in the file's own directory when none is given.
     * For example, a config.properties file gives config.properties.bak. Missing paths and
     * directories are ignored. Copy errors are swallowed by runCatching, so a failed backup never
     * stops the install.
     */
    private fun backupFileIfExists(file: File, backupDir: File? = null) {
        if (!file.exists() || !file.isFile) return
        val destDir = backupDir ?: file.parentFile
        val baseBackupName = file.name + ".bak"
        val backupFile = File(destDir, baseBackupName)
        runCatching {
            destDir?.mkdirs()
            Files.copy(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Unlike the backup step, a failure here is not caught and propagates out of execute.
     */
    private fun copyFileWithBakIfUpdate(source: File, target: File, mode: InstallMode) {
        if (mode == InstallMode.UPDATE && target.exists()) {
            backupFileIfExists(target)
        }
        // The parent directory is created first so the copy does not fail on a fresh install
        // directory.
        target.parentFile?.mkdirs()
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun configurePlatformService(config: InstallProperties, mode: InstallMode) {
        when (platform.platformType) {
            PlatformType.MACOS -> configureMacLaunchAgent(config, mode)
            PlatformType.LINUX -> configureLinuxSystemd(mode)
            PlatformType.WINDOWS -> configureWindowsStartup(mode)
        }
    }

    /**
     * A storage root under /Volumes/ selects the external-drive template. For example,
     * /Volumes/Photos/backup uses the -external plist, while /Users/a/Photos uses the standard
     * one.
     */
    private fun configureMacLaunchAgent(config: InstallProperties, mode: InstallMode) {
        platform.macLaunchAgentDir.mkdirs()
        // Determine launch agent template based on storing path:
        val plistTemplateName = if (config.storageRoot.startsWith("/Volumes/")) {
            "com.elvaro.photobackup-external.plist"
        } else {
            "com.elvaro.photobackup.plist"
        }

        // If the template is in neither location, no plist is written, but uninstall.sh is still
        // copied below.
        val plistSrc = File(bundleDir, "macos/${plistTemplateName}").takeIf { it.exists() }
            ?: File(bundleDir, "dist/macos/${plistTemplateName}")

        if (plistSrc.exists()) {
            var templateContent = plistSrc.readText(Charsets.UTF_8)
            templateContent = templateContent.replace("{{USERNAME}}", platform.userName)
            // The root goes into XML text, so &, < and > are escaped.
            val xmlRoot = config.storageRoot.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // In the escaping above, & is replaced first so the & inside &lt; and &gt; is not
            // escaped again. For example, /Users/a&b becomes /Users/a&amp;b.
            templateContent = templateContent.replace("{{PHOTO_BACKUP_ROOT}}", xmlRoot)
            
            // Backup old plist if present before writing new one
            if (mode == InstallMode.UPDATE && platform.macPlistFile.exists()) {
                // The backup goes to installDir rather than next to the plist, because the cleanup
                // below deletes every "com.elvaro.photobackup*.bak" in the LaunchAgents directory
                // and would remove it.
                backupFileIfExists(platform.macPlistFile, platform.installDir)
            }

            // The plist is overwritten in place. The directory already exists because of the
            // mkdirs at the top of this method.
            platform.macPlistFile.writeText(templateContent, Charsets.UTF_8)

            // Clean up any old/obsolete backup plist files in LaunchAgents dir
            platform.macLaunchAgentDir.listFiles()?.forEach { file ->
                if (file.isFile && file.name.startsWith("com.elvaro.photobackup") && file.name.endsWith(".bak", ignoreCase = true)) {
                    // Delete failures are ignored, so a locked backup does not abort the install.
                    runCatching { file.delete() }
                }
            }
        }

        // Copy uninstall.sh
        val uninstallSh = File(bundleDir, "macos/uninstall.sh").takeIf { it.exists() }
            ?: File(bundleDir, "dist/macos/uninstall.sh")
        // The uninstall script is copied with a backup, like the other installed files.
        if (uninstallSh.exists()) {
            val dstUninstall = File(platform.installDir, "uninstall.sh")
            copyFileWithBakIfUpdate(uninstallSh, dstUninstall, mode)
            // Passing false for ownerOnly makes the script executable for all users, not just the
            // owner.
            dstUninstall.setExecutable(true, false)
        }
    }

    /**
     * Unlike the macOS path, both template locations are checked with takeIf, so serviceTemplate
     * is null when neither exists. Only the service file is written here; no service manager
     * command is run.
     */
    private fun configureLinuxSystemd(mode: InstallMode) {
        val serviceTemplate = File(bundleDir, "linux/fotoloka.service").takeIf { it.exists() }
            ?: File(bundleDir, "dist/linux/fotoloka.service").takeIf { it.exists() }

        // Only write the service file if its directory is writable
        val systemServiceFile = platform.linuxServiceFile
        // If the service directory is not writable for this process, the service setup is skipped
        // and only the uninstall script is installed.
        if (serviceTemplate != null && systemServiceFile.parentFile?.canWrite() == true) {
            var content = serviceTemplate.readText(Charsets.UTF_8)
            content = content.replace("{{USERNAME}}", platform.userName)
            // The placeholder becomes the bare command name java, not an absolute path.
            content = content.replace("{{JAVA}}", "java") // fallback standard java runtime
            content = content.replace("{{INSTALL_DIR}}", platform.installDir.absolutePath)

            if (mode == InstallMode.UPDATE && platform.linuxServiceFile.exists()) {
                // The backup goes to installDir, because the cleanup below deletes matching .bak
                // files in the service directory.
                backupFileIfExists(platform.linuxServiceFile, platform.installDir)
            }

            // A failed write is swallowed, and the cleanup below still runs.
            runCatching {
                systemServiceFile.writeText(content, Charsets.UTF_8)
            }

            // Clean up stale backup files in the system service directory
            systemServiceFile.parentFile?.listFiles()?.forEach { file ->
                if (file.isFile && file.name.startsWith("fotoloka") && file.name.endsWith(".bak", ignoreCase = true)) {
                    runCatching { file.delete() }
                }
            }
        }

        // Copy uninstall.sh
        val uninstallSh = File(bundleDir, "linux/uninstall.sh").takeIf { it.exists() }
            ?: File(bundleDir, "dist/linux/uninstall.sh")
        if (uninstallSh.exists()) {
            val dstUninstall = File(platform.installDir, "uninstall.sh")
            copyFileWithBakIfUpdate(uninstallSh, dstUninstall, mode)
            dstUninstall.setExecutable(true, false)
        }
    }

    /**
     * Windows autostart uses a VBS script placed in the user's Startup folder.
     */
    private fun configureWindowsStartup(mode: InstallMode) {
        // Copy run-server.bat to the install directory
        val runServerBatSrc = File(bundleDir, "windows/run-server.bat").takeIf { it.exists() }
            ?: File(bundleDir, "dist/windows/run-server.bat")
        // run-server.bat is installed only if the bundle provides it.
        if (runServerBatSrc.exists()) {
            val dstRunServerBat = File(platform.installDir, "run-server.bat")
            copyFileWithBakIfUpdate(runServerBatSrc, dstRunServerBat, mode)
        }

        // Ensure standard Windows Startup directory exists
        val startupDir = platform.windowsStartupDir
        // The Startup folder is created here, so the early return in cleanWindowsStartupDirectory
        // does not trigger in this flow.
        startupDir.mkdirs()

        // Handle update backups before cleaning startup dir
        if (mode == InstallMode.UPDATE) {
            // Both backups must be made before cleanWindowsStartupDirectory deletes the old .bat.
            // They go to installDir so that cleanup's .bak deletion does not remove them.
            if (platform.windowsStartupVbs.exists()) {
                backupFileIfExists(platform.windowsStartupVbs, platform.installDir)
            }
            if (platform.windowsStartupBat.exists()) {
                backupFileIfExists(platform.windowsStartupBat, platform.installDir)
            }
        }

        // Remove the old older FamilyPhotoBackup.bat startup file if present, and clean .bak files
        cleanWindowsStartupDirectory()

        // Copy FamilyPhotoBackup.vbs to Windows Startup folder
        val vbsSrc = File(bundleDir, "windows/FamilyPhotoBackup.vbs").takeIf { it.exists() }
            ?: File(bundleDir, "dist/windows/FamilyPhotoBackup.vbs")
        
        if (vbsSrc.exists()) {
            // This is a direct overwrite without copyFileWithBakIfUpdate, since the previous VBS
            // was already backed up above.
            Files.copy(vbsSrc.toPath(), platform.windowsStartupVbs.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } else {
            // Fallback default VBS contents if file missing from bundle
            val defaultVbs = "Set WshShell = CreateObject(\"WScript.Shell\")\r\n" +
                "WshShell.CurrentDirectory = WshShell.ExpandEnvironmentStrings(\"%APPDATA%\\FamilyPhotoBackup\")\r\n" +
                "WshShell.Run \"javaw -DLOG_FILE=\"\"\" & WshShell.ExpandEnvironmentStrings(\"%APPDATA%\\FamilyPhotoBackup\\server_log.log\") & \"\"\" -jar photo-backup-server-all.jar\", 0, False\r\n"
            // The fallback script runs javaw with window style 0, which hides the window, and with
            // False, so it does not wait for the process. The log file path points under
            // %APPDATA%\FamilyPhotoBackup.
            platform.windowsStartupVbs.writeText(defaultVbs, Charsets.UTF_8)
        }

        // Copy uninstall.bat
        val uninstallBat = File(bundleDir, "windows/uninstall.bat").takeIf { it.exists() }
            ?: File(bundleDir, "dist/windows/uninstall.bat")
        // Unlike the shell scripts, uninstall.bat gets no executable flag, because Windows does
        // not use one.
        if (uninstallBat.exists()) {
            val dstUninstall = File(platform.installDir, "uninstall.bat")
            copyFileWithBakIfUpdate(uninstallBat, dstUninstall, mode)
        }
    }

    /**
     * Remove the old older FamilyPhotoBackup.bat startup file and stale backup files (.bak)
     * from the Windows Startup directory.
     */
    private fun cleanWindowsStartupDirectory() {
        // If the folder is missing, there is nothing to remove.
        val startupDir = platform.windowsStartupDir
        if (!startupDir.exists()) return

        // 1. Remove older FamilyPhotoBackup.bat startup file if it exists
        val oldBatFile = platform.windowsStartupBat
        if (oldBatFile.exists()) {
            // A failed delete is ignored, so the install continues.
            runCatching { oldBatFile.delete() }
        }

        // 2. Clean up stale backup files in the startup folder
        startupDir.listFiles()?.forEach { file ->
            if (file.isFile) {
                val name = file.name
                // Matching ignores case and requires both a known prefix and a .bak ending. For
                // example, run-server.bat.bak and FamilyPhotoBackup.vbs.BAK are deleted, but
                // notes.bak is kept.
                val isOurBackup = name.endsWith(".bak", ignoreCase = true) && (
                        name.startsWith("FamilyPhotoBackup", ignoreCase = true) ||
                        name.startsWith("run-server", ignoreCase = true) ||
                        name.startsWith("photo-backup", ignoreCase = true)
                )
                // The old .bat is matched by name regardless of case, which catches casing
                // variants the exact path check above may miss.
                val isOurOldBat = name.equals("FamilyPhotoBackup.bat", ignoreCase = true)

                if (isOurBackup || isOurOldBat) {
                    runCatching { file.delete() }
                }
            }
        }
    }
}

/*
 * Runs the install or update wizard on a text console. If an installation is detected, it first
 * asks whether to update or reinstall. It then reads five settings from standard input, each
 * falling back to its current value, and builds a new InstallProperties. That object and the
 * chosen mode go to InstallerEngine, whose progress and result are printed. Every answer comes
 * from one Scanner, line by line, in the order the prompts appear, and choosing Exit or declining
 * a storage change returns before the engine runs.
 */
package com.elvaro.photobackup.server.installer

import java.io.File
import java.util.Scanner

/**
 * Textový prevádzkový sprievodca inštalácie pre systémy bez grafického prostredia (headless / CLI).
 */
class InstallWizardCli(
    val platform: InstallerPlatform,
    val bundleDir: File
) {
    /**
     * A single Scanner serves every prompt; nextLine throws NoSuchElementException once standard
     * input has no more lines, so the wizard needs one input line per prompt.
     */
    private val scanner = Scanner(System.`in`)

    fun run() {
        println("==================================================================")
        println("          Fotoloka Server - Update & Install Wizard")
        println("==================================================================")
        println()

        // 1. Kontrola existujúceho stavu
        val isInstalled = platform.isAlreadyInstalled()
        // Fresh install is the starting mode, so when no installation is detected the menu is
        // skipped and no mode question is asked.
        var installMode = InstallMode.FRESH_INSTALL

        if (isInstalled) {
            println("[INFO] Existing Fotoloka server detected at:")
            println("       ${platform.installDir.absolutePath}")
            println()
            println("Please select an option:")
            println("  1) Update existing installation (preserve configuration)")
            println("  2) Fresh installation (reset to default configuration)")
            println("  3) Exit")
            print("Enter choice [1-3] (default: 1): ")
            val choice = scanner.nextLine().trim()

            // Any answer other than "2" or "3", including an empty line or a mistyped value,
            // selects UPDATE, so pressing ENTER keeps the existing configuration.
            installMode = when (choice) {
                "2" -> InstallMode.FRESH_INSTALL
                "3" -> {
                    println("Exiting installer.")
                    return
                }
                else -> InstallMode.UPDATE
            }
        } else {
            println("Welcome! Starting fresh Fotoloka server installation.")
        }
        println()

        // 2. Konfiguračný dialóg s explanáciou parametrov
        val initialProps = if (installMode == InstallMode.UPDATE) {
            // In update mode every "Current" value shown below comes from the existing config
            // file, with the platform's default storage root also passed to loadFromFile.
            InstallProperties.loadFromFile(platform.configFile, platform.defaultStorageRoot)
        } else {
            // In fresh mode only storageRoot is set explicitly and every other setting starts from
            // the InstallProperties defaults.
            InstallProperties(storageRoot = platform.defaultStorageRoot)
        }

        println("------------------------------------------------------------------")
        println("Server Configuration Settings")
        println("------------------------------------------------------------------")
        println()

        // [1/5] Priečinok pre fotografie (storage.root)
        val docStorage = InstallProperties.PROPERTY_DOCS.first { it.key == "storage.root" }
        println("[1/5] ${docStorage.label}")
        println("      ${docStorage.explanation}")
        println("      Current: ${initialProps.storageRoot}")
        print("      Enter storage folder (press ENTER to keep current): ")
        val storageInput = scanner.nextLine().trim()
        // Input is trimmed, so a whitespace-only answer keeps the current root; any other text is
        // used as typed.
        val finalStorageRoot = if (storageInput.isNotBlank()) storageInput else initialProps.storageRoot
        
        // The warning only applies to updates with a previous non-blank root; canonical paths are
        // compared, so a relative path and an absolute path to the same folder do not trigger it. A
        // path whose canonicalPath throws IOException because it cannot be resolved is compared as
        // written.
        if (installMode == InstallMode.UPDATE && initialProps.storageRoot.isNotBlank()) {
            val newPath = runCatching { File(finalStorageRoot).canonicalPath }.getOrDefault(finalStorageRoot)
            val oldPath = runCatching { File(initialProps.storageRoot).canonicalPath }.getOrDefault(initialProps.storageRoot)
            if (newPath != oldPath) {
                println()
                println("******************************************************************")
                println("[WARNING] Photo Storage Location Changed!")
                println("Original: ${initialProps.storageRoot}")
                println("New:      $finalStorageRoot")
                println()
                println("Existing photos in the original folder will NO LONGER be served")
                println("unless you manually move them to the new folder!")
                println("******************************************************************")
                print("Do you wish to proceed with this storage change? (y/N): ")
                val confirmStorage = scanner.nextLine().trim().lowercase()
                // Only "y" or "yes", in any letter case, continue; an empty answer cancels, which
                // matches the N default in the prompt.
                if (confirmStorage != "y" && confirmStorage != "yes") {
                    println("Installation cancelled by user.")
                    return
                }
            }
        }
        println()

        // [2/5] Heslo servera (server.password)
        val docPass = InstallProperties.PROPERTY_DOCS.first { it.key == "server.password" }
        println("[2/5] ${docPass.label}")
        println("      ${docPass.explanation}")
        // The stored password is never printed, only whether one is set.
        println("      Current: ${if (initialProps.serverPassword.isBlank()) "None" else "********"}")
        print("      Enter password (or press ENTER to keep current): ")
        val passInput = scanner.nextLine().trim()
        // Blank input keeps the current password, so this prompt cannot reset an existing password
        // to empty.
        val finalServerPass = if (passInput.isNotBlank()) passInput else initialProps.serverPassword
        println()

        // [3/5] TV mód styku (tv.enabled)
        val docTv = InstallProperties.PROPERTY_DOCS.first { it.key == "tv.enabled" }
        println("[3/5] ${docTv.label}")
        println("      ${docTv.explanation}")
        println("      Current: ${initialProps.tvEnabled}")
        print("      Enable TV viewer? (y/N, press ENTER to keep current): ")
        val tvInput = scanner.nextLine().trim().lowercase()
        // The recognised yes and no words set the flag; anything else, such as ENTER or "maybe",
        // keeps the current value.
        val finalTvEnabled = when (tvInput) {
            "y", "yes", "1", "true" -> true
            "n", "no", "0", "false" -> false
            else -> initialProps.tvEnabled
        }
        println()

        // [4/5] Povoliť trvalé mazanie (trash.hard_delete.enabled)
        val docHardDelete = InstallProperties.PROPERTY_DOCS.first { it.key == "trash.hard_delete.enabled" }
        println("[4/5] ${docHardDelete.label}")
        println("      ${docHardDelete.explanation}")
        println("      Current: ${initialProps.hardDeleteEnabled}")
        print("      Enable permanent delete from trash? (y/N, press ENTER to keep): ")
        val hardDeleteInput = scanner.nextLine().trim().lowercase()
        val finalHardDelete = when (hardDeleteInput) {
            "y", "yes", "1", "true" -> true
            "n", "no", "0", "false" -> false
            else -> initialProps.hardDeleteEnabled
        }
        println()

        // [5/5] Maximálna kapacita optimalizačnej pamäte (screen.cache.max_mb)
        val docCache = InstallProperties.PROPERTY_DOCS.first { it.key == "screen.cache.max_mb" }
        println("[5/5] ${docCache.label}")
        println("      ${docCache.explanation}")
        println("      Current: ${initialProps.screenCacheMaxMb} MB")
        print("      Enter cache quota in MB (press ENTER to keep current): ")
        val cacheInput = scanner.nextLine().trim()
        // Input that fails toLongOrNull, such as "abc" or "2.5", keeps the current quota, while a
        // parsable number such as "-10" is taken as entered.
        val finalScreenCache = cacheInput.toLongOrNull() ?: initialProps.screenCacheMaxMb
        println()

        // Only these five fields are set; any other constructor parameter of InstallProperties
        // takes its default value, even in update mode.
        val config = InstallProperties(
            storageRoot = finalStorageRoot,
            serverPassword = finalServerPass,
            tvEnabled = finalTvEnabled,
            hardDeleteEnabled = finalHardDelete,
            screenCacheMaxMb = finalScreenCache
        )

        println("------------------------------------------------------------------")
        println("Applying installation changes...")
        println("------------------------------------------------------------------")
        
        val engine = InstallerEngine(platform, bundleDir)
        // The callback prints one line per reported step, the progress number in brackets followed
        // by the title, for example "[40%]" then the step name.
        val result = engine.execute(installMode, config) { title, progress ->
            println("[$progress%] $title")
        }

        println()
        if (result.success) {
            println("==================================================================")
            println("✓ SUCCESS: ${result.message}")
            println("==================================================================")
            // A non-blank network URL is shown in preference to the local URL, which appears only
            // when networkUrl is blank.
            if (result.networkUrl.isNotBlank()) {
                println("  Network Web App:  ${result.networkUrl}")
            } else {
                println("  Local Web App:    ${result.localUrl}")
            }
            println("  Storage Root:     ${result.storageRoot}")
            // configFile and logFile are nullable, so the safe call inserts "null" into the line
            // when either is absent.
            println("  Config File:      ${result.configFile?.absolutePath}")
            println("  Log File:         ${result.logFile?.absolutePath}")
            println("==================================================================")
        } else {
            println("==================================================================")
            println("✕ ERROR: ${result.message}")
            println("==================================================================")
            println("Server log:")
            println("------------------------------------------------------------------")
            // On failure the captured server log is printed in full between separator lines.
            println(result.logContent)
            println("------------------------------------------------------------------")
        }
    }
}

package com.elvaro.photobackup.server.installer

import java.awt.GraphicsEnvironment
import java.io.File
import java.net.URLDecoder

/**
 * Main installer routing wrapper.
 * Runs CLI or GUI automatically based on command line arguments and environmental headless mode status.
 */
object InstallWizard {
    /**
     * Entry point for the Fotoloka server installer and updater.
     *
     * @param args Arguments list: --cli for explicit command-line execution, --no-gui to prevent GUI start,
     * --install-dir {dir} for custom target, --bundle-dir {dir} for asset locations.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        var installDir: File? = null
        var bundleDir: File? = null
        var forceCli = false

        var i = 0
        while (i < args.size) {
            when (args[i]) {
                "--cli", "--no-gui" -> forceCli = true
                "--install-dir" -> {
                    // A trailing --install-dir or --bundle-dir with no value is ignored; the extra
                    // increment skips the consumed value so it is never read as a flag.
                    if (i + 1 < args.size) {
                        installDir = File(args[i + 1])
                        i++
                    }
                }
                "--bundle-dir" -> {
                    if (i + 1 < args.size) {
                        bundleDir = File(args[i + 1])
                        i++
                    }
                }
            }
            i++
        }

        val finalBundleDir = bundleDir ?: resolveBundleDir()
        val platform = InstallerPlatform(customInstallDir = installDir)

        // A headless JVM always gets the CLI; --cli or --no-gui also forces it when a display is
        // available.
        val useCli = GraphicsEnvironment.isHeadless() || forceCli

        if (useCli) {
            InstallWizardCli(platform, finalBundleDir).run()
        } else {
            InstallWizardGui(platform, finalBundleDir).show()
        }
    }

    /**
     * Attempts to infer the location of the installation files (bundle folder containing JAR and templates).
     * If running from a JAR, checks the JAR's parent folder.
     * Inak použi aktuálny adresár alebo jeho podpriečinok dist.
     */
    private fun resolveBundleDir(): File {
        // Skúšame nájsť priečinok, z ktorého sa spustila táto inštalácia/apka (cez codeSource lokáciu JAR-ka)
        val jarParentDir = try {
            val codeSource = InstallWizard::class.java.protectionDomain?.codeSource
            if (codeSource != null && codeSource.location != null) {
                // The code source location is a URL path, so characters such as spaces arrive
                // percent-encoded (for example %20) and must be decoded before the path can match
                // a real file.
                val path = URLDecoder.decode(codeSource.location.path, "UTF-8")
                val jarFile = File(path)
                // Only a JAR file counts; when classes are loaded from a directory, as in an IDE
                // run, isFile is false and the search falls back to the current directory.
                if (jarFile.isFile) jarFile.parentFile else null
            } else null
        } catch (e: Throwable) {
            // Any failure while reading the code source is treated as an unknown location rather
            // than aborting the installer.
            null
        }

        if (jarParentDir != null) {
            // Hľadáme indikátory platného balíka: JAR súbor alebo sprievodne súbory
            val hasJar = File(jarParentDir, "photo-backup-server-all.jar").exists()
            val hasExample = File(jarParentDir, "photobackup.properties.example").exists()
            if (hasJar || hasExample) {
                return jarParentDir
            }
        }
        
        // Ak nebežíme zo single-JAR (napr. v IDE ako main funkcia), fallbackneme do aktuálneho adresára alebo "dist"
        val currentDir = File(".").absoluteFile
        if (File(currentDir, "photo-backup-server-all.jar").exists() ||
            File(currentDir, "photobackup.properties.example").exists()) {
            return currentDir
        }
        
        val distDir = File(currentDir, "dist")
        // Falls back to the current directory even when it holds no bundle markers.
        return if (distDir.exists()) distDir else currentDir
    }
}

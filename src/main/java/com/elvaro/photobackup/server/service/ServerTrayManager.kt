/*
 * Shows a system tray icon for the running server unless PHOTO_BACKUP_NO_TRAY is "true" or the
 * host is headless or lacks tray support. initialize builds a popup menu that opens the local web
 * app, the photo root folder and a log file if one is found, and stops the server through the
 * caller's onStop callback. activeTrayIcon holds the one installed icon, and remove clears it
 * before detaching, so the stop action and the shutdown hook detach it only once. Opening a URL or
 * a file tries java.awt.Desktop first, then an OS command chosen from os.name.
 */
package com.elvaro.photobackup.server.service

import java.awt.Color
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.util.Locale

import javax.imageio.ImageIO

import kotlin.system.exitProcess

import org.slf4j.LoggerFactory

/**
 * Manages installation of a system tray icon for the running backup server.
 * The tray icon provides:
 * - Server name and port display.
 * - Quick navigation buttons (Open Web Gallery, Open Photos Folder).
 * - Log viewing capability.
 * - A controlled, graceful "Stop Server" button.
 */
object ServerTrayManager {
    private val logger = LoggerFactory.getLogger(ServerTrayManager::class.java)
    /**
     * Volatile because remove may run on the shutdown-hook thread or after the stop action, not on
     * the thread that ran initialize.
     */
    @Volatile
    private var activeTrayIcon: TrayIcon? = null

    /**
     * Returns at once if an icon is already installed, so a second call adds no second icon or
     * hook. Setup errors are logged rather than thrown, so the server keeps running without a
     * tray.
     */
    fun initialize(rootDir: File, port: Int = 8080, onStop: () -> Unit) {
        if (activeTrayIcon != null) return

        // The property wins over the environment variable. When both are unset, the null value
        // compares unequal to "true" and the tray stays enabled.
        val disabledProp = System.getProperty("PHOTO_BACKUP_NO_TRAY")
            ?: System.getenv("PHOTO_BACKUP_NO_TRAY")
        if (disabledProp.equals("true", ignoreCase = true)) {
            logger.info("[Tray] System tray disabled via PHOTO_BACKUP_NO_TRAY.")
            return
        }

        try {
            if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
                logger.info("[Tray] System tray not supported or headless environment; skipping.")
                return
            }

            val tray = SystemTray.getSystemTray()
            val trayImage = loadTrayImage()

            val popup = PopupMenu()

            // 1. Status Indicator / Server Port Label
            val statusItem = MenuItem("Fotoloka Server (Port $port)")
            statusItem.isEnabled = false
            popup.add(statusItem)
            popup.addSeparator()

            // 2. Open Web Client
            val openWebItem = MenuItem("Open Web Gallery").apply {
                addActionListener { openBrowser("http://localhost:$port/app/") }
            }
            popup.add(openWebItem)

            // 3. Open Folder
            val openFolderItem = MenuItem("Open Photos Folder").apply {
                addActionListener { openFileOrDirectory(rootDir) }
            }
            popup.add(openFolderItem)

            // 4. View Log File
            val resolvedLogFile = resolveLogFile()
            if (resolvedLogFile != null && resolvedLogFile.exists()) {
                val viewLogItem = MenuItem("View Server Log").apply {
                    addActionListener { openFileOrDirectory(resolvedLogFile) }
                }
                popup.add(viewLogItem)
            }

            popup.addSeparator()

            // 5. Stop Server
            val stopItem = MenuItem("Stop Server").apply {
                addActionListener { stopServer(onStop) }
            }
            popup.add(stopItem)

            // Activating the icon itself, rather than a menu item, fires this listener and opens
            // the same gallery URL as the menu item.
            val trayIcon = TrayIcon(trayImage, "Fotoloka Backup Server (Port $port)", popup).apply {
                isImageAutoSize = true
                addActionListener { openBrowser("http://localhost:$port/app/") }
            }

            tray.add(trayIcon)
            activeTrayIcon = trayIcon
            logger.info("[Tray] System tray icon initialized successfully.")

            // Register cleanup hook to ensure tray icon is removed on runtime exit (e.g. Ctrl+C, service shutdown)
            Runtime.getRuntime().addShutdownHook(Thread({
                remove()
            }, "TrayCleanupHook"))
        } catch (e: Throwable) {
            logger.warn("[Tray] Could not initialize system tray: {}", e.message)
        }
    }

    /**
     * Setting the field to null before touching the tray makes every later call return early.
     * Removal errors are logged at debug level only.
     */
    fun remove() {
        val icon = activeTrayIcon ?: return
        activeTrayIcon = null
        try {
            if (!GraphicsEnvironment.isHeadless() && SystemTray.isSupported()) {
                SystemTray.getSystemTray().remove(icon)
                logger.info("[Tray] System tray icon removed.")
            }
        } catch (t: Throwable) {
            logger.debug("[Tray] Error removing tray icon: {}", t.message)
        }
    }

    private fun stopServer(onStop: () -> Unit) {
        logger.info("[Tray] Server stop requested from system tray...")
        remove() // Remove the tray icon immediately
        // onStop runs on its own thread so that the AWT event thread delivering the menu click is
        // not blocked.
        Thread({
            try {
                onStop()
            } catch (e: Exception) {
                logger.warn("[Tray] Error during server stop: {}", e.message)
            } finally {
                // This is in finally, so the process exits with status 0 even if onStop throws.
                // Exiting also runs the tray cleanup hook.
                exitProcess(0)
            }
        }, "TrayShutdownThread").start()
    }

    private fun openBrowser(url: String) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
                return
            }
        } catch (t: Throwable) {
            logger.warn("[Tray] Desktop.browse failed: {}", t.message)
        }
        // Fallback
        try {
            // The choice is a substring match on os.name: "win" picks cmd start, "mac" picks open,
            // and anything else, such as "linux", uses xdg-open.
            val osName = System.getProperty("os.name", "").lowercase(Locale.ROOT)
            if (osName.contains("win")) {
                ProcessBuilder("cmd.exe", "/c", "start", url).start()
            } else if (osName.contains("mac")) {
                ProcessBuilder("open", url).start()
            } else {
                ProcessBuilder("xdg-open", url).start()
            }
        } catch (t: Throwable) {
            logger.error("[Tray] Failed to open URL {}: {}", url, t.message)
        }
    }

    private fun openFileOrDirectory(target: File) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(target)
                return
            }
        } catch (t: Throwable) {
            logger.warn("[Tray] Desktop.open failed: {}", t.message)
        }
        // Fallback
        try {
            val osName = System.getProperty("os.name", "").lowercase(Locale.ROOT)
            if (osName.contains("win")) {
                ProcessBuilder("explorer.exe", target.absolutePath).start()
            } else if (osName.contains("mac")) {
                ProcessBuilder("open", target.absolutePath).start()
            } else {
                ProcessBuilder("xdg-open", target.absolutePath).start()
            }
        } catch (t: Throwable) {
            logger.error("[Tray] Failed to open file/folder {}: {}", target.absolutePath, t.message)
        }
    }

    /**
     * LOG_FILE (the property before the environment variable) is used only if that file exists.
     * Otherwise the first existing candidate wins, in this order: the APPDATA path, the
     * Library/Logs path under user.home, then the working directory. Returns null if none of them
     * exists.
     */
    private fun resolveLogFile(): File? {
        val logFilePath = System.getProperty("LOG_FILE")
            ?: System.getenv("LOG_FILE")
        if (!logFilePath.isNullOrBlank()) {
            val logFile = File(logFilePath)
            if (logFile.exists()) return logFile
        }
        val userHome = System.getProperty("user.home") ?: ""
        val appData = System.getenv("APPDATA")
        val candidates = listOfNotNull(
            if (!appData.isNullOrBlank()) File(appData, "FamilyPhotoBackup/server_log.log") else null,
            File(userHome, "Library/Logs/FamilyPhotoBackup.log"),
            File("server_log.log")
        )
        return candidates.firstOrNull { it.exists() }
    }

    /**
     * Either resource lookup may supply the PNG. A missing resource, ImageIO.read returning null,
     * or any thrown error all lead to the drawn fallback, so the result is never null.
     */
    internal fun loadTrayImage(): Image {
        try {
            val stream = ServerTrayManager::class.java.getResourceAsStream("/tray-icon.png")
                ?: Thread.currentThread().contextClassLoader.getResourceAsStream("tray-icon.png")
            if (stream != null) {
                stream.use {
                    val img = ImageIO.read(it)
                    if (img != null) return img
                }
            }
        } catch (t: Throwable) {
            logger.warn("[Tray] Could not load /tray-icon.png: {}", t.message)
        }
        return createFallbackImage()
    }

    /**
     * Draws on a transparent 32×32 canvas: a 28×28 rounded square inset 2 px, a white 12 px circle
     * at (10,10), and a 6 px circle at (13,13), all centred on (16,16).
     */
    internal fun createFallbackImage(): Image {
        val size = 32
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = Color(0x21, 0x96, 0xF3)
            g.fillRoundRect(2, 2, size - 4, size - 4, 8, 8)
            g.color = Color.WHITE
            g.fillOval(10, 10, 12, 12)
            g.color = Color(0x21, 0x96, 0xF3)
            g.fillOval(13, 13, 6, 6)
        } finally {
            g.dispose()
        }
        return img
    }
}

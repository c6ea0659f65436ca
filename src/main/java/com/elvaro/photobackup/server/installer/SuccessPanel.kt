/*
 * Builds the final installer screen from an InstallResult. It shows a green success banner, then
 * an HTML table of connection details, then a row with Open Web App and Finish buttons. The
 * network URL is preferred over the local URL, both in the table and for the browser button. The
 * config and log rows appear only when those files are non-null. Finish only invokes onFinish and
 * leaves any closing to the caller.
 */
package com.elvaro.photobackup.server.installer

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Desktop
import java.awt.FlowLayout
import java.awt.Font
import java.net.URI
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Success summary showing server's connection details upon launch.
 */
internal class SuccessPanel(
    val result: InstallResult,
    val onFinish: () -> Unit,
) : JPanel(BorderLayout()) {

    init {
        border = BorderFactory.createEmptyBorder(24, 28, 24, 28)

        val center = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
        }

        val successBanner = JPanel(BorderLayout()).apply {
            background = Color(230, 248, 238)
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color(160, 220, 190), 1),
                BorderFactory.createEmptyBorder(14, 16, 14, 16),
            )
            val bannerText = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                isOpaque = false
                add(JLabel("<html><font size='+1' color='#0d652d'><b>✓ Server Started Successfully!</b></font></html>"))
                add(Box.createVerticalStrut(4))
                add(JLabel("Fotoloka server is now running in the background and answering requests."))
            }
            add(bannerText, BorderLayout.CENTER)
        }
        center.add(successBanner)
        center.add(Box.createVerticalStrut(20))

        val infoHtml = StringBuilder()
        infoHtml.append("<html><table cellpadding='4' cellspacing='0'>")
        // A blank networkUrl, meaning empty or whitespace only, falls back to localUrl, so only
        // one address row ever appears.
        if (result.networkUrl.isNotBlank()) {
            infoHtml.append("<tr><td><b>Home Wi-Fi App:</b></td><td><a href='${result.networkUrl}'>${result.networkUrl}</a></td></tr>")
        } else {
            infoHtml.append("<tr><td><b>Local Web App:</b></td><td><a href='${result.localUrl}'>${result.localUrl}</a></td></tr>")
        }
        infoHtml.append("<tr><td><b>Photo Storage:</b></td><td><code>${result.storageRoot}</code></td></tr>")
        // A null configFile or logFile drops its row entirely, so the table holds between two and
        // four rows.
        if (result.configFile != null) {
            infoHtml.append("<tr><td><b>Configuration:</b></td><td><code>${result.configFile.absolutePath}</code></td></tr>")
        }
        if (result.logFile != null) {
            infoHtml.append("<tr><td><b>Server Logs:</b></td><td><code>${result.logFile.absolutePath}</code></td></tr>")
        }
        infoHtml.append("</table><br/>")
        infoHtml.append("<p>Install the mobile app on your Android phone to automatically sync photos on your Wi-Fi.</p></html>")
        // The whole summary is one JLabel: the anchors render as link-styled text but a JLabel
        // does not open them on click, which the button below does.
        center.add(JLabel(infoHtml.toString()))

        center.add(Box.createVerticalStrut(16))
        val openBrowserBtn = JButton("Open Web App in Browser").apply {
            font = font.deriveFont(Font.BOLD, 13f)
            addActionListener {
                // runCatching swallows any failure, such as a malformed URI or a browse error, so
                // the click silently does nothing instead of throwing on the event thread.
                runCatching {
                    // On platforms without Desktop support the button has no effect.
                    if (Desktop.isDesktopSupported()) {
                        // Uses the same network-over-local choice as the table, so the button
                        // opens the address the user sees.
                        val targetUrl = if (result.networkUrl.isNotBlank()) result.networkUrl else result.localUrl
                        Desktop.getDesktop().browse(URI(targetUrl))
                    }
                }
            }
        }
        val btnRow = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            isOpaque = false
            add(openBrowserBtn)
            // Finish just invokes onFinish; this panel does not close or hide itself.
            add(JButton("Finish").apply { addActionListener { onFinish() } })
        }
        center.add(btnRow)

        add(center, BorderLayout.CENTER)
    }
}

/*
 * Builds a Swing error screen from an InstallResult: a red banner with the result's message, a
 * read-only scrollable view of its log text, and a right-aligned row of buttons. The back and
 * close buttons only call the onRetry and onClose callbacks that the caller supplies. The log
 * button reads result.logFile when it is clicked, not when the panel is built, and opens it with
 * the desktop's default handler.
 */
package com.elvaro.photobackup.server.installer

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

/**
 * Panel shown when installation or service startup fails.
 *
 * Shows the error message and the server log, and lets the user go back to the
 * configuration, open the log file, or close the app.
 */
class ErrorPanel(
    val result: InstallResult,
    val onRetry: () -> Unit,
    val onClose: () -> Unit
) : JPanel(BorderLayout()) {

    init {
        border = BorderFactory.createEmptyBorder(20, 24, 20, 24)
        // Kept transparent so the outer panel's background shows through; it holds the banner at
        // the top, the log in the centre and the buttons at the bottom.
        val center = JPanel(BorderLayout()).apply { isOpaque = false }

        // Error banner
        val errorBanner = JPanel(BorderLayout()).apply {
            background = Color(253, 237, 237)
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color(240, 180, 180), 1),
                BorderFactory.createEmptyBorder(12, 14, 12, 14)
            )
            val textPanel = JPanel().apply {
                layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS)
                isOpaque = false
                add(JLabel("<html><font size='+1' color='#a8071a'><b>✕ Installation or Startup Failed</b></font></html>"))
                add(javax.swing.Box.createVerticalStrut(4))
                // The text starts with <html>, so JLabel renders it as HTML and the <br/> breaks
                // the line.
                add(JLabel("<html><b>Error:</b> ${result.message}<br/>The server did not respond at http://127.0.0.1:8080/api/v2. Review the server log below:</html>"))
            }
            add(textPanel, BorderLayout.CENTER)
        }
        center.add(errorBanner, BorderLayout.NORTH)

        // Log view
        val logTextArea = JTextArea().apply {
            isEditable = false
            font = Font(Font.MONOSPACED, Font.PLAIN, 12)
            // Empty or whitespace-only log text, for example "  \n", shows the placeholder instead
            // of a blank area.
            text = result.logContent.ifBlank { "No log recorded." }
            // Moving the caret to the start keeps the scroll view at the top of the log after the
            // text is set.
            caretPosition = 0
        }
        val logScroll = JScrollPane(logTextArea).apply {
            border = BorderFactory.createTitledBorder("Server Log Output")
            preferredSize = Dimension(580, 240)
        }
        center.add(logScroll, BorderLayout.CENTER)

        // Buttons
        val btnPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 10, 8)).apply { isOpaque = false }
        val retryBtn = JButton("Back to Configuration").apply {
            addActionListener { onRetry() }
        }
        val openLogBtn = JButton("View Log File").apply {
            addActionListener {
                // Any exception from the open call is swallowed. If the file is missing or desktop
                // support is unavailable, the click does nothing.
                runCatching {
                    val logFile = result.logFile?.takeIf { it.exists() }
                    if (logFile != null && Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().open(logFile)
                    }
                }
            }
        }
        val closeBtn = JButton("Close").apply {
            addActionListener { onClose() }
        }
        // With right-aligned FlowLayout, the add order gives this left-to-right order: View Log
        // File, Back to Configuration, Close.
        btnPanel.add(openLogBtn)
        btnPanel.add(retryBtn)
        btnPanel.add(closeBtn)
        center.add(btnPanel, BorderLayout.SOUTH)

        add(center, BorderLayout.CENTER)
    }
}

/*
 * Builds two parts of the installer wizard UI: a header strip with a bold title above a smaller
 * grey subtitle, and a folder picker that returns an absolute directory path or null. On macOS,
 * when the parent sits inside a Frame, the picker uses the native AWT dialog and switches a
 * JVM-wide property on only for the length of that call. In every other case it uses a Swing
 * chooser limited to directories. Both paths take their start location from the trimmed current
 * path, and both turn a selected file into its parent folder.
 */
package com.elvaro.photobackup.server.installer

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.FileDialog
import java.awt.Font
import java.awt.Frame
import java.io.File
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

internal fun createWizardHeader(title: String, subtitle: String): JPanel {
    val panel = JPanel(BorderLayout()).apply {
        background = Color(245, 247, 250)
        // The matte border draws a one-pixel divider along the bottom edge only, and the empty
        // border adds 16px of padding at top and bottom and 20px at the sides.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, Color(220, 224, 230)),
            BorderFactory.createEmptyBorder(16, 20, 16, 20),
        )
    }
    val titleLabel = JLabel(title).apply {
        font = font.deriveFont(Font.BOLD, 17f)
        foreground = Color(33, 37, 41)
    }
    val subtitleLabel = JLabel(subtitle).apply {
        font = font.deriveFont(Font.PLAIN, 12f)
        foreground = Color(108, 117, 125)
    }
    val textPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        // The text panel is transparent so the header's light background shows behind the labels.
        isOpaque = false
        add(titleLabel)
        add(Box.createVerticalStrut(4))
        add(subtitleLabel)
    }
    panel.add(textPanel, BorderLayout.CENTER)
    return panel
}

/**
 * Shows a folder picker and returns the chosen absolute path, or null if the user cancelled.
 *
 * - macOS: the AWT `FileDialog` with the `apple.awt.fileDialogForDirectories` hint, which opens the
 *   native folder picker.
 * - Elsewhere: a Swing `JFileChooser` limited to directories.
 */
internal fun chooseStorageDirectory(parent: Component, currentPath: String): String? {
    val owner = SwingUtilities.getWindowAncestor(parent)
    val isMac = System.getProperty("os.name", "").lowercase().contains("mac")

    // A null owner or a Dialog owner falls through to the JFileChooser path, because this
    // FileDialog constructor takes a Frame.
    if (isMac && owner is Frame) {
        // This is a global property, so the finally block switches it off again even if the dialog
        // throws, and later FileDialogs go back to picking files.
        System.setProperty("apple.awt.fileDialogForDirectories", "true")
        try {
            val dialog = FileDialog(owner, "Select Photo Storage Folder", FileDialog.LOAD)
            val start = File(currentPath.trim())
            // When the path names a file, the dialog opens in that file's folder; a path that does
            // not exist leaves the dialog at its default location.
            if (start.exists()) dialog.directory = if (start.isDirectory) start.absolutePath else start.parent
            dialog.isVisible = true
            val selectedName = dialog.file
            val selectedDir = dialog.directory
            // For example, directory "/data/" with file "Photos" returns "/data/Photos" when that
            // is a folder and "/data" when it is a file; when the user cancels, the result is
            // selectedDir, which may be null.
            return when {
                selectedName != null && selectedDir != null -> {
                    val chosen = File(selectedDir, selectedName)
                    if (chosen.isDirectory) chosen.absolutePath else chosen.parentFile?.absolutePath ?: selectedDir
                }
                selectedName != null -> {
                    val chosen = File(selectedName)
                    if (chosen.isDirectory) chosen.absolutePath else chosen.parentFile?.absolutePath ?: selectedName
                }
                else -> selectedDir
            }
        } finally {
            System.setProperty("apple.awt.fileDialogForDirectories", "false")
        }
    }

    val chooser = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        isAcceptAllFileFilterUsed = false
        dialogTitle = "Select Photo Storage Folder"
        val start = File(currentPath.trim())
        if (start.exists()) {
            currentDirectory = if (start.isDirectory) start else start.parentFile
            // The start folder is preselected only when it is a directory; for a file, the chooser
            // opens in the file's parent with nothing selected.
            selectedFile = if (start.isDirectory) start else null
        }
    }
    // When the parent has no window ancestor, the component itself serves as the dialog parent.
    return if (chooser.showOpenDialog(owner ?: parent) == JFileChooser.APPROVE_OPTION) {
        val selected = chooser.selectedFile ?: return null
        if (selected.isDirectory) selected.absolutePath else selected.parentFile?.absolutePath ?: selected.absolutePath
    } else {
        null
    }
}

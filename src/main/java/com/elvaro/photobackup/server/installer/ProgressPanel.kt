/*
 * Shows the current install step as a text label above a percentage progress bar, both centred
 * vertically. The bar starts at 10% reading "Starting..." until updateProgress is first called.
 * Each later call replaces the label text, the bar value and the bar's percent text together.
 */
package com.elvaro.photobackup.server.installer

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar

private const val PROGRESS_BAR_WIDTH = 400
private const val PROGRESS_BAR_HEIGHT = 24

/**
 * Initial bar value shown before any updateProgress call, on a 0–100 scale.
 */
private const val INSTALLATION_START_PROGRESS_PERCENT = 10

/**
 * Panel showing installation progress and the current step.
 */
internal class ProgressPanel : JPanel(BorderLayout()) {
    val progressBar = JProgressBar(0, 100).apply {
        isStringPainted = true
        value = INSTALLATION_START_PROGRESS_PERCENT
        string = "Starting..."
        preferredSize = Dimension(PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT)
    }

    val statusLabel = JLabel("Preparing installation...").apply {
        font = font.deriveFont(Font.PLAIN, 13f)
        setForeground(Color(60, 64, 67))
    }

    init {
        border = BorderFactory.createEmptyBorder(60, 40, 60, 40)
        val center = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            // Glue above and below the label and bar splits the free height evenly, which centres
            // them vertically.
            add(Box.createVerticalGlue())
            add(statusLabel)
            add(Box.createVerticalStrut(14))
            add(progressBar)
            add(Box.createVerticalGlue())
        }
        add(center, BorderLayout.CENTER)
    }

    /**
     * JProgressBar clamps the value to 0–100 but the caption uses the raw number, so a percent of
     * 150 shows a full bar labelled "150%".
     */
    fun updateProgress(stepName: String, percent: Int) {
        statusLabel.text = stepName
        progressBar.value = percent
        progressBar.string = "$percent%"
    }
}

/*
 * Builds the installer's first screen, and what it shows depends on isInstalled. With an existing
 * install, it shows a tinted box with the install path, then three mutually exclusive radio
 * buttons, each with a grey indented description. Without one, it shows only a welcome message and
 * no choices. getSelectedMode reads the radio state each time it is called, so the result reflects
 * whatever the user last clicked.
 */
package com.elvaro.photobackup.server.installer

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton

/**
 * UI panel for choosing installation mode.
 *
 * Displays an informative welcome message on fresh installations,
 * or update / fresh install / exit selections if Fotoloka is detected.
 *
 * @property isInstalled True if a previous server installation is present.
 * @property installDirPath The directory path of the existing installation.
 * @property onModeSelected Callback for the chosen mode.
 */
internal class ModeSelectionPanel(
    val isInstalled: Boolean,
    val installDirPath: String,
    val onModeSelected: (InstallMode) -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * Starts selected, so when an install exists, Update is the default choice until the user
     * picks another.
     */
    private val updateRadio = JRadioButton("Update existing installation (Recommended)", true)
    /**
     * Selected by default only when nothing is installed, and in that case the radios are never
     * added to the panel.
     */
    private val freshRadio = JRadioButton("Fresh installation (Reset configuration)", !isInstalled)
    private val exitRadio = JRadioButton("Exit installer", false)

    /**
     * Returns the selected [InstallMode] dynamically based on UI state.
     */
    fun getSelectedMode(): InstallMode =
        if (!isInstalled) {
            // With no install, the radios are ignored: updateRadio and freshRadio both start
            // selected and are never grouped, so this check must come before any radio test.
            InstallMode.FRESH_INSTALL
        } else if (updateRadio.isSelected) {
            InstallMode.UPDATE
        } else if (freshRadio.isSelected) {
            InstallMode.FRESH_INSTALL
        } else {
            // The ButtonGroup keeps exactly one of the three selected, so reaching here means
            // exitRadio is the selected one.
            InstallMode.EXIT
        }

    /**
     * This runs after the radio properties above are built, because Kotlin initialises members in
     * declaration order; moving this block above them would touch null buttons.
     */
    init {
        border = BorderFactory.createEmptyBorder(20, 24, 20, 24)

        val center = JPanel()
        center.layout = BoxLayout(center, BoxLayout.Y_AXIS)

        if (isInstalled) {
            val alertBox = JPanel(BorderLayout()).apply {
                background = Color(235, 245, 255)
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color(180, 210, 245), 1),
                    BorderFactory.createEmptyBorder(12, 14, 12, 14),
                )
                val prompt = JLabel(
                    "<html><b>Existing Fotoloka Server detected:</b><br/><code>$installDirPath</code><br/>" +
                        "<span style='color:#555;'>Choose whether to update your existing setup or perform a fresh install.</span></html>",
                )
                add(prompt, BorderLayout.CENTER)
            }
            center.add(alertBox)
            center.add(Box.createVerticalStrut(18))

            // The group is created only in the installed branch, and it is what makes the three
            // buttons deselect one another.
            val group = ButtonGroup()
            group.add(updateRadio)
            group.add(freshRadio)
            group.add(exitRadio)

            // Bold text marks the recommended option; the other two are set to plain at the same
            // 13pt size.
            updateRadio.font = updateRadio.font.deriveFont(Font.BOLD, 13f)
            center.add(updateRadio)
            center.add(
                createIndentedDesc(
                    "Upgrades server binaries and scripts while preserving existing config. " +
                        "Backs up replaced files as .bak.",
                ),
            )
            center.add(Box.createVerticalStrut(12))

            freshRadio.font = freshRadio.font.deriveFont(Font.PLAIN, 13f)
            center.add(freshRadio)
            center.add(
                createIndentedDesc(
                    "Installs defaults for server configuration with option to change them. " +
                        "Replaces existing files without keeping .bak copies.",
                ),
            )
            center.add(Box.createVerticalStrut(12))

            exitRadio.font = exitRadio.font.deriveFont(Font.PLAIN, 13f)
            center.add(exitRadio)
            center.add(createIndentedDesc("Closes this wizard without making any changes."))
        } else {
            val welcomeText =
                "<html><b>Welcome to the Fotoloka Server Setup Wizard!</b><br/><br/>" +
                    "Fotoloka turns this computer into a private, always-available photo backup server for your home.<br/><br/>" +
                    "This wizard will help you configure storage, server security, and install background services.<br/>" +
                    "Click <b>Next</b> to begin configuration.</html>"
            center.add(JLabel(welcomeText))
        }

        // Placed at NORTH so the stacked content keeps its preferred height at the top instead of
        // stretching to fill the panel.
        add(center, BorderLayout.NORTH)
    }

    /**
     * The 24px left inset lines the description up under the radio button's label text, not under
     * its circle.
     */
    private fun createIndentedDesc(text: String): JLabel =
        JLabel("<html><span style='color:#666;'>$text</span></html>").apply {
            border = BorderFactory.createEmptyBorder(2, 24, 0, 0)
        }
}

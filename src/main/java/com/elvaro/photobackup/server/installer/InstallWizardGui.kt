/*
 * A Swing wizard that installs or updates the server in three cards held in one CardLayout: mode
 * choice, configuration and progress. A shared bottom bar of Cancel, Back and Next drives the
 * cards. show() builds the frame and must run before anything else. Next is routed by currentCard,
 * which showCard keeps in step with the visible card and the button states. From the config card
 * the wizard validates the settings, runs InstallerEngine on a background thread, and posts
 * progress and the final result back to the event thread, where a success or error card is added.
 */
package com.elvaro.photobackup.server.installer

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.io.File

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * platform supplies the install directory, config file and default storage root, and both
 * constructor values are handed to InstallerEngine when installation starts.
 */
class InstallWizardGui(
    val platform: InstallerPlatform,
    val bundleDir: File
) {
    private val frame = JFrame("Fotoloka Server - Update & Install Wizard")
    private val cardLayout = CardLayout()
    private val cardContainer = JPanel(cardLayout)

    /**
     * Evaluated once at construction; it picks the default mode and decides whether the first
     * settings come from platform.configFile or from defaults.
     */
    private val isInstalled = platform.isAlreadyInstalled()
    /**
     * Written by the mode panel callback and again in handleNextAction, then read by
     * updateButtonStates to choose between the Update and Install labels.
     */
    private var selectedMode = if (isInstalled) InstallMode.UPDATE else InstallMode.FRESH_INSTALL
    private var initialProps = if (isInstalled) {
        InstallProperties.loadFromFile(platform.configFile, platform.defaultStorageRoot)
    } else {
        InstallProperties(platform.defaultStorageRoot)
    }

    // Panels
    private val modePanel = ModeSelectionPanel(isInstalled, platform.installDir.absolutePath) { mode ->
        selectedMode = mode
    }
    private var configPanel = ConfigPanel(initialProps, isInstalled)
    private val progressPanel = ProgressPanel()

    // Bottom
    private val bottomBar = JPanel(BorderLayout()).apply {
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Color(220, 224, 230)),
            BorderFactory.createEmptyBorder(12, 20, 12, 20)
        )
    }
    private val backBtn = JButton("Back")
    /**
     * This starting label is replaced by updateButtonStates in show() before the frame appears,
     * because currentCard starts as MODE and that gives "Next".
     */
    private val nextBtn = JButton(if (isInstalled) "Next" else "Install")
    private val cancelBtn = JButton("Cancel")

    /**
     * Holds the name of the visible card and is changed only through showCard, so the button
     * states always match what is shown.
     */
    private var currentCard = "MODE"

    fun show() {
        // If the system look and feel cannot be set, the failure is swallowed and the default
        // Swing look stays.
        runCatching {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        }

        // Closing the window ends the JVM, while Cancel and the panel callbacks only dispose the
        // frame.
        frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
        frame.size = Dimension(720, 580)
        frame.minimumSize = Dimension(640, 500)
        frame.setLocationRelativeTo(null)

        // Mode selection view
        cardContainer.add(
            wrapWithHeader(modePanel, "Welcome", "Select installation mode"),
            "MODE"
        )

        // Config setup view
        cardContainer.add(
            wrapWithHeader(configPanel, "Server Configuration", "Review and customize settings"),
            "CONFIG"
        )

        // Progress deploy view
        cardContainer.add(
            wrapWithHeader(progressPanel, "Installing Server", "Please wait while files are deployed"),
            "PROGRESS"
        )

        setupBottomBar()

        frame.contentPane.add(cardContainer, BorderLayout.CENTER)
        frame.contentPane.add(bottomBar, BorderLayout.SOUTH)

        // Runs before the frame is made visible so the first card already shows the right enabled
        // flags and Next label.
        updateButtonStates()
        frame.isVisible = true
    }

    private fun wrapWithHeader(content: JPanel, title: String, subtitle: String): JPanel {
        return JPanel(BorderLayout()).apply {
            add(createWizardHeader(title, subtitle), BorderLayout.NORTH)
            add(content, BorderLayout.CENTER)
        }
    }

    private fun setupBottomBar() {
        val leftActionPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            add(cancelBtn)
        }

        val rightActionPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply {
            add(backBtn)
            add(nextBtn)
        }

        bottomBar.add(leftActionPanel, BorderLayout.WEST)
        bottomBar.add(rightActionPanel, BorderLayout.EAST)

        // Cancel action
        cancelBtn.addActionListener {
            frame.dispose()
        }

        // Back action
        backBtn.addActionListener {
            // Back only leads from CONFIG to MODE; on every other card the button is disabled by
            // updateButtonStates.
            if (currentCard == "CONFIG") {
                showCard("MODE")
            }
        }

        // Next action
        nextBtn.addActionListener {
            handleNextAction()
        }
    }

    private fun handleNextAction() {
        when (currentCard) {
            "MODE" -> {
                // The mode is read straight from the panel here, so the Next step does not depend
                // on the callback having fired.
                selectedMode = modePanel.getSelectedMode()
                if (selectedMode == InstallMode.EXIT) {
                    frame.dispose()
                    return
                }
                // Load config for next screen
                val props = if (selectedMode == InstallMode.FRESH_INSTALL) {
                    InstallProperties(platform.defaultStorageRoot)
                } else {
                    InstallProperties.loadFromFile(platform.configFile, platform.defaultStorageRoot)
                }
                configPanel.setProperties(props, selectedMode == InstallMode.UPDATE)
                showCard("CONFIG")
            }
            "CONFIG" -> {
                val newConfig = configPanel.getProperties()
                // Validate config
                if (newConfig.storageRoot.isBlank()) {
                    JOptionPane.showMessageDialog(
                        frame,
                        "Photo Storage Location cannot be empty.",
                        "Validation Error",
                        JOptionPane.ERROR_MESSAGE
                    )
                    return
                }

                // Check storage root change warning if updating
                if (selectedMode == InstallMode.UPDATE && configPanel.originalStorageRoot.isNotBlank()) {
                    // Canonical paths are compared so that two spellings of the same folder
                    // (relative vs. absolute, or with "." and "..") do not raise the
                    // storage-changed warning. A path whose canonicalPath throws IOException
                    // because it cannot be resolved is compared as written.
                    val newPath = runCatching { File(newConfig.storageRoot).canonicalPath }.getOrDefault(newConfig.storageRoot)
                    val oldPath = runCatching { File(configPanel.originalStorageRoot).canonicalPath }.getOrDefault(configPanel.originalStorageRoot)
                    // For example "/data/photos" and "/data/./photos" canonicalize to the same
                    // path, so no dialog appears.
                    if (newPath != oldPath) {
                        val warningMsg = "<html>" +
                                "<b>Warning: Photo Storage Location Changed!</b><br/><br/>" +
                                "<b>Original:</b> <code>${configPanel.originalStorageRoot}</code><br/>" +
                                "<b>New:</b> <code>${newConfig.storageRoot}</code><br/><br/>" +
                                "<font color='#b30000'>Existing photos and videos stored in the original location will NO LONGER be served<br/>by Fotoloka server unless you manually move them to the new folder.</font><br/><br/>" +
                                "Do you want to proceed with this new storage location?" +
                                "</html>"
                        val option = JOptionPane.showConfirmDialog(
                            frame,
                            warningMsg,
                            "Storage Location Changed Warning",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE
                        )
                        // Both No and closing the dialog leave the user on CONFIG without
                        // installing.
                        if (option != JOptionPane.YES_OPTION) {
                            return
                        }
                    }
                }

                // Start installation process
                startInstallation(newConfig)
            }
        }
    }

    private fun startInstallation(config: InstallProperties) {
        // The buttons are disabled after showCard, because showCard's updateButtonStates turns
        // Cancel back on.
        showCard("PROGRESS")
        backBtn.isEnabled = false
        nextBtn.isEnabled = false
        cancelBtn.isEnabled = false // prevent cancel midway

        // The engine runs off the event dispatch thread so the window keeps repainting, and every
        // Swing change is passed back through invokeLater.
        Thread {
            val engine = InstallerEngine(platform, bundleDir)
            val result = engine.execute(selectedMode, config) { step, pct ->
                SwingUtilities.invokeLater {
                    progressPanel.updateProgress(step, pct)
                }
            }

            // Progress updates queued during execute run before this result, because invokeLater
            // runs tasks in order.
            SwingUtilities.invokeLater {
                handleInstallFinished(result, config)
            }
        }.start()
    }

    private fun handleInstallFinished(result: InstallResult, config: InstallProperties) {
        // The bottom bar is hidden because the success and error panels give their own actions
        // through callbacks.
        bottomBar.isVisible = false
        if (result.success) {
            val successPanel = SuccessPanel(result) {
                frame.dispose()
            }
            cardContainer.add(
                wrapWithHeader(successPanel, "Setup Complete", "Server running"),
                "SUCCESS"
            )
            showCard("SUCCESS")
        } else {
            val errorPanel = ErrorPanel(result, {
                // Retry flow back to config
                bottomBar.isVisible = true
                showCard("CONFIG")
                updateButtonStates()
            }, {
                frame.dispose()
            })
            cardContainer.add(
                wrapWithHeader(errorPanel, "Installation Failed", "Server startup error"),
                "ERROR"
            )
            showCard("ERROR")
        }
    }

    /**
     * Every card change goes through here so that currentCard, the visible card and the buttons
     * stay in step.
     */
    private fun showCard(cardName: String) {
        currentCard = cardName
        cardLayout.show(cardContainer, cardName)
        updateButtonStates()
    }

    private fun updateButtonStates() {
        // Back is enabled only on CONFIG, and Next only on MODE and CONFIG; Cancel is always
        // re-enabled here.
        backBtn.isEnabled = (currentCard == "CONFIG")
        nextBtn.isEnabled = (currentCard == "MODE" || currentCard == "CONFIG")
        cancelBtn.isEnabled = true

        // On CONFIG in UPDATE mode the label reads "Update", and in FRESH_INSTALL mode it reads
        // "Install".
        nextBtn.text = when (currentCard) {
            "MODE" -> "Next"
            "CONFIG" -> if (selectedMode == InstallMode.UPDATE) "Update" else "Install"
            else -> "Next"
        }
    }
}

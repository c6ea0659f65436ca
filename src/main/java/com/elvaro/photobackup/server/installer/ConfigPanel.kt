package com.elvaro.photobackup.server.installer

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.Rectangle

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.Scrollable
import javax.swing.SpinnerNumberModel

/**
 * Installer panel for editing the configurable runtime properties and
 * opting into any feature toggles.
 *
 * This panel keeps a copy of the original storage.root path so that a later
 * change of it can be detected.
 */
class ConfigPanel(
    initialProperties: InstallProperties,
    isUpdate: Boolean,
) : JPanel(BorderLayout()) {

    /** True when this panel is configuring an existing install. */
    var isUpdate = isUpdate

    /** Root directory for photo storage. */
    val storageRootField = JTextField(initialProperties.storageRoot)

    /** Opens a directory chooser for the storage root. */
    val browseRootBtn =
        JButton("Choose Folder...").apply { toolTipText = "Select photo storage folder" }

    /** Server password. */
    val serverPasswordField = JTextField(initialProperties.serverPassword)

    /** Whether the Smart TV album viewer is enabled at `/tv/`. */
    val tvEnabledCheck =
        JCheckBox("Enable Smart TV Album Viewer (/tv/)", initialProperties.tvEnabled)

    /** Whether permanent delete from trash is allowed. */
    val hardDeleteCheck =
        JCheckBox("Allow Permanent Delete from Trash", initialProperties.hardDeleteEnabled)

    /** Maximum screen cache size in megabytes. */
    val screenCacheSpinner =
        JSpinner(SpinnerNumberModel(initialProperties.screenCacheMaxMb, 10L, 50000L, 50L))

    /**
     * Snapshot of the storage root as it was when this panel was last
     * populated, used to detect whether the root actually changed.
     */
    var originalStorageRoot: String = initialProperties.storageRoot

    init {
        setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16))

        // The form implements Scrollable so the scroll pane sizes it from these answers instead of
        // its preferred size alone.
        val form = object : JPanel(GridBagLayout()), Scrollable {
            override fun getPreferredScrollableViewportSize(): Dimension = getPreferredSize()
            override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int =
                16
            override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int =
                48
            // Tracking the viewport width makes the form shrink to the visible width, so nothing
            // scrolls sideways and the explanation labels wrap, while its height stays free so the
            // pane scrolls vertically.
            override fun getScrollableTracksViewportWidth(): Boolean = true
            override fun getScrollableTracksViewportHeight(): Boolean = false
        }.apply {
            border = BorderFactory.createEmptyBorder(4, 4, 16, 32)
            isOpaque = false
        }

        // One constraints object serves every row, because GridBagLayout copies the constraints on
        // add; only gridy changes per component.
        val gbc = GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            insets = Insets(4, 4, 4, 4)
            gridx = 0
            // A weight of 1.0 with horizontal fill stretches every row to the full form width.
            weightx = 1.0
        }

        var row = 0

        // first() throws NoSuchElementException if PROPERTY_DOCS has no entry with this key, so
        // each key used here must be present there.
        val rootProp = InstallProperties.PROPERTY_DOCS.first { it.key == "storage.root" }
        gbc.gridy = row++
        form.add(createFieldTitle(rootProp.label), gbc)
        val rootPanel = JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            add(storageRootField, BorderLayout.CENTER)
            add(browseRootBtn, BorderLayout.EAST)
        }
        gbc.gridy = row++
        form.add(rootPanel, gbc)
        gbc.gridy = row++
        form.add(createFieldExplanation(rootProp.explanation), gbc)
        gbc.gridy = row++
        form.add(Box.createVerticalStrut(10), gbc)

        browseRootBtn.addActionListener {
            // The trimmed current text is passed as the starting folder; a null result leaves the
            // field unchanged.
            val selected = chooseStorageDirectory(this, storageRootField.text.trim())
            if (selected != null) storageRootField.text = selected
        }

        val passwordProp = InstallProperties.PROPERTY_DOCS.first { it.key == "server.password" }
        gbc.gridy = row++
        form.add(createFieldTitle(passwordProp.label), gbc)
        gbc.gridy = row++
        form.add(serverPasswordField, gbc)
        gbc.gridy = row++
        form.add(createFieldExplanation(passwordProp.explanation), gbc)
        gbc.gridy = row++
        form.add(Box.createVerticalStrut(10), gbc)

        val tvProp = InstallProperties.PROPERTY_DOCS.first { it.key == "tv.enabled" }
        gbc.gridy = row++
        form.add(tvEnabledCheck, gbc)
        gbc.gridy = row++
        form.add(createFieldExplanation(tvProp.explanation), gbc)
        gbc.gridy = row++
        form.add(Box.createVerticalStrut(10), gbc)

        val deleteProp = InstallProperties.PROPERTY_DOCS.first { it.key == "trash.hard_delete.enabled" }
        gbc.gridy = row++
        form.add(hardDeleteCheck, gbc)
        gbc.gridy = row++
        form.add(createFieldExplanation(deleteProp.explanation), gbc)
        gbc.gridy = row++
        form.add(Box.createVerticalStrut(10), gbc)

        val cacheProp = InstallProperties.PROPERTY_DOCS.first { it.key == "screen.cache.max_mb" }
        gbc.gridy = row++
        form.add(createFieldTitle(cacheProp.label), gbc)
        // The spinner sits at WEST so it keeps its own width instead of being stretched across the
        // row by the horizontal fill.
        val cacheSpinnerPanel = JPanel(BorderLayout(6, 0)).apply {
            add(screenCacheSpinner, BorderLayout.WEST)
        }
        screenCacheSpinner.preferredSize = Dimension(120, 26)
        gbc.gridy = row++
        form.add(cacheSpinnerPanel, gbc)
        gbc.gridy = row++
        form.add(createFieldExplanation(cacheProp.explanation), gbc)

        val scrollPane = JScrollPane(form).apply {
            border = BorderFactory.createEmptyBorder()
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            // This uses the same 16 px step as the form's own unit increment.
            verticalScrollBar.unitIncrement = 16
            viewport.isOpaque = false
            isOpaque = false
        }
        add(scrollPane, BorderLayout.CENTER)
    }

    /**
     * Re-populates every field from [props] without recreating the panel.
     *
     * @param props Flag values to display.
     * @param updateMode True when the panel is configuring an existing install.
     */
    fun setProperties(props: InstallProperties, updateMode: Boolean) {
        // The baseline is reset first so a later comparison with the storage root field measures
        // edits made after this call, not against an earlier load.
        originalStorageRoot = props.storageRoot
        isUpdate = updateMode
        storageRootField.text = props.storageRoot
        serverPasswordField.text = props.serverPassword
        tvEnabledCheck.isSelected = props.tvEnabled
        hardDeleteCheck.isSelected = props.hardDeleteEnabled
        // This value must be a Number for the spinner model, whose range is 10 to 50000 in steps
        // of 50.
        screenCacheSpinner.value = props.screenCacheMaxMb
    }

    /**
     * Collects the current field values into an [InstallProperties] instance.
     *
     * @return Flags reflecting the user's edits in this panel.
     */
    fun getProperties() = InstallProperties(
        storageRoot = storageRootField.text.trim(),
        serverPassword = serverPasswordField.text.trim(),
        tvEnabled = tvEnabledCheck.isSelected,
        hardDeleteEnabled = hardDeleteCheck.isSelected,
        screenCacheMaxMb = (screenCacheSpinner.value as Number).toLong(),
    )

    /** Field section title label. */
    private fun createFieldTitle(title: String): JLabel {
        return JLabel(title).apply {
            font = font.deriveFont(Font.BOLD, 13f)
            this.foreground = Color(33, 37, 41)
        }
    }

    /** Wraps explanation text in an HTML label with a fixed wrap width. */
    private fun createFieldExplanation(explanation: String): JLabel {
        // The body width of 480px sets where the text wraps. The explanation is escaped, so text
        // such as <machine-ip> shows as written instead of being read as a tag.
        val text = explanation.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return JLabel("<html><body style='width: 480px; color:#666; font-size:11px;'>$text</body></html>").apply {
            border = BorderFactory.createEmptyBorder(2, 2, 4, 8)
        }
    }
}

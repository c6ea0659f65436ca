/*
 * Tests the installer against the server's config loader. Settings written by InstallProperties
 * must load back through ServerConfigLoader. The text wizard is driven by scripted stdin to check
 * a fresh install, an update, backups, the systemd unit and the macOS launch agent. QuietPlatform
 * keeps installed files inside a temporary directory and stubs out stopping, starting and health
 * checks, so no real service is touched. Each test creates its own temp directory and deletes it
 * in a finally block.
 */
package com.elvaro.photobackup.server

import com.elvaro.photobackup.server.config.ServerConfigLoader
import com.elvaro.photobackup.server.installer.ConfigPanel
import com.elvaro.photobackup.server.installer.InstallProperties
import com.elvaro.photobackup.server.installer.InstallWizardCli
import com.elvaro.photobackup.server.installer.InstallerPlatform
import com.elvaro.photobackup.server.installer.PlatformType
import java.awt.Container
import java.io.File
import java.nio.file.Files
import javax.swing.JLabel
import javax.swing.plaf.basic.BasicHTML
import javax.swing.text.View
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A platform in [dir] that runs no system command: stopping and starting succeed at once. */
private class QuietPlatform(dir: File, type: PlatformType = PlatformType.LINUX) : InstallerPlatform(type, File(dir, "install")) {
    /**
     * The service file and the launch agent directory are redirected into the temp directory.
     */
    override val linuxServiceFile = File(dir, "systemd/test.service")
    override val macLaunchAgentDir = File(dir, "LaunchAgents")
    override fun stopServer() {}
    override fun startServer() = true
    override fun pollHealthCheck(timeoutSeconds: Int) = true
}

/** Runs the text wizard with [answers] typed on standard input. */
private fun runCli(platform: InstallerPlatform, bundle: File, vararg answers: String) {
    // The real stdin and stdout are saved first, so the finally block can restore them even when
    // the wizard throws.
    val stdin = System.`in`
    val stdout = System.out
    try {
        // Each answer becomes one line, and the trailing newline lets the last prompt read a
        // complete line too.
        System.setIn(answers.joinToString("\n", postfix = "\n").byteInputStream())
        // The wizard's prompts go to a buffer that is thrown away.
        System.setOut(java.io.PrintStream(java.io.ByteArrayOutputStream()))
        InstallWizardCli(platform, bundle).run()
    } finally {
        System.setIn(stdin)
        System.setOut(stdout)
    }
}

class InstallerTest {
    @Test
    fun `the settings the installer writes are the ones the server loads`() {
        val dir = Files.createTempDirectory("install-roundtrip").toFile()
        try {
            val file = File(dir, "photobackup.properties")
            // The loader sees only this environment lookup: PHOTO_BACKUP_CONFIG points at the temp
            // file and every other variable reads as unset.
            val env = { name: String -> if (name == "PHOTO_BACKUP_CONFIG") file.path else null }

            // The positional fields are storage root, password, TV flag, hard-delete flag and
            // screen cache size in MB, matching the order of the checks below.
            InstallProperties.saveToFile(InstallProperties("/srv/photos", "pa ss", true, true, 120), file)
            val loaded = ServerConfigLoader.load(env)
            assertEquals(File("/srv/photos"), loaded.rootDir)
            assertTrue(loaded.rootIsExplicit)
            assertEquals("pa ss", loaded.password)
            assertTrue(loaded.tvEnabled)
            assertTrue(loaded.hardDeleteEnabled)
            assertEquals(120L, loaded.screenCacheMaxMb)

            // With only a root given, the loaded config has no password, both flags off and a
            // cache size of 500.
            InstallProperties.saveToFile(InstallProperties("/srv/photos"), file)
            val plain = ServerConfigLoader.load(env)
            assertNull(plain.password)
            assertFalse(plain.tvEnabled)
            assertFalse(plain.hardDeleteEnabled)
            assertEquals(500L, plain.screenCacheMaxMb)

            // Backslashes and non-ASCII letters come back as written, to the server and to an update.
            val windows = InstallProperties("C:\\Fotky\\Dovolenká", "heslo\\č")
            InstallProperties.saveToFile(windows, file)
            assertEquals(File(windows.storageRoot), ServerConfigLoader.load(env).rootDir)
            assertEquals(windows.serverPassword, ServerConfigLoader.load(env).password)
            assertEquals(windows, InstallProperties.loadFromFile(file, "unused"))
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun `the text wizard installs the answers, an update keeps blank answers and backs up old files`() {
        val dir = Files.createTempDirectory("install-cli").toFile()
        try {
            val bundle = File(dir, "bundle").apply { mkdirs() }
            File(bundle, "photo-backup-server-all.jar").writeText("jar v1")
            val platform = QuietPlatform(dir)
            val root = File(dir, "photos").path

            // Fresh install answers in order: storage root, password, y for TV, yes for hard
            // delete, 120 for the cache.
            runCli(platform, bundle, root, "sesame", "y", "yes", "120")
            assertEquals(InstallProperties(root, "sesame", true, true, 120), InstallProperties.loadFromFile(platform.configFile, "unused"))
            assertEquals("jar v1", platform.installedJarFile.readText())

            // Update: ENTER keeps each value, a non-number keeps the cache size, "n" turns TV off.
            File(bundle, "photo-backup-server-all.jar").writeText("jar v2")
            runCli(platform, bundle, "1", "", "", "n", "", "lots")
            assertEquals(InstallProperties(root, "sesame", false, true, 120), InstallProperties.loadFromFile(platform.configFile, "unused"))
            assertEquals("jar v2", platform.installedJarFile.readText())
            // The previous jar and properties file stay beside the new ones with a .bak suffix,
            // and the old properties still carry tv.enabled = true.
            assertEquals("jar v1", File(platform.installDir, "photo-backup-server-all.jar.bak").readText())
            assertTrue(File(platform.installDir, "photobackup.properties.bak").readText().contains("tv.enabled = true"))

            // Moving the storage root on update must be confirmed; declining writes nothing.
            runCli(platform, bundle, "1", File(dir, "elsewhere").path, "n")
            // The root is still the original one, so declining left the config file as it was.
            assertEquals(root, InstallProperties.loadFromFile(platform.configFile, "unused").storageRoot)
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun `an install from a bundle laid out with dist writes the systemd unit with its placeholders filled`() {
        val dir = Files.createTempDirectory("install-unit").toFile()
        try {
            val bundle = File(dir, "bundle").apply { mkdirs() }
            // The dist directory is resolved from the test's working directory and supplies the
            // unit template that the wizard fills in.
            File("dist").copyRecursively(bundle)
            File(bundle, "photo-backup-server-all.jar").writeText("jar")
            val platform = QuietPlatform(dir).apply { linuxServiceFile.parentFile.mkdirs() }
            runCli(platform, bundle, File(dir, "photos").path, "", "n", "n", "")

            val unit = platform.linuxServiceFile.readText()
            val installDir = platform.installDir.absolutePath
            // Each check includes the trailing newline, so a value must end its line exactly.
            assertTrue("User=${System.getProperty("user.name")}\n" in unit, unit)
            assertTrue("WorkingDirectory=$installDir\n" in unit, unit)
            assertTrue("ExecStart=java -jar $installDir/photo-backup-server-all.jar\n" in unit, unit)
            // No "{{" may remain, meaning every placeholder in the template was replaced.
            assertFalse("{{" in unit, unit)
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun `a macOS install writes a launch agent that reads back an external storage root with & and angle brackets`() {
        val dir = Files.createTempDirectory("install-plist").toFile()
        try {
            val bundle = File(dir, "bundle").apply { mkdirs() }
            File("dist").copyRecursively(bundle)
            File(bundle, "photo-backup-server-all.jar").writeText("jar")
            val platform = QuietPlatform(dir, PlatformType.MACOS)
            // The root contains characters that are special in XML, so the plist reads back as
            // this text only if they were escaped on write.
            val root = "/Volumes/Photos & Videos <2024>"
            runCli(platform, bundle, root, "", "n", "n", "")

            val factory = DocumentBuilderFactory.newInstance()
            // Loading the external DTD is switched off, so parsing does not try to fetch the plist
            // DTD.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            val strings = factory.newDocumentBuilder().parse(platform.macPlistFile).getElementsByTagName("string")
            // The test passes if any string element equals the raw root; on failure the whole
            // plist text is shown.
            assertTrue((0 until strings.length).any { strings.item(it).textContent == root }, platform.macPlistFile.readText())
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun `the settings page shows the TV address as written`() {
        // Walks the component tree recursively and collects every JLabel at any depth.
        fun labels(c: Container): List<JLabel> =
            c.components.flatMap { listOfNotNull(it as? JLabel) + ((it as? Container)?.let(::labels) ?: emptyList()) }
        val shown = labels(ConfigPanel(InstallProperties("/srv/photos"), false)).mapNotNull {
            (it.getClientProperty(BasicHTML.propertyKey) as View?)?.document?.let { doc -> doc.getText(0, doc.length) }
        }
        assertTrue(shown.any { "http://<machine-ip>:8080/tv/" in it }, shown.toString())
    }
}

/*
 * Serves empty jars whose manifests name Plugin as Main-Class, so whenever the launcher loads one,
 * Plugin.main sets a flag the tests can poll. Each test clears the launcher's files from target
 * and starts Main.load on its own thread. It then drives the Swing screens by polling for labels
 * and buttons, pressing them on the event thread and closing dialogs. ServerDownTest shares these
 * static fields and helpers.
 */
package rootpath.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.WindowEvent;
import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.swing.*;

import org.junit.jupiter.api.*;

import rootpath.downloader.Downloader;
import rootpath.ui.installer.FilePanel;

/** The launcher's jobs as Main joins its classes; the installation path is target/. */
public class LauncherTest {

    static final File TARGET = new File("target").getAbsoluteFile();
    static final File SERVED = new File(TARGET, "served");
    static final File PLUGIN = new File(SERVED, "MainPlugin.jar");
    static final String MAIN_JAR = TARGET + File.separator + "Main.jar";

    /**
     * The launcher's class loader asks its parent first, so loading Main-Class from a served jar
     * yields this class from the test classpath, with the same shared flag.
     */
    public static class Plugin {
        /**
         * Null means the plugin has not run yet, which waitFor treats as a reason to keep waiting.
         * It is volatile because another thread sets it.
         */
        static volatile Boolean ran;

        public static void main(String[] args) {
            ran = true;
        }
    }

    @BeforeAll
    static void serve() throws Exception {
        SERVED.mkdirs();
        // The final newline is needed, since the manifest parser drops a last line that lacks one.
        Manifest manifest = new Manifest(new ByteArrayInputStream(
                ("Manifest-Version: 1.0\nMain-Class: " + Plugin.class.getName() + "\n").getBytes()));
        for (String jar : new String[] {"MainPlugin.jar", "Dependent.jar"}) {
            new JarOutputStream(new FileOutputStream(new File(SERVED, jar)), manifest).close();
        }
        Files.writeString(new File(SERVED, "versions").toPath(), "MainPlugin-Version=2.0");
    }

    @BeforeEach
    void start() {
        clean();
        Plugin.ran = null;
        Main.mainFrame = new MainFrame();
    }

    @AfterAll
    static void clean() {
        for (String name : new String[] {"Project.config", "Main.jar", "Plugins/Commons.jar", "Plugins", "Files",
                "Settings"}) {
            // Commons.jar comes before Plugins because File.delete leaves a non-empty folder in
            // place. Files and Settings are removed only when they are empty.
            new File(TARGET, name).delete();
        }
    }

    static Config config() throws Exception {
        // Config needs an existing file, and createNewFile keeps any file already there along with
        // its contents.
        new File(TARGET, "Project.config").createNewFile();
        return new Config(TARGET + File.separator + "Project.config");
    }

    static <T> T waitFor(Supplier<T> probe) throws InterruptedException {
        // Up to 1000 polls 10 ms apart, so about ten seconds pass before the test fails.
        for (int i = 0; i < 1000; i++) {
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Searches depth-first for a label or button whose text matches exactly, and returns null if
     * none does.
     */
    static Component find(Container parent, String text) {
        for (Component c : parent.getComponents()) {
            Component found = c instanceof JLabel && text.equals(((JLabel) c).getText())
                    || c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) ? c
                    : c instanceof Container ? find((Container) c, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Component shows(String text) throws InterruptedException {
        // Polls because setFrame swaps the content pane later, on the event thread.
        return waitFor(() -> find(Main.mainFrame.getContentPane(), text));
    }

    /** Presses the button; approves the file in the chooser that follows, if given. */
    static void press(String button, File file) throws Exception {
        // doClick runs on the event thread, and invokeAndWait returns once the listener has set
        // the choice.
        SwingUtilities.invokeAndWait(((AbstractButton) shows(button))::doClick);
        FilePanel panel = waitFor(() -> Main.mainFrame.getContentPane() instanceof FilePanel
                ? (FilePanel) Main.mainFrame.getContentPane() : null);
        if (file != null) {
            SwingUtilities.invokeAndWait(() -> {
                panel.fileChooser.setSelectedFile(file);
                panel.fileChooser.approveSelection();
            });
        }
    }

    static String closeDialog() throws InterruptedException {
        // Picks any showing dialog, and reads its message from the JOptionPane that is the first
        // child of its content pane.
        JDialog dialog = waitFor(() -> (JDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing()).findAny().orElse(null));
        String shown = dialog.getTitle() + ": " + ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
        // Disposing the dialog ends the modal showMessageDialog call, so the thread that opened it
        // can go on.
        dialog.dispose();
        return shown;
    }

    @Test
    void loadAsksWhenMainPathNamesNoFileElseRunsThePlugin() throws Exception {
        config().put("Main-Path", MAIN_JAR);
        // load runs on its own thread because it blocks on modal dialogs and on the user's
        // choices.
        new Thread(Main::load).start();
        shows("Main.jar was not found.");
        Files.copy(PLUGIN.toPath(), new File(MAIN_JAR).toPath());
        // This load runs on the test thread and calls the plugin's main before returning, so the
        // flag is already set on the next line.
        Main.load();
        assertTrue(Plugin.ran);
    }

    @Test
    void noConfigOffersTheChoicesAndCancelComesBackToThem() throws Exception {
        new Thread(Main::load).start();
        shows("Project.config was not found.");
        press("Download", null);
        // Sends a window-closing event while the chooser is showing, and the test expects an error
        // dialog that points to Cancel.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new WindowEvent(Main.mainFrame, WindowEvent.WINDOW_CLOSING));
        assertEquals("Error: Use \"Cancel\" to go back.", closeDialog());
        SwingUtilities.invokeAndWait(((FilePanel) Main.mainFrame.getContentPane()).fileChooser::cancelSelection);
        shows("Project.config was not found.");
    }

    @Test
    void downloadIntoTheLaunchersFolderInstallsAndLoads() throws Exception {
        new Thread(Main::load).start();
        press("Download", TARGET);
        waitFor(() -> Plugin.ran);
        assertTrue(new File(TARGET, "Files").isDirectory() && new File(TARGET, "Settings").isDirectory());
        assertTrue(new File(TARGET, "Plugins" + File.separator + "Commons.jar").isFile());
        assertEquals(TARGET + File.separator + "Plugins", config().getMap().get("Plugins-Path"));
    }

    @Test
    void findConfigMovesItBesideTheLauncherAndLoads() throws Exception {
        File found = new File(SERVED, "Project.config");
        Files.writeString(found.toPath(), "Main-Path=" + PLUGIN);
        new Thread(Main::load).start();
        press("Find Project.config", found);
        waitFor(() -> Plugin.ran);
        assertFalse(found.exists());
        assertEquals(PLUGIN.getPath(), config().getMap().get("Main-Path"));
    }

    @Test
    void findMainJarNeedsAConfigThenWritesMainPath() throws Exception {
        new Thread(Main::load).start();
        press("Find Main.jar", PLUGIN);
        assertTrue(closeDialog().startsWith("Error: "));
        config();
        press("Find Main.jar", PLUGIN);
        waitFor(() -> Plugin.ran);
        assertEquals(PLUGIN.getPath(), config().getMap().get("Main-Path"));
    }

    @Test
    void updateSavesTheServedMainPlugin() throws Exception {
        new Thread(() -> new Downloader(TARGET.getPath()).update()).start();
        assertTrue(closeDialog().startsWith("Project: Project has been updated!"));
        assertTrue(new File(MAIN_JAR).isFile());
    }

    @Test
    void getVersionReadsTheVersionsList() {
        assertEquals(2.0, Downloader.getVersion("MainPlugin"));
    }
}

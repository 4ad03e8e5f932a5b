/*
 * Installs, repairs or updates the app's files on disk by downloading jars, and reports release
 * versions from a remote list. A static initializer fetches and parses that list once, when the
 * class loads, and keeps either the map or the exception that stopped it; getVersion later reads
 * whichever was kept. download blocks its calling thread until the user picks an option in the
 * shared main frame. It then swaps in a file or directory chooser whose callbacks move, write or
 * fetch files through putFileToLocation and Config, and finally start Main.load on a new thread.
 * While a chooser is showing, makeMainXRevert disables the frame's close button, and the chooser
 * callbacks call fixMainX to restore it.
 */
package rootpath.downloader;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

import rootpath.launcher.Config;
import rootpath.launcher.Main;
import rootpath.ui.installer.DefaultOrNo;
import rootpath.ui.installer.DirectoryPanel;
import rootpath.ui.installer.FilePanel;
import rootpath.ui.installer.UpdatedDialog;

public class Downloader {

    private final String installationPath;
    /**
     * Parsed version list keyed like "MainPlugin-Version"; stays null if the static initializer
     * failed.
     */
    private static HashMap<String, Double> versions;
    /**
     * Set only when loading the version list threw; getVersion checks this field before the
     * IOException field.
     */
    private static DownloadException versionInitDException;
    private static IOException versionInitIOException;

    static {
        // Runs once per class load; the failure is caught and stored, so the class still loads and
        // getVersion reports the error later.
        try {
            versions = getVersions();
        }
        catch (DownloadException | IOException ex) {
            // The caught exception is stored in whichever field matches its type.
            if (ex instanceof DownloadException) {
                versionInitDException = (DownloadException) ex;
            }
            if (ex instanceof IOException) {
                versionInitIOException = (IOException) ex;
            }
            ex.printStackTrace(System.out);
        }
    }

    /**
     *
     * @param installationPath The path at which the app is installed
     */
    public Downloader(String installationPath) {
        this.installationPath = installationPath;
    }

    /**
     * Downloads app.
     */
    public void download() {
        download(DefaultOrNo.SuspectedCause.UNKNOWN);
    }

    /**
     * Polls the dialog every 2 ms, so the calling thread blocks until the user makes a choice;
     * cause is passed on so that cancelling a chooser shows the same dialog again.
     */
    public void download(DefaultOrNo.SuspectedCause cause) {
        DefaultOrNo dialog = new DefaultOrNo();
        dialog.setCause(cause);
        Main.mainFrame.setFrame(dialog);
        Main.mainFrame.pack();
        // Wait until the user picks an option in the dialog
        while (dialog.getResponse() == DefaultOrNo.Action.NOT_SELECTED) {
            try {
                Thread.sleep(2);
            }
            catch (InterruptedException ex) {
                throw new RuntimeException("I wanna sleep!");
            }
        }
        // Any response without a case leaves the dialog in the frame and returns.
        switch(dialog.getResponse()) {
            case FIND_CONFIG:
                // The first callback receives the chosen file; the second runs on cancel,
                // restoring the close button and calling download again with the same cause.
                FilePanel configChooser = new FilePanel(file -> {
                    File dest = new File(installationPath + File.separator + "Project.config");
                    try {
                        // REPLACE_EXISTING overwrites any Project.config already in
                        // installationPath.
                        Files.move(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        System.out.println("Config file moved.");
                    }
                    catch (IOException ex1) {
                        fixMainX();
                        Main.handleError(ex1);
                    }
                    fixMainX();
                    new Thread(Main::load).start();
                }, () -> {
                    fixMainX();
                    download(cause);
                });
                configChooser.setFilter(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        // Directories are accepted so the user can navigate into them.
                        return f.getName().equals("Project.config") || f.isDirectory();
                    }
                    @Override
                    public String getDescription() {
                        return "Project Configuration Files";
                    }
                });
                // Close is disabled before the chooser replaces the dialog, so the X button shows
                // a hint instead of exiting.
                makeMainXRevert();
                configChooser.fileChooser.setCurrentDirectory(new File(installationPath));
                configChooser.setLabel("Select Project.config.");
                Main.mainFrame.setFrame(configChooser);
                break;
            case FIND_PLUGIN:
                FilePanel pluginChooser = new FilePanel(file -> {
                    try {
                        // Records the chosen jar's path under Main-Path in the install directory's
                        // Project.config.
                        Config myConfig = new Config(installationPath + File.separator + "Project.config");
                        myConfig.put("Main-Path", file.getPath());
                    }
                    catch (IOException ex1) {
                        fixMainX();
                        Main.handleError(ex1);
                    }
                    fixMainX();
                    new Thread(Main::load).start();
                }, () -> {
                    fixMainX();
                    download(cause);
                });
                pluginChooser.setFilter(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.getName().equals("Main.jar") || f.isDirectory();
                    }
                    @Override
                    public String getDescription() {
                        return "Project Main Plugin File";
                    }
                });
                makeMainXRevert();
                pluginChooser.fileChooser.setCurrentDirectory(new File(installationPath));
                pluginChooser.setLabel("Select Main.jar.");
                Main.mainFrame.setFrame(pluginChooser);
                break;
            case DOWNLOAD:
                // Disables close before the directory chooser is built and shown.
                makeMainXRevert();
                DirectoryPanel dirChooser = new DirectoryPanel(root -> {
                    try {
                        String rootPath = root.getPath();
                        File files = new File(rootPath + File.separator + "Files");
                        // Creates the Files, Plugins and Settings folders under the chosen root;
                        // mkdir makes only one level, e.g. C:\App gives C:\App\Files.
                        if (!files.exists() || !files.isDirectory()) {
                            files.mkdir();
                        }
                        File plugins = new File(rootPath + File.separator + "Plugins");
                        if (!plugins.exists() || !plugins.isDirectory()) {
                            plugins.mkdir();
                        }
                        File settings = new File(rootPath + File.separator + "Settings");
                        if (!settings.exists() || !settings.isDirectory()) {
                            settings.mkdir();
                        }
                        // MainPlugin.jar is saved as Main.jar at the root and Dependent.jar as
                        // Plugins\Commons.jar.
                        putFileToLocation(getResourceJarURL("MainPlugin"),
                                    rootPath + File.separator + "Main.jar");
                        putFileToLocation(getResourceJarURL("Dependent"),
                                    rootPath + File.separator + "Plugins" + File.separator + "Commons.jar");
                        File config = new File(rootPath + File.separator + "Project.config");
                        if (!config.exists() || !config.isFile()) {
                            config.createNewFile();
                        }
                        // The root's config points Main-Path, Settings-Path and Plugins-Path at
                        // the folders created above.
                        Config newConfig = new Config(config.getPath());
                        newConfig.put("Main-Path", rootPath + File.separator + "Main.jar");
                        newConfig.put("Settings-Path", settings.getPath());
                        newConfig.put("Plugins-Path", plugins.getPath());
                        // If the user picked a root other than installationPath, Project.jar is
                        // downloaded there and launched with javaw. The original directory's
                        // config is then pointed at the new root, and this process exits. For
                        // example, with installationPath C:\Old and root D:\New,
                        // C:\Old\Project.config gets Main-Path D:\New\Main.jar.
                        if (!rootPath.equals(installationPath)) {
                            putFileToLocation(getResourceJarURL("Project"),
                            rootPath + File.separator + "Project.jar");
                            Runtime.getRuntime().exec(new String[] {"javaw", "-jar",
                                    rootPath + File.separator + "Project.jar"});
                            File stdConfig = new File(installationPath + File.separator + "Project.config");
                            if (!stdConfig.exists() || !stdConfig.isFile()) {
                                stdConfig.createNewFile();
                            }
                            Config stdConf = new Config(stdConfig.getPath());
                            stdConf.put("Main-Path", rootPath + File.separator + "Main.jar");
                            stdConf.put("Settings-Path", settings.getPath());
                            stdConf.put("Plugins-Path", plugins.getPath());
                            System.exit(0);
                        }
                        else {
                            // Same directory: restore the close button and load in place, without
                            // restarting.
                            fixMainX();
                            new Thread(Main::load).start();
                        }
                    }
                    catch (DownloadException | IOException ex1) {
                        fixMainX();
                        Main.handleError(ex1);
                    }
                }, () -> {
                    fixMainX();
                    download(cause);
                });
                dirChooser.setLabel("Select root directory for installation.");
                dirChooser.fileChooser.setCurrentDirectory(new File(installationPath));
                Main.mainFrame.setFrame(dirChooser);
                break;
            default:
                break;
        }
    }

    /**
     * Updates the app; does not reboot.
     */
    public void update() {
        // Only Main.jar is replaced; the running code keeps using the old classes until restart.
        try {
            putFileToLocation(getResourceJarURL("MainPlugin"),
                    installationPath + File.separator + "Main.jar");
            UpdatedDialog.showDialog("Project has been updated!" +
            "\nRestart app for updates to take effect.");
        }
        catch (DownloadException | IOException ex) {
            Main.handleError(ex);
        }
    }

    /**
     * Gets URL of jar resource.
     * @param name The name of the jar without ".jar", such as MainPlugin
     * @return URL of resource
     */
    public static String getResourceJarURL(String name) {
        // The PROJECT_FILES_URL environment variable overrides the base address; name "Dependent"
        // gives base + "/Dependent.jar".
        return System.getenv().getOrDefault("PROJECT_FILES_URL", "https://files.example/repo/blob/master") +
                "/" + name + ".jar";
    }

    private static HashMap<String, Double> getVersions() throws DownloadException, IOException {
        // The list is saved into the directory named by the TEMP environment variable; if TEMP is
        // unset, getenv returns null and the path begins with "null".
        File vsFile = new File(System.getenv("TEMP") + File.separator + "versions.txt");
        putFileToLocation(System.getenv().getOrDefault("PROJECT_VERSIONS_URL",
                "https://versions.example/files/theme/versions"), vsFile.getPath());
        // The temporary copy is deleted when the JVM exits normally.
        vsFile.deleteOnExit();
        Config vs = new Config(vsFile.getPath());
        HashMap<String, String> raw = vs.getMap();
        HashMap<String, Double> out = new HashMap<>();
        for (String key : raw.keySet()) {
            // Each value in the config map is parsed as a double, e.g. "1.5" becomes 1.5.
            out.put(key, Double.parseDouble(raw.get(key)));
        }
        return out;
    }

    /**
     *
     * @return The version number of the latest release online
     * @param resourceName The name of the resource, such as MainPlugin
     */
    public static double getVersion(String resourceName) {
        // Looks up resourceName + "-Version", e.g. "MainPlugin-Version"; a missing key yields
        // null, and unboxing that null to double throws NullPointerException.
        if (versions != null) {
            return versions.get(resourceName + "-Version");
        }
        else if (versionInitDException != null) {
            // When loading failed, the stored exception goes to Main.handleError and -1 is
            // returned as the sentinel value.
            fixMainX();
            Main.handleError(versionInitDException);
            return -1;
        }
        else {
            fixMainX();
            Main.handleError(versionInitIOException);
            return -1;
        }
    }

    /**
     * Copies the bytes at urlFile into destination, which FileOutputStream creates or truncates. A
     * failure while opening the URL stream or the file is wrapped in DownloadException; a failure
     * during the copy propagates as a plain IOException.
     */
    public static void putFileToLocation(String urlFile, String destination) throws DownloadException, IOException {
        ReadableByteChannel rbc = null;
        FileOutputStream fos;
        try {
            rbc = Channels.newChannel(new URL(urlFile).openStream());
            fos = new FileOutputStream(destination);
        }
        catch (IOException ex) {
            // Only the URL stream can be open here, since the file stream is assigned last.
            if (rbc != null) {
                rbc.close();
            }
            throw new DownloadException(ex);
        }
        // Try-with-resources closes both channels, in reverse order, even if transferFrom throws.
        try (fos; ReadableByteChannel in = rbc) {
            fos.getChannel().transferFrom(in, 0, Long.MAX_VALUE);
        }
    }

    /**
     * One shared instance, so removeWindowListener in fixMainX removes the same object that
     * makeMainXRevert added.
     */
    private final static WindowAdapter X_REVERTER = new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
            UpdatedDialog.showDialogWithTitle("Error", "Use \"Cancel\" to go back.");
        }
    };

    /**
     * With DO_NOTHING_ON_CLOSE, clicking X only triggers X_REVERTER's message, and the user must
     * use Cancel to go back.
     */
    private static void makeMainXRevert() {
        Main.mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        Main.mainFrame.addWindowListener(X_REVERTER);
    }

    /**
     * Undoes makeMainXRevert: X exits the application again and the message listener is removed.
     */
    private static void fixMainX() {
        Main.mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Main.mainFrame.removeWindowListener(X_REVERTER);
    }
}

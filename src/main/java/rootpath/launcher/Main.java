/*
 * Opens the launcher window, then load takes the installation folder as the parent of wherever
 * Main's code was loaded from. It reads Main-Path from Project.config there and runs that jar's
 * Main-Class main method in a child class loader. A missing config or jar hands control to
 * Downloader with a cause, and any exception becomes an error dialog. Dialogs and plugins use the
 * static mainFrame, so it is set before load runs.
 */
package rootpath.launcher;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

import javax.swing.JFrame;

import rootpath.downloader.Downloader;
import rootpath.ui.installer.DefaultOrNo;
import rootpath.ui.installer.UpdatedDialog;

public class Main {

    public static MainFrame mainFrame;

    public static void main(String[] args) {
        mainFrame = new MainFrame();
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainFrame.setVisible(true);
        load();
    }

    /**
     * Runs the main plugin that Project.config beside the launcher names, or asks how to install it.
     */
    public static void load() {
        try {
            String installationPath = new File(Main.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getParent();
            File config = new File(installationPath + File.separator + "Project.config");
            if (!config.isFile()) {
                new Downloader(installationPath).download(DefaultOrNo.SuspectedCause.NO_CONFIG);
                return;
            }
            String mainPath = new Config(config.getPath()).getMap().get("Main-Path");
            if (mainPath == null || !new File(mainPath).isFile()) {
                new Downloader(installationPath).download(DefaultOrNo.SuspectedCause.NO_PLUGIN);
                return;
            }
            String mainClass;
            try (JarFile jar = new JarFile(mainPath)) {
                mainClass = jar.getManifest().getMainAttributes().getValue("Main-Class");
            }
            // With the launcher's loader as parent, the plugin sees the same Main class and its
            // mainFrame.
            URLClassLoader loader = new URLClassLoader(new URL[] {new File(mainPath).toURI().toURL()},
                    Main.class.getClassLoader());
            // The cast passes the empty array as main's one argument, not as zero varargs.
            loader.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
        catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Prints the stack trace and shows the message in an error dialog.
     */
    public static void handleError(Exception ex) {
        ex.printStackTrace();
        UpdatedDialog.showDialogWithTitle("Error", String.valueOf(ex.getMessage()));
    }
}

// Stand-in for the app's main plugin (Main.jar, not part of this project), the jar that the launcher
// loads: it says that it runs and updates itself when the versions list names a newer one.
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;

import rootpath.downloader.Downloader;
import rootpath.launcher.Main;

public class MainPlugin {

    public static void main(String[] args) throws Exception {
        System.out.println("Main plugin 1.0 running");
        JPanel panel = new JPanel();
        panel.add(new JLabel("Main plugin 1.0 running"));
        Main.mainFrame.setFrame(panel);
        if (Downloader.getVersion("MainPlugin") > 1.0) {
            new Downloader(new File(MainPlugin.class.getProtectionDomain().getCodeSource().getLocation()
                    .toURI()).getParent()).update();
        }
    }
}

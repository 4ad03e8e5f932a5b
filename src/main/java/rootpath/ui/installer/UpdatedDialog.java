/*
 * Each method blocks its caller until the modal dialog is closed, and the dialog sits over
 * Main.mainFrame, so that should be set first.
 */
package rootpath.ui.installer;

import javax.swing.JOptionPane;

import rootpath.launcher.Main;

/**
 * Modal message dialogs over the launcher's window.
 */
public class UpdatedDialog {

    public static void showDialog(String message) {
        showDialogWithTitle("Project", message);
    }

    public static void showDialogWithTitle(String title, String message) {
        JOptionPane.showMessageDialog(Main.mainFrame, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}

package rootpath.launcher;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The launcher's window.
 */
public class MainFrame extends JFrame {

    public MainFrame() {
        super("Project");
    }

    /**
     * Shows the panel as the window's content, on the event thread: callers run on others.
     */
    public void setFrame(JPanel panel) {
        SwingUtilities.invokeLater(() -> {
            setContentPane(panel);
            pack();
        });
    }
}

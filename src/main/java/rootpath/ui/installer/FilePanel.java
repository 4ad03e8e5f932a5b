package rootpath.ui.installer;

import java.awt.BorderLayout;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * A label above a file chooser.
 */
public class FilePanel extends JPanel {

    public final JFileChooser fileChooser = new JFileChooser();
    private final JLabel label = new JLabel();

    /**
     * Open calls onChosen with the file, Cancel calls onCancel, each on a new thread: they may wait
     * for the user's next choice.
     */
    public FilePanel(Consumer<File> onChosen, Runnable onCancel) {
        super(new BorderLayout());
        add(label, BorderLayout.NORTH);
        add(fileChooser, BorderLayout.CENTER);
        fileChooser.addActionListener(e -> {
            if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
                File file = fileChooser.getSelectedFile();
                new Thread(() -> onChosen.accept(file)).start();
            }
            else {
                new Thread(onCancel).start();
            }
        });
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public void setFilter(FileFilter filter) {
        fileChooser.setFileFilter(filter);
    }
}

/*
 * A FilePanel whose chooser shows and accepts only folders, so Open hands onChosen a directory.
 */
package rootpath.ui.installer;

import java.io.File;
import java.util.function.Consumer;

import javax.swing.JFileChooser;

/**
 * A label above a chooser of directories.
 */
public class DirectoryPanel extends FilePanel {

    public DirectoryPanel(Consumer<File> onChosen, Runnable onCancel) {
        super(onChosen, onCancel);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }
}

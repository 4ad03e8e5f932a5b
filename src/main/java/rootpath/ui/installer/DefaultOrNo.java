package rootpath.ui.installer;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks the user how to install the app: find Project.config, find Main.jar or download.
 */
public class DefaultOrNo extends JPanel {

    public enum Action { NOT_SELECTED, FIND_CONFIG, FIND_PLUGIN, DOWNLOAD }

    public enum SuspectedCause { UNKNOWN, NO_CONFIG, NO_PLUGIN }

    private final JLabel causeLabel = new JLabel();
    private volatile Action response = Action.NOT_SELECTED;

    public DefaultOrNo() {
        super(new GridLayout(0, 1));
        add(causeLabel);
        addButton("Find Project.config", Action.FIND_CONFIG);
        addButton("Find Main.jar", Action.FIND_PLUGIN);
        addButton("Download", Action.DOWNLOAD);
    }

    private void addButton(String text, Action action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> response = action);
        add(button);
    }

    /**
     * Shows why the app could not be loaded.
     */
    public void setCause(SuspectedCause cause) {
        causeLabel.setText(switch (cause) {
            case NO_CONFIG -> "Project.config was not found.";
            case NO_PLUGIN -> "Main.jar was not found.";
            default -> "Project could not be loaded.";
        });
    }

    /**
     *
     * @return The user's choice, NOT_SELECTED until a button is pressed
     */
    public Action getResponse() {
        return response;
    }
}

package zenvizo.tools;

import javax.swing.JFrame;

import zenvizo.adt.ProgressBarFrame;

/**
 * Progress bar frame shown while the server is being launched.
 */
class LaunchServerProgressBarFrame extends ProgressBarFrame {

    /**
     * Resource key, looked up through Launcher rather than shown directly.
     */
    String title;

    LaunchServerProgressBarFrame(JFrame parent, String title) {
        super(parent);
        // Assigned before initialize() so getDialogTitle has a key if it is called during setup.
        this.title = title;
        initialize();
    }


    /**
     * Returns String to show at the top of progress panel.
     *
     * @return String information
     */
    public String getLabelString() {
        return Launcher.getResourceString("pleaseWait");
    }


    /**
     * Returns String to use in progress frame title.
     *
     * @return String information
     */
    public String getDialogTitle() {
        return Launcher.getResourceString(title);
    }


    public int getInitialMax() {
        return 15;
    }
}

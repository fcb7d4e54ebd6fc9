package tintin;

import edu.upc.mpi.operationexecutor.logicoperationexecutor.UserVisibleException;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Runs doInBackground off the event thread while the progress frame is shown. When it is done, the
 * progress frame is hidden and either refreshState is called, or the error is shown and
 * refreshCurrentState is called.
 */
public abstract class ProgressBarSwingWorker extends SwingWorker<Void, Void> {

    private static Icon errorIcon;

    private final JFrame ownerFrame;

    private final JFrame progressBarFrame;

    /**
     * Set by doInBackground for a mistake of the user; its message is shown as is.
     */
    private UserVisibleException userVisibleException;

    public ProgressBarSwingWorker(JFrame ownerFrame, JFrame progressBarFrame) {
        this.ownerFrame = ownerFrame;
        this.progressBarFrame = progressBarFrame;
        progressBarFrame.pack();
        progressBarFrame.setLocationRelativeTo(ownerFrame);
        progressBarFrame.setVisible(true);
    }

    public static void setErrorIcon(Icon icon) {
        errorIcon = icon;
    }

    public void setUserVisibleException(UserVisibleException exception) {
        this.userVisibleException = exception;
    }

    /**
     * Called on the event thread after doInBackground succeeded.
     */
    protected abstract void refreshState();

    /**
     * Called on the event thread after doInBackground failed, once the error has been shown.
     */
    protected abstract void refreshCurrentState();

    @Override
    protected void done() {
        progressBarFrame.setVisible(false);
        String error = null;
        try {
            get();
            if (userVisibleException != null) {
                error = userVisibleException.getMessage();
            }
        } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger(ProgressBarSwingWorker.class.getName()).log(Level.SEVERE, null, ex);
            error = "Unknown error occurred";
        }
        if (error == null) {
            refreshState();
        } else {
            JOptionPane.showMessageDialog(ownerFrame, error, "Error", JOptionPane.ERROR_MESSAGE, errorIcon);
            refreshCurrentState();
        }
    }
}

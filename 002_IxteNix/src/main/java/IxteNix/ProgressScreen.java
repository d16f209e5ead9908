/*
 * Shows an undecorated splash window with a status line and a 0-100 progress bar laid over a
 * splash image. The constructor displays the window at once and stores it in a static field, so
 * updateGlobalProgress reaches the most recently built screen from anywhere and does nothing
 * before one exists. Escape hides the window, but the next update shows it again; a value of 100
 * or more closes it five seconds later.
 */
package IxteNix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class ProgressScreen {

    private final JFrame frame = new JFrame();
    private final JLabel progressText;
    private final JProgressBar progressBar;
    /**
     * Each constructor call sets this; the last screen built wins, and it stays referenced after
     * close.
     */
    private static ProgressScreen instance;

    public ProgressScreen() {
        frame.setSize(530, 326);
        frame.setUndecorated(true);
        frame.setLocationRelativeTo(null);
        frame.setLayout(new BorderLayout());

        // Set the splash image
        JLabel imageLabel = new JLabel(Globals.createImageIcon("images/splash.png"));
        imageLabel.setLayout(new BorderLayout());
        frame.add(imageLabel, BorderLayout.CENTER);

        // Add components to the bottom of the image
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setOpaque(false);
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        progressText = new JLabel("Initializing...");
        progressText.setHorizontalAlignment(SwingConstants.CENTER);
        progressText.setForeground(new Color(127, 126, 188));
        bottomPanel.add(progressText, BorderLayout.NORTH);

        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        bottomPanel.add(progressBar, BorderLayout.SOUTH);

        // The image label serves as a container with its own BorderLayout, so the text and bar are
        // drawn over the bottom of the image.
        imageLabel.add(bottomPanel, BorderLayout.SOUTH);

        frame.setVisible(true);
        instance = this;
        frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "hideSplash");
        frame.getRootPane().getActionMap().put("hideSplash", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                hide();
            }
        });
    }

    // Updates the progress text and bar of the current instance, if any
    public static void updateGlobalProgress(String message, int percent) {
        if (instance != null) {
            instance.updateProgress(message, percent);
        }
    }

    /**
     * Leaves the bar at its current value.
     */
    public void updateProgress(String message) {
        updateProgress(message, progressBar.getValue());
    }

    public void updateProgress(String message, int percent) {
        // Bringing the frame to the front and re-showing it on every update undoes an earlier
        // Escape hide.
        frame.toFront();
        frame.repaint();
        if (!frame.isVisible()) {
            frame.setVisible(true);
        }
        Main.getLogger().info("{} - {}%", message, percent);

        progressText.setText(message);
        progressBar.setValue(percent);

        if (percent >= 100) {
            // Each call with 100 or more starts its own one-shot timer, and close runs on the
            // event thread five seconds later.
            Timer timer = new Timer(5000, e -> {
                close();
            });
            timer.setRepeats(false);
            timer.start();
        }
    }

    public void hide() {
        frame.setVisible(false);
    }

    public boolean isVisible() {
        return frame.isVisible();
    }

    public void close() {
        frame.dispose(); // Close the splash screen
    }

}

/*
 * Gives the launcher the same two hooks around startup, whether or not a window is shown. Headless
 * does nothing in either hook, while Gui builds a frame in beforeStart and rewrites its label in
 * afterStart. All Swing work is queued with invokeLater, so it runs on the event dispatch thread
 * in the order the hooks were called.
 */
package io.toro.martini.launch;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * How the runtime presents its start: headless (log only) or with a small window.
 */
interface LaunchType {

    /**
     * Runs before the runtime starts.
     */
    void beforeStart();

    /**
     * Runs once the runtime has started.
     */
    void afterStart();

    /**
     * No window: startup is reported by the log only.
     */
    final class Headless implements LaunchType {

        @Override
        public void beforeStart() {
            // the log reports the start
        }

        @Override
        public void afterStart() {
            // the log reports the start
        }
    }

    /**
     * A small window that says the runtime is starting, then on which HTTP port it runs, with a link that opens
     * it in the browser when {@code showRedirect} is set.
     */
    final class Gui implements LaunchType {

        private static final Logger logger = LoggerFactory.getLogger(Gui.class);

        /**
         * Read in afterStart; unless it is set before that hook, the window shows port 0.
         */
        private int httpPort;
        private boolean showRedirect;
        /**
         * Needed only when showRedirect is set: link clicks submit the browser call to it, so that
         * call runs off the event dispatch thread.
         */
        private ExecutorService executorService;
        /**
         * Both are created on the event dispatch thread by beforeStart and used there later by
         * afterStart, so beforeStart must be called first or afterStart fails on a null label.
         */
        private JFrame frame;
        private JLabel label;

        void setHttpPort(int httpPort) {
            this.httpPort = httpPort;
        }

        void setShowRedirect(boolean showRedirect) {
            this.showRedirect = showRedirect;
        }

        void setExecutorService(ExecutorService executorService) {
            this.executorService = Objects.requireNonNull(executorService, "executorService is null");
        }

        @Override
        public void beforeStart() {
            SwingUtilities.invokeLater(() -> {
                frame = new JFrame("Martini Runtime");
                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                label = new JLabel("Martini Runtime is starting...", SwingConstants.CENTER);
                // Leaves 20 pixels above and below the text and 40 on each side.
                label.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
                frame.getContentPane().add(label, BorderLayout.CENTER);
                frame.pack();
                // A null reference component centres the window on the screen.
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            });
        }

        @Override
        public void afterStart() {
            String url = "http://localhost:" + httpPort + "/";
            SwingUtilities.invokeLater(() -> {
                if (showRedirect) {
                    label.setText("<html>Martini Runtime is running on port " + httpPort + ".<br>"
                            + "<a href=\"" + url + "\">Open " + url + "</a></html>");
                    label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    // The listener is added once per afterStart call, and each click submits a new
                    // browser request.
                    label.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            executorService.submit(() -> browse(url));
                        }
                    });
                } else {
                    label.setText("Martini Runtime is running on port " + httpPort + ".");
                }
                // Packs again because the new text, especially the two-line HTML, changes the
                // label's preferred size.
                frame.pack();
            });
        }

        private static void browse(String url) {
            try {
                Desktop.getDesktop().browse(URI.create(url));
            } catch (Exception e) {
                logger.warn("Unable to open {} in a browser: {}", url, e.toString());
            }
        }
    }
}

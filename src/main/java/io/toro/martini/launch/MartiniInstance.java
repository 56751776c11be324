/*
 * Represents this JVM's own instance: it checks that the configured HTTP and HTTPS ports are free
 * and listens on a localhost port for shutdown commands. Port checks go to RemoteInstance probes
 * built for each configured port, and busy ports from both are reported in one exception. The
 * constructor starts the listener on its own thread, which ends after the first recognised
 * command. An atomic flag makes shutdown pass to LocalInstance.THIS only once and makes
 * checkAvailable fail once shutdown has begun.
 */
package io.toro.martini.launch;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MartiniInstance implements Instance {
    private static final Logger logger = LoggerFactory.getLogger(MartiniInstance.class);

    private final Instance httpInstance;
    private final Instance httpsInstance;
    private final int shutdownPort;
    private final AtomicBoolean isShuttingDown;

    MartiniInstance(int httpPort, int httpsPort, int shutdownPort) {
        // A port of zero or below disables its probe.
        this.httpInstance = httpPort > 0 ? new RemoteInstance("localhost", httpPort, shutdownPort) : null;
        this.httpsInstance = httpsPort > 0 ? new RemoteInstance("localhost", httpsPort, shutdownPort) : null;
        if (httpInstance == null && httpsInstance == null) {
            // For example, when both ports keep main's default of -1.
            throw new IllegalArgumentException("At least one of http or https port must be configured, got: " + httpPort + " and " + httpsPort);
        }
        this.shutdownPort = shutdownPort;
        this.isShuttingDown = new AtomicBoolean(false);

        // The listener starts here, before checkAvailable is called, and only when the shutdown
        // port is above 1. Its thread ends with the listener.
        if (shutdownPort > 1) {
            // Calling shutdown right after submit does not cancel the listener; it only lets the
            // single thread end once the listener returns.
            ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                    .setNameFormat("shutdown-thread-%d")
                    .build());
            executorService.submit(new ShutdownListener());
            executorService.shutdown();
        }
    }

    @Override
    public void checkAvailable() {
        if (isShuttingDown.get()) {
            throw new IllegalStateException("Already shutting down");
        }

        // Ports from both probes are collected, so if 8080 and 8443 are both taken one exception
        // lists [8080, 8443].
        List<Integer> ports = new ArrayList<>();
        if (httpInstance != null) {
            try {
                httpInstance.checkAvailable();
            } catch (PortUnavailableException ex) {
                ports.addAll(ex.getPorts());
            }
        }
        if (httpsInstance != null) {
            try {
                httpsInstance.checkAvailable();
            } catch (PortUnavailableException ex) {
                ports.addAll(ex.getPorts());
            }
        }

        if (!ports.isEmpty()) {
            throw new PortUnavailableException(ports);
        }
    }

    @Override
    public void shutdown(Duration timeout) {
        // Only the first caller flips the flag and shuts down; later calls return without effect.
        if (isShuttingDown.compareAndSet(false, true)) {
            LocalInstance.THIS.shutdown(timeout);
        }
    }

    class ShutdownListener implements Runnable {

        @Override
        public void run() {
            ServerSocket serverSocket = null;
            try {
                // Bound to localhost only, with a backlog of 50; if binding fails remote shutdown
                // is off but the instance keeps running.
                serverSocket = new ServerSocket(shutdownPort, 50, InetAddress.getByName("localhost"));
            } catch (IOException e) {
                logger.warn("Shutdown port '{}' is not available. Remote shutdown is disabled for this instance", shutdownPort);
                return;
            }

            while (true) {
                Socket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    // Keep trying until a connection is accepted
                    continue;
                }
                StringBuilder command = new StringBuilder();
                try {
                    // A client that sends nothing gives up its connection after 10 seconds.
                    socket.setSoTimeout(10000);
                    InputStream stream = socket.getInputStream();
                    // Reads at most eight characters, stopping early at end of stream, a read
                    // error or any character below 32; "SHUTDOWN\n" yields "SHUTDOWN" and "STOP\n"
                    // yields "STOP".
                    for (int expected = "SHUTDOWN".length(); expected > 0; expected--) {
                        int ch = -1;
                        try {
                            // Apparently The InputStream#read() can be interrupted by a SocketTimeoutException
                            ch = stream.read();
                        } catch (IOException e) {
                            ch = -1;
                        }
                        if (ch < 32) { // Control characters or before, non printable by definition
                            break;
                        }
                        command.append((char) ch);
                    }
                } catch (IOException e) {
                    // If setting the timeout or opening the stream fails, the connection is
                    // dropped and the next one awaited.
                    IOUtils.closeQuietly(socket);
                    continue;
                }

                String cmd = command.toString();

                if ("SHUTDOWN".equals(cmd)) {
                    // The reply is sent before shutting down.
                    acknowledge(socket);
                    shutdownNow();
                    break;
                } else if ("SHUTWAIT".equals(cmd)) {
                    // The reply waits until the JVM runs its shutdown hooks, so the client hears
                    // back only once shutdown is under way.
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> acknowledge(socket)));
                    shutdownNow();
                    // After a recognised command the loop ends and the server socket is closed, so
                    // later requests are refused.
                    break;
                } else {
                    // Unknown commands are closed without a reply and the listener keeps
                    // accepting.
                    IOUtils.closeQuietly(socket); // don't care
                }
            }

            IOUtils.closeQuietly(serverSocket);
        }

        private void acknowledge(Socket socket) {
            // Closing the output stream also closes the socket; the reply uses the platform
            // default charset.
            try (OutputStream outputStream = socket.getOutputStream()) {
                String reply = "RECEIVED";

                outputStream.write(reply.getBytes());
            } catch (Exception e ) {
                logger.warn("Failed to reply to shutdown request: {}", e.getMessage());
            }
        }
    }
}

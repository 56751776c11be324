/*
 * Probes a port and sends shutdown commands over plain TCP sockets. checkAvailable combines a
 * connection attempt to host:port with a local bind attempt. shutdown writes an ASCII command to
 * the shutdown port and reads back at most eight characters, which must spell RECEIVED. Network
 * failures surface as UncheckedIOException and wrong answers as IllegalStateException.
 */
package io.toro.martini.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A runtime instance reached over the network: its port on a host, and the host's shutdown port that takes
 * the commands {@code SHUTDOWN} and {@code SHUTWAIT} and answers {@code RECEIVED}.
 */
final class RemoteInstance implements Instance {

    private static final Logger logger = LoggerFactory.getLogger(RemoteInstance.class);

    /**
     * Limit for opening any connection, used by both the port probe and the shutdown request.
     */
    private static final int CONNECT_TIMEOUT_MS = 2000;
    /**
     * How long to wait for the answer to SHUTDOWN (the listener itself gives up on a client after 10 s).
     */
    private static final int REPLY_TIMEOUT_MS = 10000;

    private final String host;
    private final int port;
    private final int shutdownPort;

    RemoteInstance(String host, int port, int shutdownPort) {
        this.host = Objects.requireNonNull(host, "host is null");
        this.port = port;
        this.shutdownPort = shutdownPort;
    }

    /**
     * The port is taken when something accepts connections on it, or when it cannot be bound.
     */
    @Override
    public void checkAvailable() {
        // A successful connect means the port is in use; a failed bind also counts as taken, even
        // when nothing answered the connect.
        if (isListening() || !canBind()) {
            throw new PortUnavailableException(Collections.singletonList(port));
        }
    }

    private boolean isListening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            // Refused connections and connect timeouts both count as not listening.
            return false;
        }
    }

    private boolean canBind() {
        try (ServerSocket serverSocket = new ServerSocket()) {
            serverSocket.setReuseAddress(false);
            // Binds on this machine's wildcard address at the same port number, not on host.
            serverSocket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends {@code SHUTDOWN} (zero timeout) or {@code SHUTWAIT} (the instance answers once it is exiting; waits
     * up to {@code timeout}) to the shutdown port and reads the answer.
     *
     * @throws IllegalStateException when the instance does not answer {@code RECEIVED}
     * @throws UncheckedIOException  when the shutdown port cannot be reached
     */
    @Override
    public void shutdown(Duration timeout) {
        // Zero picks SHUTDOWN with the fixed 10-second reply limit; any other timeout picks
        // SHUTWAIT and waits that long for the answer, e.g. 30 seconds sets a 30000 ms socket
        // timeout.
        String command = timeout.isZero() ? "SHUTDOWN" : "SHUTWAIT";
        int replyTimeout = timeout.isZero() ? REPLY_TIMEOUT_MS : (int) timeout.toMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, shutdownPort), CONNECT_TIMEOUT_MS);
            // If no answer arrives within the limit, the read throws a timeout, which is an
            // IOException and ends up as UncheckedIOException.
            socket.setSoTimeout(replyTimeout);
            OutputStream out = socket.getOutputStream();
            out.write(command.getBytes(StandardCharsets.US_ASCII));
            out.flush();

            InputStream in = socket.getInputStream();
            StringBuilder reply = new StringBuilder();
            int ch;
            // Reads one byte at a time and stops after eight characters or at end of stream, so a
            // longer answer is cut off and a shorter one ends early; only the exact
            // eight-character RECEIVED passes.
            while (reply.length() < "RECEIVED".length() && (ch = in.read()) != -1) {
                reply.append((char) ch);
            }
            if (!"RECEIVED".contentEquals(reply)) {
                throw new IllegalStateException("Instance on " + host + ":" + shutdownPort + " answered '" + reply
                        + "' to " + command);
            }
            logger.info("Instance on {}:{} received {}", host, shutdownPort, command);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to send " + command + " to " + host + ":" + shutdownPort, e);
        }
    }
}

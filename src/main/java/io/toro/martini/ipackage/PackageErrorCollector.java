/*
 * Keeps an in-memory, time-ordered list of a package's life-cycle errors and warnings and writes
 * it as text on request. The add methods and the copy taken by write share the object's lock, so
 * entries can be added from other threads while a write runs.
 */
package io.toro.martini.ipackage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the errors (failed components) and warnings (problems listeners reported through their
 * {@link PackageLifecyleErrorConsumer}) met during a package's life-cycle events.
 */
final class PackageErrorCollector {

    enum Level {
        ERROR,
        WARNING
    }

    /**
     * Only grows; no code here removes an entry.
     */
    private final List<Entry> entries = new ArrayList<>();

    synchronized void addError(PackageLifecycleEventType event, Throwable error) {
        entries.add(new Entry(Instant.now(), Level.ERROR, event, error));
    }

    synchronized void addWarning(PackageLifecycleEventType event, Throwable warning) {
        entries.add(new Entry(Instant.now(), Level.WARNING, event, warning));
    }

    /**
     * Writes one block per entry: time, level, event and the stack trace.
     */
    void write(OutputStream outputStream, PackageExceptionsWriteMode writeMode) throws IOException {
        // Snapshot under the lock, then format outside it, so a slow output stream never blocks
        // the add methods.
        List<Entry> copy;
        synchronized (this) {
            copy = new ArrayList<>(entries);
        }
        StringBuilder text = new StringBuilder();
        for (Entry entry : copy) {
            // ALL fails neither check and so writes both levels; ERRORS and WARNINGS each keep
            // only their own level.
            if (writeMode == PackageExceptionsWriteMode.ERRORS && entry.level != Level.ERROR) {
                continue;
            }
            if (writeMode == PackageExceptionsWriteMode.WARNINGS && entry.level != Level.WARNING) {
                continue;
            }
            StringWriter trace = new StringWriter();
            entry.throwable.printStackTrace(new PrintWriter(trace));
            // Each block is the Instant in ISO-8601 form, the level, the event in brackets and the
            // full stack trace, e.g. ERROR [LOAD] followed by the trace.
            text.append(entry.time).append(' ').append(entry.level).append(" [").append(entry.event).append("] ")
                    .append(trace).append(System.lineSeparator());
        }
        // Encoded as UTF-8 in a single write; the stream is flushed but left open for the caller.
        outputStream.write(text.toString().getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    private static final class Entry {

        private final Instant time;
        private final Level level;
        private final PackageLifecycleEventType event;
        private final Throwable throwable;

        private Entry(Instant time, Level level, PackageLifecycleEventType event, Throwable throwable) {
            this.time = time;
            this.level = level;
            this.event = event;
            this.throwable = throwable;
        }
    }
}

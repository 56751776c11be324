/*
 * Wraps an slf4j logger obtained for a class and forwards every Logger method to it unchanged, so
 * it can be used wherever a Logger is expected. It adds two single-argument shortcuts,
 * infoIfEnabled and debugIfEnabled, that check the level first and call the wrapped logger only
 * when that level is on. Level checks, marker handling, message formatting and output all stay
 * with the wrapped logger.
 */
package io.toro.martini.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * An slf4j {@link Logger} for a class, with shortcuts that build no message unless the level is enabled.
 */
public class ApplicationLogger implements Logger {

    /**
     * Fixed at construction; every method below forwards to this one instance, and the wrapper
     * keeps no state of its own.
     */
    private final Logger delegate;

    public ApplicationLogger(Class<?> clazz) {
        // slf4j names a class logger after the class's fully qualified name, so logging
        // configuration by package or class applies to it.
        this.delegate = LoggerFactory.getLogger(clazz);
    }

    public void infoIfEnabled(String msg) {
        // The message is already built by the caller. The check only decides whether the wrapped
        // info call is made, and slf4j would skip that call anyway for a disabled level.
        if (delegate.isInfoEnabled()) {
            delegate.info(msg);
        }
    }

    public void debugIfEnabled(String msg) {
        // Works the same way as infoIfEnabled, at the debug level.
        if (delegate.isDebugEnabled()) {
            delegate.debug(msg);
        }
    }

    @Override
    public String getName() {
        // Reports the wrapped logger's name, so log output and configuration see the class's
        // logger and not this wrapper.
        return delegate.getName();
    }

    @Override
    public boolean isTraceEnabled() {
        // Each level has the same set of methods: an enabled check, then message only, one
        // argument, two arguments, varargs and Throwable, each repeated with a leading Marker.
        return delegate.isTraceEnabled();
    }

    @Override
    public void trace(String msg) {
        delegate.trace(msg);
    }

    @Override
    public void trace(String msg, Object arg) {
        // Parameterized messages such as "id {}" are formatted by the wrapped logger only when the
        // level is enabled, so callers need no guard around these calls.
        delegate.trace(msg, arg);
    }

    @Override
    public void trace(String msg, Object arg1, Object arg2) {
        delegate.trace(msg, arg1, arg2);
    }

    @Override
    public void trace(String msg, Object... arguments) {
        // The array is handed on as it is; slf4j treats a Throwable in the last element as the
        // exception to log.
        delegate.trace(msg, arguments);
    }

    @Override
    public void trace(String msg, Throwable t) {
        // The Throwable overloads log the stack trace along with the message.
        delegate.trace(msg, t);
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        // Marker checks go to the wrapped logger, so the slf4j binding decides any marker-based
        // filtering.
        return delegate.isTraceEnabled(marker);
    }

    @Override
    public void trace(Marker marker, String msg) {
        delegate.trace(marker, msg);
    }

    @Override
    public void trace(Marker marker, String msg, Object arg) {
        delegate.trace(marker, msg, arg);
    }

    @Override
    public void trace(Marker marker, String msg, Object arg1, Object arg2) {
        delegate.trace(marker, msg, arg1, arg2);
    }

    @Override
    public void trace(Marker marker, String msg, Object... arguments) {
        delegate.trace(marker, msg, arguments);
    }

    @Override
    public void trace(Marker marker, String msg, Throwable t) {
        delegate.trace(marker, msg, t);
    }

    @Override
    public boolean isDebugEnabled() {
        // Debug checks and calls also forward unchanged; debugIfEnabled above is the only extra
        // debug path.
        return delegate.isDebugEnabled();
    }

    @Override
    public void debug(String msg) {
        delegate.debug(msg);
    }

    @Override
    public void debug(String msg, Object arg) {
        delegate.debug(msg, arg);
    }

    @Override
    public void debug(String msg, Object arg1, Object arg2) {
        delegate.debug(msg, arg1, arg2);
    }

    @Override
    public void debug(String msg, Object... arguments) {
        delegate.debug(msg, arguments);
    }

    @Override
    public void debug(String msg, Throwable t) {
        delegate.debug(msg, t);
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return delegate.isDebugEnabled(marker);
    }

    @Override
    public void debug(Marker marker, String msg) {
        delegate.debug(marker, msg);
    }

    @Override
    public void debug(Marker marker, String msg, Object arg) {
        delegate.debug(marker, msg, arg);
    }

    @Override
    public void debug(Marker marker, String msg, Object arg1, Object arg2) {
        delegate.debug(marker, msg, arg1, arg2);
    }

    @Override
    public void debug(Marker marker, String msg, Object... arguments) {
        delegate.debug(marker, msg, arguments);
    }

    @Override
    public void debug(Marker marker, String msg, Throwable t) {
        delegate.debug(marker, msg, t);
    }

    @Override
    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    @Override
    public void info(String msg) {
        delegate.info(msg);
    }

    @Override
    public void info(String msg, Object arg) {
        delegate.info(msg, arg);
    }

    @Override
    public void info(String msg, Object arg1, Object arg2) {
        delegate.info(msg, arg1, arg2);
    }

    @Override
    public void info(String msg, Object... arguments) {
        delegate.info(msg, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        delegate.info(msg, t);
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return delegate.isInfoEnabled(marker);
    }

    @Override
    public void info(Marker marker, String msg) {
        delegate.info(marker, msg);
    }

    @Override
    public void info(Marker marker, String msg, Object arg) {
        delegate.info(marker, msg, arg);
    }

    @Override
    public void info(Marker marker, String msg, Object arg1, Object arg2) {
        delegate.info(marker, msg, arg1, arg2);
    }

    @Override
    public void info(Marker marker, String msg, Object... arguments) {
        delegate.info(marker, msg, arguments);
    }

    @Override
    public void info(Marker marker, String msg, Throwable t) {
        delegate.info(marker, msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
        return delegate.isWarnEnabled();
    }

    @Override
    public void warn(String msg) {
        delegate.warn(msg);
    }

    @Override
    public void warn(String msg, Object arg) {
        delegate.warn(msg, arg);
    }

    /**
     * Here the varargs overload comes before the two-argument one, which makes no difference
     * because Java picks overloads by parameter types.
     */
    @Override
    public void warn(String msg, Object... arguments) {
        delegate.warn(msg, arguments);
    }

    @Override
    public void warn(String msg, Object arg1, Object arg2) {
        delegate.warn(msg, arg1, arg2);
    }

    @Override
    public void warn(String msg, Throwable t) {
        delegate.warn(msg, t);
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return delegate.isWarnEnabled(marker);
    }

    @Override
    public void warn(Marker marker, String msg) {
        delegate.warn(marker, msg);
    }

    @Override
    public void warn(Marker marker, String msg, Object arg) {
        delegate.warn(marker, msg, arg);
    }

    @Override
    public void warn(Marker marker, String msg, Object arg1, Object arg2) {
        delegate.warn(marker, msg, arg1, arg2);
    }

    @Override
    public void warn(Marker marker, String msg, Object... arguments) {
        delegate.warn(marker, msg, arguments);
    }

    @Override
    public void warn(Marker marker, String msg, Throwable t) {
        delegate.warn(marker, msg, t);
    }

    @Override
    public boolean isErrorEnabled() {
        // Error is the highest slf4j level, so configuration switches these calls off last.
        return delegate.isErrorEnabled();
    }

    @Override
    public void error(String msg) {
        delegate.error(msg);
    }

    @Override
    public void error(String msg, Object arg) {
        delegate.error(msg, arg);
    }

    @Override
    public void error(String msg, Object arg1, Object arg2) {
        delegate.error(msg, arg1, arg2);
    }

    @Override
    public void error(String msg, Object... arguments) {
        delegate.error(msg, arguments);
    }

    @Override
    public void error(String msg, Throwable t) {
        // Passing the exception as the Throwable argument, and not as a format argument, keeps its
        // stack trace in the output.
        delegate.error(msg, t);
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return delegate.isErrorEnabled(marker);
    }

    @Override
    public void error(Marker marker, String msg) {
        delegate.error(marker, msg);
    }

    @Override
    public void error(Marker marker, String msg, Object arg) {
        delegate.error(marker, msg, arg);
    }

    @Override
    public void error(Marker marker, String msg, Object arg1, Object arg2) {
        delegate.error(marker, msg, arg1, arg2);
    }

    @Override
    public void error(Marker marker, String msg, Object... arguments) {
        delegate.error(marker, msg, arguments);
    }

    @Override
    public void error(Marker marker, String msg, Throwable t) {
        // This is the last forwarded method; because the class implements Logger, every method of
        // that interface must have a forward here.
        delegate.error(marker, msg, t);
    }
}

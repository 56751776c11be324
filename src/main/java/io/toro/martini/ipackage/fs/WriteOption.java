/*
 * A single option that lets package path writes overwrite an existing file instead of failing.
 */
package io.toro.martini.ipackage.fs;

/**
 * Options for {@link PackagePath#write(byte[], WriteOption...)} and
 * {@link PackagePath#write(java.io.InputStream, WriteOption...)}. Without
 * {@link #REPLACE_EXISTING} a write to an existing file fails.
 */
public enum WriteOption {
    REPLACE_EXISTING
}

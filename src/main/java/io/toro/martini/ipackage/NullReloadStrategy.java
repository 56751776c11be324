/*
 * Single-value enum that adds no behaviour of its own to ReloadStrategy.
 */
package io.toro.martini.ipackage;

import io.toro.properties.reload.ReloadStrategy;

/**
 * Never looks at a properties file again after it was first read.
 */
enum NullReloadStrategy implements ReloadStrategy {
    INSTANCE
}

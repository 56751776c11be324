package io.toro.martini.service.annotation;

/**
 * The kinds of default value a service parameter's form input may carry, each stored under its own key.
 */
public enum ESBDefaultValueType {
}

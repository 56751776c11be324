/*
 * Declares a single constant, TEXT, the only non-null value of this type.
 */
package io.toro.martini.service.annotation;

/**
 * The kind of form input a service parameter is entered with.
 */
public enum InputTypeField {
    TEXT
}

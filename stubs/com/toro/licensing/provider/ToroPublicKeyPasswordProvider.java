/* Stand-in for the licence server client library: always refuses (there is never a licence). */
package com.toro.licensing.provider;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Supplies the password of the key store that would verify licences.
 */
public final class ToroPublicKeyPasswordProvider implements Supplier<char[]> {

    private final String password;

    public ToroPublicKeyPasswordProvider(String password) {
        this.password = Objects.requireNonNull(password, "password is null");
    }

    @Override
    public char[] get() {
        return password.toCharArray();
    }
}

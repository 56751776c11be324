/* Stand-in for the licence server client library: always refuses (there is never a licence). */
package com.toro.licensing.provider;

/**
 * The password of the key store that would verify licences. The stand-in verifies none, so the password
 * is not kept.
 */
public final class ToroPublicKeyPasswordProvider {

    public ToroPublicKeyPasswordProvider(String password) {
    }
}

/*
 * Replaces Tomcat's default realm on the host. It stores no passwords and builds a principal for
 * any user name it is given; the authenticate overrides pass straight through to RealmBase.
 */
package io.toro.martini.tomcat;

import java.security.Principal;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

final class MartiniRealm extends RealmBase {

    // The realm keeps no passwords: no user name and password authenticates against it
    protected String getPassword(String username) {
        return null;
    }

    protected Principal getPrincipal(String username) {
        // The principal uses the user name both as its name and as its password, and it carries no
        // roles.
        return new GenericPrincipal(username, username, null);
    }

    @Override
    public Principal authenticate(String username, String credentials) {
        return super.authenticate(username, credentials);
    }

    @Override
    public Principal authenticate(String username, String clientDigest, String nonce, String nc, String cnonce, String qop, String realmName,
            String digesta2) {
        return super.authenticate(username, clientDigest, nonce, nc, cnonce, qop, realmName, digesta2);
    }

}

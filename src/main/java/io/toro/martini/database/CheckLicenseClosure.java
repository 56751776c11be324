/*
 * AspectJ around-closure whose run passes its captured manager, database config and join point to
 * DefaultDataSourceManager.checkLicenseBody and returns null.
 */
package io.toro.martini.database;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CheckLicenseClosure extends AroundClosure {

    public CheckLicenseClosure(Object[] state) { super(state); }

    public Object run(Object[] args) {
        Object[] state = super.state;
        DefaultDataSourceManager.checkLicenseBody((DefaultDataSourceManager) state[0], (Database) state[1], (JoinPoint) state[2]);
        return null;
    }

}

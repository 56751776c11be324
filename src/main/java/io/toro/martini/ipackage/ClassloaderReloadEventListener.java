/*
 * Callback that receives the package whose class loader was just replaced.
 */
package io.toro.martini.ipackage;

/**
 * Told when a package got a new class loader while it stayed loaded.
 */
public interface ClassloaderReloadEventListener {

    void onReload(MartiniPackage martiniPackage);
}

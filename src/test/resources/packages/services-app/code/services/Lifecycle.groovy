package services

import io.toro.martini.ipackage.MartiniPackage

class Lifecycle {

    static void started(MartiniPackage martiniPackage) {
        System.setProperty('services-app.lifecycle', 'started ' + martiniPackage.name)
    }

    static void stopping(MartiniPackage martiniPackage) {
        System.setProperty('services-app.lifecycle', 'stopping ' + martiniPackage.name)
    }
}

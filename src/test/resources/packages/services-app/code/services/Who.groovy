package services

class Who {

    String packageName() {
        esb.getPackage().name
    }

    static String staticPackageName() {
        esb.getPackage().name
    }
}

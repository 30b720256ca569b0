package unnamed;

/**
 * STAND-IN for the licence service, which can't be had here. It always refuses: check() returns
 * false, so startApp never shows the canvas or schedules the installer.
 */
public final class LicenseCheck {

    public static boolean check() {
        return false;
    }
}

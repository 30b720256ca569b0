package unnamed;

/**
 * The moblet's configuration object, created on demand by MIDPMoblet.getConfig.
 */
public final class AppConfig {
}

package biz.fenrevo.osgi.testing.maven;

/**
 * An OSGi framework that the integration tests run in, as configured in an environment element.
 */
public class Environment {

  /**
   * Names the container in the results.
   */
  private String id;

  /**
   * equinox, felix or knopflerfish.
   */
  private String framework;

  /**
   * Version of the framework; none for the default one.
   */
  private String version;

  public String getId() {
    return id;
  }

  public String getFramework() {
    return framework;
  }

  public String getVersion() {
    return version;
  }

}

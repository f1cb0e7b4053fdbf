package biz.fenrevo.osgi.testing.maven;

import org.apache.maven.artifact.Artifact;

/**
 * A Maven artifact that is an OSGi bundle, with its symbolic name and version.
 */
public class BundleArtifact {

  private final Artifact artifact;

  private final String symbolicName;

  private final String version;

  public BundleArtifact(Artifact artifact, String symbolicName, String version) {
    this.artifact = artifact;
    this.symbolicName = symbolicName;
    this.version = version;
  }

  public Artifact getArtifact() {
    return artifact;
  }

  public String getSymbolicName() {
    return symbolicName;
  }

  public String getVersion() {
    return version;
  }

}

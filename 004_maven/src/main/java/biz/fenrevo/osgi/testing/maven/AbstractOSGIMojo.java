package biz.fenrevo.osgi.testing.maven;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.project.MavenProject;

/**
 * Base of the mojos that work on the OSGi bundles of a project: its own artifact and its
 * dependencies.
 */
public abstract class AbstractOSGIMojo extends AbstractMojo {

  /**
   * @parameter default-value="${project}"
   * @required
   * @readonly
   */
  protected MavenProject project;

  /**
   * The project's artifact and its resolved dependencies, those of them that are bundles.
   */
  protected List<BundleArtifact> getBundleArtifacts() throws MalformedURLException {
    List<Artifact> artifacts = new ArrayList<Artifact>();
    artifacts.add(project.getArtifact());
    artifacts.addAll(project.getArtifacts());

    List<BundleArtifact> result = new ArrayList<BundleArtifact>();
    for (Artifact artifact : artifacts) {
      BundleArtifact bundleArtifact = checkBundle(artifact);
      if (bundleArtifact != null) {
        result.add(bundleArtifact);
      }
    }
    return result;
  }

  /**
   * Null unless the artifact's file is a jar whose manifest has a symbolic name and a version.
   */
  protected BundleArtifact checkBundle(Artifact artifact) {
    File file = artifact.getFile();
    if ((file == null) || !file.isFile()) {
      return null;
    }
    try {
      JarFile jarFile = new JarFile(file);
      try {
        Manifest manifest = jarFile.getManifest();
        if (manifest == null) {
          return null;
        }
        Attributes attributes = manifest.getMainAttributes();
        String symbolicName = attributes.getValue("Bundle-SymbolicName");
        String version = attributes.getValue("Bundle-Version");
        if ((symbolicName == null) || (version == null)) {
          return null;
        }
        // Directives such as ";singleton:=true" are not part of the name
        symbolicName = symbolicName.split(";")[0].trim();
        return new BundleArtifact(artifact, symbolicName, version.trim());
      } finally {
        jarFile.close();
      }
    } catch (IOException e) {
      getLog().warn("Could not read " + file + ": " + e.getMessage());
      return null;
    }
  }

}

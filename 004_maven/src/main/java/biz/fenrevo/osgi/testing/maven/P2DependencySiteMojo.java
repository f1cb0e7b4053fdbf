/*
 * Packs the project's bundle artifacts into an update site archive, dependencysite.zip, in the
 * build directory. execute writes a site.xml entry and then a nested feature jar entry; each is
 * built as a DOM document and serialized through writeXml. getFeaturesURL computes the feature
 * jar's path once from the project bundle's symbolic name and version. The same string serves as
 * the zip entry name and as the url in site.xml, so the two always agree. getProjectBundleArtifact
 * likewise resolves the project bundle once and caches it.
 */
package biz.fenrevo.osgi.testing.maven;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes dependencysite.zip into the build directory. The zip holds a site.xml and a feature jar
 * that lists the bundle artifacts.
 *
 * @goal p2-dependency-site
 * @requiresDependencyResolution runtime
 */
public class P2DependencySiteMojo extends AbstractOSGIMojo {

  /**
   * While this is false, site.xml gets one archive element per bundle artifact pointing at its
   * local file.
   */
  private boolean includeDependencies = false;

  private String featuresURL;

  private BundleArtifact projectBundleArtifact;

  public BundleArtifact getProjectBundleArtifact() {
    // checkBundle runs on the first call only; later calls return the cached result.
    if (projectBundleArtifact == null) {
      Artifact projectArtifact = project.getArtifact();
      projectBundleArtifact = checkBundle(projectArtifact);
    }
    return projectBundleArtifact;
  }

  public String getFeaturesURL() {
    if (featuresURL == null) {
      BundleArtifact projectBundleArtifact = getProjectBundleArtifact();
      String id = projectBundleArtifact.getSymbolicName();
      String version = projectBundleArtifact.getVersion();
      // For symbolic name "a.b" and version "1.0", this gives "features/a.b.feature_1.0.jar".
      featuresURL = "features/" + id + ".feature" + "_" + version + ".jar";
    }
    return featuresURL;
  }

  public void execute() throws MojoExecutionException, MojoFailureException {
    try {
      List<BundleArtifact> bundleArtifacts = getBundleArtifacts();
      String buildDirectory = project.getBuild().getDirectory();
      File buildOutputDirectory = new File(buildDirectory);
      // mkdirs lets the zip be written even when nothing has created the build directory yet.
      buildOutputDirectory.mkdirs();
      File dependencySite = new File(buildOutputDirectory, "dependencysite.zip");
      FileOutputStream fout = new FileOutputStream(dependencySite);
      ZipOutputStream siteZipOut = new ZipOutputStream(fout);
      try {
        // The site.xml entry is written and closed before the feature jar entry is opened after
        // it.
        ZipEntry zipEntry = new ZipEntry("site.xml");
        siteZipOut.putNextEntry(zipEntry);
        writeSiteXml(bundleArtifacts, siteZipOut);
        siteZipOut.closeEntry();

        addFeaturesXmlToZip(siteZipOut);
      } finally {
        // Closing the outer zip in finally writes its central directory and releases the file
        // stream, even when writing an entry threw.
        siteZipOut.close();
      }
    } catch (IOException e) {
      // IOExceptions from writing the zip entries also surface here, under this message.
      throw new MojoExecutionException("Could not get dependent artifacts", e);
    }
  }

  protected void writeSiteXml(List<BundleArtifact> bundleArtifacts, OutputStream outputStream)
      throws MojoExecutionException {
    Document document = createSiteDocument(bundleArtifacts);
    writeXml(document.getDocumentElement(), outputStream);
  }

  protected void writeXml(Node node, OutputStream outputStream) throws MojoExecutionException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // Indented output keeps the generated XML readable. Every transformer error kind is wrapped
      // in the same MojoExecutionException.
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");

      Source xmlSource = new DOMSource(node);
      Result outputTarget = new StreamResult(outputStream);
      transformer.transform(xmlSource, outputTarget);
    } catch (TransformerConfigurationException e) {
      throw new MojoExecutionException("Cannot create site.xml file", e);
    } catch (TransformerFactoryConfigurationError e) {
      throw new MojoExecutionException("Cannot create site.xml file", e);
    } catch (TransformerException e) {
      throw new MojoExecutionException("Cannot create site.xml file", e);
    }
  }

  protected Document createSiteDocument(List<BundleArtifact> artifacts) throws MojoExecutionException {
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    try {
      DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      Document document = documentBuilder.newDocument();
      Element siteElement = document.createElement("site");
      document.appendChild(siteElement);

      // The feature element always comes first in site.xml, ahead of any archive elements.
      addFeaturesToSiteElement(siteElement);

      if (!includeDependencies) {
        addArchiveElementsToSiteElement(siteElement, artifacts);
      }

      return document;
    } catch (ParserConfigurationException e) {
      throw new MojoExecutionException("Could not generate site.xml", e);
    }
  }

  protected void addFeaturesToSiteElement(Element siteElement) throws MojoExecutionException {
    BundleArtifact projectBundleArtifact = getProjectBundleArtifact();

    Document document = siteElement.getOwnerDocument();
    Element featureElement = document.createElement("feature");
    siteElement.appendChild(featureElement);
    // The url, id and version here mirror the feature jar's entry name and the id and version
    // written into its feature.xml, so the site points at that feature.
    featureElement.setAttribute("url", getFeaturesURL());
    featureElement.setAttribute("id", projectBundleArtifact.getSymbolicName() + ".feature");
    featureElement.setAttribute("version", projectBundleArtifact.getVersion());
  }

  protected void addFeaturesXmlToZip(ZipOutputStream zipOutputStream) throws MojoExecutionException {
    ZipEntry zipEntry = new ZipEntry(getFeaturesURL());
    try {
      zipOutputStream.putNextEntry(zipEntry);

      // The feature jar is a zip written inside the outer zip entry, with the inner stream
      // wrapping the outer one.
      ZipOutputStream featuresJarZipOutputStream = new ZipOutputStream(zipOutputStream);
      ZipEntry featuresXmlZipEntry = new ZipEntry("feature.xml");
      featuresJarZipOutputStream.putNextEntry(featuresXmlZipEntry);
      writeFeatureXml(featuresJarZipOutputStream);
      featuresJarZipOutputStream.closeEntry();
      // finish writes the inner jar's central directory without closing the underlying stream.
      // close would also close the outer zip and break the closeEntry below and the final close in
      // execute.
      featuresJarZipOutputStream.finish();

      zipOutputStream.closeEntry();
    } catch (IOException e) {
      throw new MojoExecutionException("Could not create features Jar", e);
    }
  }

  protected void writeFeatureXml(OutputStream outputStream) throws MojoExecutionException {
    try {
      // The bundle artifacts are fetched again here rather than reusing the list execute already
      // fetched.
      List<BundleArtifact> bundleArtifacts = getBundleArtifacts();
      Document featuresXmlDocument = createFeaturesXmlDocument(bundleArtifacts);
      writeXml(featuresXmlDocument.getDocumentElement(), outputStream);
    } catch (MalformedURLException e) {
      throw new MojoExecutionException("Could not create bundle artifacts", e);
    }
  }

  protected Document createFeaturesXmlDocument(List<BundleArtifact> bundleArtifacts) throws MojoExecutionException {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document document = db.newDocument();
      Element featureElement = document.createElement("feature");
      document.appendChild(featureElement);

      BundleArtifact projectBundleArtifact = getProjectBundleArtifact();
      featureElement.setAttribute("id", projectBundleArtifact.getSymbolicName() + ".feature");
      // The label is the bare symbolic name, while the id adds ".feature", matching the id given
      // in site.xml.
      featureElement.setAttribute("label", projectBundleArtifact.getSymbolicName());
      featureElement.setAttribute("version", projectBundleArtifact.getVersion());

      // Each bundle artifact becomes one plugin element carrying only its symbolic name and
      // version.
      for (BundleArtifact bundleArtifact : bundleArtifacts) {
        Element pluginElement = document.createElement("plugin");
        featureElement.appendChild(pluginElement);
        pluginElement.setAttribute("id", bundleArtifact.getSymbolicName());
        pluginElement.setAttribute("version", bundleArtifact.getVersion());
      }

      return document;
    } catch (ParserConfigurationException e) {
      throw new MojoExecutionException("Could not generate features.xml", e);
    }
  }

  protected void addArchiveElementsToSiteElement(Element siteElement, List<BundleArtifact> bundleArtifacts)
      throws MojoExecutionException {
    Document document = siteElement.getOwnerDocument();

    for (BundleArtifact bundleArtifact : bundleArtifacts) {
      File artifactFile = bundleArtifact.getArtifact().getFile();
      // For symbolic name "a.b" and version "1.0", the archive path is "plugins/a.b_1.0.jar",
      // mapped to the artifact's local file URL.
      String artifactFileName = bundleArtifact.getSymbolicName() + "_" + bundleArtifact.getVersion();
      Element archiveElement = document.createElement("archive");
      siteElement.appendChild(archiveElement);
      archiveElement.setAttribute("path", "plugins/" + artifactFileName + ".jar");
      try {
        URL url = artifactFile.toURI().toURL();
        archiveElement.setAttribute("url", url.toExternalForm());
      } catch (MalformedURLException e) {
        throw new MojoExecutionException("Could not generate uri for artifact: " + bundleArtifact.getSymbolicName());
      }
    }
  }
}

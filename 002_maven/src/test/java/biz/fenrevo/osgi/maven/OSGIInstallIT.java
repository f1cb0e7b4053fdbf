/*
 * Starts an embedded Felix that serves HTTP on a free loopback port and starts every jar from
 * target/bundles. Each test then runs a separate Maven build of a copied sample project, using the
 * goal named by the goal system property and pointing it at that framework's console bundles page.
 * The tests check the build log text and whether the framework's bundle list changed; one checks
 * OSGIInstall.PATTERN_STATE directly.
 */
package biz.fenrevo.osgi.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Runs the osgi-install goal through Maven against the Felix Web Console in an embedded Felix.
 */
public class OSGIInstallIT {

  private static Framework framework;

  private static int port;

  @BeforeClass
  public static void startFramework() throws Exception {
    // Port 0 asks the system for a free port; the socket is closed right away so that the HTTP
    // service can bind to it.
    ServerSocket socket = new ServerSocket(0);
    port = socket.getLocalPort();
    socket.close();
    Map<String, String> config = new HashMap<String, String>();
    config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    config.put("org.osgi.service.http.port", String.valueOf(port));
    config.put("org.apache.felix.http.host", "127.0.0.1");
    framework = new FrameworkFactory().newFramework(config);
    framework.start();
    BundleContext context = framework.getBundleContext();
    List<Bundle> bundles = new ArrayList<Bundle>();
    for (File jar : new File("target/bundles").listFiles()) {
      bundles.add(context.installBundle(jar.toURI().toString()));
    }
    // Bundles are started only after all are installed, so they can resolve against one another.
    for (Bundle bundle : bundles) {
      bundle.start();
    }
  }

  @AfterClass
  public static void stopFramework() throws Exception {
    framework.stop();
    framework.waitForStop(10000);
  }

  /** Builds a copy of src/it/PROJECT with the goal, and gives its log. */
  private static String install(final String project) throws Exception {
    // Each project builds in its own directory under target/it; only its pom.xml is copied,
    // replacing one left from an earlier run.
    File dir = new File("target/it", project);
    dir.mkdirs();
    Files.copy(new File("src/it/" + project + "/pom.xml").toPath(), new File(dir, "pom.xml").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    File log = new File(dir, "build.log");
    // Runs mvn from maven.home in batch mode, with package before the goal so that the project's
    // jar exists when the goal runs; the console URL and credentials aim it at this test's
    // framework.
    Process process = new ProcessBuilder(System.getProperty("maven.home") + "/bin/mvn", "-B", "package",
        System.getProperty("goal"), "-DosgiConsoleUrl=http://127.0.0.1:" + port + "/system/console/bundles",
        "-DuserName=admin", "-Dpassword=admin").directory(dir).redirectErrorStream(true).redirectOutput(log)
        .start();
    // Output and errors both go to build.log, and a nonzero exit fails the test before the log is
    // read.
    assertEquals(0, process.waitFor());
    return new String(Files.readAllBytes(log.toPath()), "UTF-8");
  }

  @Test
  public void installsAndStartsTheProjectBundle() throws Exception {
    assertTrue(install("console-bundle").contains("Bundle started successfully"));
    Bundle installed = null;
    // Looks the bundle up by symbolic name; if none matches, installed stays null and getState
    // throws.
    for (Bundle bundle : framework.getBundleContext().getBundles()) {
      if ("sample.console".equals(bundle.getSymbolicName())) {
        installed = bundle;
      }
    }
    assertEquals(Bundle.ACTIVE, installed.getState());
  }

  @Test
  public void deploysNothingWithoutABundleManifest() throws Exception {
    // Counts bundles before and after, so a jar without a bundle manifest must leave the count
    // unchanged.
    int bundles = framework.getBundleContext().getBundles().length;
    assertTrue(install("plain-jar").contains("No deployment will be done"));
    assertEquals(bundles, framework.getBundleContext().getBundles().length);
  }

  @Test
  public void readsTheStateWhereOtherFieldsFollowIt() {
    // The captured group has to stop at the comma: stateRaw:32 followed by another field yields
    // "32".
    Matcher matcher = OSGIInstall.PATTERN_STATE.matcher("{stateRaw:32,fragment:false}");
    assertTrue(matcher.matches());
    assertEquals("32", matcher.group(1));
  }

}

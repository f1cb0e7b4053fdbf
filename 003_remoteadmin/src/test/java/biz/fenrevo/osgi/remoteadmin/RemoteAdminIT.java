/*
 * Starts an embedded Felix with HTTP on a free loopback port, installs every jar from
 * target/bundles plus the remoteadmin bundle named by the bundle.jar system property, and starts
 * all but fragments. Tests post jars to /remoteadmin/install/NAME/START and check the HTTP status.
 * They also check that a bundle with that symbolic name now lives at a location inside the
 * remoteadmin bundle's data area, and what state it is in.
 */
package biz.fenrevo.osgi.remoteadmin;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Runs the built remoteadmin bundle in Felix with the Aries JAX-RS Whiteboard, and posts bundles
 * to it over HTTP.
 */
public class RemoteAdminIT {

  private static Framework framework;

  private static Bundle remoteAdmin;

  private static int port;

  @BeforeClass
  public static void startFramework() throws Exception {
    // Picks a free port, then releases it for the HTTP service configured below on 127.0.0.1.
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
    remoteAdmin = context.installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
    bundles.add(remoteAdmin);
    for (Bundle bundle : bundles) {
      // Fragments are left unstarted, because starting a fragment throws.
      if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
        bundle.start();
      }
    }
  }

  @AfterClass
  public static void stopFramework() throws Exception {
    framework.stop();
    framework.waitForStop(10000);
  }

  /** Posts a bundle named sample.NAME as NAME. */
  private static Bundle post(final String name, final String start) throws Exception {
    // The posted jar holds only a manifest with sample.NAME as its symbolic name and no classes,
    // which is enough to install and start it.
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
    attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, "sample." + name);
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    new JarOutputStream(jar, manifest).close();
    // The upload must be answered with 204, success with no body.
    assertEquals(204, send(name, start, jar.toByteArray()));

    for (Bundle bundle : framework.getBundleContext().getBundles()) {
      if (("sample." + name).equals(bundle.getSymbolicName())) {
        // The location must be the absolute path of the data file remoteinstall_NAME.jar of the
        // remoteadmin bundle, e.g. remoteinstall_started.jar for post("started", ...).
        File stored = remoteAdmin.getBundleContext().getDataFile("remoteinstall_" + name + ".jar");
        assertEquals(stored.getAbsolutePath(), bundle.getLocation());
        return bundle;
      }
    }
    throw new AssertionError("sample." + name + " was not installed");
  }

  /** Posts CONTENT as NAME and gives the status; the whiteboard may answer 404 at first. */
  private static int send(final String name, final String start, final byte[] content) throws Exception {
    URL url = new URL("http://127.0.0.1:" + port + "/remoteadmin/install/" + name + "/" + start);
    int status = 404;
    // Retries while the answer is 404, up to 100 tries 100 ms apart, posting the full content each
    // time; any other status ends the loop at once.
    for (int i = 0; (i < 100) && (status == 404); i++) {
      Thread.sleep(100);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      connection.setDoOutput(true);
      OutputStream out = connection.getOutputStream();
      out.write(content);
      out.close();
      // getResponseCode returns error statuses such as 500 instead of throwing, which the
      // broken-upload test relies on.
      status = connection.getResponseCode();
    }
    return status;
  }

  @Test
  public void installsAndStartsAPostedBundle() throws Exception {
    assertEquals(Bundle.ACTIVE, post("started", "true").getState());
  }

  @Test
  public void installsWithoutStartingWhenAskedNotTo() throws Exception {
    // With START false, the bundle is expected to stay in the INSTALLED state.
    assertEquals(Bundle.INSTALLED, post("installed", "false").getState());
  }

  @Test
  public void answersAnErrorWhenTheUploadIsNoBundle() throws Exception {
    // Bytes that do not form a jar must be answered with 500.
    assertEquals(500, send("broken", "true", "no bundle".getBytes("UTF-8")));
  }

}

/*
 * A Maven goal that uploads the project's built jar to an OSGI web console as a multipart install
 * request, then polls the bundle's JSON status until it reports resolved (2) or active (32),
 * sending a start action if it is only resolved. execute checks the packaging and the manifest,
 * posts the install, and calls waitToState up to twice. waitToState builds its URL with
 * getBundleActionUrl, reads each body with readContentOfInputStream and matches PATTERN_STATE. One
 * DefaultHttpClient carries all requests, with credentials when both are given, and is shut down
 * before execute returns.
 */
package biz.fenrevo.osgi.maven;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Installs the built bundle into a running OSGI environment through its web console.
 *
 * @goal osgi-install
 */
public class OSGIInstall extends AbstractMojo {

  /**
   * Url of a running OSGI environment that is part of the build. To find out how to connect to the OSGI environment look
   * for configuration parameters of that environment starting with <strong>http.</strong>. For example, if the
   * parameter <strong>http.port=9080</strong>, then the osgiConsoleUrl would be <strong>http://localhost:9080</strong>
   * 
   * @parameter property="osgiConsoleUrl"
   * @required
   */
  private String osgiConsoleUrl;

  /**
   * Specifies how to start the deployed bundle.
   * 
   * @parameter property="bundlesstart" default-value="start"
   */
  private String bundlesstart = "start";

  /**
   * If access to OSGI environment requires authentication this property should contain the user name.
   * 
   * @parameter property="userName"
   */
  private String userName;

  /**
   * If access to OSGI environment requires authentication this property should contain the password.
   * 
   * @parameter property="password"
   */
  private String password;

  /**
   * When bundle is started this property determines the start level of the bundle.
   * 
   * @parameter property="bundlestartlevel" default-value="1"
   */
  private String bundlestartlevel = "1";

  /**
   * @parameter default-value="${project}"
   * @required
   * @readonly
   */
  private MavenProject project;

  /**
   * Group 1 is the number after the last "stateRaw:", because matches() must cover the whole text
   * and the leading .* is greedy. Other fields or brackets may follow it before the closing brace.
   */
  public static final Pattern PATTERN_STATE = Pattern.compile(".*stateRaw\\:(\\d+).*\\}");

  /**
   * True only for non-null text with at least one non-whitespace character, so "  " counts as
   * blank.
   */
  private static boolean notBlank(String text) {
    return !((text == null) || text.trim().equals(""));
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.apache.maven.plugin.AbstractMojo#execute()
   */
  @Override
  public void execute() throws MojoExecutionException {

    // Any other packaging, such as pom, logs and returns before an HTTP client is created.
    if (!"jar".equals(project.getPackaging()) && !"bundle".equals(project.getPackaging())) {
      getLog().info("Unsupported project packaging");
      return;
    }

    URI uri = URI.create(osgiConsoleUrl);

    DefaultHttpClient httpClient = new DefaultHttpClient();

    // Credentials are scoped to the console's host and port, and are set only when both user name
    // and password are non-blank.
    if (notBlank(userName) && notBlank(password)) {
      // Set credentials for authentication
      httpClient.getCredentialsProvider()
          .setCredentials(new AuthScope(uri.getHost(), uri.getPort()),
              new UsernamePasswordCredentials(userName, password));
    }

    // The client is shut down by hand here because the try/finally that normally does it has not
    // started yet.
    File artifactFile = project.getArtifact().getFile();
    if (artifactFile == null) {
      getLog().error("Could not find artifactFile in project.");
      httpClient.getConnectionManager().shutdown();
      return;
    }

    try {
      JarFile jarFile = new JarFile(artifactFile);
      Manifest manifest = jarFile.getManifest();
      // The manifest is already in memory, so the jar can be closed before it is uploaded.
      jarFile.close();
      if (manifest == null) {
        getLog().info("Could not find bundle manifest in artifact. No deployment will be done");
        return;
      }
      Attributes manifestAttributes = manifest.getMainAttributes();
      String bundleSymbolicName = manifestAttributes.getValue("Bundle-SymbolicName");
      String bundleVersion = manifestAttributes.getValue("Bundle-Version");
      // Both headers are required; a jar lacking either is skipped with an info message, not
      // treated as an error.
      if ((bundleSymbolicName == null) || (bundleVersion == null)) {
        getLog().info("Could not find bundle manifest in artifact. No deployment will be done");
        return;
      }

      HttpPost httpPost = new HttpPost(osgiConsoleUrl + "/bundles");

      MultipartEntity multipartEntity = new MultipartEntity();
      multipartEntity.addPart("action", StringBody.create("install", "", Charset.defaultCharset()));
      // The start flag is sent only when the property is exactly "start"; any other value installs
      // the bundle without it.
      if ("start".equals(bundlesstart)) {
        multipartEntity.addPart("bundlesstart",
            StringBody.create("start", "",
                Charset.defaultCharset()));
      }
      multipartEntity.addPart("bundlestartlevel",
          StringBody.create(bundlestartlevel, "",
              Charset.defaultCharset()));
      multipartEntity.addPart("refreshPackages",
          StringBody.create("", "", Charset.defaultCharset()));
      multipartEntity.addPart("bundlefile", new FileBody(artifactFile));

      httpPost.setEntity(multipartEntity);
      httpPost.setHeader("Accept", "JSON");

      HttpResponse response = httpClient.execute(httpPost);
      // The install response is discarded unread, and success is judged only by the polling below.
      // Closing the content frees the connection for the next request on the same client.
      response.getEntity().getContent().close();

      // 2 = resolved, 32 = active
      int state =
          waitToState(httpClient, bundleSymbolicName, bundleVersion,
              Arrays.asList(2, 32), null);

      // A bundle that only reached resolved gets one start action, then polling waits for active
      // alone.
      if (state == 2) {
        state =
            waitToState(httpClient, bundleSymbolicName, bundleVersion,
                Arrays.asList(32), "start");
      }

      // Timeouts and the -1 from an unrecognized answer both land in the warning branch.
      if (state == 32) {
        getLog().info("Bundle started successfully");
      } else {
        getLog().warn("Bundle could not be started. It is still in state " + state);
        return;
      }

    } catch (ClientProtocolException e) {
      throw new MojoExecutionException(
          "Deploying bundle to OSGI environment failed", e);
    } catch (IOException e) {
      throw new MojoExecutionException(
          "Deploying bundle to OSGI environment failed", e);
    } finally {
      httpClient.getConnectionManager().shutdown();
    }

  }

  private String getBundleActionUrl(String bundleSymbolicName, String bundleVersion) {
    return osgiConsoleUrl + "/" + bundleSymbolicName + ":" + bundleVersion + ".json";
  }

  /**
   * Lines are joined without separators, so PATTERN_STATE's dots, which skip newlines, can span
   * the whole body. Bytes are decoded with the platform default charset.
   */
  private String readContentOfInputStream(InputStream is) throws IOException {
    BufferedReader breader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line;

    for (line = breader.readLine(); line != null; line = breader.readLine()) {
      sb.append(line);
    }

    return sb.toString();
  }

  private int waitToState(HttpClient httpClient, String bundleSymbolicName, String bundleVersion,
      List<Integer> expectedStates, String action) throws ClientProtocolException, IOException {

    HttpResponse response = null;
    String bundleActionUrl = getBundleActionUrl(bundleSymbolicName, bundleVersion);

    Matcher matcher;
    // Ten attempts 100 ms apart give about one second of waiting, plus request time.
    int maxAttempts = 10;
    int attemptInterval = 100;
    // -1 is never an expected state, so the loop always runs at least once.
    int state = -1;

    for (int i = 0; (i < maxAttempts) && !expectedStates.contains(state); i++) {

      HttpPost httpPost = new HttpPost(bundleActionUrl);

      // The action form goes only with the first attempt; later attempts post an empty body and
      // just read the state.
      if ((i == 0) && (action != null)) {
        httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair[] { new BasicNameValuePair(
            "action", action) })));
      }

      try {
        response = httpClient.execute(httpPost);

        String responseContent = readContentOfInputStream(response.getEntity().getContent());
        matcher = PATTERN_STATE.matcher(responseContent);

        if (matcher.matches()) {
          state = Integer.parseInt(matcher.group(1));
          // There is no sleep after the final attempt, because no further check follows it.
          if (!expectedStates.contains(state) && (i < (maxAttempts - 1))) {
            getLog().info(
                "Bundle is in state " + state + ". Sleeping " + attemptInterval + "ms and than checking again...");
            try {
              Thread.sleep(attemptInterval);
            } catch (InterruptedException e) {
              getLog().error(e);
            }
          }

        } else if (response.getStatusLine().getStatusCode() == 404) {
          // A 404 whose body has no state is taken to mean the bundle is not registered yet. state
          // keeps its last value and the loop retries.
          getLog().info("Seems that bundle is not deployed yet. Waiting...");
          try {
            Thread.sleep(attemptInterval);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        } else {
          // Any other unmatched body ends polling at once with -1, whatever the attempt count.
          getLog().error("Unrecognized answer from server:\n " + responseContent + "\n");
          return -1;
        }

      } finally {
        // Closing the entity stream releases the connection even when parsing or sleeping takes
        // another path.
        if (response != null) {
          response.getEntity().getContent().close();
        }
      }

    }

    // Returns the last parsed state. This can fall outside expectedStates if attempts ran out, or
    // be -1 if no state was ever parsed.
    return state;
  }

}

/*
 * Runs the project's bundle artifacts as OSGi integration tests in one or more Pax Exam
 * containers, and fails the build when a container reports errors or failures, or reports nothing.
 * execute opens a socket result receiver and passes its port and the report folder to the
 * containers as system properties. It then asks createTestContainers for one container per
 * configured environment and runs them one after another through runTestContainer. Each run
 * installs a generated bundle carrying OsgiTestResponseActivator, polls the receiver for that
 * container's id, logs the counts and may set the shared failure flag. execute checks that flag
 * only after every container has run and the receiver is closed.
 */
package biz.fenrevo.osgi.testing.maven;

import biz.fenrevo.osgi.junit4runner.Junit4RunnerActivator;
import biz.fenrevo.osgi.testing.maven.result.SocketTestResultReceiver;
import biz.fenrevo.osgi.testing.maven.result.TestResult;
import biz.fenrevo.osgi.testing.maven.tinybundle.OsgiTestResponseActivator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.ops4j.pax.exam.CoreOptions;
import org.ops4j.pax.exam.ExamSystem;
import org.ops4j.pax.exam.Option;
import org.ops4j.pax.exam.TestContainer;
import org.ops4j.pax.exam.container.def.internal.PaxRunnerTestContainerFactory;
import org.ops4j.pax.exam.options.FrameworkOption;
import org.ops4j.pax.exam.options.SystemPropertyOption;
import org.ops4j.pax.exam.spi.PaxExamRuntime;
import org.ops4j.pax.tinybundles.core.TinyBundle;
import org.ops4j.pax.tinybundles.core.TinyBundles;

/**
 * Mojo that cares about running integration tests in OSGi (based on Pax Exam).
 *
 * @goal integration-test
 * @requiresDependencyResolution test
 */
public class IntegrationTestMojo extends AbstractOSGIMojo {

  /**
   * Counts the currently running test containers. Should use the {@link #incrementRunningTestContainerCount} and
   * {@link #decrementRunningTestContainerCount} methods to modify its value. Can be used to block the
   * {@link #execute} method not to return until all of the running test containers are done running.
   */
  protected int runningTestContainerCount = 0;

  /**
   * {@link #failure} is set to true if a failing test is found.
   */
  protected boolean failure = false;

  /**
   * Defined environments in which the integration tests should run.
   *
   * @parameter
   */
  private Environment[] environments;

  /**
   * Turns each bundle artifact into a Pax Exam bundle option that points at the artifact's local
   * file URL and is marked to start, in the order getBundleArtifacts returns them. A file that
   * cannot be made into a URL raises MalformedURLException to the caller. The result is a fresh
   * ArrayList, so createTestContainers can append to it.
   */
  protected List<Option> collectBundleOptions() throws MalformedURLException {
    List<Option> allOptions = new ArrayList<Option>();
    List<BundleArtifact> bundleArtifacts = getBundleArtifacts();
    for (BundleArtifact bundleArtifact : bundleArtifacts) {
      File artifactFile = bundleArtifact.getArtifact().getFile();
      String externalForm = artifactFile.toURI().toURL().toExternalForm();
      allOptions.add(CoreOptions.bundle(externalForm).start());
    }
    return allOptions;
  }

  /**
   * Decrements the {@link #runningTestContainerCount}.
   */
  protected void decrementRunningTestContainerCount() {
    // Both counter methods lock on this, so an increment and a decrement never interleave and lose
    // a change.
    synchronized (this) {
      runningTestContainerCount--;
    }
  }

  /**
   * Increments the {@link #runningTestContainerCount}.
   */
  protected void incrementRunningTestContainerCount() {
    synchronized (this) {
      runningTestContainerCount++;
    }
  }

  @Override
  public void execute() throws MojoFailureException, MojoExecutionException {
    try {
      // Reports go to <build directory>/osgitest-reports. The absolute path is logged and also
      // passed to every container as both the text and the XML result folder.
      File resultDirFile = new File(project.getBuild().getDirectory());
      resultDirFile = new File(resultDirFile, "osgitest-reports");
      String outputDir = resultDirFile.getAbsolutePath();

      getLog().info("Integration test output directory: " + outputDir + "\n\n"
          + "-------------------------------------------------------------------------------\n"
          + " I N T E G R A T I O N   T E S T S   ( O S G I)\n"
          + "-------------------------------------------------------------------------------\n\n");

      getLog().info("Results :\n\n");

      // Basic options only; createTestContainers adds the bundle options itself.
      List<Option> optionList = new ArrayList<Option>();

      // Setting up socket receiver for test results
      SocketTestResultReceiver socketTestResultReceiver = new SocketTestResultReceiver(null, 0);

      // The receiver's port reaches the containers through this system property. The container id
      // property is added per container in createTestContainers.
      SystemPropertyOption systemProperty = CoreOptions.systemProperty("biz.fenrevo.osgi.maven.surfire.responseport");
      systemProperty.value(String.valueOf(socketTestResultReceiver.getPort()));
      optionList.add(systemProperty);

      systemProperty = CoreOptions.systemProperty(Junit4RunnerActivator.SYSPROP_TEXT_RESULT_FOLDER);
      systemProperty.value(outputDir);
      optionList.add(systemProperty);

      systemProperty = CoreOptions.systemProperty(Junit4RunnerActivator.SYSPROP_XML_RESULT_FOLDER);
      systemProperty.value(outputDir);
      optionList.add(systemProperty);

      // The finally block closes the receiver even when container creation or a run throws.
      try {
        Map<String, TestContainer> testContainers = createTestContainers(optionList);

        // Containers run strictly one after another in the map's insertion order, which is the
        // order of the configured environments.
        for (Entry<String, TestContainer> testContainer : testContainers.entrySet()) {
          runTestContainer(testContainer.getKey(), testContainer.getValue(), socketTestResultReceiver);
        }
      } finally {
        socketTestResultReceiver.close();
      }

      // The flag is checked only after all containers have run, so one failing environment does
      // not stop the others from being tested.
      if (failure) {
        throw new MojoFailureException(
            "Error during OSGI integration test. For more information please see the result files at " + outputDir);
      }

    } catch (IOException e) {
      // An IOException from setting up the receiver, collecting bundles or creating containers is
      // reported as an execution error, not as a test failure.
      throw new MojoExecutionException("Error during running integration tests", e);
    }
  }

  protected Map<String, TestContainer> createTestContainers(List<Option> basicOptions)
      throws IOException, MojoExecutionException {

    // Bundle options come first and the basic system properties after them. Each environment works
    // on its own copy of this list, so one environment's framework and id options never leak into
    // the next.
    List<Option> bundleOptions = collectBundleOptions();
    bundleOptions.addAll(basicOptions);

    Map<String, TestContainer> result = new LinkedHashMap<String, TestContainer>();
    PaxRunnerTestContainerFactory testContainerFactory = new PaxRunnerTestContainerFactory();

    if (environments != null) {
      // An explicitly empty environments list is a configuration error. An absent list instead
      // falls back to the default branch below.
      if (environments.length == 0) {
        throw new MojoExecutionException("At least one environment must be specified in environments tag");
      }
      for (Environment environment : environments) {
        List<Option> environmentOptions = new ArrayList<Option>(bundleOptions);

        String id = environment.getId();
        String framework = environment.getFramework();
        String version = environment.getVersion();
        // A null or blank id is rejected because the id keys both the result map and the receiver
        // lookup.
        if ((id == null) || id.trim().equals("")) {
          throw new MojoExecutionException("Framework id cannot be null");
        }
        if (framework == null) {
          throw new MojoExecutionException("Framework name is missing from famework configuration with id " + id);
        }

        // Matching ignores case, so "Felix" and "FELIX" both select felix.
        framework = framework.toLowerCase();
        FrameworkOption frameworkOption = null;
        if (framework.equals("equinox")) {
          frameworkOption = CoreOptions.equinox();
        } else if (framework.equals("felix")) {
          frameworkOption = CoreOptions.felix();
        } else if (framework.equals("knopflerfish")) {
          frameworkOption = CoreOptions.knopflerfish();
        } else {
          throw new MojoExecutionException("Unknown framework " + framework + " in framework configuration with id " + id);
        }

        // Without a version, the framework option keeps Pax Exam's own default.
        if (version != null) {
          frameworkOption.version(version);
        }

        environmentOptions.add(frameworkOption);

        SystemPropertyOption systemProperty = CoreOptions.systemProperty("biz.fenrevo.osgi.maven.surfire.testContainerId");
        systemProperty.value(id);
        environmentOptions.add(systemProperty);

        ExamSystem testSystem = PaxExamRuntime.createTestSystem(environmentOptions.toArray(new Option[0]));
        TestContainer[] testContainers = testContainerFactory.create(testSystem);

        // Only the first container the factory creates is kept. A repeated id replaces the earlier
        // map entry, so only the last environment with that id runs.
        result.put(id, testContainers[0]);

      }
    } else {
      // With no environments configured, a single Equinox container with id "default" is used.
      // This branch appends to bundleOptions directly because no other environment shares the
      // list.
      bundleOptions.add(CoreOptions.equinox());
      SystemPropertyOption systemProperty = CoreOptions.systemProperty("biz.fenrevo.osgi.maven.surfire.testContainerId");
      systemProperty.value("default");
      bundleOptions.add(systemProperty);
      ExamSystem testSystem = PaxExamRuntime.createTestSystem(bundleOptions.toArray(new Option[0]));
      TestContainer[] testContainers = testContainerFactory.create(testSystem);
      result.put("default", testContainers[0]);
    }

    return result;
  }

  protected void runTestContainer(String testContainerId, TestContainer testContainer,
      SocketTestResultReceiver socketTestResultReceiver) {
    // The count stays raised from here until the last line of this method.
    incrementRunningTestContainerCount();
    getLog().info("Starting OSGI Test Container: " + testContainerId);
    testContainer.start();

    TinyBundle resultSenderBundle = createResultSenderBundle();
    // The bundle is built with bnd into a stream and installed into the already started container.
    // The stream is closed afterwards, and a failed close is only printed.
    InputStream resultSenderBundleIS = resultSenderBundle.build(TinyBundles.withBnd());
    testContainer.install(resultSenderBundleIS);
    try {
      resultSenderBundleIS.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    TestResult testResult = socketTestResultReceiver.getTestResult(testContainerId);
    // The receiver is polled up to 10 more times at 100 ms intervals, giving a container roughly
    // one extra second after install to report before it is stopped.
    for (int tryCount = 0; (testResult == null) && (tryCount < 10); tryCount++) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      testResult = socketTestResultReceiver.getTestResult(testContainerId);
    }
    getLog().info("Stopping OSGI Test Container: " + testContainerId);
    testContainer.stop();

    // One last lookup after stop picks up a result that arrived while the container was shutting
    // down.
    if (testResult == null) {
      testResult = socketTestResultReceiver.getTestResult(testContainerId);
    }
    // Any error or failure sets the shared failure flag; skipped tests do not.
    if ((testResult != null) && ((testResult.getErrorCount() > 0) || (testResult.getFailureCount() > 0))) {
      failure = true;
    }

    // A missing result also counts as a failure, so a container that never reports cannot pass.
    if (testResult == null) {
      getLog().error("No answer from test OSGI server: " + testContainer.toString());
      failure = true;
    } else {
      getLog().info(testContainer.toString()
          + "\nTests run: "
          + convertLongToString(testResult.getRunCount())
          + ", Failures: "
          + convertLongToString(testResult.getFailureCount())
          + ", Errors: "
          + convertLongToString(testResult.getErrorCount())
          + ", Skipped: "
          + convertLongToString(testResult.getIgnoreCount())
          + ", Time elapsed: "
          + convertTimeToString(testResult.getRunTime()) + " sec");
    }
    decrementRunningTestContainerCount();
  }

  /**
   * Time in whole seconds with the milliseconds written after a dot.
   */
  public static String convertTimeToString(long time) {
    StringBuilder sb = new StringBuilder(15);

    sb.append(time / 1000); // sec

    // The input is in milliseconds. 1234 gives "1.234", 1005 gives "1.005" and 1050 gives "1.050",
    // because the padding keeps three fraction digits; 2000 gives "2" with no fraction, because
    // the remainder is zero.
    long millisecs = time % 1000;
    if (millisecs > 0) { // if there is milliseconds
      sb.append(".");
      if (millisecs < 10) {
        sb.append("00");
      } else if (millisecs < 100) {
        sb.append("0");
      }
      sb.append(millisecs);
    }

    return sb.toString();
  }

  /**
   * Null counts from the test result print as "N/A" rather than "null".
   */
  protected String convertLongToString(Long l) {
    if (l == null) {
      return "N/A";
    }
    return l.toString();
  }

  protected TinyBundle createResultSenderBundle() {
    TinyBundle bundle = TinyBundles.bundle();
    // The activator runs inside the container, so the bundle imports org.osgi.framework and
    // biz.fenrevo.osgi.junit4runner. Some bundle there must export both packages, or this bundle
    // cannot resolve.
    bundle.set("Bundle-SymbolicName", "biz.fenrevo.osgi.testing.maven.tinybundle");
    bundle.set("Bundle-Version", "0.1.0");
    // The activator class named here is the same class copied into the bundle by add below, so the
    // framework can find it inside the bundle on start.
    bundle.set("Bundle-Activator", OsgiTestResponseActivator.class.getName());
    bundle.set("Import-Package", "org.osgi.framework,biz.fenrevo.osgi.junit4runner");
    bundle.add(OsgiTestResponseActivator.class);
    return bundle;
  }

}

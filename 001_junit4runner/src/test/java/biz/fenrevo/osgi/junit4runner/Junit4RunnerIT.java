/*
 * Starts an embedded Felix once for the whole class, installs every jar from target/bundles plus
 * the runner bundle named by the bundle.jar system property, then builds small test bundles whose
 * Meta-Test header lists the sample classes. Each test starts one such bundle and checks the text
 * and XML reports under target/it-reports and the totals the runner publishes. Those totals are
 * read by reflection through the runner bundle's own class loader, since the TestResultContainer
 * on this test's class path is loaded separately and has its own static field. The Blueprint core
 * bundle is held back so that one test can start it late.
 */
package biz.fenrevo.osgi.junit4runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.Element;

import biz.fenrevo.osgi.junit4runner.sample.FailingSample;
import biz.fenrevo.osgi.junit4runner.sample.PassingSample;

/**
 * Runs the built junit4runner bundle in Felix, with JUnit and Aries Blueprint as bundles.
 */
public class Junit4RunnerIT {

    /**
     * Serves as the report folder handed to the runner through system properties and as the place
     * the assertions read from; it is relative to the working directory.
     */
    private static final File REPORTS = new File("target/it-reports");

    private static final String PASSING = PassingSample.class.getName();

    private static final String FAILING = FailingSample.class.getName();

    private static Framework framework;

    private static Bundle runner;

    private static Bundle blueprintCore;

    @BeforeClass
    public static void startFramework() throws Exception {
        // Both report kinds go to the same folder, so each class yields NAME.txt and NAME.xml side
        // by side; both properties are set before any bundle starts.
        System.setProperty(Junit4RunnerActivator.SYSPROP_TEXT_RESULT_FOLDER, REPORTS.getPath());
        System.setProperty(Junit4RunnerActivator.SYSPROP_XML_RESULT_FOLDER, REPORTS.getPath());
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
        // The cache under target is cleaned on first init, so bundles left over from an earlier
        // run are not picked up again.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<Bundle>();
        // Every jar is installed before any is started, so that their imports can resolve against
        // one another whatever order listFiles returns.
        for (File jar : new File("target/bundles").listFiles()) {
            bundles.add(context.installBundle(jar.toURI().toString()));
        }
        runner = context.installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
        bundles.add(runner);
        for (Bundle bundle : bundles) {
            // The bundle whose symbolic name ends in blueprint.core is installed but left stopped
            // for the Blueprint test; fragments are skipped because a fragment cannot be started.
            if (bundle.getSymbolicName().endsWith("blueprint.core")) {
                blueprintCore = bundle;
            } else if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start();
            }
        }
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        // Waits up to ten seconds for the framework to stop.
        framework.stop();
        framework.waitForStop(10000);
    }

    /**
     * Writes target/NAME.jar with a manifest that imports org.junit and carries the Meta-Test
     * value verbatim, plus both sample classes; with blueprint set, it also adds the
     * Meta-Test-BlueprintDependent header and a one-bean Blueprint descriptor. The jar is
     * installed but not started.
     */
    private static Bundle installTestBundle(final String name, final String metaTest,
            final boolean blueprint) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, name);
        attributes.putValue(Constants.IMPORT_PACKAGE, "org.junit");
        attributes.putValue("Meta-Test", metaTest);
        if (blueprint) {
            attributes.putValue("Meta-Test-BlueprintDependent", "TRUE");
        }
        File file = new File("target", name + ".jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
        for (Class<?> clazz : new Class<?>[] {PassingSample.class, FailingSample.class}) {
            // Maps a class name to its entry path, e.g.
            // biz.fenrevo.osgi.junit4runner.sample.PassingSample becomes
            // biz/fenrevo/osgi/junit4runner/sample/PassingSample.class.
            String path = clazz.getName().replace('.', '/') + ".class";
            out.putNextEntry(new JarEntry(path));
            Files.copy(Paths.get(clazz.getClassLoader().getResource(path).toURI()), out);
        }
        if (blueprint) {
            out.putNextEntry(new JarEntry("OSGI-INF/blueprint/bean.xml"));
            out.write(("<blueprint xmlns=\"http://www.osgi.org/xmlns/blueprint/v1.0.0\">"
                    + "<bean id=\"bean\" class=\"java.lang.Object\"/></blueprint>").getBytes("UTF-8"));
        }
        out.close();
        return framework.getBundleContext().installBundle(file.toURI().toString());
    }

    /** The runner's TestResultContainer.getLastResult(), as the bundle itself loads it. */
    private static Object lastResult() throws Exception {
        return runner.loadClass(TestResultContainer.class.getName()).getMethod("getLastResult")
                .invoke(null);
    }

    /**
     * Calls getRunCount, getFailureCount and the like by name, so count must be Run, Failure,
     * Error or Ignore; a NullPointerException results if nothing has been published yet.
     */
    private static long total(final String count) throws Exception {
        Object result = lastResult();
        return (Long) result.getClass().getMethod("get" + count + "Count").invoke(result);
    }

    private static String textReport(final String className) throws IOException {
        return new String(Files.readAllBytes(new File(REPORTS, className + ".txt").toPath()), "UTF-8");
    }

    /**
     * The last check takes testcase elements minus skipped elements: for PassingSample that is 2
     * minus 1, which matches tests="1".
     */
    private static void assertXmlReport(final String className, final String tests,
            final String failures, final String errors) throws Exception {
        Element suite = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(REPORTS, className + ".xml")).getDocumentElement();
        assertEquals(className, suite.getAttribute("name"));
        assertEquals(tests, suite.getAttribute("tests"));
        assertEquals(failures, suite.getAttribute("failures"));
        assertEquals(errors, suite.getAttribute("errors"));
        assertEquals(tests, String.valueOf(suite.getElementsByTagName("testcase").getLength()
                - suite.getElementsByTagName("skipped").getLength()));
    }

    @Test
    public void runsEachClassOfAStartedBundleAndPublishesTheTotals() throws Exception {
        // The Meta-Test value has an empty entry between the two names; the totals below expect it
        // to add no tests.
        installTestBundle("tests.plain", PASSING + ", ," + FAILING, false).start();

        assertTrue(textReport(PASSING).contains("Tests run: 1, Failures: 0, Errors: 0, Skipped: 1"));
        assertTrue(textReport(FAILING).contains("Tests run: 3, Failures: 1, Errors: 1, Skipped: 0"));
        assertTrue(textReport(FAILING).contains("java.lang.IllegalStateException: boom"));
        assertXmlReport(PASSING, "1", "0", "0");
        assertXmlReport(FAILING, "3", "1", "1");
        // The totals add over both classes: 1 plus 3 runs, 0 plus 1 failures, 0 plus 1 errors, 1
        // plus 0 ignored.
        assertEquals(4, total("Run"));
        assertEquals(1, total("Failure"));
        assertEquals(1, total("Error"));
        assertEquals(1, total("Ignore"));
    }

    @Test
    public void skipsAClassThatCannotBeLoaded() throws Exception {
        // The unloadable name comes first, yet the totals equal FailingSample's alone, so it
        // counts for nothing and does not stop the class after it.
        installTestBundle("tests.missing", "no.such.MissingTest," + FAILING, false).start();

        assertEquals(3, total("Run"));
        assertEquals(1, total("Failure"));
    }

    @Test
    public void runsABlueprintDependentBundleOnceItsContainerIsCreated() throws Exception {
        // The published result is compared by identity: starting the bundle while Blueprint core
        // is stopped must leave the same object in place.
        Object before = lastResult();
        installTestBundle("tests.blueprint", PASSING, true).start();
        assertSame(before, lastResult());

        blueprintCore.start();
        // Polls up to 100 times, 100 ms apart (about ten seconds), until a new result object
        // appears; the totals are then PassingSample's 1 run and 1 ignored.
        for (int i = 0; (i < 100) && (lastResult() == before); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, total("Run"));
        assertEquals(1, total("Ignore"));
    }

}

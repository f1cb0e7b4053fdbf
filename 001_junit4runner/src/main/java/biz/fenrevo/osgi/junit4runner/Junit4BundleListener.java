/*
 * Runs the JUnit 4 test classes named in a bundle's comma-separated "Meta-Test" manifest header
 * and reports the results. A test run starts from one of two triggers: bundle tracker callbacks,
 * or a Blueprint CREATED event. Bundles whose "Meta-Test-BlueprintDependent" header is true are
 * skipped by the tracker callbacks and run only on the Blueprint event. handleBundle loads each
 * class through the bundle, runs it with its own ExtendedResultListener, and writes a per-class
 * text or XML report, or prints to standard output when neither folder is set. It then sums the
 * counts into a GlobalResult published through TestResultContainer.setLastResult.
 */
package biz.fenrevo.osgi.junit4runner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Dictionary;

import org.junit.runner.Request;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.service.blueprint.container.BlueprintEvent;
import org.osgi.service.blueprint.container.BlueprintListener;
import org.osgi.util.tracker.BundleTrackerCustomizer;

public class Junit4BundleListener implements BundleTrackerCustomizer, BlueprintListener {

    /**
     * Folder for per-class ".txt" reports, or null to turn text files off; when both folders are
     * null, reports go to standard output instead.
     */
    protected String textResultDumpFolder;
    protected String xmlResultDumpFolder;

    public Junit4BundleListener(final String textResultDumpFolder,
            final String xmlResultDumpFolder) {
        this.textResultDumpFolder = textResultDumpFolder;
        this.xmlResultDumpFolder = xmlResultDumpFolder;
    }

    /**
     * Returns true whenever the Meta-Test header exists, even if every class failed to load, and
     * false only for bundles without it. For example, "a.FooTest, ,b.BarTest" runs two classes,
     * because the blank entry is skipped after trimming.
     */
    protected boolean handleBundle(final Bundle bundle) {
        Dictionary<String, String> headers = bundle.getHeaders();
        String header = headers.get("Meta-Test");
        if (header != null) {
            String[] testClassNames = header.split(",");

            // Totals across all classes named in the header; a class that cannot be loaded adds
            // nothing to them.
            long failureCount = 0;
            long errorCount = 0;
            long runCount = 0;
            long ignoreCount = 0;
            long runTime = 0;
            for (String testClassName : testClassNames) {
                if (!"".equals(testClassName.trim())) {
                    try {
                        Class<?> testClass = bundle.loadClass(testClassName.trim());
                        Request request = Request.aClass(testClass);
                        Runner runner = request.getRunner();
                        // A new notifier and listener are created for each class, so each report
                        // and result holds only that class's tests.
                        RunNotifier notifier = new RunNotifier();
                        ExtendedResultListener extendedResultListener = new ExtendedResultListener();
                        notifier.addListener(extendedResultListener);
                        runner.run(notifier);
                        ExtendedResult extendedResult = extendedResultListener
                                .getResult();
                        extendedResult.finishRunning();

                        // Counts are added before any report is written, so an IOException while
                        // dumping still leaves this class in the totals.
                        failureCount += extendedResult.getFailureCount();
                        errorCount += extendedResult.getErrorCount();
                        runCount += extendedResult.getRunCount();
                        ignoreCount += extendedResult.getIgnoreCount();
                        runTime += extendedResult.getRunTime();

                        // Dump results
                        if (textResultDumpFolder != null) {
                            System.out.println("testDumpFolder: "
                                    + textResultDumpFolder);
                            File folder = new File(textResultDumpFolder);
                            // The result of mkdirs is ignored; if the folder cannot be created,
                            // the FileWriter below throws an IOException, and the rest of this
                            // class's output is skipped.
                            folder.mkdirs();
                            File textFile = new File(folder, testClass.getName()
                                    + ".txt");
                            // The file is opened in append mode, so running the same class again
                            // adds to its existing ".txt" file rather than replacing it; the
                            // finally block closes it even if dumping throws.
                            FileWriter fw = new FileWriter(textFile, true);
                            try {
                                JunitResultUtil.dumpTextResult(testClass, extendedResult,
                                        fw);
                            } finally {
                                fw.close();
                            }
                        }
                        if (xmlResultDumpFolder != null) {
                            System.out.println("Xml result dump folder: "
                                    + xmlResultDumpFolder);
                            File folder = new File(xmlResultDumpFolder);
                            folder.mkdirs();
                            File xmlFile = new File(folder, testClass.getName()
                                    + ".xml");
                            JunitResultUtil.writeXmlResultToFile(testClass,
                                    extendedResult, xmlFile, true);
                        }

                        if (textResultDumpFolder == null
                                && xmlResultDumpFolder == null) {
                            // This PrintWriter is flushed but not closed, so System.out stays
                            // usable.
                            PrintWriter pw = new PrintWriter(System.out);
                            JunitResultUtil.dumpTextResult(testClass, extendedResult,
                                    pw);
                            pw.flush();
                        }

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            GlobalResult globalResult = new GlobalResult();
            globalResult.setErrorCount(errorCount);
            globalResult.setFailureCount(failureCount);
            globalResult.setIgnoreCount(ignoreCount);
            globalResult.setRunCount(runCount);
            globalResult.setRunTime(runTime);
            // Published even when nothing ran, so a header of only blanks stores an all-zero
            // result.
            TestResultContainer.setLastResult(globalResult);

            return true;
        } else {
            return false;
        }

    }

    /**
     * The tracker passes a null event for bundles already ACTIVE when it opens, so both cases are
     * accepted. Returning the bundle keeps it tracked for modifiedBundle; returning null leaves it
     * untracked.
     */
    @Override
    public Object addingBundle(final Bundle bundle, final BundleEvent bundleEvent) {
        // If new activated (started) bundle
        if (((bundleEvent != null) && (BundleEvent.STARTED == bundleEvent.getType()))
                || ((bundleEvent == null) && (bundle.getState() == Bundle.ACTIVE))) {

            if (!blueprintDependent(bundle)) {
                if (handleBundle(bundle)) {
                    return bundle;
                } else {
                    return null;
                }

            } else {
                return null; // Test is blueprint dependent. Blueprint test will
                             // run after blueprint is created
            }
        } else {
            return null;
        }
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case; a value such as "yes" counts
     * as false.
     */
    protected boolean blueprintDependent(final Bundle bundle) {
        Object blueprintDependent =
                bundle.getHeaders().get("Meta-Test-BlueprintDependent");
        if (blueprintDependent == null) {
            return false;
        } else {
            return Boolean.valueOf(blueprintDependent.toString());
        }
    }

    /**
     * Runs a tracked bundle's tests again whenever it reports STARTED once more, skipping
     * blueprint-dependent bundles.
     */
    @Override
    public void modifiedBundle(final Bundle bundle, final BundleEvent bundleEvent,
            final Object customizedObject) {
        if (((bundleEvent != null) && (BundleEvent.STARTED == bundleEvent.getType()))
                || ((bundleEvent == null) && (bundle.getState() == Bundle.ACTIVE))) {
            if (!blueprintDependent(bundle)) {
                handleBundle(bundle);
            }
        }
    }

    @Override
    public void removedBundle(final Bundle bundle, final BundleEvent bundleEvent,
            final Object customizedObject) {
    }

    /**
     * For blueprint-dependent bundles, this CREATED event is the only place their tests are run,
     * since both tracker callbacks skip them.
     */
    @Override
    public void blueprintEvent(final BlueprintEvent event) {
        Bundle bundle = event.getBundle();
        if ((BlueprintEvent.CREATED == event.getType()) &&
                blueprintDependent(bundle)) {

            if (bundle.getSymbolicName().equals("biz.fenrevo.blobstore.core")) {
                System.out
                        .println("AFDDFDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD");
                System.out.println("Blueprint bundleEvent created!!!!!!!!!!!!");
            }

            handleBundle(bundle);

        }

    }

}

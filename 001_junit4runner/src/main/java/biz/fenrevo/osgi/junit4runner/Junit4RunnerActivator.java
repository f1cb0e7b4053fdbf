/*
 * Reads the two report-folder system properties once at start and builds a single
 * Junit4BundleListener. That one listener serves both as the customizer of a BundleTracker for
 * ACTIVE bundles and as a registered BlueprintListener service. stop closes only the tracker.
 */
package biz.fenrevo.osgi.junit4runner;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.blueprint.container.BlueprintListener;
import org.osgi.util.tracker.BundleTracker;

public class Junit4RunnerActivator implements BundleActivator {

    /**
     * Read only in start, so a changed value takes effect only after this bundle restarts.
     */
    public static final String SYSPROP_XML_RESULT_FOLDER =
            "biz.fenrevo.osgi.junit4runner.xmlResultDumpFolder";

    public static final String SYSPROP_TEXT_RESULT_FOLDER =
            "biz.fenrevo.osgi.junit4runner.textResultDumpFolder";

    private BundleTracker junit4BundleTracker = null;

    @Override
    public void start(final BundleContext context) throws Exception {
        String textResultDumpFolder =
                System.getProperty(SYSPROP_TEXT_RESULT_FOLDER);
        String xmlResultDumpFolder =
                System.getProperty(SYSPROP_XML_RESULT_FOLDER);

        Junit4BundleListener junit4BundleListener = new Junit4BundleListener(
                textResultDumpFolder, xmlResultDumpFolder);
        junit4BundleTracker =
                new BundleTracker(context, Bundle.ACTIVE, junit4BundleListener);
        // Opening the tracker calls addingBundle with a null event for bundles that are already
        // active, so test bundles started before this runner also run.
        junit4BundleTracker.open();

        Dictionary<String, String> blueprintListenerServiceProperties = new Hashtable<String, String>();
        // The registration is not kept; the framework removes the service when this bundle stops.
        context.registerService(BlueprintListener.class.getName(),
                junit4BundleListener, blueprintListenerServiceProperties);

    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        junit4BundleTracker.close();
    }

}

package biz.fenrevo.osgi.junit4runner;

import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Fills an {@link ExtendedResult} while JUnit runs the tests of one class.
 */
public class ExtendedResultListener extends RunListener {

    private final ExtendedResult result = new ExtendedResult();

    public ExtendedResult getResult() {
        return result;
    }

    @Override
    public void testFinished(final Description description) {
        result.getTests().add(description);
    }

    @Override
    public void testFailure(final Failure failure) {
        result.getFailures().add(failure);
    }

    // Skipped, as Surefire counts a failed assumption.
    @Override
    public void testAssumptionFailure(final Failure failure) {
        result.getIgnored().add(failure.getDescription());
    }

    @Override
    public void testIgnored(final Description description) {
        result.getIgnored().add(description);
    }

}

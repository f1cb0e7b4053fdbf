package biz.fenrevo.osgi.junit4runner;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.notification.Failure;

/**
 * The result of one test class: the finished and the skipped tests, and every failure. Failed
 * assertions count as failures, any other throwable as an error.
 */
public class ExtendedResult {

    private final long startTime = System.currentTimeMillis();

    private long runTime;

    private final List<Description> tests = new ArrayList<Description>();

    private final List<Description> ignored = new ArrayList<Description>();

    private final List<Failure> failures = new ArrayList<Failure>();

    /**
     * Stops the clock that started when this result was created.
     */
    public void finishRunning() {
        runTime = System.currentTimeMillis() - startTime;
    }

    public static boolean isFailure(final Failure failure) {
        return failure.getException() instanceof AssertionError;
    }

    public List<Description> getTests() {
        return tests;
    }

    public List<Description> getIgnored() {
        return ignored;
    }

    public List<Failure> getFailures() {
        return failures;
    }

    public int getRunCount() {
        return tests.size();
    }

    public int getFailureCount() {
        int count = 0;
        for (Failure failure : failures) {
            if (isFailure(failure)) {
                count++;
            }
        }
        return count;
    }

    public int getErrorCount() {
        return failures.size() - getFailureCount();
    }

    public int getIgnoreCount() {
        return ignored.size();
    }

    public long getRunTime() {
        return runTime;
    }

}

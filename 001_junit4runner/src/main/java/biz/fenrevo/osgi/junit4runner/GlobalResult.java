/*
 * Holds five mutable long totals, the run, failure, error and ignore counts and a run time, set
 * and read through plain accessors with no checks or summing of its own.
 */
package biz.fenrevo.osgi.junit4runner;

/**
 * The totals of every test class named in one bundle's Meta-Test header.
 */
public class GlobalResult {

    /**
     * The totals are long and their getters are named getXCount, because Junit4RunnerIT calls them
     * by name through reflection and casts each value to Long, so renaming them or changing their
     * type breaks that test.
     */
    private long failureCount;
    private long errorCount;
    private long runCount;
    private long ignoreCount;
    private long runTime;

    public long getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(final long failureCount) {
        this.failureCount = failureCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(final long errorCount) {
        this.errorCount = errorCount;
    }

    public long getRunCount() {
        return runCount;
    }

    public void setRunCount(final long runCount) {
        this.runCount = runCount;
    }

    public long getIgnoreCount() {
        return ignoreCount;
    }

    public void setIgnoreCount(final long ignoreCount) {
        this.ignoreCount = ignoreCount;
    }

    public long getRunTime() {
        return runTime;
    }

    public void setRunTime(final long runTime) {
        this.runTime = runTime;
    }

}

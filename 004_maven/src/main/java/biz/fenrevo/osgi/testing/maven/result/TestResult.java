/*
 * Holds one test container's run, failure, error and ignore counts plus its run time as an
 * immutable value whose constructor stores each argument unchanged.
 */
package biz.fenrevo.osgi.testing.maven.result;

/**
 * The totals that one test container reported.
 */
public class TestResult {

  /**
   * The four counts are boxed and stored without checks, so any of them may be null; unboxing a
   * null one throws NullPointerException.
   */
  private final Long runCount;

  private final Long failureCount;

  private final Long errorCount;

  private final Long ignoreCount;

  /**
   * Unlike the counts, runTime is primitive and so never null.
   */
  private final long runTime;

  public TestResult(Long runCount, Long failureCount, Long errorCount, Long ignoreCount, long runTime) {
    this.runCount = runCount;
    this.failureCount = failureCount;
    this.errorCount = errorCount;
    this.ignoreCount = ignoreCount;
    this.runTime = runTime;
  }

  public Long getRunCount() {
    return runCount;
  }

  public Long getFailureCount() {
    return failureCount;
  }

  public Long getErrorCount() {
    return errorCount;
  }

  public Long getIgnoreCount() {
    return ignoreCount;
  }

  public long getRunTime() {
    return runTime;
  }

}

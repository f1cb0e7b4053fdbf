package biz.fenrevo.osgi.junit4runner;

/**
 * Holds the result of the last handled test bundle, for whoever reports it further.
 */
public final class TestResultContainer {

    private static volatile GlobalResult lastResult;

    private TestResultContainer() {
    }

    public static GlobalResult getLastResult() {
        return lastResult;
    }

    public static void setLastResult(final GlobalResult result) {
        lastResult = result;
    }

}

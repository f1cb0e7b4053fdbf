package biz.fenrevo.osgi.junit4runner.sample;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Run inside the framework by Junit4RunnerIT: one passing, one failing and one erring test.
 */
public class FailingSample {

    @Test
    public void passes() {
    }

    @Test
    public void fails() {
        assertEquals(1, 2);
    }

    @Test
    public void errs() {
        throw new IllegalStateException("boom");
    }

}

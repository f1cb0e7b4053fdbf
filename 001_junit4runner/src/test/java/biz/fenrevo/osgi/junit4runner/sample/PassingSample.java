package biz.fenrevo.osgi.junit4runner.sample;

import static org.junit.Assert.assertEquals;

import org.junit.Ignore;
import org.junit.Test;

/**
 * Run inside the framework by Junit4RunnerIT: one passing and one ignored test.
 */
public class PassingSample {

    @Test
    public void passes() {
        assertEquals(2, 1 + 1);
    }

    @Ignore
    @Test
    public void ignored() {
    }

}

/*
 * One JUnit test whose assertion always holds, since 1 + 1 is 2.
 */
package sample;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SampleTest {

  @Test
  public void passes() {
    assertEquals(2, 1 + 1);
  }

}

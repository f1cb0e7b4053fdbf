/*
 * One JUnit test whose assertion always fails, since 1 is not 2.
 */
package sample;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FailingTest {

  @Test
  public void fails() {
    assertEquals(1, 2);
  }

}

import static org.junit.Assert.*;

import org.junit.Test;

// The rules that the jobs rest on, called on a sketch that is not started.
public class RulesTest {

  flowWeaver sketch = new flowWeaver();

  @Test
  public void findIndexBeforeAndFindNearestAtAndPastTheEnds () {
    float[] v = {0, 10, 20, 30};
    assertEquals(-1, sketch.findIndexBefore(v, -0.1f));
    assertEquals(0, sketch.findIndexBefore(v, 0));
    assertEquals(1, sketch.findIndexBefore(v, 15));
    assertEquals(2, sketch.findIndexBefore(v, 30));
    assertEquals(-1, sketch.findIndexBefore(v, 30.1f));

    assertEquals(0, sketch.findNearest(v, -5));
    assertEquals(0, sketch.findNearest(v, 4));
    assertEquals(1, sketch.findNearest(v, 6));
    assertEquals(3, sketch.findNearest(v, 30));
    assertEquals(3, sketch.findNearest(v, 99));
  }
}

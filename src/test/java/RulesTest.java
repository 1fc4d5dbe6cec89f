/*
 * Checks, directly on the shared sketch rather than through the mouse, the rules the jobs rest on:
 * index search and interpolation on small arrays, how a Flow decodes a map file against the raw
 * netCDF variables, how particles step on land and near the coast, how a selection circle becomes
 * start positions, and when a toolbar press counts as a click. One test changes animParticleReps
 * and restores it in a finally block, since other tests on the same sketch expect the value 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import processing.event.MouseEvent;
import ucar.nc2.NetcdfFile;

// The rules that the jobs rest on.
public class RulesTest {

  flowWeaver app = Sketch.started();
  flowWeaver.Display display = app.display;

  @Test
  public void findIndexBeforeAndFindNearestAtAndPastTheEnds () {
    float[] v = {0, 10, 20, 30};
    // findIndexBefore gives i with v[i] <= x < v[i+1], or -1 outside the range.
    assertEquals(-1, app.findIndexBefore(v, -0.1f));
    assertEquals(0, app.findIndexBefore(v, 0));
    assertEquals(1, app.findIndexBefore(v, 15));
    // The top end, 30, belongs to the last interval, so it gives 2 and not 3.
    assertEquals(2, app.findIndexBefore(v, 30));
    assertEquals(-1, app.findIndexBefore(v, 30.1f));

    // findNearest clamps to the ends and otherwise picks the closer value: 4 gives 0, and 6 gives
    // 1.
    assertEquals(0, app.findNearest(v, -5));
    assertEquals(0, app.findNearest(v, 4));
    assertEquals(1, app.findNearest(v, 6));
    assertEquals(3, app.findNearest(v, 30));
    assertEquals(3, app.findNearest(v, 99));
  }

  // f = 100y + x, which bilinear interpolation gives exactly inside the grid
  @Test
  public void interp2InsideTheGridAndNearestValueOutside () {
    float[] ys = {0, 1}, xs = {0, 10, 20};
    float[][] f = {{0, 10, 20}, {100, 110, 120}};
    // At y 0.5 and x 5 this gives 100*0.5 + 5 = 55; at y 0.25 and x 15 it gives 25 + 15 = 40.
    assertEquals(55, app.interp2(ys, xs, f, 0.5f, 5), 1e-4f);
    assertEquals(40, app.interp2(ys, xs, f, 0.25f, 15), 1e-4f);
    // Outside the grid the value is that of the nearest node, not interpolation along the edge: at
    // y 0.4 and x 25 the result is 20, the value at node (0, 20), not 60.
    assertEquals(0, app.interp2(ys, xs, f, -1, 4), 0);
    assertEquals(20, app.interp2(ys, xs, f, 0.4f, 25), 0);
    assertEquals(120, app.interp2(ys, xs, f, 2, 19), 0);
  }

  // map 1 holds file 5, read with the indices of file 0
  @Test
  public void flowReadsAMap () throws Exception {
    String dir = "ecohab5/flowmaps-deep/ecohab5deep.";
    flowWeaver.Flow flow = app.new Flow(new String[] {dir+"0.map.nc", dir+"5.map.nc"}, true);
    // Each call loads one more map, so two calls load maps 0 and 1.
    flow.preloadNext();
    flow.preloadNext();

    NetcdfFile nc = NetcdfFile.open(dir+"5.map.nc");
    short[][] xnext = (short[][]) nc.findVariable("xnext").read().copyToNDJavaArray();
    short[][] ynext = (short[][]) nc.findVariable("ynext").read().copyToNDJavaArray();
    nc.close();

    int I = flow.X.length, J = flow.Y.length;
    float[][] listed = new float[J][I];
    for (int c=0;c<flow.ind.length;c++) {
      // ind holds linear cell indices with J rows per column, so i = ind/J and j = ind%J.
      int i = (int) flow.ind[c] / J, j = (int) flow.ind[c] % J;
      listed[j][i] = 1;
      for (int a=0;a<flow.nAlt;a++) {
        // Each short is shifted from -32768..32767 to 0..65535 and scaled across the grid's range,
        // so -32768 decodes to X[0] and 32767 decodes to X[I-1].
        assertEquals(flow.X[0] + (xnext[a][c]+32768)/65535f*(flow.X[I-1]-flow.X[0]), flow.Xnext[1][a][j][i], 1e-4f);
        assertEquals(flow.Y[0] + (ynext[a][c]+32768)/65535f*(flow.Y[J-1]-flow.Y[0]), flow.Ynext[1][a][j][i], 1e-4f);
      }
    }
    // Some cells are unlisted, so the mask must be 1 exactly at the listed cells and 0 elsewhere.
    assertTrue(flow.ind.length < I*J);
    for (int j=0;j<J;j++) assertArrayEquals(listed[j], flow.mask[1][j], 0);
  }

  // just inside the land, where the water cell next to it still weighs 0.005
  @Test
  public void particleOnLandStaysPutWhileItsTimeAdvances () {
    flowWeaver.Flow flow = display.flows[0];
    flowWeaver.Particle p = app.new Particle(-122.5005f, 47.3f, 0, flow);
    // A mask above 0 does not keep the particle from counting as stuck.
    assertTrue(p.mask > 0 && p.stuck());
    p.takeStep();
    p.takeStep();
    assertEquals(-122.5005f, p.x, 0);
    assertEquals(47.3f, p.y, 0);
    // Time and age each advance by one timestep per step even though the position stays put.
    assertEquals(2*flow.timestep, p.t, 0);
    assertEquals(2*flow.timestep, p.age, 0);
  }

  // Half a cell off the coast, a step ends where one alternate takes it, or jittered from there
  // further into the water.
  @Test
  public void jitterIsKeptOnlyWhenItRaisesTheMask () {
    flowWeaver.Flow flow = display.flows[0];
    int jittered = 0;
    // Jitter is random, so 300 tries make it likely that at least one step is jittered.
    for (int k=0;k<300;k++) {
      flowWeaver.Particle p = app.new Particle(-122.55f, 47.3f, 0, flow);
      assertTrue(p.mask > 0.3f && p.mask < 0.7f);
      p.takeStep();
      int n = flow.t2n(p.t);
      boolean unjittered = false, raised = false;
      for (int a=0;a<flow.nAlt;a++) {
        float x = app.interp2(flow.Y, flow.X, flow.Xnext[n][a], 47.3f, -122.55f);
        float y = app.interp2(flow.Y, flow.X, flow.Ynext[n][a], 47.3f, -122.55f);
        // An exact match with an alternate means there was no jitter; otherwise the end point must
        // have a higher mask than some alternate's landing point.
        if (p.x == x && p.y == y) unjittered = true;
        else if (p.mask > flow.interpMask(x, y, p.t)) raised = true;
      }
      assertTrue(unjittered || raised);
      if (!unjittered) jittered++;
    }
    assertTrue(jittered > 0);
  }

  // a circle of 40 px on the inset: every grid cell inside it, each animParticleReps times
  @Test
  public void animStartPositionsAreTheCellsInsideTheCircle () {
    flowWeaver.MapAxes inset = display.axes[1];
    flowWeaver.Flow flow = display.flows[0];
    int inside = 0;
    for (float x : flow.X) {
      for (float y : flow.Y) {
        // Counts the grid nodes whose screen position lies within 40 px of the centre.
        if (app.dist(inset.x2scr(x), inset.y2scr(y), 600, 300) < 40) inside++;
      }
    }
    display.animParticleReps = 3;
    try {
      display.setAnimStartPositions(600, 300, 40);
    }
    finally {
      // Restored even on failure, because clickToAnimateFromTheNearestCell expects a single start
      // particle.
      display.animParticleReps = 1;
    }
    assertTrue(inside > 1);
    assertEquals(3*inside, display.animParticleStart.length);
    for (flowWeaver.Particle p : display.animParticleStart) {
      assertTrue(app.dist(inset.x2scr(p.x), inset.y2scr(p.y), 600, 300) < 40);
    }
  }

  // a toolbar button pressed and released off it is no click
  @Test
  public void toolbarClickNeedsTheReleaseOverTheButton () {
    flowWeaver.Ecohab5Gui gui = (flowWeaver.Ecohab5Gui) app.gui;
    float x = gui.deepBtn.x0 + gui.deepBtn.width/2;
    Sketch.mouse(MouseEvent.PRESS, x, gui.deepBtn.y0 + 5);
    // y 38 lies off the button, so the release should not count as a click.
    Sketch.mouse(MouseEvent.DRAG, x, 38);
    Sketch.mouse(MouseEvent.RELEASE, x, 38);
    int frame = app.frameCount;
    // Waiting five frames gives the sketch time to act on the release before the assertions check
    // that nothing changed.
    Sketch.waitFor(() -> app.frameCount > frame + 5);
    assertEquals("hide deep flow", gui.deepBtn.name);
    assertTrue(display.flows[0].visible);
    assertFalse(gui.deepBtn.pressed);
  }
}

/*
 * Drives the shared running sketch with posted mouse events and checks what each user action does
 * to the display and the toolbar. Each test posts presses, drags, moves or clicks through Sketch,
 * then polls with waitFor until the sketch's own thread has updated the state, and only then
 * asserts. All fields come from the one shared sketch, so state left by one test is seen by the
 * next; the @After method stops any running animation so each test starts idle.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import processing.event.MouseEvent;

// One test a job of ../shared/JOBS.md, through the running sketch and the mouse.
public class JobsTest {

  flowWeaver app = Sketch.started();
  flowWeaver.Display display = app.display;
  flowWeaver.Ecohab5Gui gui = (flowWeaver.Ecohab5Gui) app.gui;
  /**
   * The inset axes convert between map coordinates and screen pixels for the click and drag points
   * below.
   */
  flowWeaver.MapAxes inset = display.axes[1];

  @After
  public void stopAnimating () {
    // A click on the map while animating stops the run, as clickToStop checks; waiting until
    // animating clears keeps the next test from starting mid-run.
    if (display.animating) {
      Sketch.click(620, 500);
      Sketch.waitFor(() -> !display.animating);
    }
  }

  @Test
  public void startAndLoad () {
    for (flowWeaver.Flow flow : display.flows) {
      assertEquals(168, flow.NF);
      // Preloading has finished at start, so the next map to preload sits one past the last of the
      // 168.
      assertEquals(168, flow.nextToPreload);
      float water = 0;
      // A positive sum over the last map's mask shows that the last step has water cells.
      for (float[] row : flow.mask[167]) for (float m : row) water += m;
      assertTrue(water > 0);
    }
    assertEquals("Sep 3 2005", gui.dateLabel.name);
    assertEquals("hide surface flow", gui.surfBtn.name);
    assertEquals("hide deep flow", gui.deepBtn.name);
  }

  // 10 tracks a flow from the point under the mouse, 168 timesteps: the surface flow drifts
  // west-northwest, the deep flow east-southeast
  @Test
  public void hoverTracks () {
    Sketch.mouse(MouseEvent.MOVE, 150, 400);
    // Tracks are built on the sketch thread, so this waits for the hover to register at this exact
    // point and for every track to reach hoverPathDuration.
    Sketch.waitFor(() -> display.hoverStartMouseX == 150 && display.hoverStartMouseY == 400 && tracksDone());
    float[] start = display.scr2xy(150, 400);
    for (int n=0;n<2;n++) {
      for (flowWeaver.Trajectory track : display.hoverPaths[n]) {
        // 169 positions are the start point plus 168 steps.
        assertEquals(169, track.length);
        assertEquals(start[0], track.pos[0].x, 1e-4f);
        assertEquals(start[1], track.pos[0].y, 1e-4f);
        float dx = track.pos[168].x - start[0], dy = track.pos[168].y - start[1];
        // Index 1 is the surface flow, the one the surface button hides.
        if (n == 1) assertTrue(dx < -0.3f && dy > 0.2f);
        else        assertTrue(dx > 0.3f && dy < -0.15f);
      }
    }
  }

  /**
   * False while hoverPaths is null or any track is null or ends before hoverPathDuration, so it
   * never holds while a flow is hidden.
   */
  boolean tracksDone () {
    flowWeaver.Trajectory[][] paths = display.hoverPaths;
    if (paths == null) return false;
    for (flowWeaver.Trajectory[] tracks : paths) {
      for (flowWeaver.Trajectory track : tracks) {
        if (track == null || track.pos[track.length-1].t < display.hoverPathDuration) return false;
      }
    }
    return true;
  }

  @Test
  public void dragToAnimate () {
    Sketch.mouse(MouseEvent.PRESS, 560, 300);
    Sketch.mouse(MouseEvent.DRAG, 570, 310);
    Sketch.mouse(MouseEvent.DRAG, 700, 450);
    // The drag ends far more than 50 px from the press, yet the radius must read 50.
    Sketch.waitFor(() -> display.selecting && display.selectR == 50);
    assertSame(inset, display.selectionAxes);
    Sketch.mouse(MouseEvent.RELEASE, 700, 450);
    Sketch.waitFor(() -> display.animating);

    flowWeaver.Particle[] start = display.animParticleStart;
    assertTrue(start.length > 3);
    for (flowWeaver.Particle p : start) {
      // Start particles lie within 50 px of the first drag point, not of the press point.
      assertTrue(app.dist(inset.x2scr(p.x), inset.y2scr(p.y), 570, 310) < 50);
    }
    Sketch.waitFor(() -> display.currTime >= 10*display.timestep);
    // Waiting for the date label to change shows that the label follows the animation time.
    Sketch.waitFor(() -> !gui.dateLabel.name.equals("Sep 3 2005"));
    // surface particles have gone west, deep ones east
    float[] moved = new float[2];
    for (int n=0;n<2;n++) {
      // Both flows start from the same positions, so start[i] pairs with particle i of either
      // flow.
      for (int i=0;i<start.length;i++) moved[n] += display.animParticles[n][i].x - start[i].x;
    }
    assertTrue(moved[1] < 0 && moved[0] > 0);
  }

  @Test
  public void clickToAnimateFromTheNearestCell () {
    Sketch.click(620, 500);
    Sketch.waitFor(() -> display.animating);
    flowWeaver.Flow flow = display.flows[0];
    assertEquals(1, display.animParticleStart.length);
    // A click without a drag starts one particle exactly on the grid node nearest the click, hence
    // a delta of 0.
    assertEquals(flow.X[app.findNearest(flow.X, inset.scr2x(620))], display.animParticleStart[0].x, 0);
    assertEquals(flow.Y[app.findNearest(flow.Y, inset.scr2y(500))], display.animParticleStart[0].y, 0);
  }

  @Test
  public void clickToStop () {
    Sketch.click(620, 500);
    Sketch.waitFor(() -> display.currTime >= 2*display.timestep);
    Sketch.click(620, 500);
    Sketch.waitFor(() -> !display.animating);
    // Stopping resets the time to 0, and the date label returns to the first step.
    assertEquals(0, display.currTime, 0);
    Sketch.waitFor(() -> gui.dateLabel.name.equals("Sep 3 2005"));
  }

  @Test
  public void hideAndShowAFlow () {
    // The button's centre.
    float x = gui.surfBtn.x0 + gui.surfBtn.width/2, y = gui.surfBtn.y0 + gui.surfBtn.height/2;
    Sketch.click(x, y);
    Sketch.waitFor(() -> gui.surfBtn.name.equals("show surface flow"));
    assertFalse(display.flows[1].visible);

    // the hidden flow gets no tracks
    Sketch.mouse(MouseEvent.MOVE, 200, 600);
    // tracksDone is not used here because the hidden flow's track stays null.
    Sketch.waitFor(() -> display.hoverStartMouseX == 200 && display.hoverStartMouseY == 600);
    assertNotNull(display.hoverPaths[0][0]);
    assertNull(display.hoverPaths[1][0]);

    Sketch.click(x, y);
    Sketch.waitFor(() -> gui.surfBtn.name.equals("hide surface flow"));
    assertTrue(display.flows[1].visible);
  }

  // abs of -300..0: 300 ms at the left end, 0 ms at the right
  @Test
  public void animationSpeed () {
    flowWeaver.Slider slider = gui.speedSlider;
    float y = slider.y0 + slider.height/2;
    // Pressing 1 px inside the marker's left edge, at x0 + pos*(width - markerWidth), grabs the
    // marker.
    Sketch.mouse(MouseEvent.PRESS, slider.x0 + slider.pos*(slider.width-slider.markerWidth) + 1, y);
    Sketch.mouse(MouseEvent.DRAG, (float) Math.ceil(slider.x0), y);
    // Over 297 rather than exactly 300, which leaves room for the rounding of the drag point to
    // whole pixels.
    Sketch.waitFor(() -> display.animFrameInterval > 297);
    Sketch.mouse(MouseEvent.DRAG, (float) Math.floor(slider.right()), y);
    Sketch.waitFor(() -> display.animFrameInterval == 0);
    Sketch.mouse(MouseEvent.RELEASE, (float) Math.floor(slider.right()), y);
  }
}

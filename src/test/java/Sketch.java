import java.util.function.BooleanSupplier;

import processing.core.PApplet;
import processing.event.MouseEvent;

// The sketch that the tests share: started once, as main() starts it, from the project's root,
// and driven with mouse events posted to it, which it handles on its own thread.
class Sketch {

  static flowWeaver app;

  static synchronized flowWeaver started () {
    if (app == null) {
      app = new flowWeaver();
      PApplet.runSketch(new String[] {"flowWeaver"}, app);
      waitFor(() -> app.display != null && app.gui != null && !app.display.preloading());
    }
    return app;
  }

  static void waitFor (BooleanSupplier state) {
    long end = System.currentTimeMillis() + 60000;
    while (!state.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the sketch");
      try {
        Thread.sleep(20);
      }
      catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  static void mouse (int action, float x, float y) {
    app.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, Math.round(x), Math.round(y), PApplet.LEFT, 1));
  }

  static void click (float x, float y) {
    mouse(MouseEvent.PRESS, x, y);
    mouse(MouseEvent.RELEASE, x, y);
  }
}

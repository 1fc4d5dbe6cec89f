import java.io.IOException;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class flowWeaver extends PApplet {

// Weaves drifters through flow fields. Can read and show data from multiple flowfields, and calculate/reverse interpolated paths.

String vizCredits = "flowWeaver 0.4.3 by Sam Carter";
String ROOTDIR = "";

Gui gui;
Display display;
Stylesheet masterStylesheet;

// debug
boolean debug = true;
boolean userStartedDoingStuff = false;

public void setup () {
  
  // these apply once per program run:
  size(873, 800);
  smooth();

  if (online) {
    debug = false;
  }

  masterStylesheet = new Stylesheet();
  masterStylesheet.loadFonts();

  // now do data-specific setup:
  display = new Ecohab5Display();
  gui = new Ecohab5Gui();

  gui.display = display;
  display.gui = gui;
}

public void draw () {

  display.update();
  gui.update();

  if (display.preloading()) {
    display.preloadNext();
    display.drawPreloadingStatus();
  }
}

// The gui gets the first chance at mouse events; whatever it declines goes to the display.
public void mousePressed () {
  gui.offerMousePress();
}
public void mouseDragged () {
  // Drags and releases over the toolbar band are kept from the map, so a slider drag does not
  // start a selection.
  if (!gui.offerMouseDrag()) display.offerMouseDrag();
}
public void mouseReleased () {
  if (!gui.offerMouseRelease()) display.offerMouseRelease();
}
public void mouseMoved () {
  userStartedDoingStuff = true;
}


// GUIs

class Ecohab5Gui extends Gui {

  Toolbar controller;
  TextButton surfBtn;
  TextButton deepBtn;
  Slider speedSlider;
  TextLabel dateLabel;
  TextLabel instructionsLabel;

  Ecohab5Gui () {

    super();

    controller = new Toolbar(0, styles.guiMargin, width, styles);

    dateLabel = controller.addTextLabel("", 110);
    dateLabel.textSize = styles.largeFontSize;

    surfBtn = controller.addTextButton("hide surface flow");
    surfBtn.outline = true;
    deepBtn = controller.addTextButton("hide deep flow");
    deepBtn.outline = true;
    
    controller.addSpacer();
    controller.addSpacer();

    // The range is -300..0, and abs() turns it into a frame interval of 0..300 ms. The default
    // slider position of 0.5 gives 150 ms, which replaces the display's own value on the first
    // update.
    speedSlider = controller.addSlider("animation \nspeed", 4*styles.guiHeight, -300, 0);
    speedSlider.showValOnRight = false;

    controller.addSpacer();
    controller.addSpacer();
    
    instructionsLabel = controller.addTextLabel("");
  }

  public boolean over () {
    // The toolbar band is guiHeight plus a margin above and below: 24 + 2*8 = 40 px.
    if (mouseY<=(styles.guiHeight + 2*styles.guiMargin)) return true;
    else return false;
  }

  public void update () {
    if (display==null) return;

    // bkgnd
    fill(200,180);
    stroke(150);
    strokeWeight(1);
    rect(0,0,width,styles.guiHeight+2*styles.guiMargin); // entire ui gets bkgnd

    // currTime is in seconds. It is converted to days, offset by 2.885 and rounded to give the day
    // of the month. For example, currTime 0 gives day 3.
    dateLabel.name = "Sep "+round(display.currTime/(24*60*60)+2.885f)+" 2005";
    
    if (!display.animating) {
      instructionsLabel.name = "14 d tracks. Click and drag on the map to animate.";
    }
    else {
      instructionsLabel.name = "Click the map to stop the animation.";
    }
    
    if (controller.update()) {
      // lastUpdated holds the button's current label. Renaming the button here therefore makes the
      // next click match the opposite branch.
      if (controller.lastUpdated.equals("hide surface flow")) {
        surfBtn.name = "show surface flow";
        // flows[1] is the surface flow because it was added second; the deep flow is flows[0].
        display.flows[1].visible = false;
      }
      else if (controller.lastUpdated.equals("show surface flow")) {
        surfBtn.name = "hide surface flow";
        display.flows[1].visible = true;
      }
      else if (controller.lastUpdated.equals("hide deep flow")) {
        deepBtn.name = "show deep flow";
        display.flows[0].visible = false;
      }
      else if (controller.lastUpdated.equals("show deep flow")) {
        deepBtn.name = "hide deep flow";
        display.flows[0].visible = true;
      }
    }

    // speed slider sets the animation frame interval
    display.animFrameInterval = abs(speedSlider.getVal());
  }

  public boolean offerMousePress () {
    controller.offerMousePress();
    // The press is always passed to the toolbar elements. What is returned is only whether the
    // mouse is within the toolbar band.
    return over();
  }
  public boolean offerMouseDrag () {
    return over();
  }
  public boolean offerMouseRelease () {
    return over();
  }
}



// Display customizations

class Ecohab5Display extends Display {

  String basedir = ROOTDIR+"ecohab5/";
  boolean hourly = true; // hourly or daily data?

  Ecohab5Display () {

    super();

    modelCredits = "Salish Sea circulation model by Robin Hale, Jesse Ward, and Sam Carter";
    
    // add flows
    String[] flowfile;
    
    // deep flow
    flowfile = new String[168];
    for (int n=0;n<flowfile.length;n++) {
      flowfile[n] = basedir+"flowmaps-deep/ecohab5deep."+n+".map.nc"; 
    }
    Flow fl = new Flow(flowfile, true);
    fl.cyclic = false;
    for (int n=0;n<flowfile.length;n++) {
      // Each map's time is the middle of its 7452 s interval. Map 0 is at 3726 s, and map 167 is
      // at 1248210 s.
      fl.T[n] = 7452*(n+0.5f); // first timestep is middle, not start, of its time range
    }
    addFlow(fl, transparency(dkRedColor, 0.8f)); // deep flow

    // surface flow
    flowfile = new String[168];
    for (int n=0;n<flowfile.length;n++) {
      flowfile[n] = basedir+"flowmaps-surf/ecohab5."+n+".map.nc";
    }    
    fl = new Flow(flowfile, true);
    fl.cyclic = false;
    for (int n=0;n<flowfile.length;n++) {
      // The same mid-interval timing as for the deep flow, so the two flows line up map by map.
      fl.T[n] = 7452*(n+0.5f); // first timestep is middle, not start, of its time range
    }
    addFlow(fl, transparency(orangeColor, 0.8f));

    timestep = 7452; 
    // 168 timesteps × 7452 s = 1251936 s, which covers the whole data record.
    hoverPathDuration = 1251936; // 168 timesteps
    animFrameInterval = 50;
    // The animation loops once it passes the time of the last deep-flow map.
    animEndTime = flows[0].lastTime();
    animParticleReps = 1;

    // create axes
    MapAxes axes = new MapAxes("fulldomain", 
      basedir+"basemap_126_122_4525_50.jpg",
      new float[] {0,0,455,800}, // position & size on screen
      new float[] {-126,45.25f,4,4.75f} // data boundaries (x0,y0,xwd,ywd) 
    );
    addAxes(axes);

    // puget sound axes
    MapAxes psAxes = new MapAxes("pugetsound", 
      basedir+"basemap_1232_1222_47_483.jpg",
      new float[] {axes.right()+2,0,416,800}, 
      new float[] {-123.2f,47,1,1.3f});
    // Registering psAxes as an inset makes the full map draw a rectangle around the inset's data
    // extent.
    axes.addInset(psAxes);
    // psAxes is added after the full map, so it is treated as on top when hit-testing the mouse.
    addAxes(psAxes);

    // The two axes plus a 2 px gap give 455+2+416 = 873 px wide and 800 px high. This matches the
    // size set in setup.
    size(round(axes.wd+psAxes.wd+2), round(axes.ht));
  }
}


// DISPLAY COMPONENTS

class Axes {

  float x0,y0;    // screen position of x- and y-axes (units: screen pixels)
  float wd,ht;    // on-screen
  float xdmin=0,xdmax=1;     // range of data (units: any)
  float ydmin=0,ydmax=1;
  String topLabel,bottomLabel,leftLabel,rightLabel;   // axis labels
  boolean largeTopLabel = false;                      // text size for top axis used for main figure title
  String[] topTickLabels,bottomTickLabels,leftTickLabels,rightTickLabels;   // text for tick labels
  float[] topTicks,bottomTicks,leftTicks,rightTicks;                        // positions of tick labels (units: data units)
  float leftLabelOffset=0,rightLabelOffset=0,topLabelOffset=0,bottomLabelOffset=0; // space between axis and tick label, if nonzero (units: pt)

  int col = color(0);             // color, text size
  float fontSize = 12;
  Stylesheet styles;

  float[] horizGrid;      // data values for grid (if any)
  float[] vertGrid;

  boolean gridOn = true;    // visual options
  boolean gridOnTop = true;
  boolean axesOn = true;    // whether axes lines are drawn
  boolean labelsOn = true;
  boolean labelsOnTop = true;

  int bkgndColor = color(255,0);
  int gridColor = color(255);

  Axes () {
    styles = masterStylesheet;
  }

  Axes (float[] screenPos) {
    this();
    setPosition(screenPos[0],screenPos[1],screenPos[2],screenPos[3]);
  }
  Axes (float xpos, float ypos, float wd, float ht) {
    this();
    setPosition(xpos, ypos, wd, ht);
  }

  public void setPosition (float xpos, float ypos, float wd, float ht) {
    x0 = xpos;
    y0 = ypos;
    this.wd = wd;
    this.ht = ht;

    return;
  }

  public void setAppearance (int col_, float fontSize_) {
    col = col_;
    fontSize = fontSize_;     // sets color and text size (units: pt)
  }

  public void setXRange (float xmin_, float xmax_) {
    xdmin = xmin_;
    xdmax = xmax_;
    return;
  }
  public void setYRange (float ymin_, float ymax_) {
    ydmin = ymin_;
    ydmax = ymax_;
    return;
  }
  public float dataAspectRatio () {
    // This is data units per pixel in y divided by data units per pixel in x.
    return (ydmax-ydmin)/ht / ((xdmax-xdmin)/wd);
  }

  // labels: with no explicit position arg, uses horiz/vert grid, but no labels by default
  public void setLabels (String at, String label) {
    if (at.equals("left") || at.equals("left of origin") || at.equals("right") || at.equals("right of origin")) {
      setLabels(at, label, horizGrid);
    }
    else setLabels(at, label, vertGrid);
  }
  public void setLabels (String at, String label, float[] pos) {
    String[] prelabels = null;
    if (pos!=null) {
      prelabels = new String[pos.length];
      for (int n=0;n<pos.length;n++) {
        prelabels[n] = nicenum(pos[n]);
      }
    }
    setLabels(at, label, pos, prelabels);
  }
  public void setLabels (String at, String label, float[] pos, String[] postlabels) {
    if (at.equals("left")) {
      leftLabel = label;
      leftTicks = pos;
      leftTickLabels = postlabels;
    }
    else if (at.equals("right")) {
      rightLabel = label;
      rightTicks = pos;
      rightTickLabels = postlabels;
    }
    else if (at.equals("top")) {
      topLabel = label;
      topTicks = pos;
      topTickLabels = postlabels;
    }
    else if (at.equals("bottom")) {
      bottomLabel = label;
      bottomTicks = pos;
      bottomTickLabels = postlabels;
    }
    else if (at.equals("left of origin")) {
      setLabels("left", label, pos, postlabels);
      // A positive offset moves the labels from the frame edge to the x=0 line. It is computed
      // from the range in effect when the call is made.
      leftLabelOffset = x2scr(0)-left(); // push labels left until they reach axis
    }
    else if (at.equals("right of origin")) {
      setLabels("right", label, pos, postlabels);
      rightLabelOffset = x2scr(0)-right(); // push labels right until they reach axis
    }
    else if (at.equals("top of origin")) {
      setLabels("top", label, pos, postlabels);
      topLabelOffset = y2scr(0)-top(); // push labels up until they reach axis
    }
    else if (at.equals("bottom of origin")) {
      setLabels("bottom", label, pos, postlabels);
      bottomLabelOffset = y2scr(0)-bottom(); // push labels down until they reach axis
    }

    return;
  }

  // axis geometry
  public float left () {
    return x0;
  }
  public float right () {
    return x0+wd;
  }
  public float top () {
    return y0;
  }
  public float bottom () {
    return y0+ht;
  }

  // data range
  public float xmin () {
    return xdmin;
  }
  public float xmax () {
    return xdmax;
  }
  public float ymin () {
    return ydmin;
  }
  public float ymax () {
    return ydmax;
  }

  // translation
  public float scr2x (float xscr) {
    return map(xscr, left(), right(), xmin(), xmax());
  }
  public float scr2y (float yscr) {
    // Screen y grows downward, so the bottom edge maps to ymin.
    return map(yscr, bottom(), top(), ymin(), ymax());  // y interpretation flips in screen coords
  }
  public float x2scr (float x) {
    return map(x, xmin(), xmax(), left(), right());
  }
  public float y2scr (float y) {
    return map(y, ymin(), ymax(), bottom(), top());    // y flip again
  }

  // test mouse
  public boolean over (float xmouse, float ymouse) {
    if (xmouse>=left() && xmouse<=right() && ymouse>=top() && ymouse<=bottom()) {
      return true;
    }
    else return false;
  }
  public boolean over () {
    return over(mouseX, mouseY);
  }

  // draw (default options)
  public void drawAxes () {
    drawAxes(col, 1);
  }
  public void drawAxes(int col_, float lineWt) {
    pushStyle();

    stroke(col_);
    strokeWeight(lineWt);

    // fill the axes area with the background color
    fill(bkgndColor);
    rectMode(CORNERS);
    rect(left(),top(),right(),bottom());

    popStyle();
  }

  public void drawLabels () {
    drawLabels(col, fontSize);
  }

  public void drawLabels(int col_, float fontSize_) {
    float pad = fontSize_/4.0f;

    pushStyle();

    fill(col_);
    styles.setFont(fontSize_);

    if (leftLabel != null || leftTickLabels != null) {

      textAlign(RIGHT,BASELINE);
      // The x position moves left by the width of the widest tick label, so the axis label clears
      // the tick labels.
      float xx = left() + leftLabelOffset - pad;
      float maxwd = 0;    // find the widest label so we know how much more space to give the main label

      // draw ticks
      if (leftTickLabels != null) {
        for (int n=0;n<leftTickLabels.length;n++) {
          textVAlign(leftTickLabels[n], xx, y2scr(leftTicks[n]), "middle");
          maxwd = max(maxwd, textWidth(leftTickLabels[n]));
        }
        xx -= maxwd-pad;
      }

      // draw axis label
      if (leftLabel != null) {
        pushMatrix();
          translate(xx, 0.5f*(top() + bottom()));
          rotate(HALF_PI);
          textAlign(CENTER,BASELINE);
          text(leftLabel);
        popMatrix();
      }
    }

    if (rightLabel != null || rightTickLabels != null) {

      textAlign(LEFT);
      float xx = right() + rightLabelOffset + pad;
      float maxwd = 0;

      // draw ticks
      if (rightTickLabels != null) {
        for (int n=0;n<rightTickLabels.length;n++) {
          textVAlign(rightTickLabels[n], xx, y2scr(rightTicks[n]), "middle");
          maxwd = max(maxwd, textWidth(rightTickLabels[n]));
        }
        xx += maxwd+pad;
      }

      // draw axis label
      if (rightLabel != null) {
        pushMatrix();
          translate(xx, 0.5f*(top() + bottom()));
          rotate(-HALF_PI);
          textAlign(CENTER,BASELINE);
          text(rightLabel);
        popMatrix();
      }
    }

    if (topLabel != null || topTickLabels != null) {

      textAlign(CENTER,BASELINE);
      float yy = top() + topLabelOffset - pad;

      // draw ticks
      if (topTickLabels != null) {
        for (int n=0;n<topTickLabels.length;n++) {
          text(topTickLabels[n], x2scr(topTicks[n]), yy);
        }
        yy -= textAscent()+pad;
      }

      // draw axis label
      if (topLabel != null) {
        titleText(topLabel, 0.5f*(left() + right()), yy);
      }
    }

    if (bottomLabel != null || bottomTickLabels != null) {

      textAlign(CENTER,BASELINE);
      float yy = bottom() + bottomLabelOffset + pad;

      // draw ticks
      if (bottomTickLabels != null) {
        for (int n=0;n<bottomTickLabels.length;n++) {
          textVAlign(bottomTickLabels[n], x2scr(bottomTicks[n]), yy, "top");
        }
        yy += textAscent()+pad;
      }

      // draw axis label
      if (bottomLabel != null) {
        text(bottomLabel, 0.5f*(left() + right()), yy);
      }
    }

    popStyle();
  }
  
  public void titleText (String txt, float xx, float yy) {
    textAlign(CENTER,BASELINE);
    // Afterward the font is always reset to the normal size, whatever size was set before.
    if (largeTopLabel) styles.setFont(styles.largeFontSize);
    
    text(txt, xx, yy);
    
    styles.setFont(styles.normalFontSize);
  }

  public void drawGrid () {
    drawGrid(gridColor, 0.5f);
  }
  public void drawGrid (int col_, float lineWt) {

    pushStyle();

    stroke(col_);
    strokeWeight(lineWt);

    if (horizGrid != null) {
      for (int n=0;n<horizGrid.length;n++) {
        line(left(),y2scr(horizGrid[n]), right(),y2scr(horizGrid[n]));
      }
    }
    if (vertGrid != null) {
      for (int n=0;n<vertGrid.length;n++) {
        line(x2scr(vertGrid[n]),top(), x2scr(vertGrid[n]),bottom());
      }
    }

    popStyle();
  }


  // full-dress draw

  public void drawBase() {
    // The grid and labels draw here only when they are not set to draw on top. drawOnTop covers
    // the other case.
    if (gridOn && !gridOnTop) drawGrid();
    if (labelsOn && !labelsOnTop) drawLabels();
  }

  // must be called after all data is plotted
  public void drawOnTop () {
    if (gridOn && gridOnTop) drawGrid();
    if (axesOn) drawAxes();
    if (labelsOn && labelsOnTop) drawLabels();
  }


  // plotting data
  public void plot (float x, float y, int col, String linetype, float lineWt) {
    plot(new float[]{x}, new float[]{y}, col, linetype, lineWt);
  }

  public void plot (float[] x, float[] y, int col, String linetype, float lineWt) {

    // "o-" draws a thin line at a quarter of the weight, then the points at full weight.
    if (linetype.equals("o-") || linetype.equals("-o")) {
      plot(x,y, col, "-", lineWt/4);
      plot(x,y, col, "o", lineWt);
    }
    else {
      // point or line plot
      stroke(col);
      strokeWeight(lineWt);
      noFill();
      if (linetype.equals("o")) beginShape(POINTS);
      else beginShape();
      for (int n=0;n<x.length;n++) {
        // Points that map outside this axes are skipped instead of clipped. A line can therefore
        // join the points either side of a gap.
        if (over(x2scr(x[n]),y2scr(y[n]))) {
          vertex(x2scr(x[n]),y2scr(y[n]));
        }
      }
      endShape();
    }

    return;
  }

}


class MapAxes extends Axes {

  String tag;
  PImage bkgndImage;
  String bkgndFilename;

  MapAxes[] insets = new MapAxes[0];

  MapAxes (String tag, String bkgndFile, float[] screenPos, float[] dataExtent) {

    super();

    this.tag = tag;

    // if file ends in .jpg or .png, load it as is
    String suffix = fileSuffix(bkgndFile);
    if (suffix==null) {
      println("don't know how to load "+bkgndFile+".");
    }
    else if (suffix.equals("jpg") || suffix.equals("png")) {
      bkgndFilename = bkgndFile;
      bkgndImage = loadImage(bkgndFilename); 
    }
    else {
      println("don't know how to load "+bkgndFile+".");
    }

    setPosition(screenPos[0],screenPos[1],screenPos[2],screenPos[3]);
    setXRange(dataExtent[0],dataExtent[0]+dataExtent[2]);
    setYRange(dataExtent[1],dataExtent[1]+dataExtent[3]);
    // Map axes show only their image and labels by default, with no frame or grid.
    axesOn = false;
    gridOn = false;
  }

  public void drawBase() {
    // draw image
    image(bkgndImage, left(),top(), right()-left(),bottom()-top());
    // draw inset identifier rectangle(s)
    for (int n=0;n<insets.length;n++) {
      noFill();
      stroke(60,80);
      strokeWeight(2);
      rectMode(CORNERS);
      // The inset's data extent is outlined in this map's screen coordinates.
      rect(x2scr(insets[n].xdmin),y2scr(insets[n].ydmin), x2scr(insets[n].xdmax),y2scr(insets[n].ydmax));
    }
    super.drawBase();
  }

  public void addInset (MapAxes inset) {
    insets = (MapAxes[]) append(insets, inset);
  }
}



// The Display object is the main entity here.
// It handles all flow objects, the gui, and the user, via a number of Axes objects.
// A Display may have multiple Axes, e.g. an overview and an inset. Each has a different screen size and scaling of data to screen units.
class Display {

  MapAxes[] axes = new MapAxes[0];
  Flow[] flows = new Flow[0];
  int[] flowColors = new int[0];
  float timestep = 0;
  Gui gui;
  Stylesheet styles;

  String modelCredits;

  // time
  float currTime;

  // hover path
  boolean showPathOnHover;
  float hoverPathDuration;
  int hoverPathReplicates;
  Trajectory[][] hoverPaths;
  float hoverStartMouseX,hoverStartMouseY;

  // selection
  float selectX0,selectY0,selectR;  // center and radius
  boolean selecting;
  MapAxes selectionAxes;
  int selectColor;

  // animation
  boolean animating;
  int animMaxRadius;  // restricts circle of potential starting points
  Particle[] animParticleStart;
  Particle[][] animParticles;
  float animFrameInterval;
  int animParticleReps;
  float animLastFrameTime;
  float animEndTime;


  Display () {
    styles = masterStylesheet; // defaults
    modelCredits = null;

    currTime = 0;

    showPathOnHover = true;
    hoverPathDuration = 864000; // 10 days
    hoverPathReplicates = 10;
    hoverStartMouseX = -1;
    hoverStartMouseY = -1;

    selecting = false;
    selectColor = color(220,150);

    animating = false;

    animMaxRadius = 50; // px
    animFrameInterval = 150;
    animParticleReps = 1;
    animEndTime = Inf;
  }

  public MapAxes addAxes (MapAxes axs) {
    axes = (MapAxes[]) append(axes, axs);
    return axs;
  }

  public Flow addFlow (Flow flow) {
    return addFlow(flow, color(0)); // default color is black
  }

  // transparent versions of the color are generated when plotting.
  public Flow addFlow (Flow flow, int col) {
    flows = (Flow[]) append(flows, flow);
    flowColors = append(flowColors, col);
    // Only the first flow sets the display timestep, and only while it is still 0. A value set
    // beforehand, as in the subclass, is not overwritten by later flows.
    if (timestep==0) timestep = flow.timestep; // first flow added determines time iteration interval
    return flow;
  }

  public void preload () {
    for (int n=0;n<flows.length;n++) {
      flows[n].preload();
    }
  }
  public void preloadNext () { // load just the next piece in each flow
    for (int n=0;n<flows.length;n++) {
      flows[n].preloadNext(); 
    }
  }
  public void drawPreloadingStatus () {
    // sum progress over all flows and print it
    int loaded = 0, total = 0;
    for (int n=0; n<flows.length; n++) {
      loaded += flows[n].nextToPreload;
      total += flows[n].NF;
    }
    styles.setFont(styles.largeFontSize);
    fill(styles.orangeColor);
    stroke(255);
    textAlign(LEFT);
    // Progress is the number of files loaded across all flows divided by the total number of
    // files. For example, 84 of 336 gives 25%.
    text("loading...\n" + round(loaded/(float)total*100) + "%",
      10, 50+styles.largeFontSize);
  }
  public boolean preloading () {
    boolean found = false;
    for (int n=0; n<flows.length && !found; n++) {
      if (flows[n].preloading) found = true;
    }
    return found;
  }


  public MapAxes overWhich() {
    return overWhich(mouseX, mouseY);
  }

  public MapAxes overWhich (float x, float y) {
    // assumes axes were added in drawing order, i.e. lowest is first
    for (int n=axes.length-1; n>=0; n--) {
      if (axes[n].over(x,y)) return axes[n];
    }
    return null;
  }
  public boolean over (float x, float y) {
    if (overWhich(x,y)==null) return false;
    else return true;
  }

  public boolean over() {
    if (overWhich()==null) return false;
    else return true;
  }

  // translate screen to data coords
  public float[] scr2xy (float xscr, float yscr) {
    MapAxes ax = overWhich(xscr, yscr);
    if (ax==null) return null;
    else return new float[] {ax.scr2x(xscr), ax.scr2y(yscr)};
  }

  // wrapper for user interface options 

  public void update() {

    // get hover path if needed
    if (showPathOnHover && over() && !selecting && !animating) {

      // Paths are rebuilt only when the mouse moves. Otherwise the existing paths keep extending
      // within the budget.
      if (mouseX!=hoverStartMouseX || mouseY!=hoverStartMouseY) {
        // user has moved mouse; start from new point!
        hoverStartMouseX = mouseX;
        hoverStartMouseY = mouseY;
        // find pos under mouse
        float[] startXY = scr2xy(mouseX, mouseY);
        // start new trajectory for each flow that's on

        hoverPaths = new Trajectory[flows.length][hoverPathReplicates];
        for (int n=0;n<flows.length;n++) {
          if (flows[n].visible && flows[n].hoverable) {
            for (int m=0;m<hoverPathReplicates;m++) {
              // All replicates start at the same point. They diverge through the random choice of
              // alternate and the jitter.
              hoverPaths[n][m] = new Trajectory(startXY[0],startXY[1],currTime,flows[n]);
            }
          }
        }
      }

      // calc path toward endpoint as time budget allows
      // (i.e. don't usually get to hover path finish)
      float timeBudget = max(20,animFrameInterval)/flows.length/hoverPathReplicates;
      for (int n=0;n<flows.length;n++) {
        for (int m=0;m<hoverPathReplicates;m++) {
          if (hoverPaths[n][m]!=null) hoverPaths[n][m].brieflyCalcTowardTime(currTime+hoverPathDuration,timeBudget);
        }
      }
    }

    // animation
    if (animating && millis()>=animLastFrameTime+animFrameInterval) {

      // The frame clock is reset when the frame runs, so a slow frame delays the next one instead
      // of triggering a catch-up burst.
      animLastFrameTime = millis();

      for (int n=0;n<flows.length;n++) {
        if (flows[n].visible && flows[n].animatable) {
          // update particles
          for (int i=0;i<animParticles[n].length;i++) {
            animParticles[n][i].calcToTime(currTime+timestep);
          }
        }
      }

      currTime += timestep;

      // Passing animEndTime restarts from the stored start positions, which makes the animation
      // loop.
      if (currTime>animEndTime) startAnimation(); // loop animation
    }

    // draw
    background(255);

    for (int n=0;n<axes.length;n++) {

      // draw earliest/bottom layer elements
      axes[n].drawBase();

      // draw hover paths
      if (!animating && !selecting && userStartedDoingStuff) {
        for (int i=0;i<flows.length;i++) {
          for (int m=0;m<hoverPathReplicates;m++) {
            if (hoverPaths[i][m]!=null) {
              float[] xx = hoverPaths[i][m].x();
              float[] yy = hoverPaths[i][m].y();
              // fade path from start to end
              for (int j=0;j<xx.length-1;j++) { // 2 points at a time
                // Opacity falls from 1 on the first segment to 0 on the last one (j = length-2).
                int col = transparency(flowColors[i], 1-j/(float)(xx.length-2));
                axes[n].plot(new float[]{xx[j],xx[j+1]}, new float[]{yy[j],yy[j+1]}, col, "o-", 1);
              }
            }
          }
        }
      }

      // draw animation paths
      if (animating) {
        // start positions
        for (int i=0;i<animParticleStart.length;i++) {
          // Each start position is repeated animParticleReps times, so the 1/reps alpha builds up
          // to roughly full opacity where the copies overlap.
          axes[n].plot(animParticleStart[i].x,animParticleStart[i].y, transparency(selectColor,1f/animParticleReps), "o", 4);
        }
        // current particle positions
        for (int i=0;i<flows.length;i++) {
          if (flows[i].visible && flows[i].animatable) {
            for (int j=0;j<animParticleStart.length;j++) {
              // Start dots are dimmed by 1/reps, while moving particles are dimmed only by
              // 1/sqrt(reps). For example, 4 reps gives 0.25 and 0.5.
              if (!animParticles[i][j].stuck()) axes[n].plot(animParticles[i][j].x,animParticles[i][j].y, transparency(flowColors[i],1.f/sqrt(animParticleReps)), "o", 4); // sqrt(n) to keep large replicate counts from looking stupid
            }
          }
        }
      }
      
      // draw top/last layer elements
      axes[n].drawOnTop();
    }

    // draw selection stuff on top
    if (selecting) {
      fill(selectColor);
      noStroke();
      ellipseMode(CENTER);
      ellipse(selectX0, selectY0, 2*selectR, 2*selectR);
    }                      
  }

  // METHODS FOR SELECTION/ANIMATION INTERACTION

  // begin a selection
  public void startSelection() {
    selecting = true;
    stopAnimation();

    // look for axes under mouse
    selectionAxes = overWhich();
    if (selectionAxes!=null) {
      selectX0 = mouseX;
      selectY0 = mouseY;
      selectR = 0;
    }

    return;
  }

  public void offerMouseDrag() {
    
    // The first drag event starts the selection. Later drags only resize it.
    if (!selecting) startSelection();

    // adjust selection radius
    if (selecting && selectionAxes!=null) {
      // constrain selection region to its axes
      selectR = dist(constrain(mouseX,selectionAxes.left(),selectionAxes.right()), constrain(mouseY,selectionAxes.top(),selectionAxes.bottom()), selectX0, selectY0);
      // constrain by distance too
      selectR = min(selectR, animMaxRadius);
    }
  }

  public void offerMouseRelease() {

    // A release with no active drag counts as a click. It stops a running animation, or otherwise
    // selects a zero-radius point.
    if (!selecting) {
      // treat click as animation toggle
      if (animating) {
        stopAnimation();
        return;
      }
      else {
        // a plain click selects a zero-radius region
        startSelection();
      }
    }
    selecting = false;

    // Animation starts only if the selection began over some axes.
    if (selectionAxes!=null) { // check that there was a place to select
      setAnimStartPositions(selectX0,selectY0,selectR);
      startAnimation();
    }
  }

  public void setAnimStartPositions(float X0, float Y0, float R) {

    // set start positions
    float[] pos = scr2xy(X0,Y0);
    // The screen radius is converted into data units separately in x and y. Because screen y is
    // flipped, the y radius comes out negative, which the squared test below allows.
    float xx = overWhich(X0,Y0).scr2x(X0+R);
    float yy = overWhich(X0,Y0).scr2y(Y0+R);
    // this may be a tall/thin oval in data coords!
    float[] cent = {pos[0],pos[1]};
    float[] radius = {xx-pos[0],yy-pos[1]};

    // search nearby cells for any inside radius
    // use start positions from flows[0], assuming all flows share the same grid
    float[] startX = flows[0].X;
    float[] startY = flows[0].Y;
    animParticleStart = new Particle[0];
    for (int i=0;i<startX.length;i++) {
      if (startX[i]>=cent[0]-radius[0] && startX[i]<=cent[0]+radius[0]) {
        for (int j=0;j<startY.length;j++) {
          if (startY[j]>=cent[1]-radius[0] && startY[j]<=cent[1]+radius[0]) {
            if ( (startX[i]-cent[0])*(startX[i]-cent[0])/radius[0]/radius[0]
                 + (startY[j]-cent[1])*(startY[j]-cent[1])/radius[1]/radius[1]
                 < 1 ) {
              // create new particles
              for (int n=0;n<animParticleReps;n++) {
                // Each grid point inside the ellipse gets animParticleReps identical copies. They
                // are all tied to flows[0] and then copied per flow when the animation starts.
                animParticleStart = (Particle[]) append(animParticleStart, new Particle(startX[i],startY[j], currTime, flows[0]));
              }
            }
          }
        }
      }
    }

    // nearest cell if none inside circle
    if (animParticleStart.length==0) {
      // When the ellipse holds no grid point, as with a zero radius, the start is the nearest grid
      // point. This guarantees at least animParticleReps starts.
      float xx0 = startX[findNearest(startX, cent[0])];
      float yy0 = startY[findNearest(startY, cent[1])];
      for (int n=0;n<animParticleReps;n++) {
        animParticleStart = (Particle[]) append(animParticleStart, new Particle(xx0,yy0, currTime, flows[0]));
      }
    }
  }

  public void startAnimation() {
    animating = true;
    // Setting the last frame time one interval in the past makes the first frame run straight
    // away.
    animLastFrameTime = millis()-animFrameInterval; // i.e., make first frame happen immediately

    // assign starting positions to each flow, but don't calc any steps yet
    animParticles = new Particle[flows.length][animParticleStart.length];
    for (int i=0;i<animParticleStart.length;i++) {
      for (int j=0;j<flows.length;j++) {
        animParticles[j][i] = new Particle(animParticleStart[i].x, animParticleStart[i].y, animParticleStart[i].t, flows[j]);
      }
    }
    
    // This needs at least one start particle. setAnimStartPositions provides that whenever
    // animParticleReps is at least 1.
    currTime = animParticleStart[0].t; // go to time particles were chosen at
  }

  public void stopAnimation() {
    animating = false;
    // Stopping also resets the clock to time 0, which hover paths then start from.
    currTime = 0;
  }

  public void resumeAnimation() {
    animating = true;
  }
}



// Model output is expected in netCDF format. 
// Each Flow has one or more flow maps, stored in a set of consecutive files.

class Flow {

  boolean visible = true;   // show and calculate this flow?
  float timestep;           // timestep between flow maps (only used in simple contexts)
  float[] X,Y;              // original grid, for lat-lon
  float[] T;                // time of each flow map (may be unevenly spaced)
  float[][][][] Xnext,Ynext;   // next position from each grid point, per file and alternate
  float[][][] mask;     // whether flow at each point is "inside" (watery) or outside (land). used to avoid using bogus "land" numbers from flow output.
  float[] ind;              // linear grid indices of the points stored in each file
  int nAlt;
  int I,J;                  // dimensions of grid
  int NF;                   // number of flowfiles
  boolean cyclic = true;    // does time axis cycle? e.g. monthly data/calculations might treat time as repeating
  float cyclePeriod;        // total time span of cycle
  String[] filenames;
  boolean indicesInFirstFileOnly = false;
  boolean preloading = true;   // true until every file has been loaded
  int nextToPreload = 0;

  boolean animatable = true;
  boolean hoverable = true;
  
  Flow () {
  }

  Flow (String filename) {
    this(new String[]{filename});
  }

  Flow (String[] files) {
    this(files, false);
  }
  
  Flow (String[] files, boolean indInFirstOnly) {

    // read grid dims
    filenames = files;
    indicesInFirstFileOnly = indInFirstOnly;

    NetcdfFile nc = nc_open(files[0]);

    X = nc_read1D(nc, "x");
    Y = nc_read1D(nc, "y");
    // The count is read as a float, so it is rounded to get a whole number of alternates.
    nAlt = round(nc_readOne(nc, "numAlternates"));
    timestep = nc_readOne(nc, "timestep");
    ind = nc_read1D(nc, "ind");

    nc_close(nc);
    
    I = X.length;
    J = Y.length;
    NF = files.length;
    Xnext = new float[NF][nAlt][J][I];
    Ynext = new float[NF][nAlt][J][I];
    mask = new float[NF][J][I];
    T = new float[NF];

    preloading = true;
  }

  // load ALL flow files at once
  public void preload () {
    // This loads one file per pass until preloadNext clears the flag. That happens on the call
    // after the last file.
    while (preloading) {
      preloadNext();
    }
    preloading = false;
  }

  // load ONE flow file
  public void preloadNext () {
    if (nextToPreload < NF) {
      int n = nextToPreload;
      int xi, yj;   // local variables for indices in matrices

      NetcdfFile nc = nc_open(filenames[n]);
      int Nc = (int) nc_readOne(nc,"numCells"); // # of points in this file
      float[][] tmpXnext = new float[nAlt][Nc];
      float[][] tmpYnext = new float[nAlt][Nc];

      // With several alternates the file holds a 2-D [alternate][cell] array. With a single
      // alternate it holds a plain vector, which fills row 0.
      if (nAlt > 1) {
        // there are 2 (or more) nexts in every file, all together
        tmpXnext = nc_read2D(nc, "xnext");
        tmpYnext = nc_read2D(nc, "ynext");
      } 
      else {
        tmpXnext[0] = nc_read1D(nc, "xnext");
        tmpYnext[0] = nc_read1D(nc, "ynext");
      }

      // Per-file indices replace ind before it is used below. With indicesInFirstFileOnly set, the
      // array read in the constructor is reused for every file.
      if (!indicesInFirstFileOnly) ind = nc_read1D(nc, "ind"); // read this file's sorting index
      // When indices come only from file 0, every later file must list its cells in the same order
      // and count. A mismatch is reported but loading goes on.
      if (indicesInFirstFileOnly && Nc!=ind.length) println("warning: wrong number of points in file #"+n+" (ind.length from file #0 = "+ind.length+", nCells = "+Nc+")");

      nc_close(nc);

      // initialize output grids with geographically right coords, marked invalid
      for (int i=0; i<nAlt; i++) {
        for (int j=0; j<J; j++) {
          for (int k=0; k<I; k++) {
            Xnext[n][i][j][k] = X[k];
            Ynext[n][i][j][k] = Y[j];
            mask[n][j][k] = 0;      // assume land until proven otherwise
          }
        }
      }

      // fill in locations with known points
      for (int c=0; c<Nc; c++) {
        // Indices in the file are packed as ind = i*J + j, so i is ind / Y.length. For example,
        // with J=100, ind 250 gives i=2.
        xi = ind2i((int) ind[c]);
        // The remainder gives j. With J=100, ind 250 gives j=50.
        yj = ind2j((int) ind[c]);

        for (int i=0; i<nAlt; i++) {
          // positions are stored as 16-bit integers scaled to the grid extent
          Xnext[n][i][yj][xi] = map(tmpXnext[i][c], -32768, 32767, X[0], X[I-1]);
          // The same 16-bit scaling as the x positions, but across the y extent, from Y[0] to
          // Y[J-1].
          Ynext[n][i][yj][xi] = map(tmpYnext[i][c], -32768, 32767, Y[0], Y[J-1]);
          // Only grid points listed in this file are marked as water. Every other point keeps the
          // mask of 0 set in the reset loop.
          mask[n][yj][xi] = 1;
        }
      }

      nextToPreload++;
    } // end if
    else {
      preloading = false;
    }
    
  }

  // query time indices
  public float firstTime () {
    return T[0];
  }
  public float lastTime () {
    return T[T.length-1];
  }
  public float lastLoadedTime () {
    // This returns the time of the newest loaded map, and the first map's time before any are
    // loaded.
    return T[max(nextToPreload-1,0)];
  }

  // useful conversions/shortcuts
  public int ij2ind (int i, int j) {
    // This is the packing that the file indices use: j varies fastest, so ind = i*J + j. With
    // J=100, (i=2, j=50) gives 250.
    return i*Y.length + j;
  }
  public int ind2i (int ind_) {
    return ind_/Y.length;
  }
  public int ind2j (int ind_) {
    return ind_ % Y.length;
  }
  // note: row and col have different order than i and j! thus these aren't reverse operations.
  public int[] ind2ij (int ind_) {
    return new int[] {ind_%Y.length, ind_/Y.length};
  }

  public float i2x (int i_) {
    return X[i_];
  }
  public float j2y (int j_) {
    return Y[j_];
  }
  public float n2t (int n_) {
    return T[n_];
  }

  public int x2i (float x) {
    return findNearest(X, x);
  }
  public int y2j (float y) {
    return findNearest(Y, y);
  }
  public int t2n (float t) {
    // For a cyclic flow, time wraps into [0, cyclePeriod) before the nearest map is chosen.
    // Otherwise, times past either end clamp to the first or last map.
    if (cyclic) return findNearest(T, t % cyclePeriod);
    else        return findNearest(T, t);
  }
  public int xy2ind (float x, float y) {
    return ij2ind(x2i(x), y2j(y));
  }

  public float[] ind2xy (int ind) {
    int[] tmp = ind2ij(ind);
    return new float[] {i2x(tmp[0]), j2y(tmp[1])};
  }

  // interpolate at arb time and pos a particle's estimate of next location
  public float[] interpXYnext (float x, float y, float t) {
    // Each call picks one alternate vector set at random, so repeated particles from the same
    // start can diverge.
    int n = floor(random(nAlt)); // choose which set of alternate vectors to use

    float xx = interp2(Y,X, Xnext[t2n(t)][n], y,x);
    float yy = interp2(Y,X, Ynext[t2n(t)][n], y,x);

    return new float[] {xx,yy};
  }

  // return a mask, range {0,1}, of whether location is inside the weave
  public float interpMask (float x, float y, float t) {
    // The mask is bilinearly interpolated between 0 (land) and 1 (water). Points near the coast
    // therefore get fractional values.
    return interp2(Y,X, mask[t2n(t)], y,x);
  }
}



// A trajectory accumulates particle positions as it is calculated.
class Trajectory {

  Particle[] pos;   // trajectory positions
  int length;      // handy

  Trajectory () {
    pos = new Particle[0];
    length = 0;
  }

  Trajectory (float x, float y, float t, Flow flow) {
    this();  // no args
    addPos(new Particle(x,y,t,flow));
  }

  public void addPos (Particle pos_) {
    pos = (Particle[]) append(pos, pos_);
    length++;
  }

  public void takeStep () {
    Particle next = pos[length-1].clone();
    next.takeStep();
    addPos(next);
  }

  public void calcToTime (float endTime) {

    // integrate until endTime is reached
    if (pos[0].flow.timestep>0) {      // integrate forward
      while (pos[length-1].t < endTime) takeStep();
    }
    else {
      while (pos[length-1].t > endTime) takeStep();
    }
  }

  // does part of the total integration, so as to not exceed a time budget (can pick up where it left off, until it's done)
  public void brieflyCalcTowardTime (float endTime, float millisBudget) {

    // integrate until endTime is reached or the budget runs out
    float startTime = millis();
    // Work stops either when endTime is reached or when the millisecond budget runs out. A later
    // call continues from the last stored position.
    if (pos[0].flow.timestep>0) {      // integrate forward
      while (pos[length-1].t < endTime && millis()-startTime < millisBudget) takeStep();
    }
    else {
      while (pos[length-1].t > endTime && millis()-startTime < millisBudget) takeStep();
    }

  }

  // output

  public float[] x () {
    float[] vec = new float[length];
    for (int n=0;n<vec.length;n++) vec[n] = pos[n].x;
    return vec;
  }

  public float[] y () {
    float[] vec = new float[length];
    for (int n=0;n<vec.length;n++) vec[n] = pos[n].y;
    return vec;
  }

  public float[] t () {
    float[] vec = new float[length];
    for (int n=0;n<vec.length;n++) vec[n] = pos[n].t;
    return vec;
  }

  public float[] age () {
    float[] vec = new float[length];
    for (int n=0;n<vec.length;n++) vec[n] = pos[n].age;
    return vec;
  }

  // nearest neighbor in time
  public Particle atTime (float t) {

    float[] T = t();
    // Times outside the computed span return null instead of clamping to an end.
    if (t<T[0] || t>T[T.length-1]) return null; // no particle here
    
    int n = findNearest(T,t);
    return pos[n];
  }
}


// A particle has very limited ability. It has no associated Trajectory storage.
class Particle {

  Flow flow;
  float t;          // current time
  float age;        // time since beginning
  float x,y;        // current position
  float mask = 1;        // current mask (is point inside domain?)
  float Kjitter = 10; // jitter coefficient, m^2/s

  Particle () {
  }

  Particle (float x_, float y_, float t_, Flow flow_) {
    flow = flow_;
    x = x_;   // x0
    y = y_;
    t = t_;   // t0
    // The starting mask comes from the flow at the start point and time, so a particle placed on
    // land is stuck from the outset.
    mask = flow.interpMask(x,y, t);
    age = 0;
  }

  public boolean stuck () {
    // A mask under 0.01 means the particle sits on land and is treated as stuck.
    return mask<0.01f;
  }

  public void takeStep () {
    // advance the particle one flow timestep, then try a random jitter

    t += flow.timestep;
    age += flow.timestep;

    // A stuck particle still advances its time and age, but its position stays fixed.
    if (!stuck()) {
      float[] tmp = flow.interpXYnext(x,y,t);
      x = tmp[0];
      y = tmp[1];
      mask = flow.interpMask(x,y,t);

      // jitter (in addition to model's redundant solutions); 111325 m per degree
      float xx, yy;
      // The random walk step size is sqrt(2*K*|dt|). With K=10 and dt=7452 s that is about 386 m,
      // with the normal draw clipped to ±2. The step is converted to degrees at 111325 m per
      // degree, and x is divided by cos(latitude) because longitude degrees shrink away from the
      // equator.
      xx = sqrt(2*Kjitter*abs(flow.timestep))*constrain(randn(),-2,2) / 111325 / cos(y/180*PI);
      yy = sqrt(2*Kjitter*abs(flow.timestep))*constrain(randn(),-2,2) / 111325;
      // only keep the jitter if it moves the particle further into the water
      float newMask = flow.interpMask(x+xx,y+yy,t);
      // A jitter is accepted only when it raises the mask. Particles can therefore be nudged away
      // from land, but never onto it.
      if (newMask>mask) {
        x += xx;
        y += yy;
        mask = newMask;
      }
    }
  }

  public void calcToTime (float t) {

    if (flow.timestep>0) {                          // integrate forward
      while (this.t < t) takeStep();
    }
    else {  // integrate backward
      while (this.t > t) takeStep();
    }
  }
  
  public Particle clone () {
    // The clone recomputes the mask at the copied position, and its age starts again at 0.
    return new Particle(x,y, t, flow);
  }

}


// more general programmable interface elements to go with all that custom drawing code
//

class Gui {

  Stylesheet styles;  // element defaults
  Display display;    // may support any Display

  Gui () {
    styles = masterStylesheet;
  }

  // wrapper for display-specific interface stuff
  public void update () {

    if (display==null) return;

    // if animating, draw the day counter in the top left corner
    if (display.animating) {
      String timecode = ""+ round(display.currTime/(60*60*24)) + " days";
      styles.setFont(styles.largeFontSize);
      textAlign(RIGHT);
      text(timecode, 10, 10 + styles.largeFontSize );
    }
  }

  public boolean offerMousePress () {
    return false;
  }

  public boolean offerMouseDrag () {
    return false;
  }

  public boolean offerMouseRelease () {
    return false;
  }
}


// Whenever options need to be consistent over several elements (and several sketches), we keep them in a sketch-level stylesheet.
class Stylesheet {

  int dkGreenColor = color(10,40,0);
  int medGreenColor = color(66,90,33);
  int ltGreenColor = color(122,140,66);
  int ltltGreenColor = color(169,190,99);
  int dkTealColor = color(6,34,44);
  int medTealColor = color(36,72,72);
  int ltTealColor = color(66,110,104);
  int ltltTealColor = color(96,148,136);
  int dkBlueColor = color(14,30,60);
  int medBlueColor = color(34,65,105);
  int ltBlueColor = color(54,100,150);
  int ltltBlueColor = color(74,135,195);
  int dkPurpleColor = color(57,24,51);
  int medPurpleColor = color(80,53,73);
  int ltPurpleColor = color(103,81,95);
  int ltltPurpleColor = color(126,108,117);
  int dkRedColor = color(112,15,0);
  int medRedColor = color(146,54,38);
  int ltRedColor = color(180,90,76);
  int ltltRedColor = color(214,126,114);
  int orangeColor = color(186,92,38);
  int yellowColor = color(191,146,54);
  int offWhiteColor = color(255,255,243);
  int dkBrownColor = color(77,47,31);
  int medBrownColor = color(125,88,64);
  int ltBrownColor = color(185,142,92);
  int dkGrayColor = color(0);
  int medGrayColor = color(102);
  int ltGrayColor = color(204);

  // fonts
  String fontFamily = "BentonSans-Regular";
  int smallFontSize = 10;
  int normalFontSize = 12;
  int largeFontSize = 18;
  int[] fontSizes = new int[] {smallFontSize, normalFontSize, largeFontSize};
  PFont[] fonts;

  // GUI elements
  float guiHeight = 24;
  float guiMargin = 8;
  float textBtnTextSize = 13;
  float iconBtnTextSize = 10;
  float sliderHeight = 10;
  float sliderTextSize = 12;
  int bkgndColor = color(230);
  int labelColor = color(0);
  int[] btnPalette = new int[] {
    color(0),    // text
    ltGreenColor,  // area
    medGreenColor, // highlight
    dkGreenColor   // clicked
  };
  int sliderLabelColor = color(0);
  int sliderBkgndColor = color(255);

  Stylesheet () { 
    // defaults
  }

  public void loadFonts () {
    fonts = new PFont[fontSizes.length];
    for (int n=0;n<fontSizes.length;n++) {
      fonts[n] = loadFont(fontFamily+"-"+fontSizes[n]+".vlw");
    }
    textFont(fonts[0]);
  }

  public int maxFontSize () {
    return fontSizes[fontSizes.length-1];
  }
  public int largeFontSize () {
    return fontSizes[2];
  }
  public int normalFontSize () {
    return fontSizes[1];
  }
  public int smallFontSize () {
    return fontSizes[0];
  }
  public void setFont (float sz) {
    // use the smallest loaded font at least as large as sz, then scale it to sz
    sz = constrain(sz, fontSizes[0], fontSizes[fontSizes.length-1]);

    int n;
    // This picks the first loaded size that is at least sz, then scales it to sz. For example, 15
    // uses the 18 pt font drawn at 15.
    for (n=0; n<fontSizes.length && sz>fontSizes[n]; n++);
    int n0 = constrain(n, 0, fontSizes.length-1);

    textFont(fonts[n0]);
    textSize(sz);
  }
}



// templates for GUI elements

class GuiElement {

  String name = "";
  float x0,y0,width,height; // geometry
  boolean hidden = false;
  boolean alwaysAwake = false;

  Stylesheet styles; // element's local styling

  GuiElement () {
    styles = masterStylesheet;
  }

  // GuiElement must be sub-classed to be used.
  // update() might return true for changed state (value). returns false if pressed but not released.
  public boolean update () {
    return false;
  }

  public boolean offerMousePress () {
    return false;
  }

  // get and set geometry
  public float[] getPosition () {
    return new float[] {x0,y0,width,height};
  }
  public void setPosition (float[] pos) {
    x0 = pos[0];
    y0 = pos[1];
    width = pos[2];
    height = pos[3];
  }
  public void setPosition (float x0_, float y0_, float width_, float height_) {
    x0 = x0_;
    y0 = y0_;
    width = width_;
    height = height_;
  }

  // get incidental positions
  public float left () {
    return x0;
  }
  public float right () {
    return x0+width;
  }
  public float top () {
    return y0;
  }
  public float bottom () {
    return y0+height;
  }

  // test if mouse is over me
  public boolean over () {
    if (mouseX<left() || mouseX>right() || mouseY<top() || mouseY>bottom()) return false;
    else return true;
  }
}

// just a button. 

class Button extends GuiElement {

  boolean awake = false, pressed = false;

  Button () {
    super();
  }
  Button (String name_, float x,float y, float width,float height, Stylesheet stylesheet) {
    this();
    name = name_;
    setPosition(x,y,width,height);
  }

  // the most important part: what color to draw?
  public int areaColor () {
    if (pressed) return styles.btnPalette[3];
    if (over() || alwaysAwake) return styles.btnPalette[2];
    return styles.btnPalette[1];
  }
  public int textColor () {
    if (pressed) return styles.btnPalette[3];
    if (over() || alwaysAwake) return styles.btnPalette[2];
    return styles.btnPalette[0];
  }

  // draw self, at default position & size, with default colors
  public void draw () {

    pushStyle();

    // fill
    noStroke();
    fill(areaColor());
    rectMode(CORNER);
    rect(x0,y0, width,height);

    popStyle();
  }

  // default action: see what stuff is happening, then draw self, and
  // return true for clicked, false otherwise (unchanged or pressed)
  public boolean update () {

    boolean clicked = false;

    if (pressed) {
      // update "awake" status
      awake = over();
      // pressed follows the mouse button directly, so the button stays pressed if the pointer is
      // dragged off it.
      pressed = mousePressed;   // track mouse directly, to remain pressed if dragged off
    }
    // check for click
    if (awake && !mousePressed) {
      pressed = false;
      awake = false;
      clicked = true;
    }

    if (!hidden) draw();
    return clicked;
  }

  // accept press
  public boolean offerMousePress () {
    // Hidden elements cannot be pressed.
    pressed = over() && !hidden;
    return pressed;
  }
}


// Textbutton is a Button with a text Label on top.
// Width can be given, or computed from the text.
class TextButton extends Button {

  boolean outline = false;
  float textSize;

  // full dress
  TextButton (String name, float x0, float y0, float width, float height, Stylesheet styles_) {
    super();
    this.name = name;
    styles = styles_; //default
    textSize = styles.textBtnTextSize;
    setPosition(x0,y0,width,height);
  }

  // width from text
  TextButton (String name, float x0,float y0, float height, Stylesheet styles_) {
    super();
    this.name = name;
    styles = styles_;
    textSize = styles.textBtnTextSize;
    // determine width from size
    pushStyle();
    styles.setFont(textSize);
    // The width is the text plus two spaces of padding on each side, measured at the button's font
    // size.
    setPosition(x0,y0, textWidth("  "+name+"  "), height);
    popStyle();
  }

  public void draw () {

    pushStyle();

    // text
    fill(textColor());
    noStroke();
    styles.setFont(textSize);
    textAlign(CENTER,BASELINE);
    // This centers the text vertically by dropping the baseline half an ascent below the middle.
    text(name, x0+width/2.f,y0+height/2.f+0.5f*textAscent());

    if (outline) {
      strokeWeight(1.f);
      stroke(255);
      noFill();
      rectMode(CORNERS);
      rect(x0,y0, x0+width,y0+height);
    }

    popStyle();
  }
}


// Textlabel is static, unpressable Textbutton. Like one of TextButton's states, but always there.
class TextLabel extends TextButton {

  TextLabel(String name, float x0, float y0, float width, float height, Stylesheet stylesheet) {
    super(name,x0,y0,width,height,stylesheet);
  }
  TextLabel(String name, float x0, float y0, float height, Stylesheet stylesheet) {
    super(name,x0,y0,height,stylesheet);
  }

  public int textColor () {
    return styles.labelColor;
  }

  public boolean update () {
    if (!hidden) draw();
    // A label never reports a change, so it is never named in lastUpdated.
    return false;  // can't change state
  }
}


// main purpose: draw an iconic button (maybe with some text)
class IconButton extends Button {

  PImage[] imgs;      // possible states loaded as images (can be 1)
  String[] names;
  int current;        // which state?
  String lastSelected;

  IconButton (String name_, float x0,float y0, String imageFilename, Stylesheet stylesheet) {
    super();
    current = 0;
    imgs = new PImage[1];
    names = new String[1];
    lastSelected = "";       // initialize to look for transition FROM state
    styles = stylesheet;
    names[current] = name_;
    imgs[current] = loadImage(imageFilename); // image(s) may be missing
    // The button is sized from the first image, so that image must load.
    setPosition(x0,y0, imgs[current].width,imgs[current].height);
  }

  // add a second state
  public void addState (String name_, String imageFilename) {
    imgs = (PImage[]) append(imgs, loadImage(imageFilename));
    names = append(names, name_);
  }

  public void draw () {

    pushStyle();

    // image
    if (imgs[current]!=null) {
      tint(areaColor());
      image(imgs[current], x0,y0);
    }
    else {    // no icon available, e.g. if load failed, so draw something (sloppily)
      fill(areaColor());
      noStroke();
      rectMode(CORNERS);
      rect(x0,y0,x0+width,y0+height);
    }

    // text
    fill(textColor());
    noStroke();
    textAlign(CENTER,BASELINE);
    textLeading(1.1f*styles.iconBtnTextSize);
    text(names[current], x0+width/2,y0+height+1.5f*textAscent());

    popStyle();
  }

  public boolean update () {

    boolean clicked = super.update();

    if (clicked) {
      // change state
      lastSelected = names[current];
      // Each click moves to the next state and wraps around. With 2 states the button toggles.
      current = (current+1) % names.length;
    }

    return clicked;
  }
}


// Slider really just controls a quantity pos in [0,1]. It provides a visual element.
// Public functions exposed: update(), getPos(), getVal(), setPos(), setVal().
class Slider extends GuiElement {

  boolean awake = false;
  boolean pressed = false;

  float markerWidth;

  boolean showNameOnLeft = true;
  boolean showValOnRight = true;
  float leading = 0.9f;

  float dataMin,dataMax;
  boolean logScale = false;
  float pos = 0.5f;
  int decimalPlaces = 2;
  boolean quantized = false;
  float quantizeUnit;

  Slider () {
    super();
  }
  Slider (String name_, float x,float y, float width, Stylesheet stylesheet, float min_,float max_) {
    super();
    name = name_;
    styles = stylesheet;
    dataMin = min_;
    dataMax = max_;
    setPosition(x,y,width,styles.sliderHeight);
    markerWidth = styles.sliderHeight;
  }

  // restrict values to integer multiples of a fixed unit
  public void quantize (float unit) {
    quantized = true;
    quantizeUnit = unit;
    // A unit within 1e-6 of a whole number shows its values without decimals.
    if (abs(unit - round(unit)) < 1e-6f) // whole-number unit
      decimalPlaces = 0;
    // Re-setting the value snaps the current position onto the new unit.
    setVal(getVal()); // renormalize pos
  }

  // drawing
  public int areaColor () {   // same as Button.areaColor()
    if (pressed) {
      return styles.btnPalette[3];
    }
    else if (over() || alwaysAwake) {
      return styles.btnPalette[2];
    }
    else {
      return styles.btnPalette[1];
    }
  }

  public void drawMarker () {
    if (pressed) {
      drawMarker(getVal(), styles.btnPalette[3]);
    } 
    else if (over() || alwaysAwake) {
      drawMarker(getVal(), styles.btnPalette[2]);
    }
    else drawMarker(getVal(), styles.btnPalette[1]);
  }

  public void drawMarker (float val, int col) {
    pushStyle();

    rectMode(CORNER);
    noStroke();
    fill(col);
    float markerLeft = x0+(width-markerWidth)*val2pos(val);
    rect(markerLeft,y0,markerWidth,height);

    popStyle();
  }

  public void writeOnLeft (String s) {
    pushStyle();

    fill(styles.sliderLabelColor);
    textAlign(RIGHT,BASELINE);
    styles.setFont(styles.sliderTextSize);
    textLeading(leading*styles.sliderTextSize);
    text(s+" ", x0,y0+height); // bot-right align, starting at slider's lower-left point
    popStyle();
  }
  
  public void writeOnRight (String s) {
    pushStyle();

    fill(styles.sliderLabelColor);
    textAlign(LEFT,BASELINE);
    styles.setFont(styles.sliderTextSize);
    textLeading(leading*styles.sliderTextSize);
    text(" "+s, x0+width,y0+height); // bot-left align, starting at slider's lower-right point
    popStyle();
  }
  
  public void draw () {

    pushStyle();

    // background
    rectMode(CORNER);
    noStroke();
    fill(styles.sliderBkgndColor);
    rect(x0,y0,width,height);

    // marker
    drawMarker();

    // labels
    if (showNameOnLeft) writeOnLeft(name);
    if (showValOnRight) writeOnRight(val2string(getVal()));

    popStyle();
  }

  public boolean offerMousePress () {
    pressed = (over() && !hidden);
    return pressed;
  }

  public boolean update () {
    boolean changed = false;
    if (!hidden) {
      // As with Button, releasing anywhere ends the press, even off the slider.
      pressed = pressed && mousePressed; // track mouse directly, to remain pressed if dragged off
      awake = over() && pressed;
      if (awake) {
        // The marker's left edge follows the mouse, over a track width of width - markerWidth.
        // setPos clamps the result to 0..1.
        float x = (mouseX-x0)/(width-markerWidth);
        if (x != getPos()) {
          setPos(x);
          changed = true;
        }
      }
      draw();
    }
    return changed;
  }


  // getters and setters
  //

  public float getPos () {
    return this.pos;
  }

  // return actual value (not position)
  public float getVal () {
    return pos2val(getPos());
  }

  public void setPos (float x) {
    this.pos = constrain(x, 0,1);
  }

  public void setVal (float y) {
    setPos(val2pos(y));
  }


  // translate data values to/from position
  public String val2string (float val) {
    if (decimalPlaces==0) return str(round(val));
    float r10 = pow(10.f,decimalPlaces);    // e.g. 2 --> 100
    // This rounds to decimalPlaces digits. With 2 places, 3.14159 gives 3.14.
    return str(round(val*r10)/r10);
  }
  public float val2pos (float val) {
    if (quantized) {
      val = round(val / quantizeUnit) * quantizeUnit;
    }
    float pos;
    if (logScale) {
      // On a log scale, equal steps of pos are equal ratios of the value. Both ends must therefore
      // be positive.
      pos = (log(val)-log(dataMin)) / (log(dataMax)-log(dataMin));
    }
    else {
      pos = (val-dataMin) / (dataMax-dataMin);
    }
    // A NaN position, for example from a zero-width range, is reported as 0.
    if (isnan(pos)) return 0; // guard against zero-width range etc
    else return pos;
  }
  public float pos2val (float pos) {
    float val;
    if (logScale) {
      // For example, with a range of 1..100 and pos 0.5 this gives 10.
      val = dataMin * pow(dataMax/dataMin, pos);
    }
    else {
      val = dataMin + (dataMax - dataMin)*pos;
    }
    if (quantized) {
      val = round(val / quantizeUnit) * quantizeUnit;
    }
    return val;
  }
}


// like slider, but image-based rather than autoshaded
class ImageSlider extends Slider {

  PImage img;

  ImageSlider (String name_, float x,float y, String imgname, Stylesheet stylesheet, float min_,float max_) {
    super();
    name = name_;
    styles = stylesheet;
    dataMin = min_;
    dataMax = max_;
    img = loadImage(imgname);
    setPosition(x, y, img.width,img.height);
    markerWidth = styles.sliderHeight;
    showNameOnLeft = showValOnRight = false;    // no text displays for img versions
  }
  public void draw () {
    image(img,x0,y0);
    drawMarker();
  }
}


// Manager object: allocates space above draw space for graphic tools of all kinds.
// Layout algorithm is as simple as possible.

class Toolbar extends GuiElement {

  GuiElement[] elements;
  boolean addFromLeft = true;

  float unoccLeft, unoccRight;  // left and right edge of remaining space (padding incl)
  float margin;
  String lastUpdated;           // name of last element that changed

  Toolbar () {
    super();
    elements = new GuiElement[0];
  }

  Toolbar (float x0, float y0, float width, Stylesheet stylesheet) {
    this();
    styles = stylesheet;
    setPosition(x0,y0,width,styles.guiHeight);
    margin = styles.guiMargin;
    unoccLeft = x0+margin;
    unoccRight = x0+width-margin;
  }

  // element adding
  //

  public TextButton addTextButton (String name, float width) {
    TextButton b = new TextButton(name, unoccLeft,y0,width,height,styles);
    if (addFromLeft) {
      // Elements added from the left push the free space rightward by their width plus one margin.
      unoccLeft += b.width + margin;
    }
    else {
      // Elements added from the right are right-aligned to the free edge, which then moves left.
      b.x0 = unoccRight - b.width;
      unoccRight = b.x0 - margin;
    }
    elements = (GuiElement[]) append(elements, b);
    return b;
  }
  public TextButton addTextButton (String name) {
    TextButton b = new TextButton(name, unoccLeft,y0,height,styles); // just give height, auto WIDTH
    if (addFromLeft) {
      unoccLeft += b.width + margin;
    }
    else {
      b.x0 = unoccRight - b.width;
      unoccRight = b.x0 - margin;
    }
    elements = (GuiElement[]) append(elements, b);
    return b;
  }

  public TextLabel addTextLabel (String name, float width) {
    TextLabel l = new TextLabel(name, unoccLeft,y0,width,height,styles);
    if (addFromLeft) {
      unoccLeft += l.width + margin;
    }
    else {
      l.x0 = unoccRight - l.width;
      unoccRight = l.x0 - margin;
    }
    elements = (GuiElement[]) append(elements, l);
    return l;
  }
  public TextLabel addTextLabel (String name) {
    TextLabel l = new TextLabel(name, unoccLeft,y0,height,styles); // just give height, auto WIDTH
    if (addFromLeft) {
      unoccLeft += l.width + margin;
    }
    else {
      l.x0 = unoccRight - l.width;
      unoccRight = l.x0 - margin;
    }
    elements = (GuiElement[]) append(elements, l);
    return l;
  }

  public IconButton addIconButton (String name, String filename) {
    IconButton i = new IconButton(name, unoccLeft,y0, filename,styles);
    if (addFromLeft) {
      unoccLeft += i.width + margin;
    }
    else {
      i.x0 = unoccRight - i.width;
      unoccRight = i.x0 - margin;
    }
    elements = (GuiElement[]) append(elements, i);
    return i;
  }

  public Slider addSlider (String name, float width, float min, float max) {
    
    Slider b = new Slider(name, unoccLeft,y0+0.5f*(height-styles.sliderHeight),width,styles,min,max);
    pushStyle();
    styles.setFont(styles.sliderTextSize);
    float leftTextWidth = textWidth(b.name+" ");
    // Space is reserved for the wider of the two end labels, so the layout does not shift as the
    // value changes.
    float rightTextWidth = max(textWidth(" "+b.val2string(min)),textWidth(" "+b.val2string(max)));
    popStyle();
    if (addFromLeft) {
      // The slider's footprint includes its name on the left and its value on the right, as well
      // as the bar.
      unoccLeft += leftTextWidth + b.width + rightTextWidth + margin;
    }
    else {
      b.x0 = unoccRight - b.width - rightTextWidth;
      unoccRight = b.x0 - leftTextWidth - margin;
    }
    elements = (GuiElement[]) append(elements, b);
    return b;
  }

  // other
  //

  // create some space
  public void addSpacer () {
    // The default spacer is as wide as the toolbar is high.
    addSpacer(height);
  }
  public void addSpacer (float width) {
    if (addFromLeft) {
      unoccLeft += width+margin;
    }
    else {
      unoccRight -= width+margin;
    }
  }

  // manage "awake" state
  public void select (String x) {
    for (int n=0;n<elements.length;n++) {
      if (elements[n].name.equals(x)) {
        elements[n].alwaysAwake = true;
      }
    }
  }
  public void deselect (String x) {
    for (int n=0;n<elements.length;n++) {
      if (elements[n].name.equals(x)) {
        elements[n].alwaysAwake = false;
      }
    }
  }
  public void deselect () {
    for (int n=0;n<elements.length;n++) {
      elements[n].alwaysAwake = false;
    }
  }

  // Main infrastructure
  //

  public boolean update () {

    boolean changed = false;

    for (int n=0;n<elements.length;n++) {
      if (elements[n].update()) {
        // If several elements change in one update, lastUpdated keeps the name of the last of
        // them.
        lastUpdated = elements[n].name;
        changed = true;
      }
    }

    return changed;
  }

  public boolean offerMousePress () {
    boolean pressed = false;
    // The press goes only to the first element that accepts it.
    for (int n=0;n<elements.length && !pressed;n++) {
      pressed = elements[n].offerMousePress();
    }
    return pressed;
  }
}


// similar to toolbar, but (for now) make only one column
// don't allow specialized width for sliders (since they look icky colinear)
// height starts at 0 and grows as sliders are added
class SliderList extends Toolbar {

  SliderList (float x0, float y0, float width, Stylesheet stylesheet) {
    super();
    this.styles = stylesheet;
    setPosition(x0,y0,width,0);
    margin = styles.guiMargin;
  }

  public Slider addSlider (String name, float min, float max) {
    
    Slider b = new Slider(name, x0,y0+height, width,styles, min,max);
    elements = (GuiElement[]) append(elements, b);

    // Each slider is placed below the previous one, and the list height grows by one slider plus a
    // margin.
    height += styles.sliderHeight + margin;
    return b;
  }

  // create some space
  public void addSpacer () {
    height += margin;
  }

}



          // Universal functions //



// color tricks
// transparent for graphs, lighter/darker for buttons
//

public int shift (int col, float shift) {
  // A positive shift blends toward white and a negative one toward black, keeping the original
  // alpha. 0.25 moves a quarter of the way.
  if (shift>0) return lerpColor( col, color(255,255,255, alpha(col)), shift);    // shift & preserve alpha
  else return lerpColor( col, color(0,0,0, alpha(col)), -shift);
}

public int lighten (int col) {
  return shift(col, 0.25f);
}

public int darken (int col) {
  return shift(col, -0.25f);
}

public int transparency (int col, float a) {
  // The new alpha multiplies the existing alpha instead of replacing it. Half transparency on a
  // color at alpha 204 gives 102.
  return color(red(col),green(col),blue(col), a*alpha(col));
}

public int desaturate (int col, float a) {
  return lerpColor(col, desaturate(col), a);
}
public int desaturate (int col) {
  // A gray is built from the color's brightness, keeping its alpha.
  return color(brightness(col),brightness(col),brightness(col), alpha(col));
}

int dkBrownColor = color(77,47,31);
int medBrownColor = color(125,88,64);
int ltBrownColor = color(185,142,92);
int medGreenColor = color(66,90,33);
int ltGreenColor = color(122,140,66);
int ltltGreenColor = color(169,190,99);
int dkBlueColor = color(14,30,60);
int medBlueColor = color(34,65,105);
int ltBlueColor = color(54,100,150);
int ltltBlueColor = color(74,135,195);
int dkPurpleColor = color(57,24,51);
int medPurpleColor = color(80,53,73);
int dkRedColor = color(112,15,0);
int medRedColor = color(146,54,38);
int ltRedColor = color(180,90,76);
int ltltRedColor = color(214,126,114);
int orangeColor = color(186,92,38);
int yellowColor = color(191,146,54);
int offWhiteColor = color(255,255,243);
int dkGrayColor = color(0);
int medGrayColor = color(102);
int ltGrayColor = color(204);


// array filling tricks
//

public float[] firstRow (float[][] matx) {
  return matx[0];
}
public float[] firstCol (float[][] matx) {
  float[] vec = new float[matx.length];
  for (int n=0;n<vec.length;n++) {
    vec[n] = matx[n][0];
  }
  return vec;
}

public float[] zeros (int n1) {
  float[] array = new float[n1];
  for (int i=0;i<n1;i++) array[i] = 0;
  return array;
}
public float[][] zeros (int n1,int n2) {
  float[][] array = new float[n1][n2];
  for (int i=0;i<n1;i++) {
    for (int j=0;j<n2;j++) {
      array[i][j] = 0;
    }
  }
  return array;
}
public float[][][] zeros (int n1,int n2,int n3) {
  float[][][] array = new float[n1][n2][n3];
  for (int i=0;i<n1;i++) {
    for (int j=0;j<n2;j++) {
      for (int k=0;k<n3;k++) {
        array[i][j][k] = 0;
      }
    }
  }
  return array;
}


// float tricks
//

float Inf = Float.POSITIVE_INFINITY;
float almostInf = 1e20f;


// test finiteness
public boolean isfinite (float x) {
  // Values at or beyond ±1e20 count as non-finite, as well as infinities and NaN.
  return x<almostInf && x>-almostInf;
}

// test for NaN
// based on the idea that NaN will fail any comparison
public boolean isnan (float x) {
  // NaN fails both comparisons, so only NaN returns true.
  return !(x>0) && !(x<=0);
}

// replace non-finite entries
public void finitize (float[] v) {
  for (int n=0;n<v.length;n++) {
    if (!isfinite(v[n])) v[n] = 0;
  }
}

public void finitize (float[][] m) {
  for (int n=0;n<m.length;n++) {
    // The inner bounds come from the first row, so all rows are assumed to be the same length.
    for (int n2=0;n2<m[0].length;n2++) {
      if (!isfinite(m[n][n2])) m[n][n2] = 0;
    }
  }
}

public void finitize (float[][][] m) {
  for (int n=0;n<m.length;n++) {
    for (int n2=0;n2<m[0].length;n2++) {
      for (int n3=0;n3<m[0][0].length;n3++) {
        if (!isfinite(m[n][n2][n3])) m[n][n2][n3] = 0;
      }
    }
  }
}


// index of the last entry of sorted v not above x, or -1 if x is outside v's range
public int findIndexBefore (float[] v, float x) {

  // This returns -1 only outside [v[0], v[last]]. Inside the range, lo+1 is always a valid index,
  // so callers can use the pair lo, lo+1.
  if (x < v[0] || x > v[v.length-1]) return -1;

  int lo = 0;      // known last value below
  int hi = v.length-1;  // known first value above
  while (hi-lo>1) {
    int mid = (lo+hi)/2;
    // The condition x > v[mid] keeps v[lo] < x ≤ v[hi] once lo has moved. A value equal to a grid
    // entry therefore lands on the upper end of its pair.
    if (x>v[mid]) lo = mid;
    else hi = mid;
  }
  return lo;
}

public int findNearest (float[] v, float x) {
  
  if (x<=v[0]) return 0;
  if (x>=v[v.length-1]) return v.length-1;
  
  int lo = 0;      // known last value below
  int hi = v.length-1;  // known first value above
  while (hi-lo>1) {
    int mid = (lo+hi)/2;
    if (x>v[mid]) lo = mid;
    else hi = mid;
  }
  // Once the bracketing pair is found, the closer of the two values is chosen by comparing against
  // their midpoint. For example, in {0,10} the value 4 gives 0 and 6 gives 1.
  if (x<0.5f*(v[lo]+v[hi])) return lo;
  else return hi;
}

// bilinear interpolation of f[ys][xs] at (y,x)
// if requested pt is outside the grid, returns the nearest grid value
public float interp2 (float[] ys, float[] xs, float[][] f, float y,float x) {

  int iy = findIndexBefore(ys, y);
  int ix = findIndexBefore(xs, x);

  // Outside the grid on either axis, this returns the nearest grid value instead of extrapolating.
  if (ix == -1 || iy == -1) {  // use nearest point
    int iy0 = findNearest(ys, y);
    int ix0 = findNearest(xs, x);
    return f[iy0][ix0];
  }
  else {
    // ty and tx are fractions within the cell, from 0 to 1. For example, y=2.5 in ys {2,3} gives
    // ty=0.5.
    float ty = (y-ys[iy]) / (ys[iy+1]-ys[iy]);
    float tx = (x-xs[ix]) / (xs[ix+1]-xs[ix]);

    // This is the weighted sum of the four corners. At tx=ty=0.5 each corner gets 0.25.
    return (1-ty)*(1-tx)*f[iy][ix] + 
      ty*(1-tx)*f[iy+1][ix] + 
      (1-ty)*tx*f[iy][ix+1] + 
      ty*tx*f[iy+1][ix+1];
  }
}


// randn()
// standard normal random variable (Box-Muller)
public float randn () {
  // The Box-Muller method turns two uniform draws into one standard normal value.
  return sqrt(-2*log(random(1)))*cos(TWO_PI*random(1));
}


// centered differences, same size as input (end values copied from neighbours)
public float[] centerdiff (float[] vec) { 

  float[] res = new float[vec.length];
  for (int n=1;n<vec.length-1;n++) {
    res[n] = 0.5f*(vec[n+1]-vec[n-1]);
  }
  // The end values copy their neighbours. This needs at least 3 entries, or the copies index
  // outside the array.
  res[0] = res[1];
  res[vec.length-1] = res[vec.length-2];
  return res;
}


public String fileSuffix (String filename) {
  // return everything past the last period
  String[] tmp = split(filename, '.');
  // A name with no period has no suffix, so this returns null.
  if (tmp.length < 2) return null;
  else return tmp[tmp.length-1];
}


// nicenum: simplest possible number formatting
public String nicenum (float p) {
  // Whole numbers print without a decimal point, so 3.0 prints as "3".
  if (p == round(p)) return ""+round(p);
  else return p+"";
}


// alt text aligns
public void textVAlign (String s, float x, float y) {
  textVAlign(s, x, y, "baseline");
}
public void textVAlign (String s, float x, float y, String how) {
  // This adjusts y so that the text's baseline, middle, bottom or top sits at y. Any other value
  // of how draws nothing.
  if (how.equals("baseline")) text(s, x, y);
  else if (how.equals("middle")) text(s, x, y + 0.5f*textAscent());
  else if (how.equals("bottom")) text(s, x, y - textDescent());
  else if (how.equals("top")) text(s, x, y + textAscent());
}

// text at the current origin, e.g. after translate/rotate
public void text (String s) {
  text(s, 0, 0);
}


// netCDF wrappers


// OPEN/CLOSE FILES


// Returns netcdf file, or null if problem.
public NetcdfFile nc_open (String filename) {
  // The caller gets null when the open fails. The read helpers then return null or NaN instead of
  // throwing.
  NetcdfFile nc = null;

  try {
    nc = NetcdfFile.open(filename);
  }
  catch (IOException e) {
    println("error opening "+filename+": "+e.toString());
  }

  return nc;
}

// procedure for closing file, giving slightly nicer error message
public void nc_close (NetcdfFile nc) {

  if (nc==null) return;

  try {
    nc.close();
  }
  catch (IOException e) {
    println(e.toString());
  }
}

// get variable from open file
public Variable nc_getVar(NetcdfFile nc, String name) {

  if (nc==null) return null;

  return nc.findVariable(name);
}




// READ VECTORS/VALUES/MATRICES


// read a single number from an open file
public float nc_readOne (NetcdfFile nc, String varname) {

  Variable varHandle;
  // If the variable is missing or unreadable, the result is NaN.
  float val = Float.NaN;      // default: no value

  varHandle = nc_getVar(nc, varname);

  if (varHandle!=null) {

    try {
      val = varHandle.readScalarFloat();
    }
    catch (Exception e) {
      println(e.toString());
    }
  }
  return val;
}


// Read a vector from an open file (e.g. array coordinates, site data)
public float[] nc_read1D (NetcdfFile nc, String vectorName) {

  float[] tmp = null;
  Variable varHandle = nc_getVar(nc, vectorName);
  if (varHandle==null) return tmp;

  try {
    // reduce() drops dimensions of length 1, so a [1][N] variable reads as a vector of N.
    Array arr = varHandle.read().reduce();    // drop singleton dimensions
    int[] shape = arr.getShape();
    tmp = new float[shape[0]];
    Index ncIndex = arr.getIndex();
    for (int i=0; i<shape[0]; i++) {
      tmp[i] = arr.getFloat(ncIndex.set(i));
    }
  }
  catch (Exception e) {
    println(e.toString());
  }

  return tmp;
}


// read a matrix
public float[][] nc_read2D (NetcdfFile nc, String matrixName) {

  float[][] tmp = null;
  Variable varHandle = nc_getVar(nc, matrixName);
  if (varHandle==null) return tmp;

  try {
    Array arr = varHandle.read().reduce();    // drop singleton dimensions
    int[] shape = arr.getShape();
    tmp = new float[shape[0]][shape[1]];
    Index ncIndex = arr.getIndex();
    for (int i=0; i<shape[0]; i++) {
      for (int j=0; j<shape[1]; j++) {
        tmp[i][j] = arr.getFloat(ncIndex.set(i, j));
      }
    }
  }
  catch (Exception e) {
    println(e.toString());
  }
  return tmp;
}


// read a 3D variable into nested arrays
public float[][][] nc_read3D (NetcdfFile nc, String matrixName) {

  float[][][] tmp = null;
  Variable varHandle = nc_getVar(nc, matrixName);
  if (varHandle==null) return tmp;

  try {
    Array arr = varHandle.read().reduce();    // drop singleton dimensions
    int[] shape = arr.getShape();
    tmp = new float[shape[0]][shape[1]][shape[2]];
    Index ncIndex = arr.getIndex();
    for (int i=0; i<shape[0]; i++) {
      for (int j=0; j<shape[1]; j++) {
        for (int k=0; k<shape[2]; k++) {
          tmp[i][j][k] = arr.getFloat(ncIndex.set(i, j, k));
        }
      }
    }
  }
  catch (Exception e) {
    println(e.toString());
  }

  return tmp;
}
  static public void main(String args[]) {
    PApplet.main(new String[] { "--bgcolor=#c0c0c0", "flowWeaver" });
  }
}

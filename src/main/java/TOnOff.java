/*
 * An AWT applet that groups devices into named classes and shows, for one class at a time, a table
 * of per-device figures with a colored timeline bar for each device. init reads the device list
 * from numbered applet parameters, builds the menus and dialogs, and loads the stored classes from
 * a CGI script on the applet's host through loadAll. actionPerformed dispatches every button and
 * menu command by its action-command string, and itemStateChanged builds the class-definition
 * dialog or switches the query fields. The "calc" command lays out the table and hands the filling
 * to CalcThread. "saveAll" posts the classes back as pipe-separated lines that loadAll can read
 * again. State is shared through fields: devData and devClasses, the per-row label arrays indexed
 * by table row, and the stop flags read by the background threads.
 */
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class TOnOff
    extends Applet
    implements ItemListener, ActionListener, MouseListener, TextListener {

  /**
   * Not read anywhere in this class's own methods.
   */
  float automaticDef = 2f;
  /**
   * Fixed array capacities: MAX_DATI_DISPLAY sizes every sample and segment array in a ColorBar,
   * and MAX_DISPOSITIVOS sizes devData, each class's device list, and all the per-row arrays of
   * the class view.
   */
  static int MAX_DATI = 50000,
      MAX_DATI_DISPLAY = 2000, MAX_DISPOSITIVOS = 250;
  /**
   * MAX_CLASSES caps devClasses slots, MAX_ANALS caps the probe and set-point entries parsed into
   * one DispData, and MAX_DIGIS caps its alarm labels.
   */
  private static int MAX_CLASSES = 800, MAX_ANALS = 32, MAX_DIGIS = 128;
  /**
   * Together with MIN_RANGE_MARKER, stands for "no limit" in a class's normal range. contDev
   * stores it when the field is empty or unparsable, the class view prints "nl" for a marked side,
   * and the edit dialog shows a marked side as an empty field.
   */
  static int MAX_RANGE_MARKER = 9999936;
  static int MIN_RANGE_MARKER = -9999936;
  /**
   * Full-screen frame that owns every dialog and hosts the class view built by "calc".
   */
  public Frame mainDialog = new Frame("Performance Manager");
  /**
   * Borderless tooltip window holding reportLabel. ColorBar.mouseMoved and mouseEntered move it
   * next to the pointer, and the mouse-exit handlers hide it.
   */
  public Window infoFrame = new Window(mainDialog);
  /**
   * Decides whether saveAll posts anything. It is set by create, edit and delete, and by loadAll
   * when a stored device no longer matches or no map line was read. A failed load clears it.
   */
  public boolean has_changed = false;
  public Dialog warnDialog;
  public boolean  loading = false;
  Color blu_scuro_bg = Color.GRAY.brighter();
  /**
   * Bars repainted by the blinker thread twice a second. Only the first blinksnr elements are
   * repainted, and "calc" empties both before each view.
   */
  public Vector blinks = new Vector(1, 5);
  public int blinksnr = 0;
  /**
   * Blink phase, flipped every 500 ms by the blinker. ColorBar.update draws blinking segments in
   * cols[0] while it is true and in their own color while it is false.
   */
  public boolean  fase = true;
  public Label waitlabel;
  /**
   * Legend swatches for High Alarm and Low Alarm, kept as fields, unlike the other legend
   * swatches.
   */
  public SpaceBar lb1, lb2;
  Color cool_green = new Color(0x328200);
  private Color blu_scuro = new Color(0x9db5cd),
      blu_chiaro = new Color(0x6593b1),
      blu_mix = new Color(0xbcd3e7),
      blu_dixell = new Color(0x396B);
  public Label mainla;
  private Color color_sfondo = blu_mix;
  /**
   * Devices read in init from the numbered parameters, in parameter order. DispClass.dispositivi
   * and windowIndexes store positions in this array, and devDatanr is how many are filled.
   */
  public DispData[] devData = new DispData[MAX_DISPOSITIVOS];
  public int devDatanr = 0;
  private MediaTracker tracker = new MediaTracker(this);
  /**
   * Class slots. A deleted class becomes null while classesnr stays the same, so list positions
   * are mapped to slots through getClassNR and never used directly.
   */
  public DispClass[] devClasses = new DispClass[MAX_CLASSES];
  public int classesnr = 0;
  /**
   * Read from the LANG parameter, defaulting to 0.
   */
  public int param_lang = 0;
  public Frame mF = new Frame();
  /**
   * The from_ and to_ fields hold day, month, two-digit year, hour and minute of the main-interval
   * query. textValueChanged checks each keystroke and moves the focus along this order.
   */
  public TextField hoursVal = new TextField(2), from_a = new TextField(2),
      from_b = new TextField(2), from_c = new TextField(2),
      from_d = new TextField(2), from_e = new TextField(2),
      to_a = new TextField(2), to_b = new TextField(2), to_c = new TextField(2),
      to_d = new TextField(2), to_e = new TextField(2);
  /**
   * Save dialog shared by the screenshot and text-export commands.
   */
  private FileDialog dnlDialog;

  /**
   * Renders comp1 above comp2 into one RGB image and writes it as a JPEG. Each component is first
   * printed into its own image and then copied into the combined image at its vertical offset.
   */
  public void saveComponentAsJPEG(Component comp1, Component comp2,
                                  String fileName) {

    // The width is the narrower of the two. For example, widths of 800 and 760 give 760, and the
    // wider component is cut at its right edge.
    Dimension size1 = comp1.getSize(), size2 = comp2.getSize();
    int wd = size1.width;
    if (size2.width < wd)
      wd = size2.width;

    // The combined image height is the sum of both heights, so nothing is cut vertically.
    BufferedImage myImage = new BufferedImage(wd,
                                              size1.height + size2.height,
                                              BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = myImage.createGraphics();
    BufferedImage myImage1 = new BufferedImage(wd, size1.height,
                                               BufferedImage.TYPE_INT_RGB);
    Graphics2D g21 = myImage1.createGraphics();
    BufferedImage myImage2 = new BufferedImage(wd, size2.height,
                                               BufferedImage.TYPE_INT_RGB);
    Graphics2D g22 = myImage2.createGraphics();
    // printAll paints the component and all its children into the off-screen graphics, so the
    // image shows the whole panel and not only the part visible on screen.
    comp1.printAll(g21);
    comp2.printAll(g22);
    g2.drawImage(myImage1, 0, 0, wd, size1.height, this);
    // Drawn at y = size1.height, so the second image starts directly below the first.
    g2.drawImage(myImage2, 0, size1.height, wd, size2.height, this);
    // The stream is closed by try-with-resources. Any failure, including an unwritable path, is
    // only printed to standard output and no file or a partial file is left.
    try (OutputStream out = new FileOutputStream(fileName)) {
      JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
      encoder.encode(myImage);
    }
    catch (Exception e) {
      System.out.println(e);
    }
  }

  // Validates each date/time field and moves the focus on once two digits are typed
  public void textValueChanged(TextEvent e) {
    // A field is checked only when it raised the event and is not empty, so erasing a field is
    // always allowed. For example, in the day field, typing 3 then 5 gives "35", which exceeds 31
    // and clears the field; a letter fails the parse and also clears it.
    if ( (e.getSource() == from_a) && (from_a.getText().length() >= 1)) {
      try {
        int val = Integer.parseInt(from_a.getText());
        // Day accepts 0 to 31 and month accepts 0 to 12. No check ties the day to the month.
        if ( (val < 0) || (val > 31)) {
          from_a.setText("");
          return;
        }
      }
      catch (Exception ex) {
        from_a.setText("");
        return;
      }
      // Focus moves on only at exactly two characters, so a single digit such as "5" waits for a
      // second key, while "05" jumps to the month.
      if (from_a.getText().length() == 2)
        from_b.requestFocus();
    }
    if ( (e.getSource() == from_b) && (from_b.getText().length() >= 1)) {
      try {
        int val = Integer.parseInt(from_b.getText());
        if ( (val < 0) || (val > 12)) {
          from_b.setText("");
          return;
        }
      }
      catch (Exception ex) {
        from_b.setText("");
        return;
      }
      if (from_b.getText().length() == 2)
        from_c.requestFocus();
    }
    if ( (e.getSource() == from_c) && (from_c.getText().length() >= 1)) {
      try {
        int val = Integer.parseInt(from_c.getText());
        // The year is entered as two digits, 0 to 99, matching the To field prefilled as the year
        // minus 2000.
        if ( (val < 0) || (val > 99)) {
          from_c.setText("");
          return;
        }
      }
      catch (Exception ex) {
        from_c.setText("");
        return;
      }
      if (from_c.getText().length() == 2)
        from_d.requestFocus();
    }
    if ( (e.getSource() == from_d) && (from_d.getText().length() >= 1)) {
      try {
        int val = Integer.parseInt(from_d.getText());
        // Hours are checked as 0 to 23 and minutes (from_e, to_e) as 0 to 59.
        if ( (val < 0) || (val > 23)) {
          from_d.setText("");
          return;
        }
      }
      catch (Exception ex) {
        from_d.setText("");
        return;
      }
      if (from_d.getText().length() == 2)
        from_e.requestFocus();
    }
    if ( (e.getSource() == from_e) && (from_e.getText().length() >= 1)) {
      try {
        int val = Integer.parseInt(from_e.getText());
        if ( (val < 0) || (val > 59)) {
          from_e.setText("");
          return;
        }
      }
      catch (Exception ex) {
        from_e.setText("");
        return;
      }
      if (from_e.getText().length() == 2)
        to_a.requestFocus();
    }
    if ( (e.getSource() == to_a) && (to_a.getText().length() >= 1)) {
      try {
        int val = Integer.parseInt(to_a.getText());
        if ( (val < 0) || (val > 31)) {
          to_a.setText("");
          return;
        }
      }
      catch (Exception ex) {
        to_a.setText("");
        return;
      }
      if (to_a.getText().length() == 2)
        to_b.requestFocus();
    }
    if ( (e.getSource() == to_b) && (to_b.getText().length() >= 1)) {
      try {
        int val = Integer.parseInt(to_b.getText());
        if ( (val < 0) || (val > 12)) {
          to_b.setText("");
          return;
        }
      }
      catch (Exception ex) {
        to_b.setText("");
        return;
      }
      if (to_b.getText().length() == 2)
        to_c.requestFocus();
    }
    if ( (e.getSource() == to_c) && (to_c.getText().length() >= 1)) {
      try {
        int val = Integer.parseInt(to_c.getText());
        if ( (val < 0) || (val > 99)) {
          to_c.setText("");
          return;
        }
      }
      catch (Exception ex) {
        to_c.setText("");
        return;
      }
      if (to_c.getText().length() == 2)
        to_d.requestFocus();
    }
    if ( (e.getSource() == to_d) && (to_d.getText().length() >= 1)) {
      try {
        int val = Integer.parseInt(to_d.getText());
        if ( (val < 0) || (val > 23)) {
          to_d.setText("");
          return;
        }
      }
      catch (Exception ex) {
        to_d.setText("");
        return;
      }
      if (to_d.getText().length() == 2)
        to_e.requestFocus();
    }
    if ( (e.getSource() == to_e) && (to_e.getText().length() >= 1)) {
      try {
        int val = Integer.parseInt(to_e.getText());
        if ( (val < 0) || (val > 59)) {
          to_e.setText("");
          return;
        }
      }
      catch (Exception ex) {
        to_e.setText("");
        return;
      }
      // After the last To field the focus goes to sam2, the sampling field of the main-interval
      // row.
      if (to_e.getText().length() == 2)
        sam2.requestFocus();
    }
  }

  /**
   * Legend window, shown while the pointer is over the Legenda labels of a class view.
   */
  public Window legendaFrame = new Window(mainDialog);
  /**
   * Colors indexed by segment state as computed in ColorBar.setValues: 0 in range, 1 above max, 2
   * below min, 3 full_stato_1 set, and 4 and 5 the above and below states when full_stato_3 is
   * set.
   */
  public Color[] cols = new Color[6];
  /**
   * Segment states at or above this value blink, so only states 4 and 5 alternate between cols[0]
   * and their own color.
   */
  public int are_blinky = 4;
  /**
   * xStart is the left offset of the bars and myScreenSize their drawable width. ColorBar's
   * constructor sets xStart to 0, and setValues recomputes myScreenSize from the bar's actual
   * bounds.
   */
  public Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
  public int xStart = 30;
  public int myScreenSize = screenSize.width - 10 - xStart;
  /**
   * Rebuilt from scratch by every deviceType event in itemStateChanged. contDev and cancDev hide
   * it.
   */
  public Dialog devicesWin;

  /**
   * Plain colored panel with no layout, used for the separator lines and spacers of the class view
   * and for the legend swatches. It starts as wide as the screen minus 7 pixels and dim pixels
   * high, and the legend resizes its swatches to 30 by 10.
   */
  public static class SpaceBar
      extends Panel {

    private final TOnOff myParent;

    SpaceBar(TOnOff parent, int dim, Color col) {
      myParent = parent;
      setLayout(null);
      setSize(this.myParent.screenSize.width - 7, dim);
      setBackground(col);
    }
  }

  /**
   * One device's timeline. setValues turns the sample arrays into runs of equal state, stored as
   * start x positions in points and states in types. update draws those runs through an off-screen
   * buffer, and mouseMoved maps the pointer's x back to a time to show the nearest earlier sample
   * in the parent's tooltip.
   */
  public static class ColorBar
      extends Panel
      implements MouseMotionListener, MouseListener {

    /**
     * Set by "calc" when the device has no entry for the class's selected probe or set point.
     */
    public boolean skipThis;
    /**
     * setValues reads full_stato_1 and full_stato_3, and mouseMoved reads full_times and
     * full_vals, so these must be filled before those calls. In full_times a 0 marks the end of
     * the filled samples.
     */
    public boolean[] full_stato_1, full_stato_2, full_stato_3;
    public int[] points, types;
    /**
     * Number of runs. Run i spans points[i] to points[i + 1], so points holds max_points + 1
     * meaningful entries after setValues.
     */
    public int max_points;
    public long[] full_times;
    public float[] full_vals;
    public String this_um;
    public Rectangle barBounds;
    /**
     * Off-screen buffer created once, on the first update, at the size the bar has then. Later
     * resizes keep the first buffer.
     */
    public Graphics gg;
    public Image buffer;
    public long starttime, endtime;
    private final TOnOff myParent;

    ColorBar(TOnOff parent) {
      myParent = parent;
      skipThis = false;
      full_stato_1 = new boolean[MAX_DATI_DISPLAY];
      full_stato_2 = new boolean[MAX_DATI_DISPLAY];
      full_stato_3 = new boolean[MAX_DATI_DISPLAY];
      points = new int[MAX_DATI_DISPLAY];
      types = new int[MAX_DATI_DISPLAY];
      max_points = 0;
      full_times = new long[MAX_DATI_DISPLAY];
      full_vals = new float[MAX_DATI_DISPLAY];
      // Building any bar resets the parent's xStart to 0, so every bar's runs start at its own
      // left edge.
      this.myParent.xStart = 0;
      setLayout(null);
    }

    public void paint(Graphics g) {
      // update is overridden to draw without clearing the background first, and paint reuses it,
      // so each repaint from the blink thread only redraws the segments.
      update(g);
    }

    public void update(Graphics g) {
      if (gg == null) {
        buffer = createImage(getSize().width, getSize().height);
        gg = buffer.getGraphics();
      }

      // Each run is a bar 7 pixels high at y = 3. The buffer is never cleared, so areas outside
      // the runs keep their earlier contents.
      for (int i = 0; i < max_points; i++) {
        // Blinking states take cols[0] in one phase and their own color in the other. Lower states
        // always keep their own color.
        if (types[i] >= myParent.are_blinky) {
          if (myParent.fase)
            gg.setColor(myParent.cols[0]);
          else
            gg.setColor(myParent.cols[types[i]]);
        }
        else
          gg.setColor(myParent.cols[types[i]]);
        // The last run ends at points[max_points], which setValues sets to the bar width, so the
        // runs together reach the right edge.
        gg.fillRect(points[i], 3, points[i + 1] - points[i], 7);
      }
      g.drawImage(buffer, 0, 0, this);
    }

    // Splits the bar into colored segments, one for each run of samples in the same state
    void setValues(long t1[], float v1[], int from, int to, float min,
                   float max) {
      // The bar must already be laid out, because its width comes from its current bounds. After
      // this, myScreenSize is that width minus xStart, which is 0.
      barBounds = getBounds();
      myParent.myScreenSize = barBounds.width - myParent.xStart;
      setSize(myParent.myScreenSize, barBounds.height);
      starttime = t1[from];
      endtime = t1[to];
      // State of the first sample, with the same priority as in the loop: full_stato_1 wins over
      // the range, above max is tested before below min, and full_stato_3 selects the blinking
      // variant. For example, a value of 12 with max 10 and no full_stato_3 gives state 1.
      int cur_stat = 0, stat, start_point = from;
      if (full_stato_1[from])
        stat = 3;
      else if ( (v1[from] < min) || (v1[from] > max))
        if (v1[from] > max) {
          if (full_stato_3[from])
            stat = 4;
          else
            stat = 1;
        }
        else {
          if (full_stato_3[from])
            stat = 5;
          else
            stat = 2;
        }
      else
        stat = 0;

      // every sample from "from" up to but not including "to" is examined
      for (int i = from; i < to; i++) {
        if (full_stato_1[i])
          cur_stat = 3;
        else if ( (v1[i] < min) || (v1[i] > max))
          if (v1[i] > max) {
            if (full_stato_3[i])
              cur_stat = 4;
            else
              cur_stat = 1;
          }
          else {
            if (full_stato_3[i])
              cur_stat = 5;
            else
              cur_stat = 2;
          }
        else
          cur_stat = 0;
        // A change of state closes the previous run, whose x is its start time scaled into the
        // bar: nx = xStart + W − (t[to] − t[start]) / (t[to] − t[from]) × W. With times 0 to 100,
        // W = 500 and a run starting at 40, nx = 500 − 0.6 × 500 = 200. The first run, starting at
        // from, lands at x = xStart.
        if (cur_stat != stat) {
          int nx = myParent.xStart +
              myParent.myScreenSize
              - (int) ( (float) (t1[to] - t1[start_point]) /
                       (t1[to] - t1[from]) * myParent.myScreenSize);
          // max_points continues from its current value. Bars are created new for each class view,
          // so it starts at 0.
          points[max_points] = nx;
          types[max_points++] = stat;
          stat = cur_stat;
          start_point = i;
        }
      }
      // The last open run is closed after the loop, so at least one run is always stored, even
      // when from equals to.
      int nx = myParent.xStart +
          myParent.myScreenSize
          - (int) ( (float) (t1[to] - t1[start_point]) /
                   (t1[to] - t1[from]) * myParent.myScreenSize);
      points[max_points] = nx;
      types[max_points++] = stat;
      // Closing point at the full width: update ends the last run here, and mouseMoved uses it as
      // the right end of the time scale.
      points[max_points] = myParent.myScreenSize;
      points[max_points + 1] = myParent.myScreenSize;
      // Hover handling is attached only once values exist, so an empty bar shows no tooltip.
      this.addMouseMotionListener(this);
      this.addMouseListener(this);
      repaint();
    }

    public void mouseDragged(MouseEvent e) {
    }

    /**
     * Maps x linearly onto starttime to endtime over the span from points[0] to
     * points[max_points]. For example, with a span of 0 to 500, x = 125, and times 1000 to 2000: 1
     * − 375/500 = 0.25, giving 1250.
     */
    public void mouseMoved(MouseEvent e) {
      int moveX = e.getX();
      long points_size = points[max_points] - points[0];
      long time_pos = starttime +
          (long) ( (1 - (float) (points_size - moveX) / points_size) *
                  (endtime - starttime));

      Point p5 = e.getPoint();
      int ii;
      // Stops at the first sample at or after the pointer's time, or at the first 0 time. Stepping
      // back one picks the last sample before the pointer, and index 0 is kept as it is.
      for (ii = 0; (full_times[ii] < time_pos) && (full_times[ii] != 0); ii++) {
      }
      if (ii >= 1)
        ii--;

      // Truncated toward zero to one decimal, so 12.37 shows as 12.3 and −1.26 as −1.2. Times are
      // in seconds, hence the × 1000 for the date.
      float shownVal = (int) (10 * full_vals[ii]) / 10f;
      myParent.reportLabel.setText(
          myParent.createMyDate(full_times[ii] * 1000) + "  " +
                                   shownVal + " " + this_um);
      SwingUtilities.convertPointToScreen(p5, this);
      // The tooltip sits 215 pixels left of and 30 above the pointer, in screen coordinates.
      myParent.infoFrame.setBounds(p5.x - 215, p5.y - 30, 190, 20);
      if (! (myParent.infoFrame.isVisible()))
        myParent.infoFrame.setVisible(true);
    }

    public void mouseClicked(MouseEvent e) {

    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
      // Leaving the bar empties and hides the shared tooltip.
      myParent.reportLabel.setText("");
      myParent.infoFrame.setVisible(false);
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }
  }

  /**
   * Formats milliseconds since the epoch in the MET time zone as day/month/year hour:minute with a
   * trailing space. For example, day 5, month index 2 and hour 9, minute 7 give "05/03/<year>
   * 09:07 ". amerFormat is fixed at 0, so the month-first branch never runs.
   */
  public String createMyDate(long date) {
    int amerFormat = 0;
    GregorianCalendar greg = new GregorianCalendar(TimeZone.getTimeZone("MET"));
    greg.setTime(new Date(date));
    String dd = "";
    if (amerFormat == 0) {

      if (greg.get(greg.DATE) < 10)
        dd += "0";
      dd += (greg.get(greg.DATE) + "/");
      // Calendar.MONTH counts from 0, hence the + 1 before padding.
      if ( (greg.get(greg.MONTH) + 1) < 10)
        dd += "0";
      dd += ( (greg.get(greg.MONTH) + 1) + "/" + greg.get(greg.YEAR));
    }
    else {
      if ( (greg.get(greg.MONTH) + 1) < 10)
        dd += "0";
      dd += ( (greg.get(greg.MONTH) + 1) + "/");
      if (greg.get(greg.DATE) < 10)
        dd += "0";
      dd += (greg.get(greg.DATE) + "/" + greg.get(greg.YEAR));
    }
    dd += " ";
    if (greg.get(greg.HOUR_OF_DAY) < 10)
      dd += "0";
    dd += (greg.get(greg.HOUR_OF_DAY) + ":");
    if (greg.get(greg.MINUTE) < 10)
      dd += "0";
    dd += (greg.get(greg.MINUTE) + " ");
    return dd;
  }

  /**
   * True from the Edit Class command until the definition is applied or cancelled. While it is
   * true, the newClass and contDev paths edit devClasses[editingClassWhich] in place instead of
   * appending.
   */
  public boolean  editingClass = false;
  /**
   * deviceType is the typology filter of the definition dialog. Its "---" entry lists only devices
   * whose typology is that same text.
   */
  private Choice deviceList = new Choice(), deviceType = new Choice();
  public TextField windowName = new TextField(26);
  /**
   * totalIndexes is the number of device checkboxes in the current definition dialog.
   */
  public int  editingClassWhich = 0, totalIndexes = 0;
  public Font appBoldFont = new Font("arial", Font.BOLD, 12),
      appFont = new Font("arial", Font.BOLD, 12),
      appFontBigger = new Font("arial", Font.BOLD, 14),
      appFontSmall = new Font("arial", Font.BOLD, 11);
  /**
   * windowIndexes[k] is the devData position behind checkbox windowCBS[k]. contDev uses it to turn
   * ticked boxes into device indices.
   */
  public int[] windowIndexes = new int[MAX_DISPOSITIVOS];
  public Checkbox[] windowCBS = new Checkbox[MAX_DISPOSITIVOS];
  public TextField[] min_label = new TextField[MAX_DISPOSITIVOS],
      max_label = new TextField[MAX_DISPOSITIVOS];
  public MenuItem shot, textshot;

  /**
   * One device's parameters. The display name pads uid to three digits followed by a space and the
   * label, so uid 7 with label "Fridge" becomes "007 Fridge". substring(4) elsewhere strips that
   * prefix for uids below 1000.
   */
  protected class DispData {
    public int realuid, uid;
    public String typology, nomeDisp_orig;
    public TextField nomeDisp;
    public int[] labels_idx = new int[MAX_ANALS];
    public Checkbox[] labels_orig = new Checkbox[MAX_ANALS];
    public Label[] labels_um = new Label[MAX_ANALS];
    public int analNR = 0;
    public int[] sp_idx = new int[MAX_ANALS];
    public Label[] sp_orig = new Label[MAX_ANALS];
    public Label[] sp_um = new Label[MAX_ANALS];
    public int spNR = 0;
    public String[] alarms_labels = new String[MAX_DIGIS];
    public int alarms_labels_nr = 0;
    public String alarms;

    public DispData(int uid, String label, String typology, int realuid,
                    String an_alm_lab, String alm, String alm_lab) {
      StringTokenizer stok;
      alarms = alm;
      this.typology = typology;
      this.realuid = realuid;
      this.uid = uid;
      nomeDisp_orig = "";
      if (uid < 100)
        nomeDisp_orig += "0";
      if (uid < 10)
        nomeDisp_orig += "0";
      // uid comes from ADRDISP-n and realuid from UIDDISP-n.
      nomeDisp_orig += (uid + " " + label);

      // The probe and set-point list is a sequence of groups "P|index|label|unit" or
      // "S|index|label|unit". Any other token is skipped. A null parameter leaves both counts at
      // 0, and such a device is skipped when a class shows it.
      if (an_alm_lab != null) {
        // StringTokenizer drops empty tokens, so an empty label or unit shifts the following
        // fields of that group.
        stok = new StringTokenizer(an_alm_lab, "|");
        while (stok.hasMoreTokens()) {
          String t1 = stok.nextToken();
          if (t1.equals("P")) {
            int  cur_idx = Integer.parseInt(stok.nextToken());
            labels_idx[analNR] = cur_idx;
            String cur_ana_lab = stok.nextToken();
            labels_orig[analNR] = new Checkbox(cur_ana_lab);
            labels_um[analNR] = new Label(stok.nextToken());
            analNR++;

          }
          else if (t1.equals("S")) {
            int  cur_idx = Integer.parseInt(stok.nextToken());
            String cur_sp_lab = stok.nextToken();
            sp_idx[spNR] = cur_idx;
            sp_orig[spNR] = new Label(cur_sp_lab);
            sp_um[spNR] = new Label(stok.nextToken());
            spNR++;

          }
        }
      }
      if (alm_lab != null) {
        stok = new StringTokenizer(alm_lab, "|");
        while (stok.hasMoreTokens()) {
          // Alarm labels are simply split on "|", one entry per non-empty token.
          alarms_labels[alarms_labels_nr] = stok.nextToken();
          alarms_labels_nr++;
        }
      }
    }
  }
  /**
   * Built by "calc" and written by the text export: the header holds the system, class and probe,
   * and the data starts with the column titles.
   */
  public String textshotHeader = "", textshotData = "";

  /**
   * A stored class. dispositivi holds devData positions, of which the first dispNr are used.
   * sp_sel and pb_sel are zero-based choice positions. campionamento is the sampling in seconds,
   * and medie is the sampling times the averaging factor, so medie / campionamento gives the
   * factor back.
   */
  protected class DispClass {
    int[] dispositivi = new int[MAX_DISPOSITIVOS];
    float max_val, min_val;
    String className;
    int dispNr;
    public int sp_sel = 0, pb_sel = 0, campionamento = 60, medie = 240;
    /**
     * The defrost offset in minutes, as entered in the definition dialog.
     */
    public float postDefrostInt = 5;

    public DispClass(String name, int[] disp, int nr, int sp, int pb,
                     float min_val, float max_val, int campionamento,
                     int medie) {
      sp_sel = sp;
      pb_sel = pb;
      className = name;
      // The array is kept by reference. contDev and loadAll each allocate a new one per class, so
      // classes never share it.
      dispositivi = disp;
      dispNr = nr;
      this.campionamento = campionamento;
      this.medie = medie;
      this.max_val = max_val;
      this.min_val = min_val;
    }
  }

  /**
   * Radio pair choosing a Circular or Main data interval. itemStateChanged enables the matching
   * sampling, factor and date fields and disables the others.
   */
  public CheckboxGroup typeGR = new CheckboxGroup();
  public Checkbox choiceCircolari = new Checkbox(
      "Circular Data Interval     ", true, typeGR), choicePrincipali = new
      Checkbox("Main Data Interval     ",
               false, typeGR);

  public Label deleteLabel, dellabel;

  /**
   * sam1 and avg1 belong to the circular row, and sam2 and avg2 to the main row.
   */
  public TextField sam1 = new TextField(4), sam2 = new TextField(4),
      avg1 = new TextField(4), avg2 = new TextField(4);

  private Label stateLabel = new Label("                                         ",
                                       Label.CENTER);
  /**
   * line_separator is used only in the text export, while saveAll always uses "\n".
   */
  public String sysname = "", line_separator = "";
  public Button delEditButton;
  public Dialog classWindow, delclassWindow, delclassWindowConfirm;

  /**
   * Steps run in this order: parameters, the tooltip and legend windows, devices from parameters,
   * menus, the main frame, the three dialogs, the stored classes, and finally the threads. loadAll
   * runs on this thread, so init waits for the server's answer.
   */
  public void init() {

    // Windows gets CR-LF line ends in exported text and every other system LF.
    if (System.getProperty("os.name").indexOf("Windows") != -1)
      line_separator = "\r\n";
    else
      line_separator = "\n";

    if (getParameter("SYSNAME") != null)
      sysname = getParameter("SYSNAME");

    dnlDialog = new FileDialog(mainDialog, "Choose Save Name", FileDialog.SAVE);

    setLayout(new GridLayout(1, 1));

    setBackground(blu_chiaro);
    setForeground(Color.black);

    stateLabel.setForeground(Color.black);
    stateLabel.setFont(appFont);
    stateLabel.setText("Loading Performance...");
    add(stateLabel);

    choiceCircolari.addItemListener(this);
    choicePrincipali.addItemListener(this);

    // cols[4] and cols[5] repeat cols[1] and cols[2], so a blinking segment alternates between the
    // normal-range green and its range color.
    cols[0] = Color.GREEN.darker();
    cols[1] = Color.RED.darker();
    cols[2] = Color.BLUE;
    cols[3] = Color.YELLOW;
    cols[4] = Color.RED.darker();
    cols[5] = Color.BLUE;

    GridBagConstraints c = new GridBagConstraints();
    // Negative gaps in the grid pull the tooltip's rows tighter together.
    Panel p = new Panel(new GridLayout(0, 1, -4, -6));
    Insets insets = new Insets(2, 2, 2, 2);

    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = c.CENTER;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.insets = insets;

    p.setBackground(Color.WHITE);
    reportLabel.setFont(appFont);
    reportLabel.setBackground(Color.GRAY);
    reportLabel.setForeground(Color.WHITE);
    p.add(reportLabel);

    infoFrame.setBounds(0, 0, 190, 25);
    infoFrame.setLayout(new GridBagLayout());
    infoFrame.add(p, c);
    infoFrame.setBackground(Color.BLACK);

    legendaFrame.setBounds(screenSize.width - 420, 60, 200, 230);
    legendaFrame.setLayout(new GridBagLayout());
    Panel myLeg = new Panel(), legp;
    myLeg.setLayout(new GridBagLayout());
    FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
    fl.setHgap(0);
    legendaFrame.setBackground(color_sfondo);
    myLeg.setBackground(color_sfondo);
    Label l;
    SpaceBar ll;
    legp = new Panel(fl);
    // Legend swatches are resized to 30 by 10 after construction, and their colors follow the cols
    // indices used by the bars.
    lb1 = new SpaceBar(this, 10, cols[1]);
    lb1.setSize(30, 10);
    lb1.setBackground(cols[1]);
    legp.add(lb1);
    l = new Label("High Alarm");
    l.setFont(appFont);
    legp.add(l);
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = c.EAST;
    c.weightx = 0.0;
    c.weighty = 0.0;
    myLeg.add(legp, c);

    legp = new Panel(fl);
    ll = new SpaceBar(this, 10, cols[1]);
    ll.setSize(30, 10);
    legp.add(ll);
    l = new Label("Higher Range");
    l.setFont(appFont);
    legp.add(l);
    c.gridy = 1;
    myLeg.add(legp, c);

    legp = new Panel(fl);
    ll = new SpaceBar(this, 10, cols[3]);
    ll.setSize(30, 10);
    legp.add(ll);
    l = new Label("Defrost Duration");
    l.setFont(appFont);
    legp.add(l);
    c.gridy = 2;
    myLeg.add(legp, c);

    legp = new Panel(fl);
    ll = new SpaceBar(this, 10, cols[0]);
    ll.setSize(30, 10);
    legp.add(ll);
    l = new Label("Normal Range");
    l.setFont(appFont);
    legp.add(l);
    c.gridy = 3;
    myLeg.add(legp, c);

    legp = new Panel(fl);
    ll = new SpaceBar(this, 10, cols[2]);
    ll.setSize(30, 10);
    legp.add(ll);
    l = new Label("Lower Range");
    l.setFont(appFont);
    legp.add(l);
    c.gridy = 4;
    myLeg.add(legp, c);

    legp = new Panel(fl);
    lb2 = new SpaceBar(this, 10, cols[1]);
    lb2.setSize(30, 10);
    lb2.setBackground(cols[2]);
    legp.add(lb2);
    l = new Label("Low Alarm");
    l.setFont(appFont);
    legp.add(l);
    c.gridy = 5;
    myLeg.add(legp, c);

    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = c.CENTER;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.insets = insets;

    legendaFrame.setBackground(Color.BLACK);
    legendaFrame.add(myLeg, c);

    String a;

    // A LANG value that is not an integer throws out of init.
    if ( (a = getParameter("LANG")) != null)
      param_lang = Integer.parseInt(a);
    else
      param_lang = 0;

    // Devices are read for n = 0, 1, 2 and on while UIDDISP-n exists, so the first missing number
    // ends the list. ADRDISP-n and UIDDISP-n must parse as integers.
    while (getParameter("UIDDISP-" + devDatanr) != null) {
      devData[devDatanr] = new DispData(Integer.parseInt(getParameter("ADRDISP-" +
          devDatanr)),
                                        getParameter("NOMEDISP-" + devDatanr),
                                        getParameter("TYPEDISP-" + devDatanr),
                                        Integer.parseInt(getParameter(
          "UIDDISP-" + devDatanr)),
                                        getParameter("AN-VALS-" + devDatanr),
                                        getParameter("ALM-VALS-" + devDatanr),
                                        getParameter("ALM-LAB-" + devDatanr));
      devDatanr++;
    }

    // The filter lists "---" and "All", then each distinct non-null typology once, in the order
    // devices first show it.
    deviceType.add("---");
    deviceType.add("All");
    for (int t = 0; t < devDatanr; t++) {
      int trovato = 0;
      for (int q = 0; q < deviceType.getItemCount(); q++) {
        if (deviceType.getItem(q).equals(devData[t].typology))
          trovato = 1;
      }
      if ( (trovato == 0) && (devData[t].typology != null)) {
        deviceType.add(devData[t].typology);
      }
    }

    deviceType.addItemListener(this);
    mainDialog.setResizable(false);
    mainDialog.setBounds(0, 0, screenSize.width, screenSize.height);
    mainDialog.setLayout(new GridBagLayout());

    MenuItem selectClass = new MenuItem("View Class");
    selectClass.setActionCommand("selectClass");

    selectClass.addActionListener(this);
    perfMenu.add(selectClass);

    shot = new MenuItem("Data Screenshot");
    shot.setActionCommand("screenshot");
    shot.addActionListener(this);
    perfMenu.add(shot);
    // Both exports stay disabled here, and "cleandisp" disables them again.
    shot.setEnabled(false);

    textshot = new MenuItem("Export to Text File");
    textshot.setActionCommand("textshot");
    textshot.addActionListener(this);
    perfMenu.add(textshot);
    textshot.setEnabled(false);

    MenuItem newClass = new MenuItem("Create Class");
    newClass.setActionCommand("newClass");
    newClass.addActionListener(this);
    tools.add(newClass);

    MenuItem editClass = new MenuItem("Edit Class");
    editClass.setActionCommand("editClass");
    editClass.addActionListener(this);
    tools.add(editClass);

    MenuItem deleteClass = new MenuItem("Delete Class");
    deleteClass.setActionCommand("delClass");
    deleteClass.addActionListener(this);
    tools.add(deleteClass);

    MenuItem exitMenu = new MenuItem("Save and Exit");

    exitMenu.setActionCommand("saveAll");
    exitMenu.addActionListener(this);
    fileMenu.add(exitMenu);

    mb.add(fileMenu);
    mb.add(tools);

    mb.add(perfMenu);

    mainDialog.setMenuBar(mb);

    mainDialog.setVisible(true);

    classWindow = new Dialog(mainDialog, "View Class", true);
    classWindow.setBounds(screenSize.width / 2 - 275,
                          screenSize.height / 2 - 140, 550, 280);
    classWindow.setResizable(false);

    classWindow.setLayout(new GridBagLayout());
    classWindow.setFont(appFont);
    classWindow.setBackground(blu_scuro);
    classWindow.setForeground(Color.black);
    Label cw;
    Panel row;
    GridBagConstraints c1 = new GridBagConstraints();

    c1.gridx = 0;
    c1.gridy = 0;
    c1.gridwidth = 3;
    c1.gridheight = 1;
    c1.fill = GridBagConstraints.BOTH;
    c1.anchor = c1.WEST;
    c1.weightx = 1;
    c1.weighty = 0;

    cw = new Label("Select a Device Class and Query Type", Label.CENTER);
    cw.setFont(appFont);

    c1.gridy += 1;
    classWindow.add(cw, c1);

    c1.fill = GridBagConstraints.NONE;

    row = new Panel();
    cw = new Label("Class:");
    cw.setFont(appFont);
    row.add(cw);
    classesList.addItemListener(this);
    classesList.setFont(appFont);
    row.add(classesList);
    c1.gridx = 0;
    c1.gridwidth = 2;
    c1.weightx = 1;
    c1.gridy += 1;
    classWindow.add(row, c1);

    c1.gridwidth = 1;

    row = new Panel();
    choiceCircolari.setFont(appFont);
    choicePrincipali.setFont(appFont);
    // A synthetic event sets the start state: circular fields enabled, main-interval fields
    // disabled.
    itemStateChanged(new ItemEvent(choiceCircolari,
                                   ItemEvent.ITEM_STATE_CHANGED,
                                   choiceCircolari, 1));

    c1.gridx = 0;
    c1.gridy += 1;
    classWindow.add(choiceCircolari, c1);
    FlowLayout flo = new FlowLayout();

    flo.setHgap(0);

    c1.gridx = 1;
    c1.anchor = c1.EAST;
    row = new Panel();
    row.setLayout(flo);
    row.add(new Label("Sampling (min):"));
    sam1.setFont(appFont);
    row.add(sam1);
    classWindow.add(row, c1);
    row = new Panel();
    c1.gridx = 2;
    c1.anchor = c1.EAST;
    row.add(new Label("Avg.Factor:"));
    row.add(avg1);
    avg1.setFont(appFont);
    row.add(new Label(" "));
    classWindow.add(row, c1);
    c1.anchor = c1.WEST;
    c1.gridx = 0;
    c1.gridwidth = 1;
    c1.gridy += 1;
    classWindow.add(choicePrincipali, c1);
    c1.gridx = 1;
    c1.gridwidth = 2;
    c1.anchor = c1.EAST;
    row = new Panel();
    row.setLayout(flo);
    row.add(new Label("From: "));
    row.add(from_a);
    from_a.setFont(appFont);
    row.add(new Label("/", Label.CENTER));
    row.add(from_b);
    from_b.setFont(appFont);
    row.add(new Label("/", Label.CENTER));
    row.add(from_c);
    from_c.setFont(appFont);
    row.add(new Label(" ", Label.CENTER));
    row.add(from_d);
    from_d.setFont(appFont);
    row.add(new Label(":", Label.CENTER));
    from_e.setFont(appFont);
    row.add(from_e);
    row.add(new Label("    "));

    classWindow.add(row, c1);
    c1.gridy += 1;
    row = new Panel();
    row.setLayout(flo);
    row.add(new Label("To: ", Label.CENTER));
    to_a.setFont(appFont);
    row.add(to_a);
    row.add(new Label("/", Label.CENTER));
    to_b.setFont(appFont);
    row.add(to_b);
    row.add(new Label("/", Label.CENTER));
    to_c.setFont(appFont);
    row.add(to_c);
    row.add(new Label(" ", Label.CENTER));
    to_d.setFont(appFont);
    row.add(to_d);
    row.add(new Label(":", Label.CENTER));
    to_e.setFont(appFont);
    row.add(to_e);
    row.add(new Label("    "));
    // To fields are prefilled with the local current time as two-digit values. The year is reduced
    // by 2000, so a year ending in 07 gives 7, which is padded to "07".
    GregorianCalendar now = new GregorianCalendar();
    to_a.setText(""+now.get(now.DATE));
    to_b.setText(""+(now.get(now.MONTH)+1));
    to_c.setText(""+(now.get(now.YEAR)-2000));
    to_d.setText(""+now.get(now.HOUR_OF_DAY));
    to_e.setText(""+now.get(now.MINUTE));
    if (to_a.getText().length()<2) to_a.setText("0"+to_a.getText());
    if (to_b.getText().length()<2) to_b.setText("0"+to_b.getText());
    if (to_c.getText().length()<2) to_c.setText("0"+to_c.getText());
    if (to_d.getText().length()<2) to_d.setText("0"+to_d.getText());
    if (to_e.getText().length()<2) to_e.setText("0"+to_e.getText());
    classWindow.add(row, c1);
    // Listeners are added after the prefill, so the prefill triggers no validation or focus jumps.
    from_a.addTextListener(this);
    from_b.addTextListener(this);
    from_c.addTextListener(this);
    from_d.addTextListener(this);
    from_e.addTextListener(this);
    to_a.addTextListener(this);
    to_b.addTextListener(this);
    to_c.addTextListener(this);
    to_d.addTextListener(this);
    to_e.addTextListener(this);

    c1.gridwidth = 1;
    c1.gridx = 1;
    c1.anchor = c1.EAST;
    c1.gridy += 1;
    row = new Panel();
    row.setLayout(flo);
    row.add(new Label("Sampling (min):"));
    sam2.setFont(appFont);
    row.add(sam2);
    classWindow.add(row, c1);
    c1.gridx = 2;
    c1.anchor = c1.EAST;
    row = new Panel();
    row.add(new Label("Avg.Factor:"));
    avg2.setFont(appFont);
    row.add(avg2);
    row.add(new Label(" "));
    classWindow.add(row, c1);
    c1.gridy += 1;
    c1.fill = GridBagConstraints.BOTH;
    c1.anchor = c1.CENTER;
    c1.gridx = 0;
    c1.gridwidth = 3;
    c1.weightx = 1;

    row = new Panel();
    Button select = new Button("Show");
    select.setActionCommand("calc");
    select.addActionListener(this);
    row.add(select);
    select = new Button("Cancel");
    select.setActionCommand("endSelectClass");
    select.addActionListener(this);
    row.add(select);

    classWindow.add(row, c1);

    // The confirmation dialog's label is rewritten by "deleteConfirm" with the class name before
    // it is shown.
    delclassWindowConfirm = new Dialog(mainDialog, "Delete Confirmation", true);
    delclassWindowConfirm.setBounds(screenSize.width / 2 - 175,
                                    screenSize.height / 2 - 60, 350, 120);
    delclassWindowConfirm.setLayout(new GridLayout(0, 1));
    delclassWindowConfirm.setBackground(blu_scuro);
    delclassWindowConfirm.setForeground(Color.black);
    dellabel = new Label("Delete Class                                       ?",
                         Label.CENTER);
    dellabel.setFont(appFont);
    delclassWindowConfirm.add(dellabel);
    row = new Panel();
    select = new Button("Yes");
    select.setActionCommand("delete");
    select.addActionListener(this);
    row.add(select);
    select = new Button("No");
    select.setActionCommand("deleteAbort");
    select.addActionListener(this);
    row.add(select);
    delclassWindowConfirm.add(row);

    // Shared by Delete Class and Edit Class: "delClass" and "editClass" swap its title, label and
    // button command.
    delclassWindow = new Dialog(mainDialog, "Delete Class", true);
    delclassWindow.setBounds(screenSize.width / 2 - 170,
                             screenSize.height / 2 - 70, 340, 140);
    delclassWindow.setLayout(new GridLayout(0, 1));
    delclassWindow.setBackground(blu_scuro);
    delclassWindow.setForeground(Color.black);
    deleteLabel = new Label("Select a Class to Delete", Label.CENTER);
    deleteLabel.setFont(appFont);
    delclassWindow.add(deleteLabel);
    row = new Panel();
    row.add(classesList2);
    delEditButton = new Button("Delete");
    delEditButton.setActionCommand("deleteConfirm");
    delEditButton.addActionListener(this);
    row.add(delEditButton);
    select = new Button("Cancel");
    select.setActionCommand("enddelClass");
    select.addActionListener(this);
    row.add(select);
    delclassWindow.add(row);

    // Runs after the lists exist, because it fills classesList and classesList2 and clears
    // mainDialog.
    loadAll();
    stateLabel.setText("Performance Started!");
    // Toggles the blink phase twice a second and repaints the blinking bars, until destroy
    Thread blinker = new Thread() {
      public void run() {
        while (!stopblink) {
          try {

            sleep(500);
            fase = !fase;
            // Every element of blinks is cast to ColorBar, so only bars may be added there.
            for (int il = 0; il < blinksnr; il++)
              ( (ColorBar) (blinks.elementAt(il))).repaint();
          }
          catch (InterruptedException ie1) {
          }
        }
      }
    };
    blinker.start();
    new BlinkThread(this).start();
  }

  private MenuBar mb = new MenuBar();
  private Menu fileMenu = new Menu("Project");
  private Menu perfMenu = new Menu("Performance");
  private Menu tools = new Menu("Class");
  private int  editingWhichIndex = 0;

  /**
   * Both lists hold the same class names in the same order: classesList for View Class and
   * classesList2 for Delete and Edit. A position in either maps to a slot through getClassNR.
   */
  public Choice classesList = new Choice(), classesList2 = new Choice();
  private Dialog calcWin;
  /**
   * Per-row labels of the class view, indexed by table row (0 to nrTOT − 1) and not by devData
   * position.
   */
  public Label[] label_nome = new Label[MAX_DISPOSITIVOS],
      labels_status = new Label[MAX_DISPOSITIVOS],
      an_status = new Label[MAX_DISPOSITIVOS],
      an_status_min = new Label[MAX_DISPOSITIVOS],
      an_status_max = new Label[MAX_DISPOSITIVOS],
      an_status_max_user = new Label[MAX_DISPOSITIVOS];

  /**
   * Times in seconds for the Max, Min and TDef cells, shown by mouseEntered after × 1000.
   */
  public long[] an_status_min_time = new long[MAX_DISPOSITIVOS],
      an_status_max_time = new long[MAX_DISPOSITIVOS],
      an_status_max_user_time = new long[MAX_DISPOSITIVOS];

  public Label[] sp_status = new Label[MAX_DISPOSITIVOS],
      alarm_status = new Label[MAX_DISPOSITIVOS];

  public ColorBar[] cpans = new ColorBar[MAX_DISPOSITIVOS];

  public Label mainLabel, timeLabel,
      reportLabel = new Label("                                                          ",
                              Label.CENTER), legLab1, legLab2;

  public Choice[] alarms_list = new Choice[MAX_DISPOSITIVOS];
  /**
   * Rows in the current view. The mouse handlers scan only this many entries of the row arrays.
   */
  public int nrTOT = 0;
  /**
   * Sampling is entered in minutes, possibly fractional, and the averaging factor as an integer.
   * contDev converts them to seconds.
   */
  public TextField class_campionamento = new TextField("1.0", 4),
      class_medie = new TextField("2", 4);
  public Panel mainPan = new Panel(new GridBagLayout()),
      main_pann2 = new Panel(new GridBagLayout());
  public boolean  stopCalc = false;
  public Panel pann = new Panel();

  // a modal warning over the owner window, closed by its Continue button
  void warn(Window owner, String text) {
    // APPLICATION_MODAL makes setVisible block until the Continue button's "justContWarn" hides
    // warnDialog. Because that field is overwritten, the newest warning is the one that gets
    // closed.
    warnDialog = new Dialog(owner, "Warning", Dialog.ModalityType.APPLICATION_MODAL);
    warnDialog.setBackground(blu_scuro);
    warnDialog.setForeground(Color.black);
    warnDialog.setLayout(new GridLayout(0, 1));
    warnDialog.add(new Label(text, Label.CENTER));
    Panel pan = new Panel();
    Button ok = new Button("Continue");
    ok.setForeground(Color.black);
    ok.setBackground(blu_scuro);
    ok.setActionCommand("justContWarn");
    ok.addActionListener(this);
    pan.add(ok);
    warnDialog.add(pan);
    warnDialog.setBounds(screenSize.width / 2 - 200,
                         screenSize.height / 2 - 50, 400, 100);
    warnDialog.setVisible(true);
  }

  public void actionPerformed(ActionEvent e) {
    // Commands are compared with ==, which matches here because every command is set from a string
    // literal and literals are interned. A new command must also be set from a literal constant.
    // "newClass" comes from the Create Class menu and from the Edit button once "editClass" has
    // switched its command.
    if (e.getActionCommand() == "newClass") {
      // Edit with no class to edit does nothing
      if (editingClass && classesList2.getSelectedIndex() < 0)
        return;
      if (delclassWindow != null)
        delclassWindow.setVisible(false);
      if (editingClass) {
        deviceType.select(1);
        editingClassWhich = getClassNR(classesList2.getSelectedIndex());
        windowName.setText(devClasses[editingClassWhich].className);
        // Sampling is shown in minutes, truncated to two decimals. For example, 90 s gives 1.5 and
        // 100 s gives 1.66.
        float val = ( (int) (devClasses[editingClassWhich].campionamento /
                             60f * 100f)) / 100f;
        class_campionamento.setText("" + (val));
        // Integer division recovers the factor, for example 240 / 60 = 4.
        int factor = devClasses[editingClassWhich].medie /
            devClasses[editingClassWhich].campionamento;
        class_medie.setText("" + (factor));
      }
      else {
        deviceType.select(0);
        windowName.setText("");
      }
      // The synthetic event builds and opens the modal definition dialog. Editing selects "All"
      // first, so every device is listed and the class's members are ticked.
      itemStateChanged(new ItemEvent(deviceType, ItemEvent.ITEM_STATE_CHANGED,
                                     deviceType, 1));

    }
    else if (e.getActionCommand() == "justContWarn") {
      if (warnDialog != null)
        warnDialog.setVisible(false);
    }
    else if (e.getActionCommand() == "cleandisp") {
      // Clears the view and raises both stop flags, so a running CalcThread stops, and restores
      // the default cursors.
      loading = false;
      shot.setEnabled(false);
      textshot.setEnabled(false);
      stateLabel.setText("Cleaning Window, Please Wait...");
      mainDialog.setVisible(false);
      mainDialog.removeAll();
      mainDialog.setVisible(true);
      stateLabel.setText("Performance Started");
      stopCalc = true;
      stopblink_alm = true;
      mainDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      waitlabel.setText("");
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    }
    else if (e.getActionCommand() == "deleteAbort") {
      delclassWindowConfirm.setVisible(false);
    }
    else if (e.getActionCommand() == "deleteConfirm") {
      // The name comes from the slot behind the selected position, so a deleted slot in between
      // does not shift it.
      dellabel.setText("Delete Class " +
                       devClasses[getClassNR(classesList2.getSelectedIndex())].
                       className + "?");
      delclassWindow.setVisible(false);
      delclassWindowConfirm.setVisible(true);
    }
    else if (e.getActionCommand() == "delete") {
      // The slot is nulled, not compacted, so classesnr and other slot indices stay valid.
      // classesList is trimmed first, while classesList2 still reports the selected position that
      // both removals use.
      int cls = getClassNR(classesList2.getSelectedIndex());
      devClasses[cls] = null;
      classesList.remove(classesList2.getSelectedIndex());
      classesList2.remove(classesList2.getSelectedIndex());
      delclassWindowConfirm.setVisible(false);
      delclassWindow.setVisible(false);
      has_changed = true;
    }
    else if (e.getActionCommand() == "closecalc") {
      if (calcWin != null)
        calcWin.setVisible(false);
      stopCalc = true;
      stopblink_alm = true;

    }
    else if (e.getActionCommand() == "calc") {
      // with no class there is nothing to show
      if (classesList.getSelectedIndex() < 0)
        return;
      if (classWindow != null)
        classWindow.setVisible(false);
      GridBagConstraints c = new GridBagConstraints();

      textshotData = "";
      textshotHeader = "";
      // valnr is the slot of the class to show, while the list position only selects it.
      int valnr = getClassNR(classesList.getSelectedIndex());
      stateLabel.setText("Cleaning Window, Please Wait...");
      // Hiding, emptying and showing the frame drops the previous view before the new one is
      // built.
      mainDialog.setVisible(false);
      mainDialog.removeAll();
      mainDialog.setVisible(true);
      stateLabel.setText("Performance started");
      stopblink_alm = true;
      mainPan.removeAll();
      mainPan.setBackground(color_sfondo);
      main_pann2.removeAll();
      main_pann2.setBackground(color_sfondo);
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.fill = GridBagConstraints.BOTH;
      c.anchor = c.CENTER;
      c.weightx = 1.0;
      c.weighty = 1.0;
      mainDialog.add(mainPan, c);

      int cury = 0;

      Label ll;

      c.gridx = 0;
      c.gridy = cury++;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.fill = GridBagConstraints.BOTH;
      c.anchor = c.NORTH;
      c.weightx = 1.0;
      c.weighty = 0.0;

      ll = new Label(sysname);
      ll.setFont(appFontBigger);
      ll.setBackground(color_sfondo);
      main_pann2.add(ll, c);

      c.gridx = 0;
      c.gridy = cury;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.fill = GridBagConstraints.BOTH;
      c.anchor = c.NORTH;
      c.weightx = 1.0;
      c.weighty = 0.0;
      // The title row spans two grid rows: system name and class in column 0, probe and period in
      // column 1, range in column 3, legend in column 4.
      mainLabel = new Label("Class: " + devClasses[valnr].className, Label.LEFT);
      mainLabel.setFont(appFontBigger);
      mainLabel.setBackground(color_sfondo);
      main_pann2.add(mainLabel, c);

      c.gridx = 1;
      c.gridy = cury - 1;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = c.EAST;
      ll = new Label("Probe:   Pb" + (devClasses[valnr].pb_sel + 1),
                     Label.LEFT);
      ll.setBackground(color_sfondo);
      ll.setFont(appFont);
      main_pann2.add(ll, c);
      textshotHeader = sysname + "\t\t" + "Class: " +
          devClasses[valnr].className + "\t\t" + "Probe: Pb" +
          (devClasses[valnr].pb_sel + 1) + line_separator;
      c.gridx = 1;
      c.gridy = cury;
      timeLabel = new Label("Period:   --/--/---- --:-- - --/--/---- --:--",
                            Label.LEFT);
      timeLabel.setBackground(color_sfondo);
      timeLabel.setFont(appFont);
      main_pann2.add(timeLabel, c);

      c.gridx = 3;
      c.gridy = cury - 1;
      c.gridwidth = 1;
      c.weightx = 0.7;
      // The range caption appears when at least one side is set, and both range and legend are
      // left blank when both sides are the markers.
      if ( (devClasses[valnr].min_val != MIN_RANGE_MARKER) ||
          (devClasses[valnr].max_val != MAX_RANGE_MARKER))
        ll = new Label("Normal Range:", Label.LEFT);
      else
        ll = new Label("             ", Label.LEFT);
      ll.setBackground(color_sfondo);
      ll.setFont(appFont);
      main_pann2.add(ll, c);

      c.gridx = 3;
      c.gridy = cury;
      c.gridwidth = 1;
      c.weightx = 1;
      if ( (devClasses[valnr].min_val != MIN_RANGE_MARKER) ||
          (devClasses[valnr].max_val != MAX_RANGE_MARKER)) {
        String mina = "nl", maxa = "nl";

        if (devClasses[valnr].min_val != MIN_RANGE_MARKER)
          mina = "" + devClasses[valnr].min_val;
        if (devClasses[valnr].max_val != MAX_RANGE_MARKER)
          maxa = "" + devClasses[valnr].max_val;

        // The unit is taken from the class's first device, for the selected probe, if it has it.
        Label um = devData[devClasses[valnr].dispositivi[0]].
            labels_um[devClasses[valnr].pb_sel];
        ll = new Label(mina + " ... " + maxa + "  " +
                       (um == null ? "" : um.getText()),
                       Label.LEFT);
        ll.setBackground(color_sfondo);
        ll.setFont(appFont);
      }
      else {
        ll = new Label("     ", Label.LEFT);
        ll.setBackground(color_sfondo);
      }
      main_pann2.add(ll, c);

      GridLayout g = new GridLayout(0, 1);
      g.setVgap(0);
      Panel legendPanel = new Panel(g);
      legendPanel.setBackground(color_sfondo);

      if ( (devClasses[valnr].min_val == MIN_RANGE_MARKER) &&
          (devClasses[valnr].max_val == MAX_RANGE_MARKER)) {
        ll = new Label("");
        ll.setBackground(color_sfondo);
        legendPanel.add(ll);

        ll = new Label("");
        ll.setBackground(color_sfondo);
        legendPanel.add(ll);
      }
      else {

        legLab1 = new Label("Legenda", Label.CENTER);
        legLab1.setBackground(color_sfondo);
        legLab1.setFont(appFont);
        legLab1.addMouseListener(this);
        legendPanel.add(legLab1);

        legLab2 = new Label("(On Mouse Over)", Label.CENTER);
        legLab2.setBackground(color_sfondo);
        legLab2.setFont(appFont);
        legLab2.addMouseListener(this);
        legendPanel.add(legLab2);

      }

      //Legenda
      c.gridx = 4;

      c.gridy = cury - 1;
      c.gridheight = 2;
      c.weightx = 0;
      main_pann2.add(legendPanel, c);

      c.gridx = 4;
      c.gridy = cury;
      c.gridheight = 1;
      c.weightx = 1;

      ll = new Label("", Label.RIGHT);
      ll.setBackground(color_sfondo);
      main_pann2.add(ll, c);

      cury++;

      // Header and device rows go into pann inside a scroll pane, with the title panel main_pann2
      // above it. These two panels are the ones the screenshot captures.
      ScrollPane sp = new ScrollPane();
      pann.removeAll();
      pann.setLayout(new GridBagLayout());

      c.gridx = 0;
      c.gridy = 0;

      //Header row
      c.fill = c.HORIZONTAL;
      c.anchor = c.NORTH;
      c.weightx = 0;
      mainla = new Label("Device Name                     ", Label.LEFT);
      mainla.setFont(appFont);
      mainla.setBackground(color_sfondo);
      pann.add(mainla, c);
      c.gridx = 1;
      ll = new Label("SP" + (devClasses[valnr].sp_sel + 1), Label.CENTER);
      ll.setFont(appFontSmall);
      ll.setBackground(color_sfondo);
      pann.add(ll, c);
      c.gridx = 2;
      ll = new Label("Avg", Label.CENTER);
      ll.setFont(appFontSmall);
      ll.setBackground(color_sfondo);
      pann.add(ll, c);
      c.gridx = 3;
      ll = new Label(" Min", Label.CENTER);
      ll.setFont(appFontSmall);
      ll.setBackground(color_sfondo);
      pann.add(ll, c);
      c.gridx = 4;
      ll = new Label("Max", Label.CENTER);
      ll.setFont(appFontSmall);
      ll.setBackground(color_sfondo);
      pann.add(ll, c);
      c.gridx = 5;
      ll = new Label("TDef", Label.CENTER);
      ll.setFont(appFontSmall);
      ll.setBackground(color_sfondo);
      pann.add(ll, c);
      c.gridx = 6;
      ll = new Label(" % Cool", Label.CENTER);
      ll.setFont(appFontSmall);
      ll.setBackground(color_sfondo);
      pann.add(ll, c);
      c.gridx = 7;
      c.weightx = 1;
      pann.add(new Panel(), c);

      c.weightx = 0;

      // Device rows start at grid row 3. Each device takes four rows: a dark separator, the data
      // row, a white line and a 20-pixel spacer.
      cury = 2 + 1;

      textshotData = "Device Name\tSP\tAVG\tMin\tMax\tTDef\t%Cool" +
          line_separator;
      waitlabel = new Label("", Label.CENTER);
      waitlabel.setFont(appFontSmall);
      for (int i = 0; i < devClasses[valnr].dispNr; i++) {

        c.gridx = 0;
        c.gridy = cury++;
        c.gridwidth = 8;
        c.gridheight = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = c.NORTH;
        c.weightx = 1;
        c.weighty = 0;
        pann.add(new SpaceBar(this, 1, Color.GRAY.darker()), c);

        c.gridx = 0;
        c.gridy = cury;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = c.NORTH;
        c.weightx = 0;
        c.weighty = 0;
        // Negative padding makes the data rows lower than their labels' preferred height.
        c.ipady = -10;
        label_nome[i] = new Label(devData[devClasses[valnr].dispositivi[i]].
                                  nomeDisp_orig, Label.LEFT);
        label_nome[i].setFont(appFont);
        label_nome[i].setBackground(blu_scuro_bg);
        label_nome[i].setForeground(Color.BLACK);
        pann.add(label_nome[i], c);
        alarms_list[i] = new Choice();

        pann.setBackground(color_sfondo);

        labels_status[i] = new Label("%   Cool", Label.RIGHT);
        labels_status[i].setBackground(blu_scuro_bg);
        labels_status[i].setForeground(Color.BLACK);
        labels_status[i].setFont(appFontSmall);
        sp_status[i] = new Label("  SP1", Label.CENTER);
        sp_status[i].setBackground(blu_scuro_bg);
        sp_status[i].setForeground(Color.BLACK);
        sp_status[i].setFont(appFontSmall);
        an_status[i] = new Label(" AVG ", Label.CENTER);
        an_status[i].setBackground(blu_scuro_bg);
        an_status[i].setForeground(Color.BLACK);
        an_status[i].setFont(appFontSmall);
        an_status_min[i] = new Label(" MIN ", Label.RIGHT);
        an_status_min[i].setBackground(blu_scuro_bg);
        an_status_min[i].setForeground(Color.BLACK);
        an_status_min[i].setFont(appFontSmall);
        an_status_max[i] = new Label(" MAX ", Label.RIGHT);
        an_status_max[i].setBackground(blu_scuro_bg);
        an_status_max[i].setForeground(Color.BLACK);
        an_status_max[i].setFont(appFontSmall);
        an_status_max_user[i] = new Label(" MAX ", Label.RIGHT);
        an_status_max_user[i].setBackground(blu_scuro_bg);
        an_status_max_user[i].setForeground(Color.BLACK);
        an_status_max_user[i].setFont(appFontSmall);
        alarm_status[i] = new Label(" ALM ", Label.RIGHT);
        alarm_status[i].setBackground(blu_scuro_bg);
        alarm_status[i].setForeground(Color.BLACK);
        alarm_status[i].setFont(appFontSmall);

        c.gridx = 1;
        pann.add(sp_status[i], c);
        c.gridx = 2;
        pann.add(an_status[i], c);

        c.gridx = 3;
        pann.add(an_status_min[i], c);

        c.gridx = 4;
        pann.add(an_status_max[i], c);

        c.gridx = 5;
        pann.add(an_status_max_user[i], c);

        c.gridx = 6;
        pann.add(labels_status[i], c);

        c.gridx = 7;
        c.gridy = cury;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = c.NORTH;
        c.weightx = 1;
        c.weighty = 0;
        cpans[i] = new ColorBar(this);
        cpans[i].setBackground(blu_scuro_bg);
        // The unit of the selected probe. A device without that probe has a null label, which
        // throws here and leaves the unit empty.
        try {
          cpans[i].this_um = devData[devClasses[valnr].dispositivi[i]].
              labels_um[devClasses[valnr].pb_sel].getText();
        }
        catch (Exception e1) {
          cpans[i].this_um = "";
        }

        pann.add(cpans[i], c);
        // A device is skipped when it has fewer probes or set points than the selection needs. For
        // example, Pb3 (pb_sel 2) on a device with two probes is skipped.
        if ( (devData[devClasses[valnr].dispositivi[i]].analNR <=
              devClasses[valnr].pb_sel) ||
            (devData[devClasses[valnr].dispositivi[i]].spNR <=
             devClasses[valnr].sp_sel))
          cpans[i].skipThis = true;
        cury++;

        c.gridx = 0;
        c.gridy = (cury);
        c.gridwidth = 8;
        c.gridheight = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.ipady = 0;

        pann.add(new SpaceBar(this, 1, Color.WHITE), c);

        cury++;
        c.gridy = (cury);
        pann.add(new SpaceBar(this, 20, color_sfondo), c);
        cury++;
      }

      c.gridx = 0;
      c.gridy = cury + 1;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = c.NORTH;
      c.weightx = 0;
      c.weighty = 1;

      pann.add( (new Label("                     ", Label.LEFT)), c);

      sp.setSize(300, 300);

      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 1;
      c.fill = GridBagConstraints.BOTH;
      c.anchor = c.CENTER;
      c.weightx = 1;
      c.weighty = 0;
      mainPan.add(main_pann2, c);

      c.gridx = 0;
      c.gridy = 1;
      c.gridwidth = 1;
      c.fill = GridBagConstraints.BOTH;
      c.anchor = c.CENTER;
      c.weightx = 1;
      c.weighty = 1;

      sp.add(pann);
      mainPan.add(sp, c);

      Panel row = new Panel();
      Button select = new Button("Clean Display");
      select.setActionCommand("cleandisp");
      select.addActionListener(this);
      row.add(select);
      c.gridx = 0;
      c.gridy = 2;
      c.gridwidth = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = c.NORTH;
      c.weighty = 0;
      mainDialog.add(row, c);

      // Hiding and showing again lays out the frame with the new components.
      mainDialog.setVisible(false);
      mainDialog.setVisible(true);

      for (int k = 0; k < devClasses[valnr].dispNr; k++) {

        // Placeholder text until the figures are filled in.
        labels_status[k].setText("-----");
        sp_status[k].setText("-----");
        an_status[k].setText("-----");
        an_status_min[k].setText("-----");
        an_status_max[k].setText("-----");
        an_status_max_user[k].setText("-----");
        alarm_status[k].setText("-----");

      }
      // The blink list is emptied so the blinker stops repainting bars from the previous view.
      blinksnr = 0;
      blinks.removeAllElements();

      stopCalc = false;
      nrTOT = devClasses[valnr].dispNr;

      // The bars are downloaded and computed off the event thread. Setting stopCalc (Clean
      // Display, close or save) makes CalcThread reset the cursors and quit.
      new CalcThread(this).start();
    }
    else if (e.getActionCommand() == "delClass") {
      // Puts the shared dialog into delete mode; its button then fires "deleteConfirm".
      deleteLabel.setText("Select a Class to Delete");
      delEditButton.setLabel("Delete");
      delEditButton.setActionCommand("deleteConfirm");
      delclassWindow.setTitle("Delete Class");
      delclassWindow.setVisible(true);
    }
    else if (e.getActionCommand() == "selectClass") {
      // The synthetic event loads the sampling and factor of the selected class into both rows
      // before the dialog opens.
      itemStateChanged(new ItemEvent(classesList, ItemEvent.ITEM_STATE_CHANGED,
                                     classesList, 1));
      classWindow.setVisible(true);
    }
    else if (e.getActionCommand() == "enddelClass") {
      editingClass = false;
      delclassWindow.setVisible(false);
    }
    else if (e.getActionCommand() == "endSelectClass") {
      classWindow.setVisible(false);
    }
    else if (e.getActionCommand() == "contDev") {
      // An empty name keeps the definition dialog open behind a warning.
      if (windowName.getText().length() < 1) {
        warn(devicesWin, "Invalid Class Name Inserted, Please Correct!");
        return;
      }
      if (devicesWin != null)
        devicesWin.setVisible(false);
      int selNr = 0;
      int[] selDisp = new int[MAX_DISPOSITIVOS];
      // Ticked devices are collected in listing order as devData positions.
      for (int k = 0; k < totalIndexes; k++) {
        if (windowCBS[k].getState()) {
          selDisp[selNr] = windowIndexes[k];
          selNr++;
        }
      }
      float minVal, maxVal, defOff;
      try {
        // An empty or non-numeric entry fails the parse and becomes the no-limit marker. Minimum
        // and maximum are not compared with each other.
        minVal = Float.parseFloat(class_minval.getText());
      }
      catch (Exception e1) {
        minVal = MIN_RANGE_MARKER;
      }
      try {
        maxVal = Float.parseFloat(class_maxval.getText());
      }
      catch (Exception e1) {
        maxVal = MAX_RANGE_MARKER;
      }
      try {
        defOff = Float.parseFloat(class_defoff.getText());
      }
      catch (Exception e1) {
        // A missing defrost offset counts as 0 minutes.
        defOff = 0;
      }
      // An unparsable sampling entry or one below 1 second is reset to 1 minute, and a factor
      // below 1 or unparsable is reset to 1. This keeps the parses in the constructor call below
      // from failing and the sampling from being 0.
      try {
        if ( (int) (Float.parseFloat(class_campionamento.getText()) * 60f) < 1)
          class_campionamento.setText("1");
      }
      catch (Exception e1) {
        class_campionamento.setText("1");
      }
      try {
        if (Integer.parseInt(class_medie.getText()) < 1)
          class_medie.setText("1");
      }
      catch (Exception e1) {
        class_medie.setText("1");
      }
      // Sampling is stored in seconds and averaging as seconds times factor. For example, 1.5 min
      // and factor 4 give 90 and 360.
      if (editingClass) {
        editingClassWhich = getClassNR(classesList2.getSelectedIndex());
        devClasses[editingClassWhich] = new DispClass(windowName.getText(),
            selDisp, selNr, sp_choice.getSelectedIndex(),
            pb_choice.getSelectedIndex(), minVal, maxVal,
            (int) (Float.parseFloat(class_campionamento.getText()) * 60f),
            (int) (Float.parseFloat(class_campionamento.getText()) * 60f) *
            Integer.parseInt(class_medie.getText()));
        devClasses[editingClassWhich].postDefrostInt = defOff;
        editingWhichIndex = classesList2.getSelectedIndex();
        // The new name is inserted after the old entry, and the old one is then removed, so the
        // class keeps its position in both lists.
        classesList.insert(devClasses[editingClassWhich].className,
                           editingWhichIndex + 1);
        classesList.remove(editingWhichIndex);
        classesList2.insert(devClasses[editingClassWhich].className,
                            editingWhichIndex + 1);
        classesList2.remove(editingWhichIndex);
      }
      else {
        devClasses[classesnr] = new DispClass(windowName.getText(), selDisp,
            selNr, sp_choice.getSelectedIndex(), pb_choice.getSelectedIndex(),
            minVal, maxVal,
            (int) (Float.parseFloat(class_campionamento.getText()) * 60f),
            (int) (Float.parseFloat(class_campionamento.getText()) * 60f) *
            Integer.parseInt(class_medie.getText()));
        devClasses[classesnr].postDefrostInt = defOff;
        classesList.add(devClasses[classesnr].className);
        classesList2.add(devClasses[classesnr].className);
        // A new class takes the next slot, and the list position matches it because both lists
        // append.
        classesnr++;
      }
      has_changed = true;
      editingClass = false;
    }
    else if (e.getActionCommand() == "editClass") {
      // Puts the shared dialog into edit mode; its button fires "newClass" while editingClass is
      // set.
      deleteLabel.setText("Select a Class to Edit");
      delEditButton.setLabel("Edit");
      delEditButton.setActionCommand("newClass");
      editingClass = true;
      delclassWindow.setTitle("Edit Class");
      delclassWindow.setVisible(true);
    }
    else if (e.getActionCommand() == "cancDev") {
      if (devicesWin != null)
        devicesWin.setVisible(false);
      devicesWin.setVisible(false);
      editingClass = false;
    }
    else if (e.getActionCommand() == "selAll") {
      // Only the first totalIndexes checkboxes belong to the open definition dialog.
      for (int k = 0; k < totalIndexes; k++)
        windowCBS[k].setState(true);
    }
    else if (e.getActionCommand() == "deselAll") {
      for (int k = 0; k < totalIndexes; k++)
        windowCBS[k].setState(false);
    }
    else if (e.getActionCommand() == "textshot") {
      // show() blocks until a file is chosen; a cancelled dialog gives a null name and nothing is
      // written. The file holds the header, a blank line and the table text.
      dnlDialog.show();
      String file = dnlDialog.getFile();
      String dir = dnlDialog.getDirectory();
      if ( (file != null) && !file.equals("")) {
        try (FileWriter fw = new FileWriter(dir + file)) {
          fw.write(textshotHeader);
          fw.write(line_separator);
          fw.write(line_separator);
          fw.write(textshotData);
        }
        catch (Exception e1) {
          System.err.println("Cannot write to file:" + e1);
        }
      }
    }
    else if (e.getActionCommand() == "screenshot") {
      dnlDialog.show();
      String file = dnlDialog.getFile();
      String dir = dnlDialog.getDirectory();
      // A cancelled dialog writes nothing. ".jpg" is appended unless the chosen name already ends
      // in .jpg or .jpeg, in any letter case.
      if (file == null)
        return;
      if (!file.toLowerCase().endsWith(".jpg") &&
          !file.toLowerCase().endsWith(".jpeg"))
        saveComponentAsJPEG(main_pann2, pann, dir + file + ".jpg");
      else
        saveComponentAsJPEG(main_pann2, pann, dir + file);
    }
    else if (e.getActionCommand() == "clAlWin") {
      alarmDialog.setVisible(false);
    }
    else if (e.getActionCommand() == "saveAll") {
      String data = "\n";
      stopblink = false;
      stopCalc = true;
      stopblink_alm = true;
      // The server is written to only when classes were created, edited, deleted or corrected on
      // load. The closing page is shown either way, unless the save fails.
      if (has_changed) {
        // Lines written: CLASSMAP with each device's uid, CLASSMAPNAMES with each name without its
        // number prefix, then for every live slot CLASS|slot|name|count|sp|pb|device positions,
        // followed by MAXCLASS, MINCLASS and OTHERCLASS|sampling|averaging|offset. The two map
        // lines let loadAll match the stored positions to devices even when the parameter order
        // changes.
        data += "CLASSMAP|";
        for (int k = 0; k < devDatanr; k++)
          data += devData[k].uid + "|";
        data += "\n";
        data += "CLASSMAPNAMES|";
        for (int k = 0; k < devDatanr; k++)
          data += devData[k].nomeDisp_orig.substring(4) + "|";
        data += "\n";
        for (int k = 0; k < classesnr; k++) {
          if (devClasses[k] != null) {
            data += "CLASS|" + k + "|" + devClasses[k].className + "|" +
                devClasses[k].dispNr + "|" + devClasses[k].sp_sel + "|" +
                devClasses[k].pb_sel;
            for (int j = 0; j < devClasses[k].dispNr; j++)
              data += "|" + devClasses[k].dispositivi[j];
            data += "\n";
            data += "MAXCLASS";
            data += "|" + devClasses[k].max_val;
            data += "\n";
            data += "MINCLASS";
            data += "|" + devClasses[k].min_val;
            data += "\n";
            data += "OTHERCLASS|" + devClasses[k].campionamento + "|" +
                devClasses[k].medie + "|" + devClasses[k].postDefrostInt + "\n";
          }
        }
        try {
          // The body starts with the line "onoff", as in loadAll. Reading the input stream
          // completes the request, and an HTTP error status makes it throw, which counts as a
          // failed save.
          URL url = new URL("http://" + getCodeBase().getHost() +
                            "/cgi-bin/tempi_save.cgi");
          URLConnection conn = url.openConnection();
          conn.setDoOutput(true);
          PrintWriter out = new PrintWriter(conn.getOutputStream());
          out.println("onoff");
          out.print(data);
          out.close();
          BufferedReader in = new BufferedReader(new InputStreamReader(conn.
              getInputStream()));
          in.close();
        }
        catch (Exception e1) {
          System.err.println("Save error: " + e1);
          // the window stays open, so that the classes are not lost
          warn(mainDialog, "Save Error, Classes Not Saved!");
          return;
        }
      }
      // After a save, or when nothing changed, the frame is hidden and the browser is sent to the
      // closing page. A failure there is ignored.
      mainDialog.setVisible(false);
      try {
        getAppletContext().showDocument(new URL("http://" +
                                                getCodeBase().getHost() +
                                                "/closew.html"));
      }
      catch (Exception e1) {
      }
    }
    else if (e.getActionCommand() == "loadAll") {
      loadAll();
    }
  }

  public Choice sp_choice = new Choice(), pb_choice = new Choice();
  public TextField class_minval = new TextField(6),
      class_maxval = new TextField(6), class_defoff = new TextField(6);

  public void itemStateChanged(ItemEvent e) {
    // Each filter change, and each Create or Edit, builds a new modal dialog and hides the old
    // one. Changing the filter inside the dialog therefore runs this branch again.
    if (e.getItemSelectable() == deviceType) {
      int nr = 0;
      if (devicesWin != null)
        devicesWin.setVisible(false);
      devicesWin = new Dialog(mainDialog, "Class Definition", true);
      devicesWin.setBackground(blu_scuro);
      devicesWin.setForeground(Color.black);
      ScrollPane sp = new ScrollPane();
      Panel top = new Panel();
      Panel devPanel = new Panel();
      devicesWin.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      devPanel.setLayout(new GridBagLayout());
      c.gridx = 0;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = c.NORTH;
      c.weightx = 1.0;
      c.weighty = 0.0;
      for (int k = 0; k < devDatanr; k++) {
        // A device is listed when its typology equals the filter or the filter is "All".
        if ( ( (devData[k].typology != null) &&
              devData[k].typology.equals(deviceType.getSelectedItem())) ||
            deviceType.getSelectedItem().equals("All")) {
          boolean inClass = false;
          if (editingClass) {
            // Membership compares devData positions, so editing ticks exactly the devices stored
            // in the class.
            for (int j = 0; j < devClasses[editingClassWhich].dispNr; j++) {
              if (devClasses[editingClassWhich].dispositivi[j] == k)
                inClass = true;
            }
          }
          windowCBS[nr] = new Checkbox(devData[k].nomeDisp_orig, inClass);
          c.gridy = nr;
          devPanel.add(windowCBS[nr], c);
          windowIndexes[nr] = k;
          nr++;
        }
      }
      c.gridy = nr;
      c.weightx = 0.0;
      c.weighty = 1.0;
      devPanel.add(new Panel(), c);
      totalIndexes = nr;
      sp.setSize(350, 350);
      sp.add(devPanel);
      top.setLayout(new GridLayout(2, 2));
      top.setFont(appBoldFont);
      top.add(new Label("Class Name:"));
      top.add(windowName);
      windowName.setForeground(Color.black);
      // When editing, the fields are filled from the class, with marked range sides shown empty.
      if (editingClass) {
        windowName.setText(devClasses[editingClassWhich].className);
        class_minval.setText("" + devClasses[editingClassWhich].min_val);
        class_maxval.setText("" + devClasses[editingClassWhich].max_val);
        class_defoff.setText("" + devClasses[editingClassWhich].postDefrostInt);
        if (devClasses[editingClassWhich].min_val == MIN_RANGE_MARKER)
          class_minval.setText("");
        if (devClasses[editingClassWhich].max_val == MAX_RANGE_MARKER)
          class_maxval.setText("");
      }
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = c.CENTER;
      c.weightx = 1.0;
      c.weighty = 0.0;
      devicesWin.add(top, c);
      top.add(new Label("Typology Filter:"));
      top.add(deviceType);
      deviceType.setForeground(Color.black);
      c.gridy = 1;
      devicesWin.add(top, c);
      c.gridy = 2;
      c.fill = GridBagConstraints.BOTH;
      c.weighty = 1.0;
      devicesWin.add(sp, c);
      GridLayout gl = new GridLayout(1, 0);
      gl.setHgap(0);
      Panel spPb = new Panel(new GridBagLayout());
      Label l = new Label("Set point:");
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 0.0;
      c.weighty = 0.0;
      spPb.add(l, c);
      // Both choices are replaced with new five-entry lists each time, so sp_sel and pb_sel range
      // from 0 to 4, and contDev reads the new instances through these fields.
      sp_choice = new Choice();
      sp_choice.add("Sp  1 ");
      sp_choice.add("Sp  2 ");
      sp_choice.add("Sp  3 ");
      sp_choice.add("Sp  4 ");
      sp_choice.add("Sp  5 ");
      c.gridx = 1;
      spPb.add(sp_choice, c);
      l = new Label("Probe:");
      c.gridx = 2;
      c.gridy = 0;
      spPb.add(l, c);
      pb_choice = new Choice();
      pb_choice.add("Pb  1 ");
      pb_choice.add("Pb  2 ");
      pb_choice.add("Pb  3 ");
      pb_choice.add("Pb  4 ");
      pb_choice.add("Pb  5 ");
      c.gridx = 3;
      spPb.add(pb_choice, c);
      c.gridx = 0;
      c.gridy = 1;
      spPb.add(new Label("Sampling (min):", Label.LEFT), c);
      c.gridx = 1;
      spPb.add(class_campionamento, c);
      c.gridx = 2;
      c.gridy = 1;
      spPb.add(new Label("Avg. Factor:", Label.LEFT), c);
      c.gridx = 3;
      spPb.add(class_medie, c);
      c.gridx = 0;
      c.gridy = 3;
      c.gridheight = 2;
      devicesWin.add(spPb, c);
      Panel rangeTitle = new Panel(gl);
      rangeTitle.add(new Label("Normal Range", Label.CENTER));
      c.gridx = 1;
      c.gridy = 3;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      c.weighty = 0.0;
      devicesWin.add(rangeTitle, c);
      Panel range = new Panel(gl);
      range.add(new Label("Min:", Label.RIGHT));
      range.add(class_minval);
      range.add(new Label("Max:", Label.RIGHT));
      range.add(class_maxval);
      c.gridx = 1;
      c.gridy = 4;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      c.weighty = 0.0;
      devicesWin.add(range, c);
      Panel defPanel = new Panel();
      Panel defInner = new Panel(gl);
      defInner.add(new Label("Defrost Offset (min):", Label.RIGHT));
      defInner.add(class_defoff);
      defPanel.add(defInner);
      c.gridx = 0;
      c.gridy = 5;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      c.weighty = 0.0;
      devicesWin.add(defPanel, c);
      Panel buttons = new Panel();
      buttons.setLayout(new GridLayout(2, 2, 0, 0));
      Button b = new Button("Select All");
      b.setForeground(Color.black);
      b.setBackground(blu_scuro);
      b.setActionCommand("selAll");
      b.addActionListener(this);
      buttons.add(b);
      b = new Button("Deselect All");
      b.setForeground(Color.black);
      b.setBackground(blu_scuro);
      b.setActionCommand("deselAll");
      b.addActionListener(this);
      buttons.add(b);
      if (editingClass) {
        sp_choice.select(devClasses[editingClassWhich].sp_sel);
        pb_choice.select(devClasses[editingClassWhich].pb_sel);
        b = new Button("Apply Changes");
      }
      else
        b = new Button("Create");
      b.setForeground(Color.black);
      b.setBackground(blu_scuro);
      b.setActionCommand("contDev");
      b.addActionListener(this);
      buttons.add(b);
      b = new Button("Cancel");
      b.setForeground(Color.black);
      b.setBackground(blu_scuro);
      b.setActionCommand("cancDev");
      b.addActionListener(this);
      buttons.add(b);
      c.gridx = 0;
      c.gridy = 6;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      c.weighty = 0.0;
      devicesWin.add(buttons, c);
      devicesWin.setBounds(screenSize.width / 2 - 245,
                           screenSize.height / 2 - 275, 490, 550);
      devicesWin.setVisible(true);
    }
    else if (e.getItemSelectable() == classesList) {
      // Both the circular and main rows get the class's sampling in minutes, truncated to two
      // decimals, and its averaging factor.
      int sel = classesList.getSelectedIndex();
      if (sel > -1) {
        int cls = getClassNR(sel);
        float val = ( (int) (devClasses[cls].campionamento / 60f * 100f)) /
            100f;
        sam1.setText("" + val);
        sam2.setText("" + val);
        int factor = devClasses[cls].medie / devClasses[cls].campionamento;
        avg1.setText("" + factor);
        avg2.setText("" + factor);
      }
    }
    else if (e.getItemSelectable() == choicePrincipali) {
      // Main interval: its sampling, factor and date fields are enabled, the circular ones
      // disabled, and typing starts at the From day.
      sam1.setEnabled(false);
      avg1.setEnabled(false);
      sam2.setEnabled(true);
      avg2.setEnabled(true);
      from_a.setEnabled(true);
      from_b.setEnabled(true);
      from_c.setEnabled(true);
      from_d.setEnabled(true);
      from_e.setEnabled(true);
      to_a.setEnabled(true);
      to_b.setEnabled(true);
      to_c.setEnabled(true);
      to_d.setEnabled(true);
      to_e.setEnabled(true);
      from_a.requestFocus();
    }
    else if (e.getItemSelectable() == choiceCircolari) {
      // Circular interval: only sam1 and avg1 stay enabled.
      sam1.setEnabled(true);
      avg1.setEnabled(true);
      sam2.setEnabled(false);
      avg2.setEnabled(false);
      from_a.setEnabled(false);
      from_b.setEnabled(false);
      from_c.setEnabled(false);
      from_d.setEnabled(false);
      from_e.setEnabled(false);
      to_a.setEnabled(false);
      to_b.setEnabled(false);
      to_c.setEnabled(false);
      to_d.setEnabled(false);
      to_e.setEnabled(false);
      sam1.requestFocus();
    }
  }

  // Maps a position in the class lists to its index in devClasses, skipping deleted classes
  public int getClassNR(int listIdx) {
    int pos = 0, found = 0;
    // For example, slots [A, null, B] and position 1: k=0 counts A, k=1 skips the null, k=2 counts
    // B and stops with pos 3, so slot 2 is returned. Position −1 gives −1, and a position past the
    // last live class gives classesnr − 1.
    for (int k = 0; (found < listIdx + 1) && (k < classesnr); k++) {
      pos++;
      if (devClasses[k] != null)
        found++;
    }
    pos--;
    return pos;
  }

  /**
   * Posts "onoff" to the load script and reads the reply line by line. The class lists and main
   * frame are cleared first. MAXCLASS, MINCLASS and OTHERCLASS apply to the class read last, so
   * they must follow its CLASS line.
   */
  public void loadAll() {
    boolean mapRead = false;
    try {
      URL url = new URL("http://" + getCodeBase().getHost() + "/cgi-bin/tempi_load.cgi");
      URLConnection conn = url.openConnection();
      conn.setDoOutput(true);
      PrintWriter out = new PrintWriter(conn.getOutputStream());

      out.println("onoff");

      out.close();
      BufferedReader in = new BufferedReader(new InputStreamReader(conn.
          getInputStream()));
      String line;
      boolean continua = true;
      classesnr = 0;
      classesList.removeAll();
      classesList2.removeAll();
      mainDialog.removeAll();
      int contaDisp = 0;
      int[] uidva = new int[MAX_DISPOSITIVOS];
      String[] uidlab = new String[MAX_DISPOSITIVOS];
      while ( ( (line = in.readLine()) != null) && continua) {
        // contaDisp is reset for every line: it counts device positions within a CLASS line and
        // entries within a map line.
        contaDisp = 0;
        StringTokenizer stok = new StringTokenizer(line, "|");
        int savedPos;
        if (stok.hasMoreTokens()) {
          String temp = stok.nextToken();
          if (temp.equals("CLASS")) {
            int classidx = Integer.parseInt(stok.nextToken());
            String className = stok.nextToken();
            int totDisp = Integer.parseInt(stok.nextToken());
            int defSP = Integer.parseInt(stok.nextToken());
            int defPB = Integer.parseInt(stok.nextToken());
            int[] disp = new int[MAX_DISPOSITIVOS];
            while (stok.hasMoreTokens()) {
              // Once a map was read, each stored position is looked up by uid and name in the
              // current devData. Before any map line, positions are taken as they are.
              if (mapRead == true) {
                int j;
                savedPos = Integer.parseInt(stok.nextToken());
                int trovato = -1;

                // The first device with both the same uid and the same name without its prefix is
                // taken.
                for (j = 0; ( (trovato == -1) && (j < devDatanr)); j++) {
                  if ( (devData[j].uid == uidva[savedPos]) &&
                      (uidlab[savedPos].equals(devData[j].nomeDisp_orig.
                                            substring(4)))) {
                    trovato = j;
                  }
                }
                // A missing device is dropped from the class after a modal warning. The count
                // shrinks, and has_changed is set so that saving writes the corrected class.
                if (trovato != -1) {
                  disp[contaDisp++] = trovato;
                }
                else {
                  System.err.println("Dispositivo " + uidlab[savedPos] +
                                     " changed");
                  warnDialog = new Dialog(mainDialog, "Warning", true);
                  warnDialog.setBackground(blu_scuro);
                  warnDialog.setForeground(Color.black);
                  warnDialog.setLayout(new GridLayout(0, 1));
                  warnDialog.add(new Label("Device " + uidlab[savedPos] +
                                           " Has Changed from Previous",
                                           Label.CENTER));
                  warnDialog.add(new Label("Configuration or was Removed",
                                           Label.CENTER));
                  warnDialog.add(new Label(
                      "Please Check carefully the Device Classes",
                      Label.CENTER));
                  java.awt.Panel pan = new java.awt.Panel();
                  Button ok = new Button("Continue");
                  ok.setForeground(Color.black);
                  ok.setBackground(blu_scuro);
                  ok.setActionCommand("justContWarn");
                  ok.addActionListener(this);
                  pan.add(ok);
                  warnDialog.add(pan);
                  warnDialog.setBounds(screenSize.width / 2 - 200,
                                       screenSize.height / 2 - 50 - 22, 400,
                                       120 + 25);
                  warnDialog.setVisible(true);
                  totDisp--;
                  has_changed = true;
                }
              }
              else {
                disp[contaDisp++] = Integer.parseInt(stok.nextToken());
              }
            }
            // The range 0 to 0, sampling 60 and averaging 240 are defaults that the following
            // lines overwrite.
            devClasses[classesnr] = new DispClass(className, disp, totDisp,
                defSP, defPB, 0, 0, 60, 60 * 4);
            classesList.add(className);
            classesList2.add(className);
            classesnr++;
          }
          else if (temp.equals("CLASSMAP")) {
            mapRead = true;
            contaDisp = 0;
            while (stok.hasMoreTokens()) {
              uidva[contaDisp++] = Integer.parseInt(stok.nextToken());
            }
          }
          else if (temp.equals("CLASSMAPNAMES")) {
            contaDisp = 0;
            while (stok.hasMoreTokens()) {
              uidlab[contaDisp++] = stok.nextToken();
            }
          }
          else if (temp.equals("MAXCLASS")) {
            devClasses[classesnr - 1].max_val = Float.parseFloat(stok.
                nextToken());

          }
          else if (temp.equals("MINCLASS")) {
            devClasses[classesnr - 1].min_val = Float.parseFloat(stok.
                nextToken());
          }

          else if (temp.equals("OTHERCLASS")) {
            devClasses[classesnr - 1].campionamento = Integer.parseInt(stok.
                nextToken());
            devClasses[classesnr - 1].medie = Integer.parseInt(stok.nextToken());
            // The offset field is optional and defaults to 0.
            if (stok.hasMoreTokens())
              devClasses[classesnr - 1].postDefrostInt = Float.parseFloat(stok.
                  nextToken());
            else
              devClasses[classesnr - 1].postDefrostInt = 0;
          }
        }

      }
      in.close();
    }
    catch (Exception e) {
      // Any network or parse failure ends the load, and classes read before the failure stay in
      // the lists.
      System.err.println("Error in load");
      // a failed load is not saved back over the stored classes
      has_changed = false;
      return;
    }
    // Without a CLASSMAP line the positions were not checked, so the next save rewrites the
    // classes with a map.
    if (! (mapRead))
      has_changed = true;
  }

  /**
   * Read by the blinker loop, which runs until this becomes true.
   */
  boolean stopblink = false;

  // ends the blink threads
  public void destroy() {
    stopblink = true;
  }
  /**
   * Raised by "cleandisp", "calc", "closecalc" and "saveAll".
   */
  boolean stopblink_alm = false;
  public Dialog alarmDialog;
  public Cursor cursorHand = new Cursor(Cursor.HAND_CURSOR),
      cursorDefault = new Cursor(Cursor.DEFAULT_CURSOR);

  /**
   * A click on a device name opens a modal list of that row's alarms, and the loop stops after the
   * first matching row.
   */
  public void mouseClicked(MouseEvent e) {
    for (int contaDisp = 0; contaDisp < nrTOT; contaDisp++) {
      if (e.getSource() == label_nome[contaDisp]) {
        alarmDialog = new Dialog(mainDialog,
                                 "Alarms for " + label_nome[contaDisp].getText(),
                                 true);
        alarmDialog.setBounds(screenSize.width / 2 - 230,
                              screenSize.height / 2 - 100, 460, 200);
        alarmDialog.setLayout(new GridBagLayout());
        alarmDialog.setBackground(blu_scuro);
        GridBagConstraints c3 = new GridBagConstraints();
        ScrollPane sp = new ScrollPane();
        Panel alarmsPanel = new Panel(new GridBagLayout());
        alarmsPanel.setBackground(blu_scuro);
        c3.gridx = 0;
        c3.gridy = 0;
        c3.gridwidth = 1;
        c3.gridheight = 1;
        c3.fill = GridBagConstraints.HORIZONTAL;
        c3.anchor = c3.CENTER;
        c3.weightx = 1.0;
        c3.weighty = 0.0;
        Label ll = new Label("Description");
        ll.setBackground(blu_scuro);
        ll.setFont(appFont);
        alarmsPanel.add(ll, c3);
        c3.gridx++;
        ll = new Label("Start Time");
        ll.setBackground(blu_scuro);
        ll.setFont(appFont);
        alarmsPanel.add(ll, c3);

        c3.weightx = 0.0;
        c3.gridx++;
        ll = new Label("End Time");
        ll.setBackground(blu_scuro);
        ll.setFont(appFont);
        alarmsPanel.add(ll, c3);

        c3.gridx = 0;
        c3.gridy++;
        // Each alarm item is "start|description|end" or, while open, "start|description". For
        // example, "S|D" has one bar, so the description is "D" and the end is "...".
        for (int k = 0; k < alarms_list[contaDisp].getItemCount();
             k++) {
          String endTime = "";
          int firstBar = alarms_list[contaDisp].getItem(k).indexOf('|');
          int lastBar = alarms_list[contaDisp].getItem(k).lastIndexOf('|');
          ll = new Label(alarms_list[contaDisp].getItem(k).substring(0,
              firstBar));
          ll.setBackground(blu_scuro);
          ll.setFont(appFont);
          c3.gridx = 1;
          c3.weightx = 0.0;
          alarmsPanel.add(ll, c3);
          if (lastBar == firstBar) {
            lastBar = alarms_list[contaDisp].getItem(k).length();
            endTime = "...";
          }
          else
            endTime = alarms_list[contaDisp].getItem(k).substring(lastBar + 1);
          ll = new Label(alarms_list[contaDisp].getItem(k).substring(
              firstBar + 1, lastBar));
          ll.setBackground(blu_scuro);
          ll.setFont(appFont);
          c3.gridx = 0;
          c3.weightx = 1.0;
          alarmsPanel.add(ll, c3);
          ll = new Label(endTime);
          ll.setBackground(blu_scuro);
          ll.setFont(appFont);
          c3.weightx = 0.0;
          c3.gridx = 2;
          alarmsPanel.add(ll, c3);
          c3.gridy++;
        }
        c3.weighty = 1.0;
        alarmsPanel.add(new Panel(), c3);

        c3.gridx = 0;
        c3.gridy = 0;
        c3.gridwidth = 1;
        c3.gridheight = 1;
        c3.fill = GridBagConstraints.BOTH;
        c3.anchor = c3.CENTER;
        c3.weightx = 1.0;
        c3.weighty = 1.0;
        sp.add(alarmsPanel);
        alarmDialog.add(sp, c3);

        Panel pan2 = new Panel();
        pan2.setBackground(blu_scuro);

        Button ok = new Button("Close");
        ok.setActionCommand("clAlWin");
        ok.addActionListener(this);
        pan2.add(ok);

        c3.gridx = 0;
        c3.gridy = 1;
        c3.gridwidth = 1;
        c3.gridheight = 1;
        c3.fill = GridBagConstraints.BOTH;
        c3.anchor = c3.CENTER;
        c3.weightx = 1.0;
        c3.weighty = 0.0;
        alarmDialog.add(pan2, c3);

        // The hand cursor set on entry is reset before the modal dialog blocks.
        setCursor(cursorDefault);
        mainDialog.setCursor(cursorDefault);
        alarmDialog.setVisible(true);
        contaDisp = nrTOT;
      }
    }
  }

  public void mouseEntered(MouseEvent e) {
    // The Legenda labels show the legend window while the pointer is over them.
    if (e.getSource() == legLab1 || e.getSource() == legLab2) {
      legendaFrame.setVisible(true);
      return;
    }
    Point p5 = e.getPoint();
    for (int contaDisp = 0; contaDisp < nrTOT; contaDisp++) {
      // Device names show a hand cursor to mark them as clickable.
      if (e.getSource() == label_nome[contaDisp]) {
        setCursor(cursorHand);
        mainDialog.setCursor(cursorHand);
        return;
      }
    }
    for (int contaDisp = 0; contaDisp < nrTOT; contaDisp++) {
      if (e.getSource() == an_status_max[contaDisp]) {
        // Max, Min and TDef cells show when their value occurred in the shared tooltip, 205 pixels
        // left of and 30 above the pointer.
        reportLabel.setText("Max at: " +
                            createMyDate(an_status_max_time[contaDisp] * 1000));
        SwingUtilities.convertPointToScreen(p5, an_status_max[contaDisp]);
        infoFrame.setBounds(p5.x - 205, p5.y - 30, 190, 20);
        infoFrame.setVisible(true);
        return;
      }
      else if (e.getSource() == an_status_max_user[contaDisp]) {
        reportLabel.setText("TDef at: " +
                            createMyDate(an_status_max_user_time[contaDisp] *
                                         1000));
        SwingUtilities.convertPointToScreen(p5, an_status_max_user[contaDisp]);
        infoFrame.setBounds(p5.x - 205, p5.y - 30, 190, 20);
        infoFrame.setVisible(true);
        return;
      }
      else if (e.getSource() == an_status_min[contaDisp]) {
        reportLabel.setText("Min at: " +
                            createMyDate(an_status_min_time[contaDisp] * 1000));
        SwingUtilities.convertPointToScreen(p5, an_status_min[contaDisp]);
        infoFrame.setBounds(p5.x - 205, p5.y - 30, 190, 20);
        infoFrame.setVisible(true);
        return;
      }
    }
  }

  public void mouseExited(MouseEvent e) {
    if (e.getSource() == legLab1 || e.getSource() == legLab2) {
      legendaFrame.setVisible(false);
      return;
    }
    // Leaving any watched label restores the cursors and hides the tooltip.
    setCursor(cursorDefault);
    mainDialog.setCursor(cursorDefault);

    if (infoFrame != null)
      infoFrame.setVisible(false);
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  public String getAppletInfo() {
    return "TOnOff applet for Example Controls\nby John Smith 2005/06\n";
  }
}

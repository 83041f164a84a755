/*
 * Runs the TOnOff applet through Host with tonoff.jnlp and checks its class definitions, views,
 * exports and saves. setUp sends every save into a fresh temp directory, and tempi_load.cgi reads
 * a saved file there before the shipped one, so each test starts from the shipped classes. data()
 * writes data files into that same directory and moves PlantServer.data there on first use;
 * tearDown moves it back. Menus, choices and text fields are driven by dispatching events or
 * calling listeners directly. Anything that opens a modal dialog runs through Host.later, and the
 * test then finds the dialog by title.
 */
import static org.junit.Assert.*;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TOnOffTest {
  TOnOff to;
  Host host;
  File tmp;

  @Before
  public void setUp() throws Exception {
    tmp = Files.createTempDirectory("tonoff").toFile();
    // Static and left pointing here after the test; the next setUp replaces it.
    PlantServer.saves = tmp;
  }

  @After
  public void tearDown() {
    // stopblink set to true, so the applet's blinking can end before the windows are disposed.
    if (to != null) to.stopblink = true;
    Host.closeAll();
    PlantServer.data = new File("stubs/data");
  }

  // starts the applet; the shipped classes name a changed device, whose warning is answered
  void start(boolean warning) throws Exception {
    to = new TOnOff();
    host = new Host(to, "tonoff.jnlp");
    boolean[] done = new boolean[1];
    Host.later(() -> { host.start(); done[0] = true; });
    if (warning) {
      Dialog w = (Dialog) Host.window("Warning");
      assertTrue(Host.labels(w).contains("Device Old Freezer Has Changed from Previous"));
      Host.press(w, "Continue");
    }
    Host.waitFor(() -> done[0]);
  }

  // writes a data set for the stand-in
  void data(String name, String... lines) throws Exception {
    // Only the first call moves the data directory, while it is still the default one named data.
    // Each file is written with a trailing newline.
    if (PlantServer.data.getName().equals("data")) PlantServer.data = tmp;
    Files.write(new File(tmp, name).toPath(), String.join("\n", lines).concat("\n").getBytes());
  }

  /**
   * Searches every menu of the main dialog's bar and clicks the first item whose label matches;
   * its listeners run on the calling thread.
   */
  void menu(String label) {
    MenuBar mb = to.mainDialog.getMenuBar();
    for (int i = 0; i < mb.getMenuCount(); i++) {
      Menu m = mb.getMenu(i);
      for (int j = 0; j < m.getItemCount(); j++) {
        MenuItem it = m.getItem(j);
        if (it.getLabel().equals(label)) {
          it.dispatchEvent(new ActionEvent(it, ActionEvent.ACTION_PERFORMED, it.getActionCommand()));
          return;
        }
      }
    }
    throw new AssertionError("no menu item " + label);
  }

  void choose(Choice c, String item) {
    // Choice.select fires no ItemEvent, so one is dispatched with the item string as its item.
    c.select(item);
    c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
  }

  void type(TextField f, String text) {
    f.setText(text);
    // The listener is called directly with a TextEvent, so any check it makes on the field runs
    // right away.
    to.textValueChanged(new TextEvent(f, TextEvent.TEXT_VALUE_CHANGED));
  }

  // View Class, Show, until the figures are in
  void view(String cls) {
    Host.later(() -> menu("View Class"));
    Dialog w = (Dialog) Host.window("View Class");
    choose(to.classesList, cls);
    Host.press(w, "Show");
    // The shot control is enabled only when the figures are in, so it marks the end of the view's
    // work.
    Host.waitFor(() -> to.shot.isEnabled());
  }

  Dialog classDefinition(String type) {
    Dialog first = (Dialog) Host.window("Class Definition");
    // The type Choice is the one whose first item is "---". Choosing a type replaces devicesWin
    // with a new window, so the wait requires a different, visible one.
    Choice types = Host.all(first, Choice.class).stream()
        .filter(c -> c.getItem(0).equals("---")).findFirst().get();
    Host.later(() -> choose(types, type));
    Host.waitFor(() -> to.devicesWin != first && to.devicesWin.isVisible());
    return to.devicesWin;
  }

  File save(String item, String file) {
    for (java.awt.Window w : java.awt.Window.getWindows())
      if (w instanceof FileDialog) ((FileDialog) w).setDirectory(tmp.getPath());
    Host.later(() -> menu(item));
    // The menu call blocks in this file dialog; setting the file name and hiding it lets that call
    // go on with this name.
    FileDialog fd = (FileDialog) Host.window("Choose Save Name");
    fd.setFile(file);
    fd.setVisible(false);
    return new File(tmp, file);
  }

  @Test
  public void startLoadsTheClassesAndDropsAChangedDevice() throws Exception {
    start(true);
    assertTrue(to.mainDialog.isVisible());
    assertEquals("Performance", to.mainDialog.getMenuBar().getMenu(2).getLabel());
    assertEquals(Arrays.asList("Cold Rooms", "All Devices"),
                 Arrays.asList(to.classesList.getItem(0), to.classesList.getItem(1)));
    assertEquals(3, to.devClasses[1].dispNr);
    assertTrue(to.has_changed);
  }

  @Test
  public void createClassWarnsOnAnEmptyName() throws Exception {
    start(true);
    Host.later(() -> menu("Create Class"));
    Dialog w = classDefinition("Cold Room");
    // A Cold Room type lists two devices, so two selection boxes are built.
    assertEquals(2, to.totalIndexes);
    assertEquals("002 Room B", to.windowCBS[1].getLabel());
    to.windowName.setText("");
    Host.later(() -> Host.press(w, "Create"));
    Dialog warn = (Dialog) Host.window("Warning");
    assertTrue(Host.labels(warn).contains("Invalid Class Name Inserted, Please Correct!"));
    Host.press(warn, "Continue");
    to.windowName.setText("Room B only");
    to.windowCBS[1].setState(true);
    // -1 sets the minimum, and an empty maximum sets MAX_RANGE_MARKER. The sampling is read in
    // minutes, 1.5 × 60 = 90 s, and the average count scales it, 4 × 90 = 360.
    to.class_minval.setText("-1");
    to.class_maxval.setText("");
    to.class_campionamento.setText("1.5");
    to.class_medie.setText("4");
    Host.press(w, "Create");
    assertFalse(w.isVisible());
    assertEquals("Room B only", to.classesList.getItem(2));
    TOnOff.DispClass c = to.devClasses[2];
    assertEquals(1, c.dispNr);
    assertEquals(1, c.dispositivi[0]);
    assertEquals(-1f, c.min_val, 0);
    assertEquals(TOnOff.MAX_RANGE_MARKER, c.max_val, 0);
    assertEquals(90, c.campionamento);
    assertEquals(360, c.medie);
    // a sampling below one second is taken as one minute
    Host.later(() -> menu("Create Class"));
    Dialog w2 = classDefinition("Cold Room");
    to.windowName.setText("Zero");
    // A sampling of 0 is stored as 60 s, which the sam1 field shows again as 1.0 minutes.
    to.class_campionamento.setText("0");
    Host.press(w2, "Create");
    assertEquals(60, to.devClasses[3].campionamento);
    choose(to.classesList, "Zero");
    assertEquals("1.0", to.sam1.getText());
  }

  @Test
  public void showAndEditWithNoClassDoNothing() throws Exception {
    // An empty onoff.txt loads no classes, so Show and Edit have nothing to act on and their
    // dialogs stay open.
    data("onoff.txt");
    start(false);
    Host.later(() -> menu("View Class"));
    Dialog w = (Dialog) Host.window("View Class");
    Host.press(w, "Show");
    assertTrue(w.isVisible());
    assertEquals(0, to.mainDialog.getComponentCount());
    Host.press(w, "Cancel");
    Host.later(() -> menu("Edit Class"));
    Dialog sel = (Dialog) Host.window("Edit Class");
    Host.press(sel, "Edit");
    assertTrue(sel.isVisible());
    Host.press(sel, "Cancel");
  }

  @Test
  public void editClassKeepsItsPlace() throws Exception {
    start(true);
    Host.later(() -> menu("Edit Class"));
    Dialog sel = (Dialog) Host.window("Edit Class");
    to.classesList2.select(0);
    Host.later(() -> Host.press(sel, "Edit"));
    Dialog w = (Dialog) Host.window("Class Definition");
    assertEquals(3, to.totalIndexes);
    // The edited class held devices 0 and 1, so only their boxes start ticked.
    assertTrue(to.windowCBS[0].getState() && to.windowCBS[1].getState() && !to.windowCBS[2].getState());
    assertEquals("Cold Rooms", to.windowName.getText());
    to.windowName.setText("Rooms and Cabinet");
    to.windowCBS[2].setState(true);
    Host.press(w, "Apply Changes");
    assertEquals("Rooms and Cabinet", to.classesList.getItem(0));
    assertEquals("Rooms and Cabinet", to.classesList2.getItem(0));
    assertEquals(3, to.devClasses[0].dispNr);
    // The sampling is kept when only the name and devices change.
    assertEquals(60, to.devClasses[0].campionamento);
  }

  @Test
  public void deleteClassAfterConfirmation() throws Exception {
    start(true);
    Host.later(() -> menu("Delete Class"));
    Dialog sel = (Dialog) Host.window("Delete Class");
    to.classesList2.select(0);
    Host.later(() -> Host.press(sel, "Delete"));
    Dialog confirm = (Dialog) Host.window("Delete Confirmation");
    assertEquals("Delete Class Cold Rooms?", to.dellabel.getText());
    Host.press(confirm, "Yes");
    assertEquals(1, to.classesList.getItemCount());
    // Deleting class 0 empties slot 0 rather than shifting the other classes down.
    assertNull(to.devClasses[0]);
    // the list position of the class left is not its slot
    assertEquals(1, to.getClassNR(0));
  }

  @Test
  public void viewClassShowsFiguresBarsLegendAlarmsAndCleans() throws Exception {
    start(true);
    view("All Devices");
    assertEquals("Period:   01/12/2026 01:02  - 01/12/2026 13:00 ", to.timeLabel.getText());
    assertEquals("2.0", to.sp_status[0].getText());
    assertTrue(to.labels_status[0].getText().endsWith("%"));
    assertEquals("1", to.alarm_status[0].getText());
    assertEquals(Color.RED, to.label_nome[1].getBackground());
    assertTrue(to.cpans[0].max_points > 1);
    // no probe: skipped, no figures
    assertTrue(to.cpans[2].skipThis);
    assertEquals("-----", to.an_status[2].getText());
    assertTrue(Host.labels(to.cpans[2]).contains("- No Data -"));
    // Calls the listener directly; entering the legend label opens the legend frame.
    to.mouseEntered(new MouseEvent(to.legLab1, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
    assertTrue(to.legendaFrame.isVisible());
    Label name = to.label_nome[0];
    // A click on a device name opens a modal alarm list, so it is dispatched from another thread.
    Host.later(() -> name.dispatchEvent(new MouseEvent(name, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false)));
    Dialog alarms = (Dialog) Host.window("Alarms for 001 Room A");
    assertTrue(Host.labels(alarms).contains("High Temp"));
    assertTrue(Host.labels(alarms).contains("01/12/2026 07:00 "));
    Host.press(alarms, "Close");
    // Cleaning removes every component and disables the shot control again.
    Host.press(to.mainDialog, "Clean Display");
    assertFalse(to.shot.isEnabled());
    assertEquals(0, to.mainDialog.getComponentCount());
  }

  @Test
  public void aRangeWithoutAUnitAndADeviceWithoutRows() throws Exception {
    data("onoff.txt", "CLASS|0|Cab|2|0|0|2|0", "MAXCLASS|5.0", "MINCLASS|0.0", "OTHERCLASS|60|240|5.0");
    start(false);
    view("Cab");
    // Without a unit, the range label holds only the two limits.
    assertTrue(Host.labels(to.main_pann2).contains("0.0 ... 5.0  "));
    assertTrue(Host.labels(to.cpans[1]).contains("- No Data -"));
  }

  @Test
  public void aYearThatIsNoNumberRestoresTheCursor() throws Exception {
    start(true);
    Host.later(() -> menu("View Class"));
    Dialog w = (Dialog) Host.window("View Class");
    to.choicePrincipali.setState(true);
    // An empty year field; the check waits for every CalcThread to end before looking at the
    // cursor.
    type(to.from_c, "");
    Host.press(w, "Show");
    Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof CalcThread));
    assertEquals(Cursor.DEFAULT_CURSOR, to.mainDialog.getCursor().getType());
  }

  @Test
  public void datedQueryValidatesItsFields() throws Exception {
    start(true);
    Host.later(() -> menu("View Class"));
    Dialog w = (Dialog) Host.window("View Class");
    to.choicePrincipali.setState(true);
    // setState fires no event, so the listener is called directly to switch to dated fields.
    to.itemStateChanged(new ItemEvent(to.choicePrincipali, ItemEvent.ITEM_STATE_CHANGED, to.choicePrincipali, 1));
    type(to.from_a, "45");
    type(to.from_b, "13");
    type(to.from_e, "5x");
    // Day 45, month 13 and minute 5x are each cleared, which leaves all three fields empty.
    assertEquals("", to.from_a.getText() + to.from_b.getText() + to.from_e.getText());
    type(to.from_a, "01");
    type(to.from_b, "12");
    type(to.from_c, "26");
    type(to.from_d, "06");
    type(to.from_e, "00");
    type(to.to_a, "01");
    type(to.to_b, "12");
    type(to.to_c, "26");
    type(to.to_d, "07");
    type(to.to_e, "00");
    Host.press(w, "Show");
    Host.waitFor(() -> to.shot.isEnabled());
    assertEquals("Period:   01/12/2026 07:02  - 01/12/2026 08:00 ", to.timeLabel.getText());
  }

  @Test
  public void dataScreenshotWritesAJpeg() throws Exception {
    start(true);
    view("Cold Rooms");
    File f = save("Data Screenshot", "shot");
    Host.waitFor(() -> new File(tmp, "shot.jpg").length() > 0);
    // Width must match the panel to within half its width.
    assertEquals(to.pann.getWidth(), ImageIO.read(new File(tmp, "shot.jpg")).getWidth(), to.pann.getWidth() / 2);
  }

  @Test
  public void exportToTextFileWritesTheTable() throws Exception {
    start(true);
    view("Cold Rooms");
    File f = save("Export to Text File", "table.txt");
    Host.waitFor(() -> f.length() > 0);
    String text = new String(Files.readAllBytes(f.toPath()));
    assertTrue(text.startsWith("Plant 1\t\tClass: Cold Rooms\t\tProbe: Pb1\nPeriod: \t\t01/12/2026 01:02 "));
    assertTrue(text.contains("\n\nDevice Name\tSP\tAVG\tMin\tMax\tTDef\t%Cool\n001 Room A\t2.0\t"));
  }

  @Test
  public void saveAndExitStoresTheClassesAndClosesTheWindow() throws Exception {
    start(true);
    // Called on the test thread, since a successful save opens no dialog; the applet then asks the
    // host to show closew.html.
    menu("Save and Exit");
    assertFalse(to.mainDialog.isVisible());
    assertEquals("http://localhost/closew.html", host.shown.toString());
    assertEquals(String.join("\n", "", "CLASSMAP|1|2|3|", "CLASSMAPNAMES|Room A|Room B|Cabinet C|",
        "CLASS|0|Cold Rooms|2|0|0|0|1", "MAXCLASS|5.0", "MINCLASS|0.0", "OTHERCLASS|60|240|5.0",
        "CLASS|1|All Devices|3|0|0|0|1|2", "MAXCLASS|5.0", "MINCLASS|0.0", "OTHERCLASS|120|480|5.0", ""),
        new String(Files.readAllBytes(new File(tmp, "onoff.txt").toPath())));
  }

  @Test
  public void aFailedSaveKeepsTheWindowOpen() throws Exception {
    start(true);
    // saves is now a regular file, so tempi_save.cgi cannot create a file under it. PlantServer's
    // serve thread then catches the error and closes the socket without a reply, so the save
    // fails.
    PlantServer.saves = new File(tmp, "blocked");
    PlantServer.saves.createNewFile();
    Host.later(() -> menu("Save and Exit"));
    Dialog warn = (Dialog) Host.window("Warning");
    assertTrue(Host.labels(warn).contains("Save Error, Classes Not Saved!"));
    Host.press(warn, "Continue");
    assertTrue(to.mainDialog.isVisible());
    assertNull(host.shown);
  }

  @Test
  public void aFailedLoadIsNotSavedOverTheStoredClasses() throws Exception {
    // MAXCLASS|x cannot be read as a number, so after Save and Exit the stored file must still
    // hold these two lines unchanged.
    data("onoff.txt", "CLASS|0|Test|1|0|0|0", "MAXCLASS|x");
    start(false);
    menu("Save and Exit");
    assertEquals("CLASS|0|Test|1|0|0|0\nMAXCLASS|x\n", new String(Files.readAllBytes(new File(tmp, "onoff.txt").toPath())));
  }

  @Test
  public void loadAllRemapsSavedPositionsByUidAndName() throws Exception {
    // Saved positions 0 and 1 belong to the second and first current devices by uid and name, so
    // the class's entries swap. Every device is found, so nothing counts as changed.
    data("onoff.txt", "CLASSMAP|2|1|3|", "CLASSMAPNAMES|Room B|Room A|Cabinet C|",
         "CLASS|0|Swapped|2|0|0|0|1", "MAXCLASS|5.0", "MINCLASS|0.0", "OTHERCLASS|60|240|5.0");
    start(false);
    assertEquals(1, to.devClasses[0].dispositivi[0]);
    assertEquals(0, to.devClasses[0].dispositivi[1]);
    assertFalse(to.has_changed);
  }

  @Test
  public void calcThreadFiguresAlarmsAndBar() throws Exception {
    long t = 1796083200;
    data("onoff.txt", "CLASS|0|Test|1|0|0|0", "MAXCLASS|5.0", "MINCLASS|0.0", "OTHERCLASS|60|120|5.0");
    // Rows are time/org/value/setpoint/flags in seconds; the row at t + 720 has org 1.
    data("stat-101.txt", t + "/0/3.0/2.0/0001", (t + 60) + "/0/3.0/2.0/0001", (t + 120) + "/0/4.0/2.0/0000",
         (t + 180) + "/0/9.0/2.0/0010", (t + 240) + "/0/7.0/2.0/0000", (t + 600) + "/0/6.0/2.0/1000",
         (t + 660) + "/0/1.0/2.0/0000", (t + 720) + "/1/-9.0/2.0/0000", (t + 780) + "/0/2.0/2.0/0001");
    start(false);
    assertTrue(to.has_changed);
    view("Test");
    // time-weighted, code <10 and org 0 rows only; the maximum skips 5 min after the defrost
    assertEquals("18.1%", to.labels_status[0].getText());
    assertEquals("4.8", to.an_status[0].getText());
    assertEquals("1.0", to.an_status_min[0].getText());
    assertEquals("6.0", to.an_status_max[0].getText());
    assertEquals(t + 600, to.an_status_max_time[0]);
    assertEquals("7.0", to.an_status_max_user[0].getText());
    assertEquals("2.0", to.sp_status[0].getText());
    assertEquals("1", to.alarm_status[0].getText());
    // Row times are in seconds, while createMyDate takes milliseconds, hence the factor 1000.
    assertEquals(to.createMyDate(1000 * (t + 600)) + "|High Temp|" + to.createMyDate(1000 * (t + 660)),
                 to.alarms_list[0].getItem(0));
    // display points over windows of 120 s
    TOnOff.ColorBar bar = to.cpans[0];
    assertEquals(6.5f, bar.full_vals[0], 1e-4);
    assertEquals(2580f / 420, bar.full_vals[1], 1e-4);
    assertEquals(-4f, bar.full_vals[2], 1e-4);
    assertTrue(bar.full_stato_1[0] && bar.full_stato_3[1]);
    // segments: defrost from the left edge, high alarm from the middle, to the right edge
    int w = bar.getWidth();
    assertEquals(2, bar.max_points);
    assertEquals(3, bar.types[0]);
    assertEquals(4, bar.types[1]);
    assertEquals(0, bar.points[0]);
    // For a width of 101, the middle point is 101 - 50 = 51.
    assertEquals(w - w / 2, bar.points[1]);
    assertEquals(w, bar.points[2]);
  }

  @Test
  public void createMyDateIsDayFirstInMet() throws Exception {
    start(true);
    // The instant 1141542420000 ms falls on 5 March 2006 at 07:07 UTC and is expected as 08:07,
    // one hour ahead, day first, with a trailing space.
    assertEquals("05/03/2006 08:07 ", to.createMyDate(1141542420000L));
  }
}

/*
 * Runs the applet through Host with the rt.jnlp parameters and the data files PlantServer reads,
 * and checks labels, images, colours and thread counts after its polls. Each test may override
 * parameters as name/value pairs; a null value removes one. tearDown stops the applet, waits until
 * every UpdateThread has ended, closes all windows and points PlantServer back at stubs/data. That
 * reset matters because the data directory is static and one test swaps it. Dialogs that block
 * when opened are opened from Host.later and then looked up by title.
 */
import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

public class RTTest {
  /**
   * Thirty-two characters; Z.substring(n) plus n other characters keeps a field at that width with
   * only its last digits changed.
   */
  static final String Z = "00000000000000000000000000000000";
  RT rt;

  RT start(String... params) throws Exception {
    // Assigned before the Host is built, so tearDown can still stop the applet if construction or
    // start fails.
    rt = new RT();
    new Host(rt, "rt.jnlp", params).start();
    return rt;
  }

  @After
  public void tearDown() {
    if (rt != null) rt.stop();
    // Without this wait, the single-thread count checked by the next test could include this
    // test's poll thread.
    Host.waitFor(() -> threads(UpdateThread.class) == 0);
    Host.closeAll();
    PlantServer.data = new File("stubs/data");
  }

  /**
   * Counts live threads of that class across the whole JVM, not just those started by this test.
   */
  static long threads(Class<?> type) {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> type.isInstance(t) && t.isAlive()).count();
  }

  // a click on a Sel. box
  void select(int dev, boolean on) {
    Checkbox cb = rt.disp[dev].cb;
    // Checkbox.setState fires no ItemEvent, so the event is dispatched by hand to reach the
    // listeners.
    cb.setState(on);
    cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb, on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
  }

  void click(Label l) {
    // One click at (5, 5) with no modifiers, handled on the calling thread.
    l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
  }

  /**
   * The toolbar only appears once a device is selected, so callers select first. Commands opens a
   * modal dialog, hence the press runs on another thread.
   */
  Dialog openCommands() {
    Dialog tb = (Dialog) Host.window("Run Time Toolbar");
    Host.later(() -> Host.press(tb, "Commands"));
    return (Dialog) Host.window("Available Commands...");
  }

  @Test
  public void startLaysOutEveryDeviceAndStartsThePoll() throws Exception {
    start();
    assertEquals(5, rt.dnr);
    // %-20s pads the name to 20 characters, matching the fixed-width label text.
    assertTrue(Host.labels(rt).contains(String.format("001 %-20s", "Cold Room 1")));
    assertTrue(Host.labels(rt).contains(String.format("Typ: %-20s", "Freezer Ctrl")));
    assertEquals("Pb1 - - -C", rt.disp[4].analogiche_value[0].getText());
    assertEquals(16, rt.disp[0].digitali_output[1].getWidth(null));
    assertEquals(2, rt.disp[0].ds_nr / 2);
    // Exactly one poll thread; this count relies on tearDown having waited for earlier tests'
    // threads.
    assertEquals(1, threads(UpdateThread.class));
  }

  @Test
  public void startsWithoutAGreyIcon() throws Exception {
    start("GRAYICON", null);
    RT.Dispositivo nl = rt.disp[3];
    Host.waitFor(() -> nl.digitali_input[0].getForeground() == rt.color_dioff_nl);
    assertSame(nl.digitali_stati[0], nl.digitali_stati_value[0].getImage());
  }

  @Test
  public void aNoLinkDeviceWithoutStatusIconsStopsNoOtherDevice() throws Exception {
    // Removes DIG-VALS-S-2 and sets UIDDISP-2 and UIDDISP-3; the wait and assertion then look only
    // at devices 3 and 2.
    start("DIG-VALS-S-2", null, "UIDDISP-2", "14", "UIDDISP-3", "13");
    Host.waitFor(() -> rt.disp[3].analogiche_value[0].getText().equals("Pb1 - - - C"));
    assertEquals(rt.color_dioff_nl, rt.disp[2].digitali_input[0].getForeground());
  }

  @Test
  public void eachPollShowsValuesIconsInputsOffAndNoLink() throws Exception {
    start();
    // The no-link colour on device 3 appears only after a poll's reply has been applied, so the
    // assertions below see polled values.
    Host.waitFor(() -> rt.disp[3].digitali_input[0].getForeground() == rt.color_dioff_nl);
    RT.Dispositivo d = rt.disp[0];
    assertEquals("Pb1    3.2 C", d.analogiche_value[0].getText());
    assertSame(d.digitali_stati[1], d.digitali_stati_value[0].getImage());
    assertSame(d.digitali_output[1], d.digitali_output_value[0].getImage());
    assertEquals(Color.blue, d.digitali_input[0].getForeground());
    assertEquals(rt.color_dioff, d.digitali_input[1].getForeground());
    // defrost status, bit 4
    assertSame(rt.disp[1].digitali_stati[3], rt.disp[1].digitali_stati_value[1].getImage());
    // off
    assertEquals("Pb1 - - - C", rt.disp[2].analogiche_value[0].getText());
    // no link: grey first icon
    RT.Dispositivo nl = rt.disp[3];
    assertEquals("Pb1 - - - C", nl.analogiche_value[0].getText());
    assertNotSame(nl.digitali_stati[0], nl.digitali_stati_value[0].getImage());
    assertNotSame(nl.digitali_stati[1], nl.digitali_stati_value[0].getImage());
  }

  @Test
  public void aClickOnADeviceInAlarmOpensItsAlarmList() throws Exception {
    start();
    RT.Dispositivo d = rt.disp[0];
    // Alarm state 1 comes from a poll; the click should move it to 2 and open the list.
    Host.waitFor(() -> d.alarmState == 1);
    click(d.alarm_label);
    assertEquals(2, d.alarmState);
    assertEquals(Color.red, d.alarm_label.getBackground());
    Dialog list = (Dialog) Host.window("Device Alarm List");
    assertTrue(Host.labels(list).contains("High Temperature"));
    assertTrue(Host.labels(list).contains("01/12/26 06:12"));
    Host.press(list, "Close");
    assertFalse(list.isVisible());
  }

  @Test
  public void selectionShowsTheToolbarSelectAllDeselectAll() throws Exception {
    start();
    select(1, true);
    Dialog tb = (Dialog) Host.window("Run Time Toolbar");
    // Both buttons are pressed on the test thread, because neither opens a modal dialog.
    Host.press(tb, "Select All");
    for (int i = 0; i < rt.dnr; i++) assertTrue(rt.disp[i].cb.getState());
    Host.press(tb, "Deselect All");
    for (int i = 0; i < rt.dnr; i++) assertFalse(rt.disp[i].cb.getState());
    assertFalse(tb.isVisible());
  }

  @Test
  public void sendsACommandToTheSelectedDevices() throws Exception {
    start();
    select(0, true);
    select(1, true);
    Dialog cmd = openCommands();
    // Ticks the first command; Send then opens the modal Warning, so the press runs on another
    // thread.
    rt.cboxes[0].setState(true);
    Host.later(() -> Host.press(cmd, "Send"));
    Dialog warn = (Dialog) Host.window("Warning");
    assertTrue(Host.labels(warn).contains("There are 2 devices selected, continue?"));
    Host.press(warn, "Ok");
    Host.waitFor(() -> rt.cmdWindowLabel.getText().equals("Commands succesfully sent!"));
    // PlantServer's devcmd.cgi splits CMD_0 on '|' and answers one digit per field from index 3
    // on, here for addresses 1 and 2.
    assertEquals("/cgi-bin/devcmd.cgi?CMD_0=DEF|1|0|1|2", rt.pass_url);
    Host.press(cmd, "Exit");
    assertFalse(cmd.isVisible());
  }

  @Test
  public void runtimeLinesAreReadByBitTokenCountAndStop() throws Exception {
    File dir = Files.createTempDirectory("rt").toFile();
    // PlantServer keeps only lines with exactly three space-separated fields. The reply part is
    // split on '|', so the first two lines have seven tokens, while the lines with uid 13 and 15
    // have five.
    Files.write(new File(dir, "runtime.txt").toPath(), String.join("\n",
        "11 1 1.0|2.0|3.0|" + Z.substring(2) + "11|" + Z.substring(1) + "2|" + Z.substring(1) + "2|" + Z,
        "12 2 1.0|2.0|3.0|" + Z.substring(2) + "10|" + Z.substring(1) + "3|" + Z.substring(1) + "3|" + Z,
        "13 3 1.0|" + Z + "|" + Z + "|" + Z + "|" + Z,
        "14 4 ERROR",
        "15 5 7.0|" + Z.substring(1) + "1|" + Z + "|" + Z + "|" + Z).getBytes());
    // Static, so every later request reads this directory until tearDown restores stubs/data.
    PlantServer.data = dir;
    start();
    RT.Dispositivo on = rt.disp[0], off = rt.disp[1];
    // Device 1's off text shows the file has been read by a poll.
    Host.waitFor(() -> off.analogiche_value[0].getText().equals("Pb1 - - - C"));
    // bit 4 is digit 30 mask 1, bit 1 digit 31 mask 2
    assertEquals("Pb1    1.0 C", on.analogiche_value[0].getText());
    assertSame(on.digitali_stati[3], on.digitali_stati_value[1].getImage());
    assertEquals(rt.color_dioff, on.digitali_input[0].getForeground());
    assertEquals(Color.blue, on.digitali_input[1].getForeground());
    assertSame(on.digitali_output[0], on.digitali_output_value[0].getImage());
    assertSame(on.digitali_output[3], on.digitali_output_value[1].getImage());
    // status bit 0 clear: off, whatever the other bits say
    assertSame(off.digitali_stati[2], off.digitali_stati_value[1].getImage());
    assertEquals(rt.color_dioff, off.digitali_input[1].getForeground());
    assertSame(off.digitali_output[2], off.digitali_output_value[1].getImage());
    // a line of the wrong token count is skipped, ERROR stops the reading
    assertEquals("Pb1 - - -C", rt.disp[2].analogiche_value[0].getText());
    assertEquals("Pb1 - - -C", rt.disp[4].analogiche_value[0].getText());
  }

  @Test
  public void alarmStatesNewAcknowledgedClearedAndRepeated() throws Exception {
    start();
    // Ending the poll and waiting for its thread keeps later polls from overwriting the alarm
    // states set by hand below.
    rt.running = false;
    Host.waitFor(() -> threads(UpdateThread.class) == 0);
    RT.Dispositivo d = rt.disp[2];
    // no alarm: a click opens nothing
    click(d.alarm_label);
    assertFalse(Host.showing("Device Alarm List"));
    d.setAlarm(1, "A1");
    assertEquals(1, d.alarmState);
    // devices 0 and 3 blink too, from the first poll
    long others = threads(AlarmBlinkThread.class) - 1;
    Host.waitFor(() -> d.alarm_label.getBackground().equals(Color.red));
    // Red, then the normal blue, shows the label is blinking, not just recoloured.
    Host.waitFor(() -> d.alarm_label.getBackground().equals(rt.blu_dixell));
    click(d.alarm_label);
    assertEquals(2, d.alarmState);
    Host.window("Device Alarm List");
    // Acknowledging the alarm ends d's blink thread, so the count falls back to the others.
    Host.waitFor(() -> threads(AlarmBlinkThread.class) == others);
    // the same alarm again: no second blink
    d.setAlarm(1, "A1");
    assertEquals(2, d.alarmState);
    assertEquals(others, threads(AlarmBlinkThread.class));
    // Code 0 clears the alarm, and the label returns to blue at once.
    d.setAlarm(0, Z);
    assertEquals(0, d.alarmState);
    assertEquals(rt.blu_dixell, d.alarm_label.getBackground());
    d.setAlarm(1, "A1");
    assertEquals(1, d.alarmState);
  }

  @Test
  public void commandListKeepsCommonCommandsAndErrorsShowPerDevice() throws Exception {
    start();
    select(3, true);
    select(4, true);
    Dialog cmd = openCommands();
    assertTrue(Host.labels(cmd).contains("No Commands Available!"));
    // The first Button in the dialog is Send, so it is disabled when no command is available.
    assertFalse(Host.all(cmd, java.awt.Button.class).get(0).isEnabled());
    Host.press(cmd, "Exit");
    select(3, false);
    select(4, false);
    select(0, true);
    cmd = openCommands();
    // Four commands for device 0 alone, one once device 4 is added, which shows the list keeps
    // only the commands both devices share.
    assertEquals(4, rt.total_cmd);
    assertEquals("Light On", rt.cboxes[3].getLabel());
    // Send with no command chosen sends nothing
    Host.press(cmd, "Send");
    // With nothing ticked, the path has no query, so no command goes out and the status label
    // stays empty.
    assertEquals("/cgi-bin/devcmd.cgi", rt.pass_url);
    assertEquals("", rt.cmdWindowLabel.getText());
    Host.press(cmd, "Exit");
    select(4, true);
    Dialog cmd2 = openCommands();
    assertEquals(1, rt.total_cmd);
    rt.cboxes[0].setState(true);
    Host.later(() -> Host.press(cmd2, "Send"));
    Host.press(Host.window("Warning"), "Ok");
    Dialog err = (Dialog) Host.window("Commands Error");
    // The reply holds one digit per address; a 0 for any address ends the send with errors and
    // opens the per-device error list.
    assertEquals("/cgi-bin/devcmd.cgi?CMD_0=DEF|1|0|1|5", rt.pass_url);
    assertEquals("Commands sent with errors!", rt.cmdWindowLabel.getText());
    assertEquals("Spare", Host.labels(err).get(0));
    assertEquals("Start Defrost", Host.labels(err).get(1));
    assertEquals("UNR", Host.labels(err).get(2));
  }

  @Test
  public void rtpermZeroDisablesSelectionAndCommands() throws Exception {
    start("RTPERM", "0");
    assertFalse(rt.disp[0].cb.isEnabled());
    // Calls the listener directly with the Cmd command; no command window is created.
    rt.actionPerformed(new ActionEvent(rt, ActionEvent.ACTION_PERFORMED, "Cmd"));
    assertNull(rt.cmdWindow);
  }

  @Test
  public void stopEndsThePoll() throws Exception {
    start();
    assertEquals(1, threads(UpdateThread.class));
    rt.stop();
    assertFalse(rt.running);
  }
}

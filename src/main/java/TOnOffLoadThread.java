/*
 * Fetches statistics for each device of the selected class from a stat-lite CGI on the applet's
 * host and fills the owner's panels and labels with the results. Each response line is split on
 * '/' into a timestamp, an origin value, an optional reading and setpoint, and alarm flags with a
 * two-digit state code. These go into parallel arrays. Alarm flag changes become entries in the
 * device's alarm list. The rows are then reduced to a time-weighted chart series and to summary
 * figures: status percentage, mean, min, max and setpoint. While a device is being read,
 * owner.loading is true, which stops TOnOffBlinkThread from repainting. Setting owner.stopCalc
 * ends the run between devices, or mid-stream for the current device.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.JLabel;

class TOnOffLoadThread extends Thread {
    private final TOnOff owner;

    TOnOffLoadThread(TOnOff owner) { this.owner = owner; }

    /**
     * The query fragment built below is appended to the URL for every device.
     */
    public void run() {
        String param = "";
        owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        owner.mainJDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        int clas = owner.getClassNR(owner.classesList.getSelectedIndex());
        // Type 1 requests use DB=6, and the date-range branch below switches this to 7. The
        // defaults of 30 samples and a 40-second window stay in place when the text fields don't
        // parse. For example, a sample field of "0.5" gives 30, and an average field of "4" then
        // gives min_gat 120.
        int db = 6;
        int sp;
        int pb;
        int min_gat = 40;
        int campioni = 30;

        if (owner.choicePrincipali.isSelected()) {
            try {
                campioni = (int) (60 * Float.parseFloat(owner.sam2.getText()));
            } catch (Exception e) {
            }
            try {
                // This multiplies whatever campioni holds, so if the sample field failed to parse,
                // the default of 30 is used here.
                min_gat = campioni * Integer.parseInt(owner.avg2.getText());
            } catch (Exception e) {
            }
            // The year fields hold two digits, so 2000 is added; for example, 24 becomes 2024. A
            // year that is not a number ends the run, with the cursors restored.
            try {
                param = "&TYPE=2" +
                        "&FA=" + owner.from_a.getText() + "&FB=" + owner.from_b.getText() + "&FC=" + (Integer.parseInt(owner.from_c.getText()) + 2000) + "&FD=" + owner.from_d.getText() + "&FE=" + owner.from_e.getText() +
                        "&TA=" + owner.to_a.getText() + "&TB=" + owner.to_b.getText() + "&TC=" + (Integer.parseInt(owner.to_c.getText()) + 2000) + "&TD=" + owner.to_d.getText() + "&TE=" + owner.to_e.getText() +
                        "&CAMP=" + campioni;
            } catch (Exception e) {
                owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                owner.mainJDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            // Only a date range that parses reaches this point.
            db = 7;
        } else {
            try {
                campioni = (int) (60 * Float.parseFloat(owner.sam1.getText()));
            } catch (Exception e) {
            }
            try {
                min_gat = campioni * Integer.parseInt(owner.avg1.getText());
            } catch (Exception e) {
            }
            // With no date range, the request asks for type 1 with a fixed HTO of 500.
            param = "&TYPE=1" +
                    "&HTO=500" +
                    "&CAMP=" + campioni;
        }
        // The arrays are allocated once and reused for every device. Only slots below that
        // device's row count dati are read afterwards.
        Date timeval = new Date();
        float stat[] = new float[TOnOff.MAX_DATI];
        long tim[] = new long[TOnOff.MAX_DATI];
        int stato[] = new int[TOnOff.MAX_DATI];
        boolean stato3[] = new boolean[TOnOff.MAX_DATI];
        long org[] = new long[TOnOff.MAX_DATI];

        // The stopCalc check is made before each device, so a stop set between devices skips the
        // rest of the class.
        for (int i = 0; i < owner.devClasses[clas].dispNr && owner.stopCalc == false; i++) {
            Rectangle clari = owner.cpans[i].getBounds();
            // The wait label is 250 pixels wide, centred horizontally in the device's panel, and
            // spans its full height.
            owner.waitlabel.setBounds(clari.width / 2 - 125, 0, 250, clari.height);
            owner.waitlabel.setText(owner.langStrings[51]);
            owner.cpans[i].add(owner.waitlabel);

            clari = owner.waitlabel.getBounds();
            try {
                sp = owner.devData[owner.devClasses[clas].dispositivi[i]].sp_idx[owner.devClasses[clas].sp_sel];
                pb = owner.devData[owner.devClasses[clas].dispositivi[i]].labels_idx[owner.devClasses[clas].pb_sel];
                // A skipped panel sends -1 for both SP and PB. Its rows are parsed without the
                // reading and setpoint fields.
                if (owner.cpans[i].skipThis) {
                    sp = -1;
                    pb = -1;
                }
                if (db == 7) {
                    GregorianCalendar c = new GregorianCalendar();
                    GregorianCalendar c2 = new GregorianCalendar();
                    // Calendar months are zero-based, hence the -1. A date field that fails to
                    // parse here throws and sends this device to the catch at the end.
                    c.set(Integer.parseInt(owner.from_c.getText()) + 2000, Integer.parseInt(owner.from_b.getText()) - 1, Integer.parseInt(owner.from_a.getText()),
                            Integer.parseInt(owner.from_d.getText()), Integer.parseInt(owner.from_e.getText()), 0);
                    c2.set(Integer.parseInt(owner.to_c.getText()) + 2000, Integer.parseInt(owner.to_b.getText()) - 1, Integer.parseInt(owner.to_a.getText()),
                            Integer.parseInt(owner.to_d.getText()), Integer.parseInt(owner.to_e.getText()), 0);
                    // This diagnostic line goes to standard error and only reflects the request.
                    // It does not affect the fetch.
                    System.err.println("xjstat " + db + "1 2 " + owner.devData[owner.devClasses[clas].dispositivi[i]].realuid +
                            " " + (c.getTimeInMillis() / 1000) +
                            " " + (c2.getTimeInMillis() / 1000) +
                            " " + campioni +
                            " " + pb + "/" + sp + " - " +
                            owner.devData[owner.devClasses[clas].dispositivi[i]].alarms + " 35/0 - 50000 1");
                }
                // This stays true until the run ends, a stop is seen, or an exception occurs, so
                // the blink thread holds off repainting meanwhile.
                owner.loading = true;
                URL aurl = new URL
                        ("http://" + owner.getCodeBase().getHost() + "/cgi-bin/stat-lite?DB=" + db +
                                "&UID=" + owner.devData[owner.devClasses[clas].dispositivi[i]].realuid +
                                "&SP=" + sp +
                                "&PB=" + pb +
                                "&ALMS=" + owner.devData[owner.devClasses[clas].dispositivi[i]].alarms +
                                param);
                URLConnection urlc = aurl.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
                String inputLine;
                int dati = 0;
                // This ends up holding the setpoint from the last row that had one, and that value
                // is shown as the device's setpoint.
                float last_sp = 0;
                int op_old = 0, op = 0;
                int nAlarms = 0;
                // The previous flags start as all '0' characters, so any flag set in the first row
                // counts as newly raised.
                String old_ala = "00000000000000000000000000000000000000000000000000";
                // The wait label is toggled between its text and empty at most once every 850 ms
                // of reading, so it flashes while rows arrive.
                long msec, old_msec = (new Date()).getTime();
                boolean watfl = true;

                while ((inputLine = in.readLine()) != null) {
                    op = 0;
                    String ala = "";
                    StringTokenizer st = new StringTokenizer(inputLine, "/");

                    timeval = new Date();
                    msec = timeval.getTime();
                    if (msec - old_msec > 850) {
                        old_msec = msec;
                        if (watfl) {
                            owner.waitlabel.setText("");
                        } else {
                            owner.waitlabel.setText(owner.langStrings[51]);
                        }
                        watfl = !watfl;
                    }

                    try {
                        // A token that fails to parse is logged and leaves that slot as it was.
                        // The row is still counted.
                        tim[dati] = Long.parseLong(st.nextToken());
                    } catch (Exception e) {
                        System.err.println(e);
                    }
                    try {
                        org[dati] = Long.parseLong(st.nextToken());
                    } catch (Exception e) {
                        System.err.println(e);
                    }
                    // For skipped panels only the time, origin and flag tokens are read. stat and
                    // last_sp are left untouched.
                    if (owner.cpans[i].skipThis == false) {
                        try {
                            float t;
                            t = Float.parseFloat(st.nextToken());
                            stat[dati] = t;
                        } catch (Exception e) {
                            System.err.println(e);
                        }

                        try {
                            last_sp = Float.parseFloat(st.nextToken());
                        } catch (Exception e) {
                            System.err.println(e);
                        }
                    }
                    try {
                        // alarm flags followed by a two-digit state code
                        ala = st.nextToken();
                        // For example, the token "010011" gives state 11 and the flags "0100".
                        // Those flags contain a '1', so stato3 is true.
                        stato[dati] = Integer.parseInt(ala.substring(ala.length() - 2));
                        ala = ala.substring(0, ala.length() - 2);
                        if (ala.indexOf('1') != -1) {
                            stato3[dati] = true;
                        } else {
                            stato3[dati] = false;
                        }
                    } catch (Exception e) {
                        System.err.println(e);
                    }

                    // Alarm bookkeeping runs only when the flag string differs from the previous
                    // row's. op therefore counts the raised flags only on rows that change.
                    if (!ala.equals(old_ala)) {
                        for (int cc = 0; cc < ala.length(); cc++) {
                            if (ala.charAt(cc) == '1') {
                                op++;
                                try {
                                    if (ala.charAt(cc) != old_ala.charAt(cc)) {
                                        // A flag going from '0' to '1' opens an entry of the form
                                        // "start date|label". If old_ala is shorter than the
                                        // index, charAt throws and the flag is ignored.
                                        owner.alarms_list[i].addItem(owner.createMyDate(tim[dati] * 1000) + "|" + owner.devData[owner.devClasses[clas].dispositivi[i]].alarms_labels[cc]);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            if (ala.charAt(cc) == '0') {
                                try {
                                    if (ala.charAt(cc) != old_ala.charAt(cc)) {
                                        // A flag going from '1' to '0' closes the most recent
                                        // entry ending with that label by appending "|end date".
                                        // The entry is replaced in place, and q3 = -1 stops the
                                        // search after the first match.
                                        for (int q3 = owner.alarms_list[i].getItemCount() - 1; q3 >= 0; q3--) {
                                            if (((String) owner.alarms_list[i].getItemAt(q3))
                                                    .endsWith(owner.devData[owner.devClasses[clas].dispositivi[i]].alarms_labels[cc])) {
                                                String s = owner.alarms_list[i].getItemAt(q3) + "|" + owner.createMyDate(tim[dati] * 1000);
                                                owner.alarms_list[i].removeItemAt(q3);
                                                owner.alarms_list[i].insertItemAt(s, q3);
                                                q3 = -1;
                                            }
                                        }

                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        // nAlarms counts the changed rows where more flags are raised than on the
                        // previous changed row. For example, going from 1 raised flag to 2 counts
                        // once, while going from 2 to 1 does not.
                        if (op > op_old) {
                            nAlarms++;
                        }
                        op_old = op;
                    }

                    old_ala = ala;
                    dati++;
                    // A stop during reading closes the stream and returns at once. This skips the
                    // summary, the highlighting of the best and worst status, and the enabling of
                    // the snapshot buttons.
                    if (owner.stopCalc) {
                        owner.loading = false;
                        owner.mainJDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        owner.waitlabel.setText("");
                        in.close();
                        return;
                    }

                }
                in.close();

                // The device name turns red and becomes clickable when any alarm increase was
                // seen.
                if (nAlarms > 0) {
                    owner.label_nome[i].setBackground(Color.RED);
                    owner.label_nome[i].setOpaque(true);
                    owner.label_nome[i].addMouseListener(owner);
                }
                owner.waitlabel.setText(owner.langStrings[52]);
                // Index 0 only serves as the predecessor for the interval tim[white] -
                // tim[white-1]; with fewer than three rows there is no data to show.
                int start = 1;

                // Skipped panels and devices with three rows or fewer get the "no data" branch
                // below.
                if (!owner.cpans[i].skipThis && dati > 2) {
                    float all_field = 0, sum = 0;
                    long off = 0, tot = 0;
                    // The window is widened so the series has roughly no more points than the
                    // screen has pixels. For example, a span of 86400 s on a 1920-pixel screen
                    // gives 45, which replaces a min_gat of 40.
                    int complete_div = (int) ((tim[dati - 1] - tim[start]) / owner.screenSize.width);
                    if (complete_div > min_gat) {
                        min_gat = complete_div;
                    }
                    long appval[] = new long[TOnOff.MAX_DATI_DISPLAY];
                    float appspval[] = new float[TOnOff.MAX_DATI_DISPLAY];
                    boolean appalm[] = new boolean[TOnOff.MAX_DATI_DISPLAY];
                    boolean appalm2[] = new boolean[TOnOff.MAX_DATI_DISPLAY];
                    boolean appalm3[] = new boolean[TOnOff.MAX_DATI_DISPLAY];

                    int d = 0;
                    boolean alt = false, alm2 = false, alm3 = false;

                    // time-weighted average of the samples over intervals of at least min_gat seconds
                    int a1 = start;
                    int t = a1;
                    t++;
                    // Each reading is weighted by the length of the interval that ends at its row,
                    // and all_field holds the running sum of those products.
                    all_field = stat[t] * (tim[t] - tim[a1]);
                    boolean changed = true;

                    while (t < (dati - 1)) {
                        // The state flags collect across the whole window. State 10 or more sets
                        // alt, state 1 or 11 sets alm2, and any raised alarm flag sets alm3.
                        if (stato[t] >= 10) {
                            alt = true;
                        }
                        if (stato[t] == 11 || stato[t] == 1) {
                            alm2 = true;
                        }
                        if (stato3[t] == true) {
                            alm3 = true;
                        }

                        if ((tim[t] - tim[a1]) >= min_gat) {
                            // A finished window emits its midpoint time and its weighted mean. For
                            // example, with tim[a1]=1000, tim[t]=1120 and all_field=600, this
                            // gives the point (1060, 5.0).
                            appval[d] = tim[a1] + (tim[t] - tim[a1]) / 2;
                            appspval[d] = all_field / (tim[t] - tim[a1]);
                            appalm[d] = alt;
                            appalm2[d] = alm2;
                            appalm3[d] = alm3;
                            d++;
                            a1 = t;
                            t++;
                            alt = false;
                            alm2 = false;
                            alm3 = false;
                            // The next window starts at the row that closed this one. Its sum is
                            // seeded with the first interval after that row.
                            all_field = stat[t] * (tim[t] - tim[a1]);
                            changed = false;
                            continue;
                        }
                        all_field += stat[t + 1] * (tim[t + 1] - tim[t]);
                        t++;
                        changed = true;
                    }

                    // The last window is emitted even if it is shorter than min_gat, unless the
                    // loop ended right after emitting one.
                    if (changed) {
                        appval[d] = tim[a1] + (tim[t] - tim[a1]) / 2;
                        appspval[d] = all_field / (tim[t] - tim[a1]);
                        appalm[d] = alt;
                        appalm2[d] = alm2;
                        appalm3[d] = alm3;
                        d++;
                    }
                    // After this, d is the index of the last point, and it is passed to setValues
                    // as the end of the range.
                    d--;

                    float max = stat[start];
                    float min = stat[start];
                    float max_user = stat[start];
                    long m = tim[start];
                    long mx_user = tim[start];
                    long mi = tim[start];
                    long defr_time = 0;
                    boolean inDefrost = false;
                    for (int white = start; white <= dati - 1; white++) {
                        // Only rows with origin 0 enter the summary statistics.
                        if (org[white] == 0) {
                            if (stato[white] == 1) {
                                // off accumulates time spent in state 1. tot and the weighted sum
                                // cover states below 10, so tot is always at least off.
                                off += (tim[white] - tim[white - 1]);
                            }
                            if (stato[white] < 10) {
                                tot += (tim[white] - tim[white - 1]);
                                sum += stat[white] * (tim[white] - tim[white - 1]);
                            }

                            if (inDefrost && Math.abs(stat[white] - last_sp) < owner.automaticDef && stato[white] < 10) {
                                inDefrost = false;
                            }

                            if (stato[white] < 10 && stat[white] > max_user) {
                                max_user = stat[white];
                                mx_user = tim[white];
                            }
                            // max skips readings taken within postDefrostInt minutes after the
                            // latest row in state 10 or above. For example, a value of 30 excludes
                            // 1800 seconds. max_user has no such exclusion.
                            if (stato[white] < 10 && stat[white] > max &&
                                    (tim[white] - defr_time) > (owner.devClasses[clas].postDefrostInt * 60)
                                    ) {
                                max = stat[white];
                                m = tim[white];
                            }
                            if (stato[white] >= 10) {
                                defr_time = tim[white];
                                inDefrost = true;
                            }
                            // min takes readings of every state.
                            if (stat[white] < min) {
                                min = stat[white];
                                mi = tim[white];
                            }
                        }
                    }
                    // This is the share of time in state 1, truncated to one decimal. For example,
                    // off=450 and tot=1000 give 45.0. When tot is 0, the division yields NaN,
                    // which casts to 0 and is shown as "===".
                    float o = (int) (1000 * ((float) off / tot));
                    o /= 10;

                    if (o != 0) {
                        owner.labels_status[i].setText(String.valueOf(o) + "%");
                    } else {
                        owner.labels_status[i].setText("===     ");
                    }

                    // The mean is truncated toward zero to one decimal. For example, 7.38 becomes
                    // 7.3 and -2.56 becomes -2.5. A tot of 0 shows 0.0.
                    float media = sum / tot;
                    media *= 10;
                    media = (int) media;
                    media /= 10;
                    owner.an_status[i].setText(String.valueOf(media));

                    max = (int) (10 * max);
                    max = max / 10;
                    owner.an_status_max[i].setText(String.valueOf(max));
                    owner.an_status_max[i].addMouseListener(owner);
                    // These times are kept in seconds, as read from the rows.
                    owner.an_status_max_time[i] = m;
                    owner.an_status_min_time[i] = mi;
                    owner.an_status_max_user_time[i] = mx_user;

                    max_user = (int) (10 * max_user);
                    max_user = max_user / 10;
                    owner.an_status_max_user[i].setText(String.valueOf(max_user));
                    owner.an_status_max_user[i].addMouseListener(owner);

                    min = (int) (10 * min);
                    min = min / 10;
                    owner.an_status_min[i].setText(String.valueOf(min));
                    owner.an_status_min[i].addMouseListener(owner);

                    owner.sp_status[i].setText(String.valueOf(last_sp));
                    owner.alarm_status[i].setText(String.valueOf(nAlarms));

                    // One tab-separated line is added to the text snapshot per device: name,
                    // setpoint, mean, min, max, max_user and status.
                    owner.textshotData += owner.label_nome[i].getText() + "\t" +
                            owner.sp_status[i].getText() + "\t" +
                            owner.an_status[i].getText() + "\t" +
                            owner.an_status_min[i].getText() + "\t" +
                            owner.an_status_max[i].getText() + "\t" +
                            owner.an_status_max_user[i].getText() + "\t" +
                            owner.labels_status[i].getText() + owner.line_separator;

                    // This clears the wait label and any other children before the chart is drawn.
                    owner.cpans[i].removeAll();

                    // The series is handed to the panel only when the class range differs from the
                    // marker pair in at least one bound.
                    if (owner.devClasses[clas].min_val != TOnOff.MIN_RANGE_MARKER ||
                            owner.devClasses[clas].max_val != TOnOff.MAX_RANGE_MARKER) {
                        owner.cpans[i].full_times = appval;
                        owner.cpans[i].full_vals = appspval;
                        owner.cpans[i].full_stato_1 = appalm;
                        owner.cpans[i].full_stato_2 = appalm2;
                        owner.cpans[i].full_stato_3 = appalm3;

                        // Points 0 through d are drawn within the class's min_val and max_val
                        // range.
                        owner.cpans[i].setValues(appval, appspval, 0, d, owner.devClasses[clas].min_val, owner.devClasses[clas].max_val);
                        owner.cpans[i].update(owner.cpans[i].getGraphics());
                    }
                } else {
                    owner.waitlabel.setText(owner.langStrings[53]);
                    owner.cpans[i].add(owner.waitlabel);
                    // The "no data" label stays in this panel, so a fresh wait label is created
                    // for the next device instead of moving this one.
                    owner.waitlabel = new JLabel("", JLabel.CENTER);
                    owner.waitlabel.setFont(owner.appFontSmall);
                }

                // The time span in the header comes from the first device only, if it has rows past
                // index 0.
                if (i == 0 && dati > 1) {
                    owner.timeJLabel.setText(owner.langStrings[40] + "   " + owner.createMyDate(tim[start] * 1000)
                            + " - " + owner.createMyDate(tim[dati - 1] * 1000));
                    owner.textshotHeader += owner.langStrings[40] + " \t\t" + owner.createMyDate(tim[start] * 1000) + " - " + owner.createMyDate(tim[dati - 1] * 1000) + owner.line_separator;
                }
            } catch (Exception erro) {
                // Any failure for a device, such as a bad date field, a network error or an index
                // error, is logged and the loop moves on to the next device.
                System.err.println("Exception in connecting cgi");
                owner.loading = false;
            }
        }
        owner.loading = false;

        // Both picks start at panel 0, and the loop below compares the other panels against it.
        int max_connesso = 0;
        int min_connesso = 0;
        // Picks the panels with the highest and lowest status text after dropping its percent
        // sign. Entries that then fail to parse are passed over.
        for (int iu = 1; iu < owner.devClasses[clas].dispNr; iu++) {
            try {
                if (owner.cpans[iu].skipThis == false) {
                    // Dropping the last character turns "45.0%" into 45.0. The "===     " text
                    // fails to parse and is passed over.
                    float first = Float.parseFloat(owner.labels_status[iu].getText().substring(0, (owner.labels_status[iu].getText().length() - 1)));
                    float last = Float.parseFloat(owner.labels_status[max_connesso].getText().substring(0, (owner.labels_status[max_connesso].getText().length() - 1)));
                    if (first > last) {
                        max_connesso = iu;
                    }
                    first = Float.parseFloat(owner.labels_status[iu].getText().substring(0, (owner.labels_status[iu].getText().length() - 1)));
                    last = Float.parseFloat(owner.labels_status[min_connesso].getText().substring(0, (owner.labels_status[min_connesso].getText().length() - 1)));
                    if (first < last) {
                        min_connesso = iu;
                    }
                }
            } catch (Exception e) {
            }

        }

        // The colour is applied only if the chosen label holds a number. If the pick is still
        // panel 0 with "===", it stays uncoloured.
        try {
            Float.parseFloat(owner.labels_status[max_connesso].getText().substring(0, (owner.labels_status[max_connesso].getText().length() - 1)));
            owner.labels_status[max_connesso].setForeground(Color.red);
        } catch (Exception e) {
        }
        try {
            Float.parseFloat(owner.labels_status[min_connesso].getText().substring(0, (owner.labels_status[min_connesso].getText().length() - 1)));
            owner.labels_status[min_connesso].setForeground(owner.cool_green);
        } catch (Exception e) {
        }

        // The snapshot controls are enabled only after a run that was not stopped mid-stream.
        owner.shot.setEnabled(true);
        owner.textshot.setEnabled(true);

        owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        owner.mainJDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        owner.waitlabel.setText("");
        owner.stopblink_alm = false;

    }

}

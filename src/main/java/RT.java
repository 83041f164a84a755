/*
 * Runs a browser applet that builds one panel per monitored device from applet parameters and
 * keeps those panels current from text replies of CGI scripts on the applet's own host. init
 * parses the command table (Comando) and every device (Dispositivo), lays out nested grids, starts
 * an UpdateThread and prepares a toolbar. updateData decodes one reply line per device into analog
 * texts, ImageLabel icons, input colours and alarm state. Clicking a device's white address label
 * opens its alarm list, and ticking device checkboxes shows the toolbar, whose Commands button
 * offers only commands shared by every selected device. Sending builds one query, runs it on a
 * background thread and lists per-device failures, with doingSomething blocking other actions
 * until it ends.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class RT extends Applet implements ActionListener, WindowListener, ItemListener {
	/**
	 * Caps the per-device label and index arrays and the applet's device, command and checkbox
	 * tables; more entries than this throw ArrayIndexOutOfBoundsException during init.
	 */
	private static final int	MAX_ENTRY = 250;
	
	/**
	 * One command definition parsed from a CMD-n parameter of five pipe-separated fields in the
	 * order cmd, rx, dv, desc, label; id is the index n, so commands[n].id equals n.
	 */
	protected class Comando {
		String cmd;
		String rx;
		String dv;
		String desc;
		String label;
		int id;
		
		public Comando(String comando, int da) {
			// StringTokenizer skips empty fields, so an empty field shifts later values left;
			// fewer than five tokens makes nextToken throw NoSuchElementException, which aborts
			// init, and extra tokens are ignored.
			StringTokenizer ntok = new StringTokenizer(comando, "|");
			this.cmd = ntok.nextToken();
			this.rx = ntok.nextToken();
			this.dv = ntok.nextToken();
			this.desc = ntok.nextToken();
			this.label = ntok.nextToken();
			this.id = da;
		}
	}

	/**
	 * Holds one device's configuration and the AWT components that show it; init places those
	 * components and updateData rewrites them, while its listeners drive the alarm label and the
	 * alarm dialog.
	 */
	protected class Dispositivo implements java.awt.event.MouseListener,
			java.awt.event.ActionListener, java.awt.event.WindowListener {
		final RT rt = RT.this;

		String uid;

		String nome;

		String adr;

		Checkbox cb;

		Label alarm_label = new Label("");

		/**
		 * 0 means no alarm, 1 means setAlarm raised a new alarm, 2 means the user clicked the
		 * alarm label while it was 1.
		 */
		int alarmState = 0;

		/**
		 * Analog names come in pairs, prefix at an even index and suffix at the next, shown around
		 * one value; anal_nr counts names, so there are anal_nr / 2 values.
		 */
		String[] analogiche = new String[500];

		int anal_nr = 0;

		Label[] analogiche_value = new Label[MAX_ENTRY];

		Label[] digitali_input = new Label[MAX_ENTRY];

		/**
		 * Bit index, 0 to 127, of each input inside the 32-hex-digit input word decoded by
		 * updateData.
		 */
		int[] digitali_input_where = new int[MAX_ENTRY];

		int di_nr = 0;

		/**
		 * Two images per output, off image at 2k and on image at 2k+1; do_nr counts images, so
		 * there are do_nr / 2 outputs, and the where and value arrays are indexed by output
		 * number.
		 */
		Image[] digitali_output = new Image[500];

		int[] digitali_output_where = new int[MAX_ENTRY];

		/**
		 * Status-bar names, paired the same way as the images in digitali_output.
		 */
		String[] digitali_output_name = new String[500];

		ImageLabel[] digitali_output_value = new ImageLabel[MAX_ENTRY];

		int do_nr = 0;

		/**
		 * Same pairing as digitali_output: off image at 2k, on image at 2k+1 for status k; ds_nr
		 * counts images.
		 */
		Image[] digitali_stati = new Image[500];

		int[] digitali_stati_where = new int[500];

		String[] digitali_stati_name = new String[500];

		ImageLabel[] digitali_stati_value = new ImageLabel[MAX_ENTRY];

		int ds_nr = 0;

		/**
		 * Indexes into the applet's commands table that this device accepts.
		 */
		int[] comandi = new int[MAX_ENTRY];

		int cmd_nr = 0;
		
		/**
		 * Alarm string of the last raised alarm; setAlarm starts no new AlarmBlinkThread while the
		 * server keeps reporting this same string.
		 */
		private String last_alarm = "";

		/**
		 * Parses the pipe-separated parameter strings; each name list needs its where-list (and
		 * label list) present with enough tokens, or tokenizing throws. A null name list leaves
		 * that group empty with its count at 0.
		 */
		public Dispositivo(String UID, String NOME, String ADR,
				String AN_VAL, String D_I_NAME, String D_O_NAME,
				String D_S_NAME, String ALR, String DIGITAL_I_WHERE,
				String DIGITAL_O_WHERE, String DIGITAL_S_WHERE,
				String DOSL, String DOOL, String CMD) {
			uid = UID;
			nome = NOME;
			adr = ADR;
			int i;

			// INIZIALIZZAZIONE DATI ANALOGICI
			if (AN_VAL != null) {
				i = 0;
				StringTokenizer ntok = new StringTokenizer(AN_VAL, "|");
				while (ntok.hasMoreTokens()) {
					analogiche[i] = ntok.nextToken();
					i++;
				}
				anal_nr = i;
			}

			// INIZIALIZZAZIONE DATI DIGITALI (INGRESSI)
			if (D_I_NAME != null) {
				i = 0;
				StringTokenizer ntok = new StringTokenizer(D_I_NAME, "|");
				// Each input name takes the next bit index from DIGITAL_I_WHERE, in the same
				// order.
				StringTokenizer ntok2 = new StringTokenizer(DIGITAL_I_WHERE,
						"|");
				while (ntok.hasMoreTokens()) {
					String tri = ntok.nextToken();

					// solo le prime 18 lettere
					if (tri.length() > 18) {
						tri = tri.substring(0, 18);
					}
					digitali_input[i] = new Label(tri);
					// The device listens so mouseEntered can show the input's link state in the
					// status bar; clicks on these labels do nothing because their foreground is
					// never the white constant.
					digitali_input[i].addMouseListener(this);
					// default spento
					digitali_input[i].setForeground(color_dioff);
					digitali_input[i].setBackground(Color.white);
					digitali_input_where[i] = Integer.parseInt(ntok2
							.nextToken());
					i++;
				}
				// il numero degli input digitali è
				di_nr = i;
			}

			// INIZIALIZZAZIONE DATI DIGITALI (USCITE)
			if (D_O_NAME != null) {
				i = 0;
				StringTokenizer ntok = new StringTokenizer(D_O_NAME, "|");
				StringTokenizer ntok2 = new StringTokenizer(DIGITAL_O_WHERE,
						"|");
				StringTokenizer ntok3 = new StringTokenizer(DOOL, "|");
				while (ntok.hasMoreTokens()) {
					// carica l'immagine
					try {
						// File names alternate off and on images and resolve against the code
						// base; each image joins MediaTracker group 0, which init waits for.
						digitali_output[i] = getImage(new URL(
								getCodeBase(), ntok.nextToken()));
						tracker.addImage(digitali_output[i], 0);
						// On an off image (even i) one where-token is read and discarded and both
						// label names are taken; on an on image (odd i) the next where-token
						// becomes the bit of output i / 2. Example: where-tokens 9|3|9|12 for two
						// outputs give bits 3 and 12.
						if (i % 2 == 0) {
							ntok2.nextToken();
							digitali_output_name[i] = ntok3.nextToken();
							digitali_output_name[i + 1] = ntok3.nextToken();
						} else {
							digitali_output_where[i / 2] = Integer
									.parseInt(ntok2.nextToken());
						}
					} catch (Exception ex) {
						System.err.println(ex);
						System.err
								.println("problem loading an image file");
					}
					// i advances even when loading failed, so off and on slots stay paired.
					i++;
				}
				// il numero delle uscite digitali è
				do_nr = i;
			}

			// INIZIALIZZAZIONE DATI DIGITALI STATI
			if (D_S_NAME != null) {
				i = 0;
				StringTokenizer ntok = new StringTokenizer(D_S_NAME, "|");
				StringTokenizer ntok2 = new StringTokenizer(
						DIGITAL_S_WHERE, "|");
				StringTokenizer ntok3 = new StringTokenizer(DOSL, "|");
				while (ntok.hasMoreTokens()) {
					// carica l'immagine
					try {
						digitali_stati[i] = getImage(new URL(
								getCodeBase(), ntok.nextToken()));
						tracker.addImage(digitali_stati[i], 0);
						// Same two-tokens-per-status scheme as the outputs: the second token of
						// each pair is the bit of status i / 2.
						if (i % 2 == 0) {
							ntok2.nextToken();
							digitali_stati_name[i] = ntok3.nextToken();
							digitali_stati_name[i + 1] = ntok3.nextToken();
						} else {
							digitali_stati_where[i / 2] = Integer
									.parseInt(ntok2.nextToken());
						}
					} catch (Exception ex) {
						System.err.println(ex);
						System.err
								.println("problem loading an image file");
					}
					i++;
				}
				// il numero degli stati digitali è
				ds_nr = i;
			}

			// INIZIALIZZAZIONE COMANDI
			if (CMD != null) {
				// Each token is an index into the commands table; a non-numeric token throws
				// NumberFormatException.
				i = 0;
				StringTokenizer ntok = new StringTokenizer(CMD, "|");
				while (ntok.hasMoreTokens()) {
					comandi[i] = Integer.parseInt(ntok.nextToken()); // ID
																		// COMANDO
					i++;
				}
				// il numero dei comandi è
				cmd_nr = i;
			}
		}
		
		/**
		 * Replaces the placeholder with the address-and-name label built in init and listens for
		 * clicks on it; its white foreground is what mouseClicked recognises.
		 */
		public void setAlarmListener(Label a) {
			alarm_label = a;
			alarm_label.addMouseListener(this);
		}
		
		/**
		 * a is 0 for no alarm and 1 for an active alarm with string sa. Clearing resets the label
		 * at once; raising starts an AlarmBlinkThread only when the state is not already 1 and sa
		 * differs from the last raised string, so an acknowledged alarm (state 2) restarts only
		 * when its string changes.
		 */
		public void setAlarm(int a, String sa) {
			if (a == 0) {
				alarmState = 0;
				alarm_label.setBackground(blu_dixell);
				last_alarm = "";
			}
			if (a == 1 && alarmState != 1 && !last_alarm.equals(sa)) {
				alarmState = 1;
				last_alarm = sa;
				new AlarmBlinkThread(this).start();
			}
		}
		public void mouseClicked(java.awt.event.MouseEvent event) {
			// se il colore del label è bianco corrisponde all'allarme
			Label lab = (Label) event.getSource();
			// The foreground test is by reference; only the address label gets the Color.white
			// constant, so clicks on input labels fall through.
			if (lab.getForeground() == Color.white) {
				if (alarmState == 0)
					return;
				// The first click on a fresh alarm acknowledges it by moving to state 2 and
				// painting the label red; later clicks only reopen the list.
				if (alarmState == 1) {
					alarmState = 2;
					alarm_label.setBackground(Color.red);
				}
				showAlarms(uid, nome);
			}
		}

		public void mousePressed(java.awt.event.MouseEvent event) {
		}

		public void mouseReleased(java.awt.event.MouseEvent event) {
		}

		public void mouseEntered(java.awt.event.MouseEvent event) {
			Label lab = (Label) event.getSource();
			// Skips the address label; on an input label the reference check against
			// color_dioff_nl, the very instance updateData assigns on lost link, selects the
			// nolink text.
			if (lab.getForeground() != Color.white) {
				if (lab.getForeground() == color_dioff_nl)
					showStatus(nolink_string);
				else
					showStatus("Digital Input");
			}
		}

		public void mouseExited(java.awt.event.MouseEvent event) {
			showStatus("");
		}

		/**
		 * The alarm dialog last shown, kept so the next showAlarms can dispose it together with
		 * its owner Frame.
		 */
		private Dialog alarmsDialog;
		/**
		 * Fetches the alarm list of one device and shows it in a fresh dialog; any earlier one is
		 * disposed first, with its frame.
		 */
		public void showAlarms(String uid, String nom) {
			// cancella la finestra in eccesso
			if (alarmsDialog != null) {
				// Each dialog gets its own new Frame as owner, so disposing the owner releases
				// both.
				alarmsDialog.getOwner().dispose();
			}
			Color color_title = new Color(10079436);
			Color color_label = blu_chiaro;

			int i = 0;

			alarmsDialog = new Dialog(new Frame(), "Device Alarm List");
			alarmsDialog.addWindowListener(this);
			alarmsDialog.setResizable(false);
			alarmsDialog.setBackground(color_label);
			alarmsDialog.setFont(appFont);

			Panel sp;
			// The please-wait dialog and wait cursor stay up for the whole download, which blocks
			// the calling thread.
			warnWaitAlm.setVisible(true);
			setCursor(waitCursor);
			// The reply is expected as one line per alarm, type and start time separated by '|';
			// any failure, including a line with fewer than two fields, is swallowed and rows read
			// so far are kept.
			try {
				// crea la connessione
				URLConnection connection = new URL("http://"
						+ getCodeBase().getHost()
						+ "/cgi-bin/devalarm.cgi?UID=" + uid).openConnection();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));

				sp = new Panel();
				Label nomeLabel = new Label(nom, Label.CENTER);
				nomeLabel.setBackground(color_title);
				nomeLabel.setForeground(Color.red);
				alarmsDialog.add(nomeLabel);

				sp.setLayout(new GridLayout(1, 2));
				Label etichetta1 = new Label("Alarm Type", Label.CENTER);
				etichetta1.setBackground(color_title);
				etichetta1.setForeground(Color.black);
				sp.add(etichetta1);
				Label etichetta2 = new Label("Started", Label.CENTER);
				etichetta2.setBackground(color_title);
				etichetta2.setForeground(Color.black);
				sp.add(etichetta2);
				sp.setBackground(color_title);
				alarmsDialog.add(sp);

				String nextlinea = null;
				// i counts alarm rows to size the grid below.
				while ((nextlinea = reader.readLine()) != null) {
					sp = new Panel();
					sp.setLayout(new GridLayout(1, 2));
					sp.setBackground(color_label);

					StringTokenizer ntok = new StringTokenizer(nextlinea,
							"|");
					Label l = new Label(ntok.nextToken(), Label.LEFT);
					l.setForeground(Color.white);
					sp.add(l);

					l = new Label(ntok.nextToken(), Label.RIGHT);
					l.setForeground(Color.white);
					sp.add(l);

					alarmsDialog.add(sp);
					i++;
				}
				reader.close();
			} catch (Exception e) {
				// catch all exception
			}
			warnWaitAlm.setVisible(false);
			setCursor(defaultCursor);

			sp = new Panel();
			sp.setLayout(new GridLayout(1, 3));
			Button b = new Button("Close");
			b.setActionCommand("close");
			b.addActionListener(this);
			sp.add(new Label(""));
			sp.add(b);
			sp.add(new Label(""));
			alarmsDialog.add(sp);

			// Rows are the name label, the header, i alarm rows and the Close row, hence i + 3;
			// setting it after the adds works because GridLayout places children in add order at
			// layout time.
			alarmsDialog.setLayout(new GridLayout(i + 3, 1));
			// 26 pixels per row plus 20: two alarms give 5 * 26 + 20 = 150, centred on screen at
			// width 310.
			int bh = (i + 3) * 26 + 20;

			alarmsDialog.setBounds(screenSize.width / 2 - 155,
					screenSize.height / 2 - bh / 2, 310, bh);
			alarmsDialog.setVisible(true);
		} // end of show Alarm

		public void actionPerformed(ActionEvent event) {
			// Only the Close button is registered here; hiding keeps the dialog until the next
			// showAlarms disposes its owner.
			if (event.getActionCommand() == "close") {
				alarmsDialog.setVisible(false);
			}
		}

		public void windowActivated(WindowEvent winevt) {
		}

		public void windowClosed(WindowEvent winevt) {
		}

		// chiusura della finestra
		public void windowClosing(WindowEvent winevt) {
			// Closing from the title bar only hides the alarm dialog, as Close does.
			winevt.getWindow().setVisible(false);
		}

		public void windowDeactivated(WindowEvent winevt) {
		}

		public void windowDeiconified(WindowEvent winevt) {
		}

		public void windowIconified(WindowEvent winevt) {
		}

		public void windowOpened(WindowEvent winevt) {
		}
		
	} // END OF CLASS DISPOSITIVO

	// variabili locali
	private Image icona_gray;
	private Color color_sfondo = Color.lightGray;
	Color blu_dixell = new Color(0x0000396b);
	private Color blu_scuro = new Color(10335693);
	private Color blu_chiaro = new Color(6656945);
	private Color blu_mix = new Color(12375015);
	// color on-off DI
	public Color color_dioff_nl = new Color(11118761);
	/**
	 * Off colour for inputs; mouseEntered tells it from color_dioff_nl by reference, so the two
	 * must stay distinct instances.
	 */
	public Color color_dioff = new Color(11119017);
	private Color eff_color = new Color(8754097);

	private Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);

	Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	/**
	 * Default number of analog value cells per row in a device's analog grid.
	 */
	private static final int max_anal = 4;

	/**
	 * Every device image is registered in group 0 so init can block on waitForAll before hiding
	 * the loading dialog.
	 */
	private MediaTracker tracker = new MediaTracker(this);

	private Dialog warnWaitAlm;
	
	private Dialog warnDial;

	/**
	 * Answer from the modal multi-device warning, 0 to send and 1 to cancel, set by the okres and
	 * cres actions.
	 */
	private int warnDialRet = 0;

	public String nolink_string = "Status: Nolink";

	/**
	 * Cleared when RTPERM is "0"; device checkboxes are then disabled and the Commands action
	 * returns at once.
	 */
	private boolean canSendCommands = true;

	// Dispositivi
	public Dispositivo disp[] = new Dispositivo[MAX_ENTRY];

	/**
	 * Indexed by CMD-n order; Dispositivo.comandi and cboxes_id hold indexes into it.
	 */
	public Comando commands[] = new Comando[MAX_ENTRY];

	public Image testimg;

	/**
	 * Number of configured devices; only disp[0] to disp[dnr - 1] are set.
	 */
	public int dnr = 0;

	final Dimension screenSize = Toolkit.getDefaultToolkit()
			.getScreenSize();

	private Font appFont = new Font("arial", Font.BOLD, 12);

	private Font analFont = new Font("arial", Font.PLAIN, 11);

	public boolean running = true;

	// finestra toolbar
	private Dialog toolbar;

	// finestra comandi
	public Checkbox cboxes[] = new Checkbox[MAX_ENTRY];

	/**
	 * Parallel to cboxes: the commands index each offered checkbox stands for; entries past
	 * total_cmd are left from earlier windows.
	 */
	public int cboxes_id[] = new int[MAX_ENTRY];

	/**
	 * Holds the adr of each selected device in device order, total_uid entries; the sender thread
	 * expects its reply lines in this order for each command.
	 */
	public String cboxes_uid[] = new String[MAX_ENTRY];

	int total_cmd = 0;

	int total_uid = 0;

	Dialog cmdWindow;

	Label cmdWindowLabel;

	/**
	 * 1 while a send is in progress; the blinker thread polls it and the sender thread clears it,
	 * hence volatile for visibility across threads.
	 */
	volatile int sendingBool = 0;

	/**
	 * Query path built by the SendBut branch and read by the sender thread.
	 */
	String pass_url = "";

	/**
	 * 1 while the sender thread runs; actionPerformed drops every action meanwhile, Exit included.
	 */
	int doingSomething = 0;

	Dialog errorCommands;

	/**
	 * Stopping tears everything down through destroy, so nothing resumes after a stop.
	 */
	public void stop() {
		destroy();
	}

	/**
	 * Drops device, command and checkbox references, sets running to false and hides the toolbar;
	 * toolbar is created near the end of init, so this expects init to have completed.
	 */
	public void destroy() {
		for (int i = 0; i < MAX_ENTRY; i++) {
			cboxes[i] = null;
			cboxes_uid[i] = null;
			disp[i] = null;
			commands[i] = null;
		}
		running = false;
		toolbar.setVisible(false);
	}

	/**
	 * Reads all applet parameters, builds one device panel per device under a GridBagLayout and
	 * prepares the toolbar, while a loading dialog reports progress until every tracked image has
	 * loaded. A missing ADRDISP-n, NOMEDISP-n or TYPEDISP-n for a listed device throws and stops
	 * init.
	 */
	public void init() {
		int i, j;

		if (getParameter("NOLINKSTR") != null) {
			nolink_string = getParameter("NOLINKSTR");
		}
		try {
			if (getParameter("GRAYICON") != null) {
				icona_gray = getImage(new URL(getCodeBase(),
						getParameter("GRAYICON")));
			}
		} catch (Exception e) {
		}
		if (getParameter("RTPERM") != null
				&& getParameter("RTPERM").equals("0")) {
			canSendCommands = false;
		}

		// colore di sfondo
		if (getParameter("BGCOLOR") != null) {
			// The value is a hex colour after one leading character is dropped, so "#336699"
			// becomes 0x336699.
			color_sfondo = new Color(Integer.parseInt(getParameter("BGCOLOR")
					.substring(1), 16));
		}
		// prepara il warn
		warnWaitAlm = new Dialog(new Frame(), "Please Wait...", false);
		warnWaitAlm.setResizable(false);
		warnWaitAlm.setBackground(blu_scuro);
		warnWaitAlm.setBounds(screenSize.width / 2 - 125,
				screenSize.height / 2 - 40, 250, 80);
		warnWaitAlm.setLayout(new GridLayout(1, 1));
		warnWaitAlm.add(new Label("Downloading Devices Alarms",
				Label.CENTER));

		Label dnrLabel = new Label("Retrieving devices data...", Label.CENTER);
		setFont(appFont);
		Dialog loadDiag = new Dialog(new Frame(), "Please Wait...", false);
		loadDiag.setBackground(blu_scuro);
		loadDiag.setBounds(screenSize.width / 2 - 125,
				screenSize.height / 2 - 55, 250, 110);
		loadDiag.setLayout(new GridLayout(2, 1));
		loadDiag.add(new Label("Downloading Devices Data", Label.CENTER));
		loadDiag.add(dnrLabel);
		loadDiag.setVisible(true);

		//
		// COMANDI
		//
		i = 0;
		// Commands are read as CMD-0, CMD-1 and so on up to the first missing index, so numbering
		// must be contiguous.
		while (getParameter("CMD-" + i) != null) {
			commands[i] = new Comando(getParameter("CMD-" + i), i);
			i++;
		}
		//
		// DISPOSITIVI
		//
		i = 0;
		// Devices are likewise read up to the first missing UIDDISP-n; DEVICES serves only the
		// progress text.
		while (getParameter("UIDDISP-" + dnr) != null) {
			disp[dnr] = new Dispositivo(getParameter("UIDDISP-" + dnr),
					getParameter("NOMEDISP-" + dnr), getParameter("ADRDISP-"
							+ dnr), getParameter("AN-VALS-" + dnr),
					getParameter("DIG-VALS-I-" + dnr), getParameter("DIG-VALS-O-"
							+ dnr), getParameter("DIG-VALS-S-" + dnr),
					getParameter("DIG-VALS-A-" + dnr), getParameter("DIG-VALS-IE-" + dnr),
					getParameter("DIG-VALS-OE-" + dnr), getParameter("DIG-VALS-SE-" + dnr),
					getParameter("DIG-VALS-SL-" + dnr), getParameter("DIG-VALS-OL-" + dnr),
					getParameter("CMDDISP-" + dnr));

			dnr++;

			dnrLabel.setText("Completed devices:" + dnr + "/"
					+ getParameter("DEVICES"));
		}

		dnrLabel.setText("Preparing visual layout...");

		// layout per i dispositivi
		GridBagConstraints gbcpad = new GridBagConstraints();
		GridBagConstraints panelGridBag = new GridBagConstraints();
		int dvp = 0;

		// The applet grid stacks device panels in column 0, row dvp, with an empty filler row
		// last.
		setLayout(new GridBagLayout());
		setBackground(color_sfondo);

		for (i = 0; i < dnr; i++) {
			// layout dispositivo
			java.awt.GridBagLayout gbl = new java.awt.GridBagLayout();
			Panel devicePanel = new Panel();
			devicePanel.setLayout(gbl);

			// riga tra due device
			int py = 0;

			Insets ninsets = new Insets(0, 0, 0, 0);

			// Adress & Nome
			String Adr = getParameter("ADRDISP-" + i);
			// Pads the address with leading zeros to three characters, "7" becoming "007"; longer
			// addresses stay as they are.
			while (Adr.length() < 3) {
				Adr = "0" + Adr;
			}
			String DeviceName = disp[i].nome;

			// The name is fixed at exactly 20 characters, cut or space-padded, so the labels of
			// all devices line up.
			if (DeviceName.length() > 20)
				DeviceName = DeviceName.substring(0, 20);
			else {
				while (DeviceName.length() < 20) {
					DeviceName = DeviceName.concat(" ");
				}
			}

			Label adr_nome = new Label(Adr + " " + DeviceName, Label.LEFT);
			// This label doubles as the device's alarm indicator and click target.
			disp[i].setAlarmListener(adr_nome);
			gbcpad.gridx = 0;
			gbcpad.gridy = py;
			gbcpad.gridwidth = 1;
			gbcpad.gridheight = 1;
			gbcpad.fill = GridBagConstraints.BOTH;
			gbcpad.anchor = GridBagConstraints.WEST;
			gbcpad.weightx = 0;
			gbcpad.weighty = 0;
			gbcpad.insets = ninsets;
			gbcpad.ipady = -6; // riempi da sotto a sopra
			adr_nome.setForeground(Color.white);
			adr_nome.setBackground(blu_dixell);
			devicePanel.add(adr_nome, gbcpad);

			// tipo
			DeviceName = getParameter("TYPEDISP-" + i);
			// solo le prime 20 lettere
			if (DeviceName.length() > 20)
				DeviceName = DeviceName.substring(0, 20);
			else {
				while (DeviceName.length() < 20) {
					DeviceName = DeviceName.concat(" ");
				}
			}
			Label tipo_nome = new Label("Typ: " + DeviceName, Label.LEFT);
			tipo_nome.setForeground(Color.white);
			tipo_nome.setBackground(blu_dixell);
			gbcpad.gridx = 1;
			gbcpad.gridwidth = 4;
			gbcpad.weightx = 1;
			gbcpad.insets = ninsets;
			devicePanel.add(tipo_nome, gbcpad);

			// Seleziona
			disp[i].cb = new Checkbox("Sel.        ");
			gbcpad.gridx = 5;
			gbcpad.gridwidth = 1;
			gbcpad.weightx = 0;
			gbcpad.insets = ninsets;
			Panel sp = new Panel();
			sp.setLayout(new GridLayout(1, 1));
			// Without command permission the checkbox shows but cannot be ticked, so the toolbar
			// never appears.
			if (canSendCommands) {
				disp[i].cb.addItemListener(this);
			}
			else {
				disp[i].cb.setEnabled(false);
			}
			disp[i].cb.setForeground(Color.white);
			disp[i].cb.setBackground(blu_dixell);
			sp.setBackground(blu_dixell);
			sp.add(disp[i].cb);

			devicePanel.add(sp, gbcpad);
			py++;

			// Analogici
			Panel dev_data_analog = new Panel();
			// Analog grid: l_cc columns, each cell one value with its prefix and suffix.
			if (disp[i].anal_nr > 0) {
				gbcpad.ipady = -4;

				int l_cc = max_anal; // 4 coppie per riga!!! solo
				// riduzione di spazio
				if (getParameter("AN-VALS-CC-" + i) != null) {
					// AN-VALS-CC-n below 4 gives 3 columns; 4 or more keeps 4.
					int my_rows = Integer.parseInt(getParameter("AN-VALS-CC-"
							+ i)); // coppie x riga
					if (my_rows < max_anal) {
						l_cc = 3;
					} else {
						l_cc = max_anal;
					}
				}

				// righe calcolate ....
				int l_r = disp[i].anal_nr / 2 / l_cc;

				// Rows are pairs / l_cc plus one for a partial last row: anal_nr 10 (5 values)
				// with l_cc 4 gives 10 / 2 / 4 = 1, and 10 % 8 = 2 adds a row, making 2.
				if (disp[i].anal_nr > l_cc && (disp[i].anal_nr % (l_cc * 2)) != 0) {
					// aggiungi una riga solo quando dato non divisibile alle
					// coppie
					l_r++;
				}
				// nm counts analog names placed, two per cell, filler cells included.
				int nm = 0; // label effettivamente create

				dev_data_analog.setLayout(new GridLayout(l_r, l_cc, 2, 1));
				dev_data_analog.setFont(analFont);
				dev_data_analog.setBackground(blu_mix);

				GridLayout gridx2 = new GridLayout(1, 2, -20, -10);
				GridBagLayout gbca = new GridBagLayout();
				Panel dataGridPad = new Panel();
				dataGridPad.setLayout(new GridBagLayout());
				dataGridPad.setBackground(blu_chiaro);
				Insets inset = new Insets(1, 1, 2, 2);
				// tra i data panel
				gbcpad.gridx = 0;
				gbcpad.gridy = 0;
				gbcpad.gridwidth = 1;
				gbcpad.gridheight = 1;
				gbcpad.fill = GridBagConstraints.BOTH;
				gbcpad.anchor = GridBagConstraints.WEST;
				gbcpad.weightx = 1;
				gbcpad.weighty = 0;
				gbcpad.insets = inset;
				//
				for (j = 0; j < disp[i].anal_nr; j += 2) {
					// Value cell j / 2 shows a dashed placeholder between prefix and suffix until
					// updateData writes the value.
					Panel dataPadPan = new Panel();

					dataPadPan.setBackground(eff_color);
					dataPadPan.setLayout(gbca);
					nm += 2;
					// pannello colorato label
					Panel pp = new Panel();
					pp.setLayout(gridx2);
					pp.setBackground(Color.white);
					// label analogiche
					// INT 0 .... DATA .... INT 1
					disp[i].analogiche_value[j / 2] = new Label(
							disp[i].analogiche[j] + " - - -"
									+ disp[i].analogiche[j + 1],
							Label.LEFT);
					pp.add(disp[i].analogiche_value[j / 2]);
					dataPadPan.add(pp, gbcpad);
					dev_data_analog.add(dataPadPan);
				} // end of analogici
				// Adds empty cells until nm is a multiple of 2 * l_cc, filling the last row; in
				// the example above nm goes 10, 12, 14, 16, adding three empty cells for 8 in all.
				while ((nm % (l_cc * 2)) != 0) {
					// aggiungi una label vuota
					Panel dataPadPan = new Panel();
					dataPadPan.setLayout(gridx2);
					dataPadPan.setBackground(blu_mix);
					dev_data_analog.add(dataPadPan);
					nm += 2;
				}

				gbcpad.insets = new Insets(0, 1, 0, 1);
				gbcpad.ipady = 0;
				dataGridPad.add(dev_data_analog, gbcpad);
				Insets inset2 = new Insets(0, 0, 0, 0);
				// nm is positive whenever this branch runs, so the analog panel always takes the
				// next row, 8 columns wide.
				if (nm > 0) {
					gbcpad.gridy = py;
					gbcpad.gridwidth = 8;
					gbcpad.insets = inset2;
					gbcpad.ipady = 0;
					devicePanel.add(dataGridPad, gbcpad);
				}
				py++;
			} // fine analogici PANEL

			// Digitali (stati) + Digitali (output)
			gbcpad.ipady = 3;
			Panel gridData;

			// Statuses with outputs take columns 0 to 3 and inputs columns 4 to 7 of one row,
			// built when any of the three groups exists.
			if (disp[i].ds_nr > 0 || disp[i].do_nr > 0
					|| disp[i].di_nr > 0) {
				// Status
				//
				int nm = 0;
				Panel dataDS = new Panel();
				int containRows;
				dataDS.setLayout(new GridBagLayout());
				dataDS.setBackground(blu_chiaro);
				gridData = new Panel();

				// larghezza del panel status
				containRows = disp[i].ds_nr / 2;
				// containRows is statuses minus one, making statuses / 6 rounded up the row count:
				// 7 statuses (ds_nr 14) give 6 / 6 + 1 = 2 rows of 6.
				if (containRows > 0) {
					containRows--;
				}
				gridData.setBackground(Color.white);
				gridData.setLayout(new GridLayout(
						containRows / 6 + 1, 6, 6, 0)); // COLONNE DI STATO
				// Status 0 starts with the gray icon when GRAYICON loaded, else its off image,
				// with a waiting text; the others start with their off image.
				for (j = 0; j < disp[i].ds_nr / 2; j++) {
					if (j > 0) {
						disp[i].digitali_stati_value[j] = new ImageLabel(this,
								disp[i].digitali_stati[(j * 2)], "Status: "
										+ disp[i].digitali_stati_name[(j * 2)]);
					} else {
						// il primo stato mostra l'icona grigia fino al primo
						// aggiornamento (senza GRAYICON l'icona spenta)
						disp[i].digitali_stati_value[j] = new ImageLabel(
								this, icona_gray != null ? icona_gray
										: disp[i].digitali_stati[0],
								"Status: Waiting for Update");
					}
					gridData.add(disp[i].digitali_stati_value[j]);
					nm += 2;
				}
				// Pads to full rows of 6 cells, nm rising by 2 per cell; with no statuses the nm
				// == 0 test still adds one empty row. In the 7-status example nm runs 14 to 24,
				// adding 5 empty cells.
				while (nm == 0 || nm % 12 != 0) {
					gridData.add(new Label("  ")); // SPAZIA
					nm += 2;
				}

				// IMPOSTA L'ALLINEAMENTO DEGLI STATI
				Insets insetDS = new Insets(0, 1, 1, 1);
				gbcpad.gridx = 0;
				gbcpad.gridy = 0;
				gbcpad.gridwidth = 1;
				gbcpad.gridheight = 1;
				gbcpad.fill = GridBagConstraints.BOTH;
				gbcpad.anchor = GridBagConstraints.CENTER;
				gbcpad.weightx = 0.4;
				gbcpad.weighty = 1;
				gbcpad.insets = insetDS;
				dataDS.add(gridData, gbcpad);

				//
				// Digital Output
				//
				nm = 0;
				gridData = new Panel();
				gridData.setBackground(Color.white);
				// larghezza del panel output
				containRows = disp[i].do_nr / 2;
				if (containRows > 0) {
					containRows--;
				}
				// Outputs use 9 columns; rows are outputs / 9 rounded up, at least 1.
				gridData.setLayout(new GridLayout(
						containRows / 9 + 1, 9, 6, 0));
				for (j = 0; j < disp[i].do_nr / 2; j++) {
					disp[i].digitali_output_value[j] = new ImageLabel(
							this, disp[i].digitali_output[(j * 2)],
							"Output: " + disp[i].digitali_output_name[(j * 2)]);
					gridData.add(disp[i].digitali_output_value[j]);
					nm += 2;
				}
				// Pads nm to a multiple of 18, that is full rows of 9 cells, and makes one empty
				// row when there are no outputs.
				while (nm == 0 || nm % 18 != 0) {
					gridData.add(new Label("  ")); // SPAZIA :
					nm += 2;
				}
				//

				// IMPOSTA L'ALLINEAMENTO DELLE USCITE
				Insets insetDO = new Insets(0, 0, 1, 0);
				gbcpad.gridx = 1;
				gbcpad.gridwidth = 1;
				gbcpad.anchor = GridBagConstraints.EAST;
				gbcpad.weightx = 0.6;
				gbcpad.weighty = 1;
				gbcpad.insets = insetDO;
				dataDS.add(gridData, gbcpad);

				// POSIZIONA IL PANNELLO STATI + USCITE
				Insets insetDS2 = new Insets(0, 0, 0, 0);
				gbcpad.gridx = 0;
				gbcpad.gridy = py;
				gbcpad.gridwidth = 4;
				gbcpad.weightx = 1;
				gbcpad.weighty = 0;
				gbcpad.anchor = GridBagConstraints.SOUTHEAST;
				gbcpad.insets = insetDS2;
				gbcpad.ipady = 0;
				gbcpad.weightx = 0;
				// The combined status and output panel sits at columns 0 to 3 of row py.
				devicePanel.add(dataDS, gbcpad);

				// Digitali INPUTS
				//
				nm = 0;
				Panel dataDI = new Panel();
				dataDI.setLayout(new GridBagLayout());
				dataDI.setBackground(blu_chiaro);
				gridData = new Panel();
				gridData.setBackground(Color.white);
				// larghezza del panel input
				containRows = disp[i].di_nr;
				if (containRows > 0) {
					containRows--;
				}
				// Inputs show 3 labels per row; rows are inputs / 3 rounded up, at least 1.
				gridData.setLayout(new GridLayout(
						((containRows / 3) + 1), 3, 0, 0));
				for (j = 0; j < disp[i].di_nr; j++) {
					gridData.add(disp[i].digitali_input[j]);
					nm++;
				}
				// Empty labels complete the last row of 3, or make one row when there are no
				// inputs.
				while ((nm == 0) || ((nm % 3) != 0)) {
					gridData.add(new Label("  ")); // SPAZIA :
					nm++;
				}

				gbcpad.ipady = 3;

				// IMPOSTA L'ALLINEAMENTO INPUT
				Insets insetDI = new Insets(0, 0, 1, 1);
				gbcpad.gridx = 0;
				gbcpad.gridy = 0;
				gbcpad.gridwidth = 1;
				gbcpad.gridheight = 1;
				gbcpad.fill = GridBagConstraints.BOTH;
				gbcpad.anchor = GridBagConstraints.EAST;
				gbcpad.weightx = 1;
				gbcpad.weighty = 0;
				gbcpad.insets = insetDI;
				dataDI.add(gridData, gbcpad);

				gbcpad.ipady = 0;
				Insets insetDI2 = new Insets(0, 0, 0, 0);
				gbcpad.gridx = 4;
				gbcpad.gridy = py;
				gbcpad.gridwidth = 4;
				gbcpad.weightx = 0;
				gbcpad.insets = insetDI2;
				// Inputs go beside statuses and outputs on the same row py, columns 4 to 7.
				devicePanel.add(dataDI, gbcpad);

				py++;
			} // fine digitali

			// DEVICE PANEL
			if (i < (dnr - 1)) {
				// A spacer row separates each device from the next, but none follows the last.
				Insets inset2 = new Insets(0, 0, 0, 0);
				gbcpad.gridx = 0;
				gbcpad.gridy = py;
				gbcpad.gridwidth = 8;
				gbcpad.weighty = 0;
				gbcpad.ipady = -4;
				gbcpad.insets = inset2;
				Panel spacer = new Panel();
				spacer.setBackground(color_sfondo);
				devicePanel.add(spacer, gbcpad);
				gbcpad.ipady = 0;
				py++;
			}

			// AGGIUNGI LO stazione disp...
			Insets inset2 = new Insets(0, 0, 0, 0);

			panelGridBag.gridx = 0;
			panelGridBag.gridy = dvp;
			panelGridBag.gridwidth = 8;
			panelGridBag.gridheight = 1;
			panelGridBag.fill = GridBagConstraints.BOTH;
			panelGridBag.anchor = GridBagConstraints.CENTER;
			panelGridBag.weightx = 1;
			panelGridBag.weighty = 0;
			panelGridBag.ipady = -2;
			panelGridBag.insets = inset2;
			// Each device panel fills one applet row, stacked by dvp.
			add(devicePanel, panelGridBag);
			dvp++;
		}

		// The UpdateThread starts before the toolbar is built and before the image wait below,
		// while the loading dialog is still shown.
		new UpdateThread(this).start();

		// empty
		Insets insetEMPTY = new Insets(0, 0, 0, 0);
		gbcpad.gridx = 0;
		gbcpad.gridy = dvp;
		gbcpad.gridwidth = 9;
		gbcpad.gridheight = 1;
		gbcpad.fill = GridBagConstraints.BOTH;
		gbcpad.anchor = GridBagConstraints.CENTER;
		gbcpad.weightx = 1;
		gbcpad.weighty = 1;
		gbcpad.insets = insetEMPTY;
		Panel empty = new Panel();
		empty.setBackground(color_sfondo);
		// The filler's weighty of 1 takes all spare height, keeping device panels packed at the
		// top.
		add(empty, gbcpad);

		// final frame
		toolbar = new Dialog(getParentFrame(this), "Run Time Toolbar", false);
		// Toolbar at the top-right screen corner, shown by itemStateChanged while any device is
		// ticked; its buttons send Cmd, SALL and DALL to actionPerformed.
		toolbar.setLayout(new GridLayout(1, 3));
		toolbar.setBounds(screenSize.width - 240, 0, 240, 70);
		toolbar.setResizable(false);
		toolbar.addWindowListener(this);
		Button b = new Button("Commands");
		b.setActionCommand("Cmd");
		b.addActionListener(this);
		toolbar.add(b);
		b = new Button("Select All");
		b.setActionCommand("SALL");
		b.addActionListener(this);
		toolbar.add(b);
		b = new Button("Deselect All");
		b.setActionCommand("DALL");
		b.addActionListener(this);
		toolbar.add(b);

		try {
			// Blocks until every device image has loaded or failed so ImageLabels can learn their
			// sizes; an interruption is only logged.
			tracker.waitForAll();
		} catch (Exception e) {
			System.err.println(e);
		}

		// toglie il load dialog
		loadDiag.setVisible(false);

	}

	// trova il parentpanel
	public Frame getParentFrame(Component obj) {
		// Walks up from obj's parent to the first Frame; reaching the top without one returns a
		// new Frame, so callers always get an owner for their dialogs.
		if (obj != null) {
			Container pan = obj.getParent();
			if (pan instanceof Frame) {
				return ((Frame) (pan));
			} else {
				return (getParentFrame(pan));
			}
		} else {
			return (new Frame());
		}
	}

	// paint
	public void paint(Graphics g) {
	}

	/**
	 * Sends one request for all devices and applies the reply line by line, using the token layout
	 * and bit-index scheme set up in the Dispositivo constructor. Any exception is logged and
	 * leaves devices not yet processed as they were.
	 */
	public void updateData() {
		String devLIST = "";
		int i, j;
		// Joins device uids with '|', as in "A|B|C".
		for (i = 0; i < dnr; i++) {
			devLIST += disp[i].uid;
			if (i < (dnr - 1)) {
				devLIST += "|";
			}
		}

		BufferedReader response = null;
		try {
			// crea la connessione
			URLConnection connection = new URL("http://"
					+ getCodeBase().getHost() + "/cgi-bin/runtime.cgi")
					.openConnection();
			// Output is enabled so the device list is written as the request body, which makes
			// this HTTP request a POST.
			connection.setDoOutput(true);
			PrintWriter request = new PrintWriter(connection
					.getOutputStream());
			// The body is DEVLST= followed by 1 and the uid list, as in "DEVLST=1|A|B".
			request.println("DEVLST=" + "1|" + devLIST);
			request.close();
			response = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));
			String nextline;
			// tokenizza i risultati
			for (i = 0; i < dnr; i++) {
				// Lines match devices purely by order; a missing line, "-123" or a line starting
				// with ERROR ends processing and leaves later devices unchanged.
				nextline = response.readLine();
				// controlla null
				if (nextline == null || nextline.equals("-123")
						|| nextline.startsWith("ERROR"))
					break;

				// A line holds anal_nr / 2 analog values, then the status word, input word, output
				// word and alarm string, so anal_nr 6 expects 3 + 4 = 7 tokens; any other count
				// skips the device. is_off blanks the device after decoding and is_alarm_nolink
				// selects the lost-link display.
				boolean is_off = false;
				boolean is_alarm_nolink = false;
				// campi letti
				int toread_fields = (disp[i].anal_nr / 2) + 1 + 1 + 1 + 1;
				//
				StringTokenizer ntok = new StringTokenizer(nextline, "|");
				//
				// se le due strighe (linea letta e campi) non coincidono o
				// possono causare eccezioni a runtime allora non fare nulla
				//
				if (ntok.countTokens() == toread_fields) {
					//
					// ANALOGICHE
					//
					for (j = 0; j < (disp[i].anal_nr / 2); j++) {
						// Each analog value is shown between its prefix and suffix names.
						String at = ntok.nextToken();
						disp[i].analogiche_value[j].setText(
								disp[i].analogiche[j * 2] + "    "
										+ at + " "
										+ disp[i].analogiche[j * 2 + 1]);
					}
					//
					// STATI DIGITALI
					//
					String daa = ntok.nextToken();
					// Each word is 32 hex digits, the last least significant: bit b lives in digit
					// 31 - b / 4 at weight 1 << (b % 4), so b = 5 reads digit 30 and tests value
					// 2. A set bit shows the on image with a blue border, a clear one the off
					// image; a shorter word throws and ends the whole update.
					for (j = 0; j < (disp[i].ds_nr / 2); j++) {
						if ((Integer.parseInt(String
								.valueOf(daa
										.charAt(31 - disp[i].digitali_stati_where[j] / 4)),
								16) & (1 << (disp[i].digitali_stati_where[j] % 4))) != 0) {
							// Set Image on
							disp[i].digitali_stati_value[j].setImage(
									disp[i].digitali_stati[(j * 2) + 1],
									"Status: "
											+ disp[i].digitali_stati_name[(j * 2) + 1],
									true);
						} else {
							disp[i].digitali_stati_value[j].setImage(
									disp[i].digitali_stati[(j * 2)], "Status: "
											+ disp[i].digitali_stati_name[(j * 2)],
									false);
						}
					}
					// ALLARMI (scritto dopo i campi)
					if ((Integer.parseInt(String.valueOf(daa
							.charAt(31)), 16) & 1) == 0) {
						// A clear bit 0 of the status word marks the device as off; the blanking
						// below then overrides the statuses just drawn.
						is_off = true;
					}
					//
					// DIGITALI INPUT ON / OFF
					//
					daa = ntok.nextToken();
					// Inputs turn blue when their bit is set, otherwise color_dioff.
					for (j = 0; j < disp[i].di_nr; j++) {

						if ((Integer.parseInt(String
								.valueOf(daa.charAt(31 - disp[i].digitali_input_where[j] / 4)),
								16) & (1 << (disp[i].digitali_input_where[j] % 4))) != 0) {
							disp[i].digitali_input[j]
									.setForeground(Color.blue); // on
						} else {
							disp[i].digitali_input[j]
									.setForeground(color_dioff); // off
						}
					}

					//
					// DIGITALI OUTPUT ON / OFF
					//
					daa = ntok.nextToken();
					// Outputs use the same bit test on the third word, switching to the on image
					// with a border.
					for (j = 0; j < (disp[i].do_nr / 2); j++) {
						if ((Integer.parseInt(String
								.valueOf(daa.charAt(31 - disp[i].digitali_output_where[j] / 4)),
								16) & (1 << (disp[i].digitali_output_where[j] % 4))) != 0) {
							// Set Image on
							disp[i].digitali_output_value[j].setImage(
									disp[i].digitali_output[(j * 2) + 1],
									"Output: "
											+ disp[i].digitali_output_name[(j * 2) + 1],
									true);
						} else {
							disp[i].digitali_output_value[j].setImage(
									disp[i].digitali_output[(j * 2)],
									"Output: "
											+ disp[i].digitali_output_name[(j * 2)],
									false);
						}
					}
					//
					// ALLARM STRING
					//
					String alr = ntok.nextToken();
					// Any alarm string other than all zeros raises the alarm; all zeros clears it.
					if (!alr.equals("00000000000000000000000000000000")) {
						disp[i].setAlarm(1, alr);
					}
					else {
						disp[i].setAlarm(0, alr);
					}
					// ALLARME NOLINK
					if (((Integer.parseInt(String.valueOf(alr
							.charAt(0)), 16) >> 3) & 1) == 1) {
						// The top bit of the alarm string's first hex digit marks a lost link,
						// which also counts as off.
						is_off = true;
						is_alarm_nolink = true;
					}
				
					//
					// SE L'INTERFACCIA NON RISPONDE VISUALIZZO "OFF"
					if (is_off) {
						// analogiche
						for (j = 0; j < (disp[i].anal_nr / 2); j++) {
							// Off devices show dashes instead of values, whatever the line
							// carried.
							disp[i].analogiche_value[j].setText(
									disp[i].analogiche[j * 2] + " - - - "
											+ disp[i].analogiche[j * 2 + 1]);
						}
						// Lost link: every icon shows its off image with the nolink text, inputs
						// take color_dioff_nl, and status 0 switches to the gray icon when one
						// exists.
						if (is_alarm_nolink) {
							//
							// DIGITALI STATI 1
							//
							for (j = 0; j < (disp[i].ds_nr / 2); j++) {
								disp[i].digitali_stati_value[j].setImage(disp[i].digitali_stati[(j * 2)],
										nolink_string, false);
							}
							//
							// Digitali INPUT 3
							//
							for (j = 0; j < disp[i].di_nr; j++) {
								disp[i].digitali_input[j]
										.setForeground(color_dioff_nl); // nolink
							}
							//
							// Digitali OUTPUT 2
							//
							for (j = 0; j < (disp[i].do_nr / 2); j++) {
								disp[i].digitali_output_value[j]
										.setImage(
												disp[i].digitali_output[(j * 2)],
												nolink_string, false);
							}
							//
							// icona gray, where the device has statuses and GRAYICON is set
							//
							if (disp[i].ds_nr > 0 && icona_gray != null)
								disp[i].digitali_stati_value[0].setImage(icona_gray, nolink_string, false);

						} // fine controllo nolink
						else {
							//
							// Processori Bloccati (ma non irragiungibili)
							//
							// DIGITALI STATI 1
							//
							for (j = 0; j < (disp[i].ds_nr / 2); j++) {
								// Reachable but off: everything is forced to its plain off state
								// with the normal names.
								disp[i].digitali_stati_value[j].setImage(
										disp[i].digitali_stati[(j * 2)],
										"Status: "
												+ disp[i].digitali_stati_name[(j * 2)],
										false);
							}
							//
							// Digitali INPUT 3
							//
							for (j = 0; j < disp[i].di_nr; j++) {
								disp[i].digitali_input[j]
										.setForeground(color_dioff); // off
							}
							//
							// Digitali OUTPUT 2
							//
							for (j = 0; j < (disp[i].do_nr / 2); j++) {
								disp[i].digitali_output_value[j].setImage(
										disp[i].digitali_output[(j * 2)],
										"Output: "
												+ disp[i].digitali_output_name[(j * 2)],
										false);
							}
						}
					} // fine if offline

				} // end if token count exist with stringa
			} // fine loop dispositivi
			response.close();
		} catch (Exception e) {
			// catch all exception
			System.err.println(e);
			// Closes the reader on failure too; errors while closing are ignored.
			try {
				if (response != null)
					response.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Number of ticked device checkboxes, tracked through item events and SALL / DALL; the toolbar
	 * is visible while it is nonzero.
	 */
	private int nr_vis = 0;

	/**
	 * Dispatches on the action-command string from the toolbar, the command window, the warning
	 * dialog and Send; while a send runs (doingSomething 1) every action is dropped.
	 */
	public void actionPerformed(java.awt.event.ActionEvent event) {
		int i;
		String comm = event.getActionCommand();
		if (doingSomething == 1) {
			return;
		}
		// okres and cres answer the modal warning; hiding it returns control to the SendBut branch
		// that showed it.
		if (comm.equals("okres")) {
			warnDialRet = 0;
			warnDial.setVisible(false);
		}
		if (comm.equals("cres")) {
			warnDialRet = 1;
			warnDial.setVisible(false);
		}
		if (comm.equals("ExitBut")) {
			cmdWindow.setVisible(false);
		}
		// Checkbox.setState fires no item events, so nr_vis is set here directly; the toolbar
		// stays visible.
		if (comm.equals("SALL")) {
			for (i = 0; i < dnr; i++) {
				disp[i].cb.setState(true);
			}
			nr_vis = dnr;
		}
		// Deselecting all hides the toolbar; ticking a checkbox brings it back.
		if (comm.equals("DALL")) {
			for (i = 0; i < dnr; i++) {
				disp[i].cb.setState(false);
			}
			toolbar.setVisible(false);
			nr_vis = 0;
		}
		if (comm.equals("SendBut")) {
			// More than one selected device asks for confirmation; the modal setVisible blocks
			// here until Ok or Cancel sets warnDialRet.
			if (total_uid > 1) {
				warnDial = new Dialog(new Frame(), "Warning", true);
				warnDial.setBackground(Color.white);
				warnDial.setForeground(Color.black);
				warnDial.setBounds(screenSize.width / 2 - 130,
						screenSize.height / 2 - 50, 260, 100);
				warnDial.setLayout(new GridLayout(0, 1));
				warnDial.add(new Label("There are " + total_uid
						+ " devices selected, continue?", Label.CENTER));
				Panel bp = new Panel();
				Button b = new Button("Ok");
				b.setActionCommand("okres");
				b.addActionListener(this);
				bp.add(b);
				b = new Button("Cancel");
				b.setActionCommand("cres");
				b.addActionListener(this);
				bp.add(b);
				warnDial.add(bp);
				warnDial.setVisible(true);
				if (warnDialRet == 1) {
					return;
				}
			}
			//
			// Calcolo l'url
			//
			int j = 0, ind;
			j = 0;
			// Builds one CMD_j parameter per ticked command: cmd|rx|dv| followed by the selected
			// addresses joined by '|'. Fields a, b, c sent to devices 5 and 7 give
			// "CMD_0=a|b|c|5|7&".
			pass_url = "/cgi-bin/devcmd.cgi?";
			// The checkboxes share a CheckboxGroup, so at most one is ticked and j ends at 0 or 1.
			for (i = 0; i < total_cmd; i++) {
				if (cboxes[i].getState()) {
					pass_url += "CMD_" + j + "=" + commands[cboxes_id[i]].cmd
							+ "|" + commands[cboxes_id[i]].rx + "|"
							+ commands[cboxes_id[i]].dv + "|";
					for (ind = 0; ind < (total_uid - 1); ind++) {
						pass_url += cboxes_uid[ind] + "|";
					}
					pass_url += cboxes_uid[total_uid - 1];
					pass_url += "&";
					j++;
				}
			}
			//
			// CUT L ULTIMO &
			//
			pass_url = pass_url.substring(0, pass_url.length() - 1);
			// The cut above drops the trailing '&', or the '?' when nothing was ticked; nothing is
			// sent when j is 0.
			if (j > 0) {
				//
				// LANCIA IL THREAD
				//
				sendingBool = 1;
				cmdWindowLabel.setText("");
				cmdWindowLabel.setForeground(Color.blue);
				// Blinks the status text every 650 ms while sendingBool stays 1, re-checking after
				// each sleep before writing.
				Thread blinker = new Thread() {
					public void run() {
						try {
							int iy = 1;
							while (sendingBool == 1) {
								sleep(650);
								if (sendingBool == 1) {
									if (iy != 0) {
										cmdWindowLabel
												.setText("Sending commands...");
									} else {
										cmdWindowLabel.setText("");
									}
									if (iy == 0) {
										iy = 1;
									} else {
										iy = 0;
									}
								}
							}
						} catch (Exception e) {
						}
					}
				};
				blinker.start();
				cmdWindow.setCursor(waitCursor);
				//
				doingSomething = 1;
				// A fresh error dialog collects one row per failed device and command.
				errorCommands = new Dialog(new Frame(), "Commands Error");
				errorCommands.addWindowListener(this);
				errorCommands.setResizable(false);
				errorCommands.setBackground(blu_scuro);
				errorCommands.setLayout(new GridBagLayout());
				// Runs the request off the event thread; reply lines come one per selected device
				// for each ticked command, in cboxes_uid order.
				Thread sender = new Thread() {
					public void run() {
						try {
							GridBagConstraints gbcpad = new GridBagConstraints();
							// crea la connessione
							URLConnection connection = new URL("http://"
									+ getCodeBase().getHost() + pass_url)
									.openConnection();
							BufferedReader response = new BufferedReader(
									new InputStreamReader(connection
											.getInputStream()));
							String nextline;
							int base = 0;
							int cmdCntr = 0, cntr = 0;
							while ((nextline = response.readLine()) != null) {
								// At the start of each group of total_uid lines, cmdCntr moves to
								// the next ticked checkbox, naming the command those lines belong
								// to.
								if (cntr == 0) {
									// calcolo il giusto comando
									while (cmdCntr <= total_cmd) {
										if (cboxes[cmdCntr].getState()) {
											break;
										}
										cmdCntr++;
									}
								}
								// "1" means accepted; "0" is shown as UNR and any other reply as
								// NACK.
								if (!nextline.equals("1")) {
									String nome_device = "";
									// trova il nome_device
									for (int y = 0; y < dnr; y++) {
										// Finds the name by matching the selected address against
										// each device's adr.
										if (cboxes_uid[cntr]
												.equals(disp[y].adr)) {
											nome_device = disp[y].nome;
										}
									}
									gbcpad.gridx = 0;
									gbcpad.gridy = base;
									gbcpad.gridwidth = 1;
									gbcpad.gridheight = 1;
									gbcpad.fill = GridBagConstraints.BOTH;
									gbcpad.anchor = GridBagConstraints.NORTHWEST;
									gbcpad.weightx = 0.5;
									gbcpad.weighty = 0;
									// NOME DEL DEVICE
									errorCommands.add(new Label(
											nome_device, Label.LEFT),
											gbcpad);
									gbcpad.gridx = 1;
									errorCommands.add(new Label(
											cboxes[cmdCntr].getLabel(),
											Label.LEFT), gbcpad);
									gbcpad.gridx = 2;
									gbcpad.weightx = 0;
									if (nextline.equals("0")) {
										errorCommands.add(new Label("UNR",
												Label.RIGHT), gbcpad);
									} else {
										errorCommands.add(new Label(
												"NACK", Label.RIGHT),
												gbcpad);
									}
									base++;
								}

								cntr++;
								// After total_uid lines the next group belongs to the following
								// ticked command.
								if (cntr == total_uid) {
									cmdCntr++;
									cntr = 0;
								}
							}
							response.close();
							sendingBool = 0;
							// base counts error rows; zero means every line was "1".
							if (base == 0) {
								//
								// NESSUN ERRORE
								//
								cmdWindowLabel
										.setText("Commands succesfully sent!");
								cmdWindowLabel.setForeground(new Color(
										0x00ff66));
							} else {
								cmdWindowLabel
										.setText("Commands sent with errors!");
								cmdWindowLabel.setForeground(Color.red);

								//
								base++;
								gbcpad.gridx = 0;
								gbcpad.gridy = base;
								gbcpad.gridwidth = 3;
								gbcpad.gridheight = 1;
								gbcpad.fill = GridBagConstraints.BOTH;
								gbcpad.anchor = GridBagConstraints.NORTHWEST;
								gbcpad.weightx = 0;
								gbcpad.weighty = 0;
								// legenda
								Panel labelcont = new Panel();
								labelcont.add(new Label(
										"NACK = Not Recognized"));
								labelcont.add(new Label("UNR = Unreachable"));
								errorCommands.add(labelcont, gbcpad);
								// After the legend row base is errors + 1, and height is 28 per
								// row plus 32: 2 errors give 3 * 28 + 32 = 116, centred 50 pixels
								// below screen centre.
								errorCommands
										.setBounds(screenSize.width / 2 - 180,
												screenSize.height / 2
														+ 50
														- (base * 28 + 32)
														/ 2, 360, base
														* 28 + 32);
								errorCommands.setVisible(true);
							}
						} catch (Exception e) {
							// A failed connection or read stops the blinker and reports an error,
							// without the error dialog.
							sendingBool = 0;
							cmdWindowLabel
									.setText("Error sending commands!");
						}

						// Clears the command selection and re-enables actions whether or not the
						// send succeeded.
						for (int i = 0; i < total_cmd; i++) {
							cboxes[i].setState(false);
						}

						cmdWindow.setCursor(defaultCursor);
						doingSomething = 0;

						repaint(); // rapaint
					} // fine run
				}; // fine thread
				sender.start();
			} // fine testa comandi al dispositivo
		}
		// Opens a modal list, as radio checkboxes, of the commands every selected device supports.
		if (comm.equals("Cmd")) {
			if (!canSendCommands) {
				return;
			}
			// crea la lista dei comandi in check
			GridBagConstraints gbcpad = new GridBagConstraints(); // ausiliarygridbagconstraints
			CheckboxGroup cbg = new CheckboxGroup();
			cmdWindow = new Dialog(getParentFrame(this),
					"Available Commands...", true);
			cmdWindow.addWindowListener(this);
			cmdWindow.setResizable(false);
			cmdWindow.setBackground(blu_scuro);
			total_cmd = 0;
			total_uid = 0;
			// Records each selected device's address and offers each of its commands not yet
			// listed that every selected device also has: devices with commands {0, 2} and {2, 3},
			// both selected, offer only 2.
			for (i = 0; i < dnr; i++) {
				if (disp[i].cb.getState()) {
					cboxes_uid[total_uid] = disp[i].adr;
					total_uid++;
					for (int j = 0; j < disp[i].cmd_nr; j++) {
						// controllo che non sia mai stato inserito
						boolean isalreadyin = false;
						for (int ccc = 0; ccc < total_cmd; ccc++) {
							// cboxes_id holds commands indexes and each id equals its index, so
							// this compares like with like.
							if (cboxes_id[ccc] == commands[disp[i].comandi[j]].id) {
								isalreadyin = true;
							}
						}
						if (!isalreadyin) {
							// calcola se è un comando di tutti i dispositivi
							boolean allincomando = true;
							for (int w = 0; w < dnr; w++) {
								if (disp[w].cb.getState()) {
									boolean ilco = false;
									for (int w1 = 0; w1 < disp[w].cmd_nr; w1++) {
										if (commands[disp[w].comandi[w1]].id == commands[disp[i].comandi[j]].id) {
											ilco = true;
										}
									}
									if (!ilco) {
										allincomando = false;
									}
								}
							}
							if (allincomando) {
								// inserisci la checkbox nella lista
								cboxes[total_cmd] = new Checkbox(
										commands[disp[i].comandi[j]].desc,
										cbg, false);
								// Stores the commands index so SendBut can look up cmd, rx and dv.
								cboxes_id[total_cmd] = disp[i].comandi[j];
								cmdWindow.add(cboxes[total_cmd]);
								total_cmd++;
							}
						}
					}
				}
			}

			// labels e tasti
			cmdWindowLabel = new Label("", Label.CENTER);
			cmdWindowLabel.setFont(appFont);
			cmdWindowLabel.setBackground(Color.white);
			cmdWindow.add(cmdWindowLabel);
			Panel buttonp = new Panel();
			Button b = new Button("Send");
			b.setActionCommand("SendBut");
			b.addActionListener(this);
			buttonp.add(b);

			// With nothing to offer, total_cmd is raised to 1 only to make a grid row for the
			// notice, and Send is disabled so no send runs with this count.
			if (total_cmd == 0) {
				// se non ci sono comandi
				total_cmd++;
				cmdWindow.add(new Label("No Commands Available!",
						Label.CENTER));
				b.setEnabled(false);
			}
			b = new Button("Exit");
			b.setActionCommand("ExitBut");
			b.addActionListener(this);
			buttonp.add(b);
			buttonp.setLayout(new GridLayout(1, 2));
			cmdWindow.add(buttonp);
			// 21 pixels per row for total_cmd + 3 rows, so 2 commands give 105; the grid itself
			// has total_cmd + 2 rows: checkboxes, status label and buttons.
			int bh = (total_cmd + 3) * 21;

			cmdWindow.setLayout(new GridLayout(total_cmd + 2, 1));
			cmdWindow.setBounds(screenSize.width / 2 - 100, screenSize.height / 2
					- bh / 2, 200, bh);
			cmdWindow.setVisible(true);
		}
	}

	/**
	 * Any change in device selection hides an open command window, whose list came from the old
	 * selection, and shows the toolbar while at least one device is ticked.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (cmdWindow != null)
			cmdWindow.setVisible(false);
		if (e.getStateChange() == e.DESELECTED) {
			nr_vis--;
		} else {
			nr_vis++;
		}
		if (nr_vis == 0) {
			toolbar.setVisible(false);
		} else {
			toolbar.setVisible(true);
		}
	}

	/**
	 * A Canvas that draws one image, adds a blue frame when border is set and shows its name in
	 * the status bar on hover; updateData swaps image, name and border through setImage.
	 */
	static public class ImageLabel extends Canvas implements
			MouseListener {
		private Image image;

		private int width;

		private int height;

		private String myname;

		private boolean border;

		private final RT rt;

		public ImageLabel(RT rt, Image i, String s) {
			super();
			this.rt = rt;
			border = false;
			image = i;
			// Image sizes read -1 until loaded, giving width 5 and height 3; paint then recomputes
			// them.
			width = i.getWidth(this) + 6;
			height = i.getHeight(this) + 4;
			myname = s;
			addMouseListener(this);
		}

		/**
		 * Replaces what is drawn and the hover text, then schedules a repaint.
		 */
		public void setImage(Image i, String s, boolean b) {
			image = i;
			border = b;
			myname = s;
			this.repaint();
		}

		synchronized public boolean inside(int x, int y) {
			return ((x >= 0) && (x <= width) && (y >= 0) && (y <= height));
		}

		public void paint(Graphics g) {
			// Sizes below 7 mean the image size was unknown when last read; paint reads it again
			// and requests another repaint.
			if (width >= 7 && height >= 7) {
				g.drawImage(image, 1, 1, this);
				if (border == true) {
					g.setColor(Color.blue);
					g.drawRect(1, 1, image.getWidth(this) - 2, image.getHeight(this) - 1);
				}
			} else {
				// dimensioni non ancora note: ricalcola e ridisegna
				width = image.getWidth(this) + 4;
				height = image.getHeight(this) + 4;
				this.repaint();
				g.drawImage(image, 1, 1, this);
			}
		}

		public Image getImage() {
			return image;
		}

		/**
		 * The reported width is the padded image width plus 2.
		 */
		public int getWidth() {
			return width + 2;
		}

		public int getHeight() {
			return height;
		}

		// mouse listener
		public void mouseClicked(java.awt.event.MouseEvent e) {
		}

		public void mousePressed(java.awt.event.MouseEvent e) {
		}

		public void mouseReleased(java.awt.event.MouseEvent e) {
		}

		/**
		 * rt is the applet, whose status bar shows the name.
		 */
		public void mouseEntered(java.awt.event.MouseEvent e) {
			rt.showStatus(myname);
		}

		public void mouseExited(java.awt.event.MouseEvent e) {
			rt.showStatus("");
		}
	}

	// window listener
	public void windowActivated(WindowEvent winevt) {
	}

	public void windowClosed(WindowEvent winevt) {
	}

	// chiusura della finestra
	public void windowClosing(WindowEvent winevt) {
		// Closing the toolbar, command window or error dialog only hides it.
		winevt.getWindow().setVisible(false);
	}

	public void windowDeactivated(WindowEvent winevt) {
	}

	public void windowDeiconified(WindowEvent winevt) {
	}

	public void windowIconified(WindowEvent winevt) {
	}

	public void windowOpened(WindowEvent winevt) {
	}

}

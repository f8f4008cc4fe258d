/*
 * Swing chat client with one window: an HTML message log, an input line, a status box, a member
 * counter and a recipient picker. Network work runs on three helper threads, and they share state
 * through the frame's fields. Typing "/host" calls changeServer, which closes any open sockets and
 * starts LoginThread. That thread does a one-line handshake, shows the login dialog, does a second
 * handshake and then starts SendThread and ReceiveThread on ports derived from the assigned id.
 * The volatile field st carries outgoing text to SendThread, and its value "Good bye!" stops both
 * session threads. Settings live as one reordered line in cof.dat.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultCaret;

/**
 * Holds every component and all session state. The helper threads reach these package fields
 * directly through their owner reference, and only addLine, Sst and changeServer are synchronized.
 */
class RCl extends JFrame {

	/**
	 * Sockets for the login handshake, the outgoing stream and the incoming stream, in that order.
	 */
	Socket soc, soc1, soc2;

	JMenuBar mnb;
	JMenu mn, ad;
	JSlider rsdr;
	JTextField HNT, IPT, PO;
	JPasswordField Pf;
	/**
	 * Access menu entries: index 0 shows the configured address, and indexes 1 to 6 hold up to six
	 * recently joined servers.
	 */
	JMenuItem[] ips;

	Thread Th;

	JTextField Tx, Tx2;
	JEditorPane Te;
	JComboBox NM;

	Font fo;
	String fontName = "";

	/**
	 * ppl and PPL are shown as "ppl / PPL". ppl starts from the server's counts and is raised or
	 * lowered by one on each join or leave line.
	 */
	int ppl = 0;
	int PPL = 0;
	/**
	 * Number of addLine calls after which the log history is emptied; the settings slider keeps it
	 * between 15 and 60.
	 */
	int rfr = 30;
	int rfrCount = 0;

	final String VER = " ver. 0.92";

	/**
	 * Prefix put before every sent message to address one member; it stays empty when "TO ALL" is
	 * selected.
	 */
	String toMember = "";

	JLabel countLabel;
	JLabel[] Lm;

	Color inputColor, inputBackground, listBackground;
	Graphics gh;
	InetAddress clIP;

	ImageIcon icon;

	DefaultCaret dc;

	String loginResult = "CANCEL_LOGIN";
	/**
	 * Shared between the input listener and the session threads. It holds the text waiting to be
	 * sent, and the exact value "Good bye!" tells SendThread and ReceiveThread to leave their
	 * loops.
	 */
	volatile String st = "";
	String history = "";

	int counter = 0;

	int id = 0;
	/**
	 * Current server host without its leading slash; changeServer sets it to "0" when the user
	 * asks to disconnect.
	 */
	String cI = "";
	String cI2 = "";

	final String DEFAULT_HN = "your HN";
	final String DEFAULT_IP = "/localhost";
	final int DEFAULT_PORT = 3000;
	final String DEFAULT_PASS = "none";
	final int DEFAULT_REFRESH = 30;

	String HDN = DEFAULT_HN;
	String IAD = DEFAULT_IP;
	String secondLogin = "";
	int POR = DEFAULT_PORT;
	String PAS = DEFAULT_PASS;

	/**
	 * Handle used for the running session; it can differ from the saved handle HDN after the login
	 * dialog.
	 */
	String hne = HDN;

	String Lhd = "";
	String DAT = "";

	String Msge = "";

	/**
	 * Set by the input listener and cleared by SendThread once the text in st has been handled.
	 */
	volatile boolean sendPending = false;
	boolean cflg = false;
	/**
	 * Becomes true once ReceiveThread has read any line. changeServer then sends "Good bye!" to
	 * end the old session instead of a change notice.
	 */
	boolean received = false;
	boolean online = false;
	boolean inputLocked = false;
	/**
	 * Set by SendThread when input is still locked after its roughly ten-second wait; LoginThread
	 * then skips the dialog and reports an error.
	 */
	boolean timedOut = false;

	public RCl() {

		loadSettings();

		// The saved line holds five fields joined by a fixed separator: handle, address, port,
		// password and refresh count. With no file, DAT stays empty, the split gives one element
		// and the defaults remain. A non-numeric port or refresh field throws
		// NumberFormatException out of the constructor.
		String[] ss = DAT.split("T#C_A");
		if (ss.length > 4) {
			HDN = ss[0];
			hne = ss[0];
			IAD = ss[1];
			POR = Integer.parseInt(ss[2]);
			PAS = ss[3];
			rfr = Integer.parseInt(ss[4]);
		}

		System.gc();

		setSize(570, 236);
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				getClass().getResource("tki.png")));
		setResizable(false);
		setTitle("Tki Chat");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		icon = new ImageIcon("tkis.png");

		mnb = new JMenuBar();

		mn = new JMenu(" Options ", true);
		mn.setToolTipText("各種設定を行います。");

		ad = new JMenu(" Access ", true);
		ad.setToolTipText("接続したＩＰアドレスを表示します。(最大6個)");

		JMenu menu = new JMenu(VER, true);
		menu.setToolTipText(VER);

		// Seven items: the configured address, a separator, then six disabled slots that
		// LoginThread fills as servers are joined.
		ips = new JMenuItem[7];
		ips[0] = new JMenuItem(IAD);
		ad.add(ips[0]);
		ad.addSeparator();
		for (int i = 1; i < 7; i++) {
			ips[i] = new JMenuItem("");
			ad.add(ips[i]);
			ips[i].setEnabled(false);
		}

		JMenuItem settingsItem = new JMenuItem("設定");
		mn.add(settingsItem);
		mnb.add(menu);
		mnb.add(ad);
		mnb.add(mn);
		// Right-to-left orientation places the three menus against the right edge of the bar.
		mnb.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);

		setJMenuBar(mnb);

		settingsItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				settingsDialog();
			}
		});

		// Clicking an Access entry copies its text, such as "/localhost", into the input line.
		// Pressing Enter then goes through the "/" branch of the input listener.
		ActionListener o = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Tx.setText(e.getActionCommand());
			}
		};
		for (int i = 0; i < 7; i++) {
			ips[i].addActionListener(o);
		}

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		JPanel tp = new JPanel();
		tp.setLayout(null);

		Te = new JEditorPane();
		Te.setContentType("text/html");
		Te.setForeground(Color.green);
		Te.setEditable(false);
		Te.setBackground(Color.black);
		JScrollPane pane = new JScrollPane(Te);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		inputColor = new Color(220, 255, 0);
		inputBackground = new Color(0, 0, 70);
		listBackground = new Color(210, 225, 225);
		fontName = Te.getFont().getName();
		fo = new Font(fontName, Font.BOLD, 10);

		NM = new JComboBox();
		NM.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (NM.getItemCount() > 0) {
					toMember = NM.getSelectedItem().toString();
					// Selected items have the form "id:name", so a pick of "7:bob" gives the
					// prefix "＞7" and "TO ALL" gives no prefix.
					if (toMember == "TO ALL" || toMember == "") {
						toMember = "";
					} else {
						String[] ss = toMember.split(":");
						toMember = "＞" + ss[0];
					}
				}
			}
		});

		NM.setBackground(listBackground);
		NM.setFont(fo);
		NM.setMaximumRowCount(10);
		NM.setEditable(false);

		Tx = new JTextField(39);
		Tx.setForeground(inputColor);
		Tx.setBackground(inputBackground);
		dc = new DefaultCaret();
		dc.setBlinkRate(500);
		Tx.setCaretColor(inputColor);
		Tx.setCaret(dc);

		Tx2 = new JTextField(10);
		Tx2.setBackground(Color.black);
		Tx2.setForeground(Color.lightGray);
		Tx2.setHorizontalAlignment(SwingConstants.CENTER);
		Tx2.setText("off line");
		Tx2.setEditable(false);

		countLabel = new JLabel("0 / 0", SwingConstants.CENTER);

		tp.add(pane);
		pane.setBounds(5, 27, 433, 153);

		tp.add(Tx);
		Tx.setBounds(5, 5, 433, 20);

		tp.add(Tx2);
		Tx2.setBounds(443, 5, 115, 20);

		tp.add(countLabel);
		countLabel.setBounds(443, 20, 115, 20);

		tp.add(NM);
		NM.setBounds(443, 36, 115, 20);

		contentPane.add(tp);

		cI = null;
		// The banner is stored in st only to be shown once through addLine; nothing is sent
		// because sendPending is still false.
		st = "TKICHAT ver. 0.92 COPYRIGHT(C) 2005 HANAMORI ALL RIGHTS RESERVED";

		addLine(3, "<font size=2>" + st + "</font>");

		Tx.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				st = Tx.getText();

				if (st.length() > 0) {
					sendPending = true;
					// Input is capped at 70 characters before any prefix is added.
					if (st.length() > 70) {
						st = st.substring(0, 70);
					}
					// keep typed angle brackets from being read as HTML
					st = st.replace('>', '＞');
					st = st.replace('<', '＜');
					Tx.setText("");
					// A leading slash means a server change: "/host" connects to host, and a bare
					// "/" disconnects.
					if (st.startsWith("/")) {
						changeServer();
					}
					// When offline, the typed line is only echoed locally with a "(lonely)" tag.
					if (!online && !st.equals("Good bye!")) {
						addLine(0, "＜" + hne + "(lonely)＞" + st);
					}
				}
			}
		});

		setVisible(true);
	}

	/**
	 * Moves each even-indexed character to the front, then reverses the whole buffer. For example,
	 * "abcd" becomes "cabd" after the loop and "dbac" after the reverse. unscramble turns it back
	 * into "abcd".
	 */
	public String scramble(String s) {
		StringBuffer ss = new StringBuffer(s);
		int slen = s.length();

		for (int i = 0; i < slen; i += 2) {
			ss.deleteCharAt(i);
			ss.insert(0, s.charAt(i));
		}
		ss.reverse();

		return ss.toString();
	}

	/**
	 * Reverses the input, then moves the first character back to a position counted from the end
	 * on each step. The position is one further for even lengths. Tracing "dbac": the reverse
	 * gives "cabd", step 0 puts 'c' back at index 3 to give "abcd", and step 2 leaves "abcd". For
	 * odd "bac": the reverse gives "cab" and the first step yields "abc".
	 */
	public String unscramble(String s) {
		int slen = s.length();

		StringBuffer ss = new StringBuffer(s);
		ss.reverse();

		if (s.length() % 2 == 1) {
			for (int i = 0; i < slen; i += 2) {
				ss.insert((slen - i), ss.charAt(0));
				ss.deleteCharAt(0);
			}
		} else {
			for (int i = 0; i < slen; i += 2) {
				ss.insert((slen - i - 1), ss.charAt(0));
				ss.deleteCharAt(0);
			}
		}
		return ss.toString();
	}

	/**
	 * Replaces &, <, > and " with HTML entities so server text cannot add markup to the log or
	 * labels. A null input returns null.
	 */
	private static String esc(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Prepends the line, so the newest message is always at the top, and redraws the whole pane
	 * from history on each call. With rfr at 30, the 31st call resets the counter and empties
	 * history first, so only that line is shown afterwards.
	 */
	public synchronized void addLine(int a, String s) {
		rfrCount++;
		if (rfrCount > rfr) {
			System.gc();
			rfrCount = 0;
			history = "";
		}

		// Codes 0, 2 and 3 wrap the text in green, bold red or bold grey and end it with a line
		// break. Any other code adds the text unwrapped, with no break.
		if (a == 0) {
			s = "<font color=#00ff00>" + s + "</font><br>";
		}
		if (a == 2) {
			s = "<font color=#ff0000><b>" + s + "</b></font><br>";
		}
		if (a == 3) {
			s = "<font color=#cccccc><b>" + s + "</b></font><br>";
		}

		history = s + history;

		Te.setText("<html><body><font color=#00ff00 size=3>" + history
				+ "</font></body></html>");
	}

	public void setStatus(String s) {
		// The empty literal marks the client offline. Any other text, normally the server host,
		// marks it online and shows that text in the status box.
		if (s == "") {
			Tx2.setForeground(Color.lightGray);
			Tx2.setText("");
			Tx2.setText("off line");
			countLabel.setText("0 / 0");
			online = false;
		} else {
			online = true;
			Tx2.setForeground(Color.cyan);
			Tx2.setText(" " + s);
			ad.setEnabled(true);
		}
	}

	/**
	 * A non-numeric port falls back to 3000; range checks are done by the caller.
	 */
	public int toPort(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return DEFAULT_PORT;
		}
	}

	/**
	 * true greys the input line, makes it read-only and hides the caret; false restores the dark
	 * background, the caret and editing.
	 */
	public void lockInput(boolean x) {
		if (x) {
			Tx.setBackground(Color.lightGray);
			Tx.setEditable(false);
			dc.setVisible(false);
		} else {
			Tx.setBackground(inputBackground);
			dc.setVisible(true);
			Tx.setEditable(true);
		}
	}

	public synchronized void Sst(String s) {
		st = s;
	}

	public synchronized void changeServer() {

		// The menus stay disabled until a thread or the disconnect branch below enables them
		// again, so only one change is started from the menus at a time.
		mn.setEnabled(false);
		ad.setEnabled(false);

		try {
			if (soc != null) {
				soc.close();
			}
			if (soc1 != null) {
				soc1.close();
			}
			if (soc2 != null) {
				soc2.close();
			}
		} catch (IOException e) {
		} catch (Throwable e) {
			timedOut = false;
			NM.removeAllItems();
			inputLocked = true;
			lockInput(inputLocked);
			// st still holds the typed "/host" line here, so its tail becomes the target host.
			cI = st.substring(1);
			st = "change: " + cI;
			if (received) {
				st = "Good bye!";
				received = false;
			}
			if (cI.length() < 1) {
				cI = "0";
				ad.setEnabled(true);
				mn.setEnabled(true);
				inputLocked = false;
				lockInput(inputLocked);
				addLine(3, "接続を切りました。");
			} else {
				LoginThread t = new LoginThread(this);
				t.start();
			}
			throw e;
		}

		timedOut = false;
		NM.removeAllItems();
		inputLocked = true;
		lockInput(inputLocked);
		// st still holds the typed "/host" line, so substring(1) gives the host. st is then set to
		// a change notice, or to "Good bye!" when a session has received data, which makes the
		// running threads stop.
		cI = st.substring(1);
		st = "change: " + cI;
		if (received) {
			st = "Good bye!";
			received = false;
		}
		// A bare "/" leaves cI empty. The client then marks itself disconnected with cI "0" and
		// unlocks the window without starting a login.
		if (cI.length() < 1) {
			cI = "0";
			ad.setEnabled(true);
			mn.setEnabled(true);
			inputLocked = false;
			lockInput(inputLocked);
			addLine(3, "接続を切りました。");
		} else {
			LoginThread t = new LoginThread(this);
			t.start();
		}
	}

	public void saveSettings() {

		String PR = "T#C_A";
		String PRO = Integer.toString(POR);
		// IAD is saved as typed, including any leading slash, because it also serves as the text
		// of the first Access entry.
		String DA = (HDN + PR + IAD + PR + PRO + PR + PAS + PR + rfr);

		try {
			FileWriter fw = new FileWriter("cof.dat");
			PrintWriter pw = new PrintWriter(fw);
			DA = scramble(DA);
			pw.println(DA);
			pw.close();
			fw.close();
		} catch (IOException e) {
			addLine(2, "設定を保存できませんでした:" + e);
		}

	}

	public void loadSettings() {

		try {
			// Only the first line of cof.dat is read. A missing or unreadable file is ignored, and
			// the constructor then keeps its defaults.
			FileReader fr = new FileReader("cof.dat");
			BufferedReader br = new BufferedReader(fr);
			String line = br.readLine();
			if (line != null) {
				DAT = unscramble(line);
			}
			br.close();
			fr.close();
		} catch (IOException e) {
		}

	}

	/**
	 * Runs one connection attempt. It first sends "login" and expects a reply of the form
	 * "x:tkichat:count:capacity:message". It then waits for the previous session to go offline and
	 * asks for a handle and password. Next it sends a second request and expects "id:tc_scses_lin"
	 * before starting the two session threads.
	 */
	static class LoginThread extends Thread {

		private final RCl owner;

		LoginThread(RCl owner) {
			this.owner = owner;
		}

		public void run() {
			try {
				owner.soc = new Socket(owner.cI, owner.POR);

				PrintWriter pw = new PrintWriter(owner.soc.getOutputStream(),
						true);
				InputStreamReader isr = new InputStreamReader(owner.soc
						.getInputStream());
				BufferedReader br = new BufferedReader(isr);

				pw.println("login");

				String serverResponse = br.readLine();
				// The handshake socket carries only one request and one reply and is closed before
				// the reply is checked.
				owner.soc.close();
				// A reply without a colon, or no reply, is treated as a connection failure and
				// goes to the IOException handler below.
				if (serverResponse == null || serverResponse.indexOf(':') < 0) {
					throw new IOException("no reply: " + serverResponse);
				}

				String[] ss = serverResponse.split(":");
				if (ss[1].equals("tkichat")) {

					owner.ppl = Integer.parseInt(ss[2]);
					owner.PPL = Integer.parseInt(ss[3]);
					owner.Msge = ss[4];

					try {
						sleep(100);
					} catch (InterruptedException ex) {
					}

					owner.mn.setEnabled(false);
					owner.ad.setEnabled(false);

					// Waits until the previous receive or send thread has called setStatus(""), so
					// the old session is fully offline before the dialog opens.
					while (owner.online) {
						try {
							sleep(100);
						} catch (InterruptedException ex) {
						}
					}

					if (!owner.timedOut) {
						owner.hne = owner.loginDialog(owner.Msge, owner.hne, owner.PAS);
					} else {
						owner.hne = "CANCEL_LOGIN";
						owner.addLine(2, "接続エラーが発生しました。接続し直して下さい。");
					}

					if (owner.hne.equals("CANCEL_LOGIN")) {
						owner.Sst("Good bye!");
						owner.hne = owner.HDN;
						owner.resetSession();
						owner.mn.setEnabled(true);
						owner.ad.setEnabled(true);
					} else {
						// Colons are replaced with full-width colons because the protocol uses ':'
						// to separate the id from the name.
						owner.hne = owner.hne.replace(':', '：');
						if (owner.hne.indexOf("H_A_N_A_M_O_R_I") != -1) {
							// The dialog returns the handle and password joined by a fixed
							// separator, which is split here. The password part becomes the second
							// request, for example "secand_loginnone" when no password was set.
							String[] Sgh = owner.hne.split("H_A_N_A_M_O_R_I");
							owner.hne = Sgh[0];
							owner.secondLogin = "secand_login" + Sgh[1];
						} else {
							owner.secondLogin = "secand_loginnone";
						}

						Socket socket = new Socket(owner.cI, owner.POR);

						pw = new PrintWriter(socket.getOutputStream(), true);
						isr = new InputStreamReader(socket.getInputStream());
						br = new BufferedReader(isr);

						pw.println(owner.secondLogin);

						serverResponse = br.readLine();
						socket.close();
						if (serverResponse == null || serverResponse.indexOf(':') < 0) {
							throw new IOException("no reply: " + serverResponse);
						}

						ss = serverResponse.split(":");
						if (ss[1].equals("tc_scses_lin")) {

							try {
								// The wait grows with the member count reported in the first
								// reply; with 4 members it is 200 + 250 × 4 = 1200 ms.
								sleep(200 + 250 * owner.ppl);
							} catch (InterruptedException ex) {
							}

							// The server-assigned id picks this client's port pair: with a port of
							// 3000 and id 3, SendThread uses 3007 and ReceiveThread uses 3008.
							owner.id = Integer.parseInt(ss[0]);

							owner.st = "";

							// "TO ALL" is always item 0, and the leave handler and the recipient
							// listener rely on that.
							owner.NM.addItem("TO ALL");
							owner.NM.setSelectedIndex(0);

							SendThread sender = new SendThread(owner);
							sender.start();
							ReceiveThread receiver = new ReceiveThread(owner);
							receiver.start();

							// Records the server in the Access menu unless it equals the
							// configured address. It fills the first empty slot unless the slot
							// just before it already holds this server. When all six slots are
							// full, slots 2 to 6 move up one place and the new server goes into
							// slot 6.
							if (!owner.ips[0].getText().equals(
									"/" + owner.cI)) {
								for (int i = 1; i < 7; i++) {
									if (owner.ips[i].getText().equals("")) {
										if (!owner.ips[i - 1].getText().equals(
												"/" + owner.cI)) {
											owner.ips[i].setText("/" + owner.cI);
											owner.ips[i].setEnabled(true);
										}
										break;
									} else if (i == 6
											&& !owner.ips[6].getText().equals(
													"/" + owner.cI)) {
										for (int in = 1; in < 6; in++) {
											owner.ips[in]
													.setText(owner.ips[in + 1]
															.getText());
										}
										owner.ips[6].setText("/" + owner.cI);
									}
								}
							}

						} else {
							if (ss[1].equals("tc_fail_pass")) {
								owner.addLine(2, "パスワードが違います。");
								owner.ad.setEnabled(true);
								owner.mn.setEnabled(true);
							} else {
								owner.addLine(0, esc(ss[1]));
							}
							owner.setStatus("");
							owner.inputLocked = false;
							owner.lockInput(owner.inputLocked);
						}
					}
				} else {
					owner.addLine(0, esc(ss[1]));
					owner.setStatus("");
					owner.inputLocked = false;
					owner.lockInput(owner.inputLocked);
					// On the room-full reply the menus are re-enabled only after a three-second
					// pause; any other refusal leaves them disabled.
					if (ss[1].equals("ただいま満室です。")) {
						try {
							sleep(3000);
						} catch (InterruptedException ex) {
						}
						owner.ad.setEnabled(true);
						owner.mn.setEnabled(true);
					}
				}
			} catch (UnknownHostException e) {
				owner.Tx.setText("");
				owner.addLine(2, "サーバーのＩＰアドレスが判定できません（SK）:" + e);
				owner.setStatus("");
				owner.inputLocked = false;
				owner.lockInput(owner.inputLocked);
				owner.ad.setEnabled(true);
				owner.mn.setEnabled(true);
			} catch (IOException e) {
				owner.Tx.setText("");
				owner.addLine(
						2,
						"送信エラー（サーバーがダウンしていないか？ホストがネットにつないである"
								+ "かの確認をして下さい。）:" + e);
				owner.setStatus("");
				owner.inputLocked = false;
				owner.lockInput(owner.inputLocked);
				owner.ad.setEnabled(true);
				owner.mn.setEnabled(true);
			}
		}
	}

	/**
	 * Opens the outgoing stream and announces the handle and id with a login line. It then polls
	 * every 166 ms for text flagged by the input listener. It stops when st becomes "Good bye!" or
	 * when input is still locked at a check, which happens after 61 polls or about ten seconds.
	 */
	static class SendThread extends Thread {

		private final RCl owner;

		private int ect = 0;

		SendThread(RCl owner) {
			this.owner = owner;
		}

		public void run() {

			owner.timedOut = false;

			try {

				owner.soc1 = new Socket(owner.cI,
						(owner.POR + 1 + (owner.id * 2)));

				PrintWriter pw = new PrintWriter(owner.soc1.getOutputStream(),
						true);

				try {
					sleep(50);
				} catch (InterruptedException ex) {
				}

				pw.println(owner.hne + "Hanamori_Chat=TkiChat" + owner.id
						+ "Hanamori_Chat=TkiChat" + "login");

				while (true) {

					try {
						sleep(166);
					} catch (InterruptedException ex) {
					}

					// A count above 60 means about ten seconds have passed. If ReceiveThread has
					// not yet unlocked input with the member list, the session is treated as timed
					// out.
					ect++;
					if (ect > 60) {
						ect = 0;
						if (owner.inputLocked) {
							owner.timedOut = true;
							break;
						}
					}

					if (owner.sendPending) {
						if (owner.st.length() > 0) {
							// A server change or a disconnect turns the pending text into "Good
							// bye!". That value is sent as is, without the recipient prefix or
							// handle.
							if (owner.st.startsWith("/")) {
								owner.Sst("Good bye!");
							}
							if (owner.cI == "0") {
								owner.Sst("Good bye!");
							}
							if (owner.st != "Good bye!") {
								// Normal messages go out as recipient prefix, then "＜handle＞:",
								// then the text, for example "＞7＜amy＞:hi".
								owner.st = owner.toMember + "＜" + owner.hne
										+ "＞:" + owner.st;
							}
							pw.println(owner.st);
						}
						owner.sendPending = false;
					}

					// This check runs on every poll, so setting st to "Good bye!" from any thread
					// ends the loop even when sendPending is false.
					if (owner.st.equals("Good bye!")) {
						break;
					}
				}

				owner.soc1.close();
				owner.setStatus("");

			} catch (UnknownHostException e) {
				owner.Tx.setText("");
				owner.Sst("Good bye!");
				owner.addLine(2, "サーバーのＩＰアドレスが判定できません（送信）:" + e);
				owner.resetSession();
			} catch (IOException e) {
				owner.Tx.setText("");
				owner.Sst("Good bye!");
				owner.addLine(
						2,
						"送信エラー（サーバーがダウンしていないか？ホストがネットにつないである"
								+ "かの確認をして下さい。）:" + e);
				owner.resetSession();
			} finally {
				try {
					if (owner.soc1 != null) {
						owner.soc1.close();
					}
				} catch (IOException ein) {
				}
				try {
					if (owner.soc2 != null) {
						owner.soc2.close();
					}
				} catch (IOException ein) {
				}
			}

		}
	}

	/**
	 * Reads lines from the incoming stream. Marked lines update the member list and counter, and
	 * other lines are escaped and shown as chat. Every non-empty line marks the client online and
	 * sets received.
	 */
	static class ReceiveThread extends Thread {

		private final RCl owner;

		ReceiveThread(RCl owner) {
			this.owner = owner;
		}

		public void run() {

			String[] ss;
			String serverResponse = null;

			try {
				final Socket soc2 = new Socket(owner.cI, (owner.POR + 2 + (owner.id * 2)));
				InputStreamReader isr = new InputStreamReader(soc2
						.getInputStream());
				BufferedReader br = new BufferedReader(isr);
				while (true) {
					// The stop check runs only between reads, because readLine blocks until the
					// server sends a line or closes the stream.
					if (owner.st == "Good bye!") {
						break;
					}

					try {
						sleep(120);
					} catch (InterruptedException ex) {
					}

					serverResponse = br.readLine();

					if ((serverResponse != null)
							&& (serverResponse.length() > 0)) {

						if (serverResponse.indexOf("Hanamori_Chat") != -1) {
							if (serverResponse.indexOf("Hanamori_Chat=NAMEDATAin") != -1) {
								// The member list arrives as count, capacity, then "id:name"
								// entries joined by a marker. This client's own entry produces an
								// entered notice instead of a list item. Input is unlocked once
								// the list has been processed, which also ends SendThread's
								// timeout watch.
								ss = serverResponse.split("Hanamori_Chat=NAMEDATAin");
								owner.ppl = Integer.parseInt(ss[0]);
								owner.PPL = Integer.parseInt(ss[1]);
								owner.countLabel.setText(owner.ppl + " / " + owner.PPL);
								for (int i = 2; i < ss.length; i++) {
									if (ss[i].equals(owner.id + ":"
											+ owner.hne)) {
										owner.addLine(3, "チャットルームに入室しました。");
									} else {
										owner.NM.addItem(ss[i]);
									}
								}
								owner.inputLocked = false;
								owner.lockInput(owner.inputLocked);
							}

							if (serverResponse.indexOf("Hanamori_Chat=TkiChat") != -1) {
								// A join line carries the name, then the id. parseInt throws for a
								// non-numeric id, which leaves this loop through the outer
								// NumberFormatException.
								ss = serverResponse.split("Hanamori_Chat=TkiChat");
								owner.ppl++;
								owner.countLabel.setText(owner.ppl + " / " + owner.PPL);
								// the id part must be numeric
								Integer.parseInt(ss[1]);
								owner.NM.addItem(ss[1] + ":" + ss[0]);
								owner.addLine(3, "<font color=#00ffff><i>" + esc(ss[0])
										+ "</i></font> さんが入室しました。");
							}

							if (serverResponse.indexOf("Hanamori_Chat=NAMEDATAout") != -1) {
								// A leave line starts with the "id:name" entry. If that member was
								// the selected recipient, the selection returns to "TO ALL" before
								// the item is removed.
								ss = serverResponse.split("Hanamori_Chat=NAMEDATAout");
								owner.ppl--;
								owner.countLabel.setText(owner.ppl + " / " + owner.PPL);
								String[] ee = ss[0].split(":");
								owner.addLine(3,
										"<font color=#ffff00><i>"
												+ esc(ee[1])
												+ "</i></font> さんが退室しました。");
								if (owner.NM.getSelectedItem().equals(ss[0])) {
									owner.NM.setSelectedIndex(0);
								}
								owner.NM.removeItem(ss[0]);
							}

						} else {

							if (!serverResponse.equals("Good bye!")) {
								owner.addLine(0, esc(serverResponse));
							}
						}

						owner.setStatus(owner.cI);
						owner.received = true;
					}

					if (owner.st.equals("Good bye!")) {
						break;
					}

				}

				soc2.close();

				owner.setStatus("");

			} catch (UnknownHostException e) {
				owner.Tx.setText("");
				owner.addLine(2, "サーバーのＩＰアドレスが判定できません（受信）:" + e);
				owner.setStatus("");
			} catch (IOException e) {
				owner.Tx.setText("");
				owner.addLine(
						2,
						"受信エラー（サーバーがダウンしていないか？ホストがネットにつないである"
								+ "かの確認をして下さい。）:" + e);
				owner.setStatus("");
				// After a receive error the menus stay disabled for ten more seconds before they
				// are re-enabled.
				try {
					sleep(10000);
				} catch (InterruptedException ex) {
				}
				owner.ad.setEnabled(true);
				owner.mn.setEnabled(true);
				owner.inputLocked = false;
				owner.lockInput(owner.inputLocked);
				owner.NM.removeAllItems();
			} finally {

				try {
					if (owner.soc2 != null) {
						owner.soc2.close();
					}
				} catch (IOException ein) {
				}
				try {
					if (owner.soc1 != null) {
						owner.soc1.close();
					}
				} catch (IOException ein) {
				}
			}
		}
	}

	/**
	 * Modal dialog that blocks the calling thread until a button closes it. It returns
	 * "CANCEL_LOGIN" for the exit button or when the window is closed, and otherwise the handle
	 * and password joined by the fixed separator.
	 */
	public String loginDialog(String msg, String hn, String pass) {

		loginResult = "CANCEL_LOGIN";

		JFrame f = new JFrame();
		final JDialog Dg = new JDialog(f, "", true);

		// The label shows the server's welcome text from Msge, which LoginThread sets before
		// calling; the msg parameter itself is not used.
		JLabel guideLabel = new JLabel("<html><body><p align=center><font color=blue>"
				+ esc(Msge)
				+ "</font></p>　HN、PASSを入力後ボタンを押して下さい。<body><html>",
				SwingConstants.CENTER);

		JLabel L1 = new JLabel("H N :");
		JLabel L2 = new JLabel("PASS:");

		JLabel LN = new JLabel("<html><body><font color=blue size=5>" + ppl
				+ " / " + PPL + "</font></body></html>");
		JLabel LI = new JLabel("");

		final JTextField T1 = new JTextField(hn, 10);
		final JPasswordField T2 = new JPasswordField(10);

		T2.setText(pass);

		JButton bt = new JButton("入室");
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				String ps = new String(T2.getPassword());
				// An empty password becomes "none" and a longer one is cut to 6 characters. An
				// empty handle falls back to the saved handle, and a longer one is cut to 10.
				if (ps.length() < 1) {
					ps = "none";
				} else if (ps.length() > 6) {
					ps = ps.substring(0, 6);
				}

				String box = T1.getText();
				if (box.length() < 1) {
					box = HDN;
				} else if (box.length() > 10) {
					box = box.substring(0, 10);
				}

				loginResult = box + "H_A_N_A_M_O_R_I" + ps;
				Dg.dispose();

			}
		});

		JButton ct = new JButton("退室");
		ct.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loginResult = "CANCEL_LOGIN";
				Dg.dispose();

			}
		});

		Dg.setSize(320, 180);
		Dg.setLocationRelativeTo(null);
		Dg.setResizable(false);
		Dg.getContentPane().setLayout(null);

		Dg.getContentPane().add(guideLabel);
		guideLabel.setBounds(20, 5, 300, 50);

		Dg.getContentPane().add(L1);
		L1.setBounds(70, 55, 40, 20);

		Dg.getContentPane().add(T1);
		T1.setBounds(105, 55, 120, 20);

		Dg.getContentPane().add(L2);
		L2.setBounds(70, 85, 40, 20);

		Dg.getContentPane().add(LN);
		LN.setBounds(260, 41, 70, 70);

		Dg.getContentPane().add(LI);
		LI.setIcon(icon);
		LI.setBounds(10, 54, 48, 48);

		Dg.getContentPane().add(T2);
		T2.setBounds(105, 85, 120, 20);

		Dg.getContentPane().add(bt);
		bt.setBounds(70, 115, 60, 27);

		Dg.getContentPane().add(ct);
		ct.setBounds(180, 115, 60, 27);

		Dg.setVisible(true);

		return loginResult;
	}

	public void settingsDialog() {

		JFrame f = new JFrame();
		JDialog Dag = new JDialog(f, "", true);

		HNT = new JTextField(HDN, 10);
		Pf = new JPasswordField(PAS, 6);
		IPT = new JTextField(ips[0].getText(), 10);
		PO = new JTextField(Integer.toString(POR), 5);

		JLabel HNL = new JLabel("HN:");
		HNL.setToolTipText("ハンドルネーム(10文字以内)");
		JLabel IPL = new JLabel("IP:");
		IPL.setToolTipText("IPアドレス");
		JLabel POL = new JLabel("PORT:");
		POL.setToolTipText("使用ポート。サーバー側の指定が無い限りは3000。(10000以下)");
		JLabel PAL = new JLabel("PASS:");
		PAL.setToolTipText("パスワードが必要な部屋に入る時以外はnone。(6文字以内)");

		JLabel RL = new JLabel("REFRESH", SwingConstants.CENTER);
		RL.setToolTipText("画面クリアの最大コメント数。");

		JButton btn1 = new JButton("保存");
		btn1.setToolTipText("設定が反映され、保存されます。");
		JButton btn2 = new JButton("初期");
		btn2.setToolTipText("設定を初期値に戻します。");
		JButton btn3 = new JButton("取消し");
		btn3.setToolTipText("キャンセルします。");

		Dag.getContentPane().setLayout(null);

		// Horizontal slider from 15 to 60. Moving it changes rfr at once, before Save is pressed,
		// and Cancel does not undo the change.
		rsdr = new JSlider(0, 15, 60, rfr);
		rsdr.setPaintTicks(true);
		rsdr.setMajorTickSpacing(15);
		rsdr.setMinorTickSpacing(5);
		rsdr.setPaintLabels(true);
		rsdr.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				rfr = rsdr.getValue();
			}
		});

		btn1.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// Saving trims the handle to 10 characters, the address to 20 and the password to
				// 6. Empty fields get the defaults. A port above 10000, below 0 or non-numeric
				// becomes 3000.
				HDN = HNT.getText();
				if (HDN.length() < 1)
					HDN = DEFAULT_HN;
				if (HDN.length() > 10) {
					HDN = HDN.substring(0, 10);
				}
				HNT.setText(HDN);

				IAD = IPT.getText();
				if (IAD.length() < 1)
					IAD = DEFAULT_IP;
				if (IAD.length() > 20) {
					IAD = IAD.substring(0, 20);
				}
				ips[0].setText(IAD);
				IPT.setText(IAD);

				POR = toPort(PO.getText());

				if ((POR > 10000) | (POR < 0)) {
					POR = DEFAULT_PORT;
				}
				PO.setText(Integer.toString(POR));

				PAS = new String(Pf.getPassword());
				if (PAS.length() < 1) {
					PAS = DEFAULT_PASS;
				}
				if (PAS.length() > 6) {
					PAS = PAS.substring(0, 6);
				}
				Pf.setText(PAS);

				// The session handle follows the saved handle at once, so the next login dialog
				// starts from it.
				hne = HDN;
				HNT.setText(HDN);

				saveSettings();
				Dag.dispose();

			}
		});

		// Defaults only fill the fields and the slider; nothing is written to cof.dat until Save
		// is pressed.
		btn2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				HDN = DEFAULT_HN;
				IAD = DEFAULT_IP;
				POR = DEFAULT_PORT;
				PAS = DEFAULT_PASS;
				rfr = DEFAULT_REFRESH;

				HNT.setText(HDN);
				IPT.setText(IAD);
				PO.setText(Integer.toString(POR));
				Pf.setText(PAS);
				rsdr.setValue(rfr);

			}
		});

		btn3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Dag.dispose();
			}
		});

		Dag.getContentPane().add(RL);
		RL.setBounds(100, 0, 100, 20);

		Dag.getContentPane().add(rsdr);
		rsdr.setBounds(50, 25, 200, 50);

		Dag.getContentPane().add(HNL);
		HNL.setBounds(20, 80, 30, 20);

		Dag.getContentPane().add(HNT);
		HNT.setBounds(50, 80, 80, 20);

		Dag.getContentPane().add(PAL);
		PAL.setBounds(160, 80, 40, 20);

		Dag.getContentPane().add(Pf);
		Pf.setBounds(205, 80, 50, 20);

		Dag.getContentPane().add(IPL);
		IPL.setBounds(20, 105, 30, 20);

		Dag.getContentPane().add(IPT);
		IPT.setBounds(50, 105, 80, 20);

		Dag.getContentPane().add(POL);
		POL.setBounds(160, 105, 40, 20);

		Dag.getContentPane().add(PO);
		PO.setBounds(205, 105, 70, 20);

		Dag.getContentPane().add(btn2);
		btn2.setBounds(40, 140, 75, 30);

		Dag.getContentPane().add(btn1);
		btn1.setBounds(120, 140, 75, 30);

		Dag.getContentPane().add(btn3);
		btn3.setBounds(200, 140, 75, 30);

		Dag.setSize(320, 220);
		Dag.setLocationRelativeTo(null);
		Dag.setResizable(false);

		Dag.setVisible(true);
	}

	/**
	 * Returns the window to the offline state: status box and counter cleared, recipient list
	 * emptied, input unlocked and the recipient prefix dropped.
	 */
	public void resetSession() {
		setStatus("");
		countLabel.setText("0 / 0");
		NM.removeAllItems();
		inputLocked = false;
		lockInput(inputLocked);
		ppl = 0;
		PPL = 0;
		toMember = "";
	}

	public static void main(String[] args) {
		new RCl();
	}
}

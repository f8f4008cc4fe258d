/*
 * Starts the chat server from stubs/ChatServer.java as a separate process once for the whole
 * class, then drives real RCl windows through Gui into its room and checks what each window shows.
 * Each test makes its clients through client() or inRoom(), which record them in clients so that
 * leave() can take every one off line and dispose it after the test. The server keeps its members
 * between tests, so a window still in the room would hold one of the three places and break the
 * full-room and member-list checks of later tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RCl clients in a room of the stub server of stubs/ (capacity 3, password none). */
class RClChatTest {

    static final int PORT = 3300;
    static Process server;
    final List<RCl> clients = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        // Runs the single source file with the launcher of the JDK running the tests, on PORT,
        // with capacity 3 and password none; fixing file.encoding sets the charset the server uses
        // for its Japanese replies.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "stubs/ChatServer.java", "" + PORT, "3", "none")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line, so no test connects before the login
        // socket is bound.
        assertTrue(out.readLine().contains("listening"));
        // Keeps draining the server's merged output so a full pipe never stalls it; as a daemon
        // this thread does not keep the JVM alive.
        Thread log = new Thread(() -> out.lines().forEach(System.out::println));
        log.setDaemon(true);
        log.start();
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    RCl client() throws Exception {
        RCl r = Gui.edt(RCl::new);
        // The port read from cof.dat is replaced so that logins reach this server rather than the
        // one in the settings.
        r.POR = PORT;
        clients.add(r);
        return r;
    }

    RCl inRoom(String name) throws Exception {
        RCl r = client();
        Gui.connect(r, "localhost", name);
        return r;
    }

    @AfterEach
    void leave() throws Exception {
        for (RCl r : clients) {
            // Only windows still in the room send "/", which ends their session; every window is
            // disposed whatever its state.
            if (r.online) {
                Gui.type(r, "/");
                Gui.waitFor("off line", () -> !r.online);
                Thread.sleep(300); // lets the others read the leave line before they leave too
            }
            Gui.edt(() -> {
                r.dispose();
                return null;
            });
        }
    }

    static String shown(RCl r) throws Exception {
        return Gui.edt(() -> r.history);
    }

    @Test
    void connectShowsTheRoomAndKeepsTheHost() throws Exception {
        RCl r = client();
        Gui.type(r, "/127.0.0.1");
        // Index 4 of the login dialog's button panel is taken to be the member-count label and
        // index 0 the welcome label. With nobody named in the room, the server's reply carries 0
        // and 3, hence "0 / 3".
        JLabel count = Gui.edt(() -> (JLabel) Gui.button("入室").getParent().getComponent(4));
        assertTrue(Gui.edt(() -> ((JLabel) count.getParent().getComponent(0)).getText()).contains("Welcome"));
        assertTrue(count.getText().contains("0 / 3"));
        Gui.login("alice", null, "入室");
        Gui.waitFor("the room", () -> shown(r).contains(Gui.ENTERED) && r.countLabel.getText().equals("1 / 3"));
        assertEquals(" 127.0.0.1", r.Tx2.getText());
        assertEquals("TO ALL", r.NM.getItemAt(0));
        // After a connect, the host is expected in access entry 1.
        assertEquals("/127.0.0.1", r.ips[1].getText());
        assertTrue(r.ips[1].isEnabled());

        Gui.edt(() -> {
            for (int i = 1; i < 7; i++) r.ips[i].setText("/h" + i);
            return null;
        });
        // With entries 1 to 6 set to /h1 to /h6, the list is expected to shift up by one: /h2
        // moves into entry 1 and the new host goes into entry 6.
        Gui.connect(r, "127.0.0.1", "alice");
        assertEquals("/h2", r.ips[1].getText());
        assertEquals("/127.0.0.1", r.ips[6].getText());
    }

    @Test
    void loginErrorsLeaveRClUsable() throws Exception {
        RCl r = client();
        Gui.type(r, "/localhost");
        // The server answers X:tc_fail_pass when the password does not match "none".
        Gui.login("alice", "wrong", "入室");
        Gui.waitFor("the password error", () -> shown(r).contains("パスワードが違います。") && r.mn.isEnabled());

        Gui.type(r, "/localhost");
        Gui.click(Gui.button("退室"));
        Gui.waitFor("the menus back", () -> r.mn.isEnabled() && r.ad.isEnabled() && r.Tx.isEditable());

        // Port 3390 has no listener, since the server binds only 3300 and member ports 3301 to
        // 3306.
        r.POR = PORT + 90;
        Gui.type(r, "/localhost");
        Gui.waitFor("the send error", () -> shown(r).contains("送信エラー") && r.mn.isEnabled());

        // Port 0 gets a free port; its one accepted connection is closed without a reply, so RCl
        // reads end of stream.
        try (ServerSocket mute = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    mute.accept().close();
                } catch (IOException e) {
                }
            }).start();
            r.POR = mute.getLocalPort();
            Gui.type(r, "/localhost");
            Gui.waitFor("the error on no reply", () -> shown(r).contains("no reply: null") && r.mn.isEnabled());
        }

        // Names under .invalid are reserved and never resolve.
        Gui.type(r, "/no.such.host.invalid");
        Gui.waitFor("the host error", () -> shown(r).contains("判定できません（SK）") && r.mn.isEnabled());
        assertEquals("off line", r.Tx2.getText());
        assertTrue(r.Tx.isEditable());
    }

    @Test
    void aFullRoomTurnsAway() throws Exception {
        // Three members fill every slot, so the server answers the fourth client's login request
        // with its full-room line.
        inRoom("a");
        inRoom("b");
        inRoom("c");
        RCl d = client();
        Gui.type(d, "/localhost");
        Gui.waitFor("the full room", () -> shown(d).contains("ただいま満室です。") && d.Tx.isEditable());
        Gui.waitFor("the menus back", () -> d.mn.isEnabled());
    }

    @Test
    void chatGoesToEveryone() throws Exception {
        RCl a = inRoom("alice");
        RCl b = inRoom("bob");
        // Angle brackets are expected back in fullwidth form in every member's display.
        Gui.type(a, "hello <all>");
        for (RCl r : List.of(a, b)) {
            Gui.waitFor("the line", () -> shown(r).contains("＜alice＞:hello ＜all＞"));
        }
    }

    @Test
    void privateLinesReachTheChosenMemberAndTheSenderOnly() throws Exception {
        RCl a = inRoom("alice");
        RCl b = inRoom("bob");
        RCl c = inRoom("carol");
        Gui.edt(() -> {
            // Entries read id:name; alice took slot 0, so this makes bob's lines private and the
            // server sends them only to id 0 and to bob.
            b.NM.setSelectedItem("0:alice");
            return null;
        });
        Gui.type(b, "psst");
        Gui.waitFor("the private line", () -> shown(a).contains("＞0＜bob＞:psst") && shown(b).contains("psst"));
        Gui.edt(() -> {
            // Index 0 is TO ALL, which makes lines public again.
            b.NM.setSelectedIndex(0);
            return null;
        });
        Gui.type(b, "all");
        Gui.waitFor("the next line", () -> shown(c).contains("＜bob＞:all"));
        assertFalse(shown(c).contains("psst"));
    }

    @Test
    void othersSeeJoinAndLeaveAndSlashDisconnects() throws Exception {
        RCl a = inRoom("alice");
        RCl b = inRoom("bob");
        Gui.waitFor("the join", () -> shown(a).contains("bob</i></font> さんが入室しました。")
                && a.countLabel.getText().equals("2 / 3") && a.NM.getItemAt(1).equals("1:bob"));
        assertEquals("0:alice", b.NM.getItemAt(1));

        Gui.type(b, "/");
        Gui.waitFor("the disconnect", () -> shown(b).contains("接続を切りました。") && b.Tx2.getText().equals("off line"));
        Gui.waitFor("the leave", () -> shown(a).contains("bob</i></font> さんが退室しました。")
                && a.countLabel.getText().equals("1 / 3") && a.NM.getItemCount() == 1);
    }

    @Test
    void switchingServerWhileConnected() throws Exception {
        RCl a = inRoom("alice");
        RCl b = inRoom("bob");
        // Each switch sends Good bye! on the old connection, so the server drops bob and
        // broadcasts his leave before he logs in again.
        for (String host : new String[] {"127.0.0.1", "localhost"}) {
            Gui.type(b, "/" + host);
            Gui.button("入室");
            // the old connection's threads stop on this; they may take their time to read it
            assertEquals("Good bye!", b.st);
            Gui.login("bob", null, "入室");
            Gui.waitFor("the new room", () -> b.Tx2.getText().equals(" " + host) && !b.inputLocked);
            Gui.type(a, "to " + host);
            Gui.waitFor("the line", () -> shown(b).contains("＜alice＞:to " + host));
            Gui.type(b, "from " + host);
            Gui.waitFor("the line", () -> shown(a).contains("＜bob＞:from " + host));
        }
        // One join, plus a leave and a join for each of the two switches, gives 5.
        assertEquals(5, Gui.count(shown(a), "bob</i></font> さんが"));
    }
}

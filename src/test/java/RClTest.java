/*
 * Checks RCl without a server: the settings it loads from cof.dat or falls back to, the settings
 * dialog's Save, Reset and Cancel buttons, lines echoed back off line, access entries and the
 * refresh limit, and the Tes window. Each test reads cof.dat before opening a window and writes
 * those bytes back after disposing it, because Save rewrites the file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** RCl off line, and Tes; the shipped cof.dat is put back after each test. */
class RClTest {

    static final Path COF = Path.of("cof.dat");
    byte[] shipped;
    RCl r;

    @BeforeEach
    void start() throws Exception {
        // Read before the RCl is built, as these bytes are what stop() restores.
        shipped = Files.readAllBytes(COF);
        r = Gui.edt(RCl::new);
    }

    @AfterEach
    void stop() throws Exception {
        Gui.edt(() -> {
            r.dispose();
            return null;
        });
        Files.write(COF, shipped);
    }

    @Test
    void startsWithTheSettingsOfCofDat() throws Exception {
        assertTrue(r.isShowing());
        assertEquals("Tki Chat", r.getTitle());
        assertEquals(" ver. 0.92", r.mnb.getMenu(0).getText());
        assertEquals(" Access ", r.mnb.getMenu(1).getText());
        assertEquals(" Options ", r.mnb.getMenu(2).getText());
        assertEquals("off line", r.Tx2.getText());
        assertEquals("0 / 0", r.countLabel.getText());
        assertEquals("your HN", r.HDN);
        assertEquals("/localhost", r.ips[0].getText());
        assertEquals(3000, r.POR);
        assertEquals("none", r.PAS);
        assertEquals(30, r.rfr);
    }

    @Test
    void startsWithTheDefaultsWhenCofDatIsMissingOrEmpty() throws Exception {
        // Tries both a missing file and an empty one.
        for (boolean empty : new boolean[] {false, true}) {
            Files.deleteIfExists(COF);
            if (empty) Files.write(COF, new byte[0]);
            RCl first = Gui.edt(RCl::new);
            assertEquals("your HN/localhost3000none30", first.HDN + first.ips[0].getText() + first.POR + first.PAS + first.rfr);
            first.dispose();
        }
    }

    /**
     * Opens the settings dialog from the first item of menu mn, fills its fields, presses the
     * given button and waits for the dialog to close; clicks go through invokeLater because a
     * modal dialog blocks the caller.
     */
    void settings(String hn, String ip, String port, String pass, int refresh, String button) throws Exception {
        Gui.click(r.mn.getItem(0));
        Gui.button(button);
        Gui.edt(() -> {
            r.HNT.setText(hn);
            r.IPT.setText(ip);
            r.PO.setText(port);
            r.Pf.setText(pass);
            r.rsdr.setValue(refresh);
            return null;
        });
        Gui.click(Gui.button(button));
        Gui.waitFor("the dialog to close", () -> !r.HNT.isShowing());
    }

    @Test
    void saveChecksTheValuesWritesThemAndUsesThem() throws Exception {
        // The test expects the name cut to 10 characters, the host to 20 and the password to 6,
        // and the out-of-range port 20000 left at 3000.
        settings("abcdefghijkl", "/host-name-longer-than-20", "20000", "1234567", 45, "保存");
        assertEquals("abcdefghij", r.hne);
        assertEquals("/host-name-longer-th", r.IAD);
        assertEquals(3000, r.POR);
        assertEquals("123456", r.PAS);
        // A new window reads the values back from the rewritten cof.dat.
        RCl again = Gui.edt(RCl::new);
        assertEquals("abcdefghij/host-name-longer-th3000123456" + 45,
                again.HDN + again.IAD + again.POR + again.PAS + again.rfr);
        again.dispose();

        // Empty fields fall back to the defaults, and a port that is not a number keeps 3000.
        settings("", "", "x", "", 15, "保存");
        assertEquals("your HN/localhost3000none15", r.HDN + r.IAD + r.POR + r.PAS + r.rfr);
        assertEquals("/localhost", r.ips[0].getText());
        // A negative port is refused as well, while the new host replaces access entry 0.
        settings("me", "/other", "-1", "pw", 15, "保存");
        assertEquals("me/other3000pw", r.HDN + r.ips[0].getText() + r.POR + r.PAS);
    }

    @Test
    void resetFillsTheDefaultsAndCancelSavesNothing() throws Exception {
        Gui.click(r.mn.getItem(0));
        Gui.click(Gui.button("初期"));
        Gui.waitFor("the defaults", () -> r.HNT.getText().equals("your HN"));
        Gui.edt(() -> {
            r.HNT.setText("x");
            r.IPT.setText("x");
            r.PO.setText("1");
            r.Pf.setText("x");
            r.rsdr.setValue(60);
            return null;
        });
        Gui.click(Gui.button("初期"));
        Gui.waitFor("the defaults", () -> (r.HNT.getText() + r.IPT.getText() + r.PO.getText()
                + new String(r.Pf.getPassword()) + r.rsdr.getValue()).equals("your HN/localhost3000none30"));
        Gui.click(Gui.button("取消し"));
        Gui.waitFor("the dialog to close", () -> !r.HNT.isShowing());

        // Cancel leaves both the fields in use and cof.dat byte for byte as they were.
        settings("other", "/other", "1234", "pw", 30, "取消し");
        assertEquals("your HN/localhost3000none", r.HDN + r.IAD + r.POR + r.PAS);
        assertEquals(new String(shipped), Files.readString(COF));
    }

    @Test
    void offLineLinesAreShownBack() throws Exception {
        Gui.type(r, "<b>hi</b>");
        // 71 characters: only the first 70, 69 x's and y, are expected, followed at once by
        // markup.
        Gui.type(r, "x".repeat(69) + "yz");
        String shown = Gui.edt(() -> r.history);
        assertTrue(shown.contains("＜your HN(lonely)＞＜b＞hi＜/b＞"), shown);
        assertTrue(shown.contains("＜your HN(lonely)＞" + "x".repeat(69) + "y<"), shown);
        assertEquals("", r.Tx.getText());
    }

    @Test
    void accessEntryPutsItsHostIntoTheInput() throws Exception {
        Gui.edt(() -> {
            r.ips[0].doClick();
            return null;
        });
        assertEquals("/localhost", r.Tx.getText());
    }

    @Test
    void refreshClearsTheDisplayAfterThatManyLines() throws Exception {
        r.rfr = 3;
        for (String line : new String[] {"one", "two", "three"}) {
            Gui.type(r, line);
        }
        String shown = Gui.edt(() -> r.history);
        assertTrue(shown.contains("three"), shown);
        assertFalse(shown.contains("two") || shown.contains("COPYRIGHT"), shown);
    }

    @Test
    void tesShowsItsLinkLabel() throws Exception {
        Tes t = Gui.edt(Tes::new);
        assertTrue(t.isShowing());
        assertEquals("<html><body><a href=index.html>aa</a></body></html>", ((JLabel) t.label).getText());
        Gui.edt(() -> {
            t.dispose();
            return null;
        });
    }
}

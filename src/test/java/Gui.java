import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives RCl's windows as a user does: typing into the input line, pressing dialog buttons. */
class Gui {

    static final String ENTERED = "チャットルームに入室しました。";

    static <T> T edt(Callable<T> c) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return c.call();
        FutureTask<T> task = new FutureTask<>(c);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Types a line into the input field and presses Enter. */
    static void type(RCl r, String line) throws Exception {
        edt(() -> {
            r.Tx.setText(line);
            r.Tx.postActionEvent();
            return null;
        });
    }

    static void waitFor(String what, Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!edt(check)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static int count(String s, String part) {
        return s.split(part, -1).length - 1;
    }

    /** The button of that text in the dialog that is showing. */
    static JButton button(String text) throws Exception {
        JButton[] found = new JButton[1];
        waitFor("a dialog with " + text, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) found[0] = find(w, text);
                if (found[0] != null) return true;
            }
            return false;
        });
        return found[0];
    }

    private static JButton find(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof JButton && text.equals(((AbstractButton) k).getText())) return (JButton) k;
            JButton inner = k instanceof Container ? find((Container) k, text) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Presses a button; a modal dialog may open from it, so this does not wait. */
    static void click(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Sets the login dialog's HN and PASS (pass null: as given) and presses the button. */
    static void login(String name, String pass, String buttonText) throws Exception {
        JButton b = button(buttonText);
        edt(() -> {
            for (Component k : b.getParent().getComponents()) {
                if (k instanceof JPasswordField && pass != null) ((JPasswordField) k).setText(pass);
                else if (k instanceof JTextField && !(k instanceof JPasswordField)) ((JTextField) k).setText(name);
            }
            return null;
        });
        click(b);
    }

    /** Types "/host" and enters the room under that name. */
    static void connect(RCl r, String host, String name) throws Exception {
        int before = edt(() -> count(r.history, ENTERED));
        type(r, "/" + host);
        login(name, null, "入室");
        waitFor(name + " in the room", () -> count(r.history, ENTERED) > before && !r.inputLocked);
    }
}

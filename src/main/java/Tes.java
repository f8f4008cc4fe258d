/*
 * Opens a fixed-size window showing one label whose HTML renders as link-styled text, with no
 * click handling.
 */
import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JLabel;

class Tes extends JFrame {
    
    JLabel label = new JLabel("<html><body><a href=index.html>aa</a></body></html>");
    Container contentPane = getContentPane();
    
    public Tes() {
        contentPane.setLayout(new BorderLayout());
        // Without a constraint, BorderLayout places the label in CENTER, so it fills the window.
        contentPane.add(label);
        
        setSize(570, 236);
        setResizable(false);
        // Closing the window exits the JVM.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setVisible(true);
    }
    
    public static void main(String[] args) {
        new Tes();
    }
}

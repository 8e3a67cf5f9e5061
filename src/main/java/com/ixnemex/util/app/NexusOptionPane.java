/*
 * Builds a modal dialog that shows a caller's panel above a row of the caller's buttons. The
 * constructor lays out and packs the dialog, show() centres it on screen and opens it, and
 * registerEscapeKeyAction binds Escape to a caller action. The buttons are added as given, so any
 * handling, closing included, comes from listeners the caller attaches.
 */
package com.ixnemex.util.app;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class NexusOptionPane {
	private JDialog     myDialog   = null;

	public NexusOptionPane(Component parent, String title, JPanel userpanel, final JButton[] buttons) {
		init(parent, title, userpanel, buttons);
	}

	private void init(Component parent, String title, JPanel userpanel, final JButton[] buttons) {
		// A parent that is not itself a frame is replaced by its enclosing Frame, so the dialog
		// belongs to the top-level window.
		if (!(parent instanceof JFrame)) {
			parent = SwingUtilities.getAncestorOfClass(Frame.class, parent);
		}
		myDialog = new JDialog((JFrame) parent, title, true);
		myDialog.getContentPane().setLayout(new BorderLayout());
		
		Box panel = new Box(BoxLayout.PAGE_AXIS);
		panel.setBorder(BorderFactory.createEmptyBorder(8,15,8,15));
		
		panel.add(userpanel);
		panel.add(Box.createVerticalGlue());
		
		JPanel bpanel = new JPanel();
		bpanel.setAlignmentX(Component.LEFT_ALIGNMENT);        
		Box buttonsbox = new Box(BoxLayout.LINE_AXIS);
		buttonsbox.setAlignmentX(Component.CENTER_ALIGNMENT);
		// A 4-pixel strut after each button spaces them apart.
		for (final JButton button : buttons) {
			buttonsbox.add(button);
			buttonsbox.add(Box.createHorizontalStrut(4));
		}
		bpanel.add(buttonsbox);
		panel.add(bpanel);
		
		myDialog.getContentPane().add(panel);
		// Packing here fixes the dialog size that show() uses for centring.
		myDialog.pack();
	}
	
	public void show() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension windowSize = myDialog.getSize();
		// The dialog is centred on the screen: a 1920x1080 screen and a 400x300 dialog give the
		// location (760, 390).
		myDialog.setLocation(screenSize.width/2 - windowSize.width/2, screenSize.height/2 - windowSize.height/2);
		// The dialog is modal, so this call blocks until the dialog is hidden.
		myDialog.setVisible(true);
	}
	
	public JDialog getDialog() {
		return myDialog;
	}
	
	public void registerEscapeKeyAction(final ActionListener closeAction) {
		KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0, false);
		// Binding in the WHEN_IN_FOCUSED_WINDOW map makes Escape work whichever component in the
		// dialog has focus.
		myDialog.getRootPane()
				.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put( escapeKeyStroke, "ESCAPE");
				
		myDialog.getRootPane()
				.getActionMap()
				.put( "ESCAPE", new AbstractAction() {
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed( ActionEvent e) {
						closeAction.actionPerformed(e);
					}
				});
	}
}

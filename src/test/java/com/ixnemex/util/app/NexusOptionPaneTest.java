package com.ixnemex.util.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Needs a display (the tests run under xvfb-run). */
class NexusOptionPaneTest {

	final AtomicReference<String> closedBy = new AtomicReference<>();

	/**
	 * Shows the modal dialog from another thread and lets the robot act until show() returns (a
	 * window just mapped by the X server may miss the first event).
	 */
	void showAndClose(NexusOptionPane pane, Robot robot, Runnable act) throws Exception {
		CompletableFuture<Void> shown = CompletableFuture.runAsync(pane::show);
		JDialog d = pane.getDialog();
		for (int i = 0; i < 200 && !(d.isShowing() && d.isFocused()); i++) {
			Thread.sleep(50);
		}
		assertTrue(d.isShowing());
		robot.waitForIdle();
		for (int i = 0; i < 10 && !shown.isDone(); i++) {
			act.run();
			try {
				shown.get(2, TimeUnit.SECONDS);
			}
			catch (TimeoutException e) {
				// act again
			}
		}
		shown.get(1, TimeUnit.SECONDS);
		assertTrue(!d.isShowing());
	}

	@Test
	void modalDialogClosedByButtonAndEscape() throws Exception {
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		JFrame frame = new JFrame("owner");
		JPanel inFrame = new JPanel();
		frame.add(inFrame);
		JPanel user = new JPanel();
		user.add(new JLabel("Proceed?"));
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		AtomicReference<NexusOptionPane> ref = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> ref.set(new NexusOptionPane(inFrame, "Question", user, new JButton[] { ok, cancel })));
		NexusOptionPane pane = ref.get();
		ok.addActionListener(e -> {
			closedBy.set("ok");
			pane.getDialog().setVisible(false);
		});
		pane.registerEscapeKeyAction(e -> {
			closedBy.set("escape");
			pane.getDialog().setVisible(false);
		});
		JDialog d = pane.getDialog();
		assertSame(frame, d.getOwner());
		assertTrue(d.isModal());
		assertEquals("Question", d.getTitle());
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		try {
			// clicks where OK is when the dialog is centred, so it closes only if show() centred it
			// (with no window manager the dialog's own record of its location may stay at 0,0)
			showAndClose(pane, robot, () -> {
				Point p = SwingUtilities.convertPoint(ok, ok.getWidth() / 2, ok.getHeight() / 2, d);
				robot.mouseMove(screen.width / 2 - d.getWidth() / 2 + p.x, screen.height / 2 - d.getHeight() / 2 + p.y);
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			});
			assertEquals("ok", closedBy.get());

			showAndClose(pane, robot, () -> {
				robot.keyPress(KeyEvent.VK_ESCAPE);
				robot.keyRelease(KeyEvent.VK_ESCAPE);
			});
			assertEquals("escape", closedBy.get());
		}
		finally {
			d.dispose();
			frame.dispose();
		}
	}
}

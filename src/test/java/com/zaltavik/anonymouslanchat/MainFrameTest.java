/*
 * Starts the real chat window with broadcast pinned to loopback, drives it with an AWT Robot, and
 * checks that a line typed into the field reaches a connected peer both by Enter and by the
 * button. It also checks that the field clears after each send and that received lines appear at
 * the top of the list. A socket peer built with P2PTest's helpers connects from 127.0.0.2. A
 * list-data listener records any line added off the event dispatch thread, and none may be
 * recorded by the end.
 */
package com.zaltavik.anonymouslanchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

// MainFrame's P2P holds ports 8080 and 5100 until this JVM exits: Surefire gives this class a JVM of its own.
public class MainFrameTest {

	private Robot robot;

	/**
	 * Depth-first search in child order that returns the first component of the given type, or
	 * null if there is none, so the test relies on the frame holding one field, one button and one
	 * list.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Clicks the centre of the component in screen coordinates; waitForIdle lets the resulting
	 * events be handled before the test goes on.
	 */
	private void click(Component c) {
		Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/**
	 * Polls up to 50 times, 100 ms apart (about 5 s), until element 0 equals the line, which means
	 * the newest line is expected at index 0.
	 */
	private static void waitForTop(JList<?> list, String line) throws InterruptedException {
		for (int i = 0; i < 50 && (list.getModel().getSize() == 0 || !line.equals(list.getModel().getElementAt(0))); i++) {
			Thread.sleep(100);
		}
		assertEquals(line, list.getModel().getElementAt(0));
	}

	@Test
	public void sendsTypedLinesAndShowsReceivedOnTop() throws Exception {
		// Set before main runs, so everything main starts sees the loopback address.
		System.setProperty("broadcast", "127.0.0.1");
		MainFrame.main(new String[0]);
		robot = new Robot();
		robot.setAutoDelay(50);
		Frame frame = null;
		// Waits up to about 5 s for the first frame to be created and shown.
		for (int i = 0; i < 50 && (frame == null || !frame.isShowing()); i++) {
			Thread.sleep(100);
			frame = Frame.getFrames().length > 0 ? Frame.getFrames()[0] : null;
		}
		assertEquals("AnonymousLANChat", frame.getTitle());
		JTextField field = find(frame, JTextField.class);
		JButton send = find(frame, JButton.class);
		JList<?> list = find(frame, JList.class);
		assertEquals("send", send.getText());
		// The text field must sit above the list on screen.
		assertTrue(field.getLocationOnScreen().y < list.getLocationOnScreen().y);

		// The list must be thread-safe because the listener may be called from any thread.
		final List<String> offEventThread = P2PTest.messages();
		list.getModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				if (!SwingUtilities.isEventDispatchThread()) {
					offEventThread.add(Thread.currentThread().getName());
				}
			}
			public void intervalRemoved(ListDataEvent e) {}
			public void contentsChanged(ListDataEvent e) {}
		});
		List<String> toPeer = P2PTest.messages();
		Connection peer = P2PTest.connect("127.0.0.2", toPeer);
		// The peer's connection shows up in the list; the short sleep gives it time to be added to
		// the clients after that line.
		waitForTop(list, "Successfully accepted someone");
		Thread.sleep(200);

		// The click gives the field focus, so the Enter key goes to it.
		click(field);
		field.setText("by enter");
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
		// The peer must receive the typed text with "say " in front, once, within 5 s.
		P2PTest.waitFor(toPeer, "say by enter", 1, 5);
		assertEquals("", field.getText());

		field.setText("by click");
		click(send);
		P2PTest.waitFor(toPeer, "say by click", 1, 5);
		assertEquals("", field.getText());

		// The peer sends "say from peer", and the list must show only "from peer" with the prefix
		// removed.
		peer.send("say from peer");
		waitForTop(list, "from peer");
		assertEquals("log lines added off the event thread", "[]", offEventThread.toString());
		peer.shutdown();
	}
}

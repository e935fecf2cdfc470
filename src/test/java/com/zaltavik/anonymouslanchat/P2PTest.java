/*
 * Tests P2P on its own. Each test starts one instance whose status lines go into a shared log. It
 * then sends encrypted UDP datagrams to port 5100 and opens TCP sockets to 8080 from other
 * loopback addresses, and polls either the log or the lists the peer sockets receive into. The
 * connect, messages and waitFor helpers are package-level so that MainFrameTest reuses them.
 */
package com.zaltavik.anonymouslanchat;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// One P2P at a time on loopback; other peers are plain sockets on 127.0.0.2 and 127.0.0.3.
public class P2PTest {

	/**
	 * Thread-safe because P2P threads add to it while the test thread reads it.
	 */
	private final List<String> log = new CopyOnWriteArrayList<String>();
	private P2P p2p;

	@BeforeClass
	public static void keepBroadcastOnLoopback() {
		System.setProperty("broadcast", "127.0.0.1");
	}

	@After
	public void shutdown() throws InterruptedException {
		if (p2p != null) {
			p2p.shutdown();
			Thread.sleep(500); // a socket closed under a blocked receive or accept frees its port when that thread leaves
		}
	}

	private void start() throws Exception {
		p2p = new P2P(new P2PListener() {
			@Override
			public void onStatusChanged(String str) {
				log.add(str);
			}
		});
		Thread.sleep(500); // the server and the UDP listener bind in their own threads
	}

	private void waitForLog(String line, int count, int seconds) throws InterruptedException {
		waitFor(log, line, count, seconds);
	}

	/**
	 * Polls every 100 ms for up to seconds*10 rounds until the line appears at least count times,
	 * then asserts exactly count and prints the whole list on failure. With seconds 0 there is no
	 * wait, so a later call such as ("hi", 1, 0) checks that no extra copy arrived.
	 */
	static void waitFor(List<String> messages, String line, int count, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && Collections.frequency(messages, line) < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(messages.toString(), count, Collections.frequency(messages, line));
	}

	/** A stand-in peer: a plain socket bound to the given address, read by the project's own Connection into the list. */
	static Connection connect(String from, final List<String> received) throws IOException {
		// Binding to another loopback address makes the P2P see an IP other than its own
		// 127.0.0.1.
		Socket s = new Socket();
		s.bind(new InetSocketAddress(from, 0));
		s.connect(new InetSocketAddress("127.0.0.1", 8080));
		return new Connection(s, null, new ConnectionListener() {
			@Override
			public void onReceive(String message, String ip, int port) {
				received.add(message);
			}
		});
	}

	static List<String> messages() {
		return new CopyOnWriteArrayList<String>();
	}

	/**
	 * The source address is what the tests vary so that a datagram comes either from another host
	 * or from this one.
	 */
	private static void udp(String from, byte[] data) throws IOException {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0));
		socket.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", 5100)));
		socket.close();
	}

	@Test
	public void findsPeersByJoin() throws Exception {
		start();
		waitForLog("Send join", 1, 5);
		udp("127.0.0.2", StringCrypt.getInstance().encrypt("join"));
		waitForLog("Someone wants to join", 1, 5);
		// 127.0.0.2:8080 is this P2P's own server on loopback
		waitForLog("Successfully connected to someone", 1, 5);
		waitForLog("Successfully accepted someone", 1, 5);
		Thread.sleep(200); // both ends are added to the clients after their log line
	}

	@Test
	public void anotherPeersJoinBeforeItsOwnIsNotTakenForItsOwn() throws Exception {
		start();
		// The join arrives before the P2P has logged its own; a later say from the same address
		// must still be shown.
		udp("127.0.0.2", StringCrypt.getInstance().encrypt("join"));
		waitForLog("Someone wants to join", 1, 5);
		udp("127.0.0.2", StringCrypt.getInstance().encrypt("say from two"));
		waitForLog("from two", 1, 5);
	}

	@Test
	public void acceptsPeersWhileAtMostTwoConnections() throws Exception {
		start();
		// Four peers connect but exactly three accepts are logged; the check with 0 seconds after
		// 500 ms confirms that no fourth one came late.
		for (int i = 0; i < 4; i++) {
			connect("127.0.0.2", messages());
			Thread.sleep(200);
		}
		waitForLog("Successfully accepted someone", 3, 5);
		Thread.sleep(500);
		waitForLog("Successfully accepted someone", 3, 0);
	}

	@Test
	public void showsRelaysAndDropsRepeatedSay() throws Exception {
		start();
		List<String> toA = messages(), toB = messages();
		Connection a = connect("127.0.0.2", toA);
		connect("127.0.0.3", toB);
		waitForLog("Successfully accepted someone", 2, 5);
		Thread.sleep(200);
		// The P2P shows "hi", then relays "say hi" to B and also back to A.
		a.send("say hi");
		waitForLog("hi", 1, 5);
		waitFor(toB, "say hi", 1, 5);
		waitFor(toA, "say hi", 1, 5);
		// An identical say is dropped: "hi" stays at one copy.
		a.send("say hi");
		// 3000 copies of 'n'; it must be shown whole, so the text is put back together across
		// reads.
		String next = new String(new char[3000]).replace('\0', 'n');
		a.send("say " + next); // right after the last one, and longer than one 2048-byte read
		waitForLog(next, 1, 5);
		waitForLog("hi", 1, 0);
	}

	@Test
	public void sendsAliveAndJoinsAgainWhenThePeerIsGone() throws Exception {
		start();
		waitForLog("Send join", 1, 5);
		List<String> toA = messages();
		Connection a = connect("127.0.0.2", toA);
		// Waits up to 15 s for an alive, then up to 25 s for a second join after A closes.
		waitFor(toA, "alive", 1, 15);
		a.shutdown();
		// the P2P closes its end when the peer's closes, so its next alive fails
		waitForLog("Send join", 2, 25);
	}

	@Test
	public void dropsAPeerThatSaysDeath() throws Exception {
		start();
		List<String> toA = messages(), toB = messages();
		Connection a = connect("127.0.0.2", toA);
		connect("127.0.0.3", toB);
		waitForLog("Successfully accepted someone", 2, 5);
		// After "death" the P2P's own send reaches B only, and A receives nothing.
		a.send("death");
		Thread.sleep(500);
		p2p.send("say bye");
		waitFor(toB, "say bye", 1, 5);
		Thread.sleep(500);
		waitFor(toA, "say bye", 0, 0);
	}

	@Test
	public void ignoresUndecryptableAndActsNotOnItsOwnMessages() throws Exception {
		start();
		waitForLog("Send join", 1, 5);
		udp("127.0.0.2", "say plain".getBytes("UTF-8"));
		udp("127.0.0.1", StringCrypt.getInstance().encrypt("say mine"));
		udp("127.0.0.2", StringCrypt.getInstance().encrypt("say other"));
		waitForLog("other", 1, 5);
		assertEquals("[Send join, Send say mine, other]", log.toString());
	}

	@Test
	public void endingTheProgramSendsDeath() throws Exception {
		// Runs MainFrame in a child JVM with the same classpath and loopback broadcast, and
		// retries connecting for up to about 10 s until its server is up.
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbroadcast=127.0.0.1",
				"-cp", System.getProperty("java.class.path"), MainFrame.class.getName()).inheritIO().start();
		try {
			List<String> toA = messages();
			Connection a = null;
			for (int i = 0; i < 100 && a == null; i++) {
				try {
					a = connect("127.0.0.2", toA);
				} catch (IOException e) {
					Thread.sleep(100);
				}
			}
			Thread.sleep(500);
			// Ending the child must make it send "death" to the connected peer; the finally block
			// ends it again and waits, so it never outlives the test.
			program.destroy();
			waitFor(toA, "death", 1, 5);
		} finally {
			program.destroy();
			program.waitFor();
		}
	}
}

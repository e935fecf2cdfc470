/*
 * Keeps a set of TCP peer connections plus a UDP broadcast channel, and routes every message from
 * both through onReceive. An accept thread on port 8080 takes incoming peers while the set is
 * small. A scheduled task runs every 10 seconds after a 2-second delay; it sends "alive" to drop
 * peers whose send fails and broadcasts "join" when none are left. A received "join" makes this
 * node connect back. "say" text is shown and relayed to all peers. "death" drops the sender. The
 * clients set is locked on itself whenever it is changed or iterated here.
 */
package com.zaltavik.anonymouslanchat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class P2P implements ConnectionListener{
	
	private Set<Connection> clients;
	private ServerSocket serverSocket;
	private Thread acceptThread;
	/**
	 * Set by shutdown; the accept thread checks it after each accept and when deciding whether to
	 * print an error.
	 */
	private boolean destroyed;
	private P2PListener p2pListener;
	private UDPBroadcast broadcast;
	ScheduledExecutorService keepConnectedService;
	
	/**
	 * The last chat message relayed; if A relays to B and B relays it back, A finds it equal here
	 * and stops the loop.
	 */
	private String whatIsaid;
	
	/**
	 * Learned from the first message whose sender is a local interface, such as this node's own
	 * broadcast coming back.
	 */
	private String myIP;
	
	public P2P(P2PListener p2pListener ) {
		this.p2pListener = p2pListener;
		destroyed = false;
		whatIsaid = "";
		myIP = "";
		broadcast = new UDPBroadcast(this);
		
		clients = new HashSet<Connection>();
		final P2P me = this; 
		acceptThread =  new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (destroyed){
					return;
				}
				Socket s = null;
				try {
					serverSocket = new ServerSocket(8080);
					while (true){
						s = serverSocket.accept();
						if (destroyed){
							try {
								s.close();
							} catch (Exception e){}
							break;
						} else {
							// Pruning dead peers first keeps them from counting against the limit.
							checkConnection();
							// The size is at most 2 before adding, so an accept is kept only while
							// fewer than three peers are held; connect below has its own check.
							if (clients.size() <= 2){
								synchronized (clients) {
									clients.add(new Connection(s , p2pListener, me));
								}
							} else {
								try {
									s.close();
								} catch (IOException e){}
							}
						}
					}
				} catch (Exception e){
					// shutdown closes serverSocket, which makes accept throw; destroyed keeps that
					// case quiet.
					if (!destroyed){
						e.printStackTrace();
					}
				}
				finally {
					if (s != null){
						try {
							s.close();
						} catch (IOException e){}
					}
				}
			}
		});
		
		acceptThread.start();
		
		keepConnectedService = Executors.newSingleThreadScheduledExecutor();
		// First run is 2 seconds after start, then every 10 seconds.
		keepConnectedService.scheduleAtFixedRate(new Runnable(){

			@Override
			public void run() {
				checkConnection();
				// Checked after the pruning send, so "join" goes out only when every peer has
				// failed or none ever joined.
				if (clients.size() == 0){
					broadcast.send("join");
				}
			}
			
		}, 2, 10 , TimeUnit.SECONDS);
				
	}

	public boolean connect(String ip) {
		try {
			// The Connection constructor throws when the socket cannot be opened, so this returns
			// false.
			Connection con = new Connection( ip , 8080 , p2pListener  , this );
			synchronized (clients) {
				clients.add(con);
			}
			return true;
		} catch (Exception e){
			return false;
		}
	}

	public void send( String str ) {
		if (str.equals("")){
			return;
		}
		synchronized (clients) {
			Iterator<Connection> it = clients.iterator();
			while (it.hasNext()){
				Connection con = it.next();
				// A failed send removes the peer, which is how the "alive" message detects dead
				// links.
				if (!con.send( str )){
					it.remove();
				}
			}
		}
	}

	public void checkConnection() {
		send("alive");
	}

	public void delete(String ip) {
		synchronized (clients) {
			Iterator<Connection> it = clients.iterator();
			while (it.hasNext()){
				Connection con = it.next();
				// Only the first peer with this IP is removed.
				if (con.getIP().equals(ip)){
					it.remove();
					return;
				}
			}
		}
	}

	public void shutdown() {
		// "death" goes out before the sockets close so peers can drop this node.
		send("death");
		
		destroyed = true;
		try {
			if (serverSocket != null){
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		synchronized (clients) {
			Iterator<Connection> it = clients.iterator();
			while (it.hasNext()){
				Connection con = it.next();
				con.shutdown();
			}
		}
		
		broadcast.shutdown();
		keepConnectedService.shutdown();
	}

	private boolean isOwnAddress(String ip){
		try {
			// getByInetAddress returns null when no local interface has the address.
			return NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null;
		} catch (IOException e){
			return false;
		}
	}

	@Override
	public void onReceive(String message , String ip , int port) {
		if (myIP.equals("") && isOwnAddress(ip)){
			myIP = ip;
		}
		if (message == null){
			return;
		}
		// This node's own messages, such as its echoed broadcast, are only logged.
		if (ip.equals(myIP)){
			p2pListener.onStatusChanged("Send "+message);
			return;
		}
		if (message.equals("join")){
			p2pListener.onStatusChanged("Someone wants to join");
			// Connects back only while at most 3 peers are held.
			if (clients.size() <= 3){
				connect(ip);
			}
		} else if(message.startsWith("say")){
			synchronized (this) {
				if (!whatIsaid.equals(message)){
					// "say hi there" shows "hi there"; with no space, indexOf gives -1 and the
					// whole message is shown.
					p2pListener.onStatusChanged(message.substring(message.indexOf(" ") + 1));	
					send(message);	
					whatIsaid = message;
				}
			}
		} else if (message.equals("death")){
			delete(ip);
		} else if (message.equals("alive")){
			
		}
	}
}

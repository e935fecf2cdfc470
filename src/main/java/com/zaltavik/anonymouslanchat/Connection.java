/*
 * Wraps one TCP link to a peer and frames each message as an unsigned 16-bit length followed by
 * that many encrypted bytes. Both constructors open buffered streams and then start a background
 * thread. That thread reads frames, decrypts them with StringCrypt and passes the text, the peer's
 * IP and its port to the ConnectionListener. send writes a frame on the caller's thread. When
 * reading throws or the socket reports it is not connected, the receive thread closes the socket,
 * and status lines go to the P2PListener if one was given.
 */
package com.zaltavik.anonymouslanchat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Connection {
	
	private Socket socket;
	private DataOutputStream out;
	private DataInputStream in;
	
	private Thread receiveThread;
	private P2PListener p2pListener;
	private ConnectionListener connectionListener;
	
	public Connection(Socket socket, P2PListener p2pListener, ConnectionListener connectionListener){
		this.p2pListener = p2pListener;
		this.connectionListener = connectionListener;
		this.socket = socket;
		
		try {
			init();
			log("Successfully accepted someone");
			start();
		} catch (IOException e){
			log("Can't accept someone");
		}
	}
	
	public Connection( String ip, int port , P2PListener p2pListener , ConnectionListener connectionListener ) throws Exception{
		this.p2pListener = p2pListener;
		this.connectionListener = connectionListener;
		
		try{
			socket = new Socket(ip, port);
			init();
			log("Successfully connected to someone");
			start();
		} catch (Exception e){
			log("Can't connect to someone");
			// The cause is not kept, so callers such as P2P.connect only learn that connecting
			// failed.
			throw new Exception();
		}
	}
	
	private void init() throws IOException{
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}
	
	public void start(){
		receiveThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// 65535 is the largest value readUnsignedShort can return, so readFully can never
				// run past this buffer.
				byte[] buffer = new byte[65535];
				try {
					while (socket != null && socket.isConnected()) {
						// each message comes after its length; an EOFException ends the loop once the peer closed the connection
						int size = in.readUnsignedShort();
						in.readFully(buffer, 0, size);
						// A zero-length frame reads no bytes and is skipped before any decryption.
						if (size <= 0){
							continue;
						}
						String ip = socket.getInetAddress().toString();
						if (ip.startsWith("/")){
							ip = ip.substring(1);
						}
						// Only the first size bytes are decrypted because the buffer is reused
						// across frames; decrypt returns null on bad data, which P2P.onReceive
						// ignores.
						connectionListener.onReceive(StringCrypt.getInstance().decrypt(buffer , size), ip, socket.getPort());
					}
				} catch (IOException e) {
					
				}
				shutdown();
			}
		});
		
		receiveThread.start();
	}
	
	public boolean send(String message){
		try{
			if (socket == null || !socket.isConnected()){
				return false;			
			}
			byte[] enc = StringCrypt.getInstance().encrypt(message);
			// writeShort keeps the low 16 bits and the reader takes them as unsigned; a 20-byte
			// message pads to 32 encrypted bytes, sent as length 32.
			out.writeShort(enc.length);
			out.write(enc);	
			out.flush();
			return true; 
		} catch (Exception e){
			
		} 
		// Reached after any failure, including a null array from encrypt making enc.length throw.
		return false;
	}
	
	public boolean isConnected(){
		return socket.isConnected();
	}
	
	public String getIP(){
		String ip = socket.getInetAddress().toString();
		if (ip.startsWith("/")){
			ip = ip.substring(1);
		}
		return ip;
	}
	
	/**
	 * Closing the socket makes a blocked read throw, which ends the receive thread.
	 */
	public void shutdown() {
		try {
			socket.close();
		} catch (IOException e) { }
	}
	
	private void log(String str){
		if (p2pListener == null){
			return;
		}
		p2pListener.onStatusChanged(str);
	}
}

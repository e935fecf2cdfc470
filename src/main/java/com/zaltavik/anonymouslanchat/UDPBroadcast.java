/*
 * Listens for UDP datagrams on port 5100 on its own thread, decrypts each one and passes the text
 * with the sender's IP and port to the listener. send encrypts one message and broadcasts it to
 * port 5100 from a new thread and a new socket. The address comes from the "broadcast" system
 * property and defaults to 255.255.255.255. shutdown sets destroyed and closes the receive socket,
 * which makes receive throw so that the loop returns.
 */
package com.zaltavik.anonymouslanchat;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UDPBroadcast {
	private DatagramSocket receiveSocket;
	private Thread receiveThread;
	private boolean destroyed = false;
	
	public UDPBroadcast(final ConnectionListener connectionListener){
		
		receiveThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					receiveSocket = new DatagramSocket(5100);
					// Datagrams longer than 1024 bytes are cut short, so decryption fails and the
					// listener gets null.
					byte[] receiveBuffer = new byte[1024];
					DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
					
					for (;;) {
						try {
							receiveSocket.receive(receivePacket);
							String ip = receivePacket.getAddress().toString();
							if (ip.startsWith("/")){
								ip = ip.substring(1);
							}
							
							connectionListener.onReceive(StringCrypt.getInstance().decrypt(
									receivePacket.getData(), receivePacket.getLength()) , ip , receivePacket.getPort());
						} catch (IOException e) {
							// Other receive errors are ignored and the loop keeps listening.
							if ( destroyed ){
								return;
							}
						}
					}
				} catch (SocketException e) {
					// Reached only when the socket cannot be created, for example because port
					// 5100 is already taken; the thread then ends.
					e.printStackTrace();
				}
			}
		});
		
		receiveThread.start();
	}
	
	public void send( final String msg ){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				InetSocketAddress remoteAddr;
				try {
					// Running with -Dbroadcast set to an address overrides the default.
					remoteAddr = new InetSocketAddress(System.getProperty("broadcast", "255.255.255.255"), 5100);
					byte[] sendBuffer = StringCrypt.getInstance().encrypt( msg );
					DatagramPacket sendPacket = new DatagramPacket(sendBuffer,
							sendBuffer.length, remoteAddr);
					
					DatagramSocket sendSoc = new DatagramSocket();
					sendSoc.send(sendPacket);
					sendSoc.close();
					
				} catch (SocketException e) {
				} catch (IOException e) { }
			}
		}).start();
	}
	
	public void shutdown(){
		destroyed = true;
		if (receiveSocket != null){
			receiveSocket.close();
		}
	}
}

package com.zaltavik.anonymouslanchat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Connection {
	
	private Socket socket;
	private BufferedOutputStream out;
	private BufferedInputStream in;
	
	private Thread receiveThread;
	private P2PListener p2pListener;
	private ConnectionListener connectionListener;
	
	public Connection(Socket socket, P2PListener temp, ConnectionListener connectionListener){
		this.p2pListener = temp;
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
	
	public Connection( String ip, int port , P2PListener temp , ConnectionListener connectionListener ) throws Exception{
		this.p2pListener = temp;
		this.connectionListener = connectionListener;
		
		try{
			socket = new Socket(ip, port);
			init();
			log("Successfully connected to someone");
			start();
		} catch (Exception e){
			log("Can't connect to someone");
			throw new Exception();
		}
	}
	
	private void init() throws IOException{
		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());
	}
	
	public void start(){
		receiveThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				byte[] buffer = new byte[2048];
				try {
					while (socket != null && socket.isConnected()) {
						int size = in.read(buffer);
						if (size < 0){
							// end of stream: the peer closed the connection
							break;
						}
						if (size <= 0){
							continue;
						}
						String ip = socket.getInetAddress().toString();
						if (ip.startsWith("/")){
							ip = ip.substring(1);
						}
						connectionListener.onReceive(StringCrypt.getInstance().decrypt(buffer , size), ip, socket.getPort());
					}
				} catch (IOException e) {
					
				}
				
			}
		});
		
		receiveThread.start();
	}
	
	public boolean send(String message){
		try{
			if (socket == null || !socket.isConnected()){
				return false;			
			}
			out.write(StringCrypt.getInstance().encrypt(message));	
			out.flush();
			return true; 
		} catch (Exception e){
			
		} 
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

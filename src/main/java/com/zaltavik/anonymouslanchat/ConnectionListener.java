/*
 * Callback for each decrypted message, with sender IP and port.
 */
package com.zaltavik.anonymouslanchat;

import java.util.EventListener;

public interface ConnectionListener extends EventListener {
	public void onReceive( String message , String ip , int port );
}

/*
 * Receives status and chat lines as text for display.
 */
package com.zaltavik.anonymouslanchat;

import java.util.EventListener;

public interface P2PListener extends EventListener {
	public void onStatusChanged(String str);
}

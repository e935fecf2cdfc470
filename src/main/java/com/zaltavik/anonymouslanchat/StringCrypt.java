/*
 * AES in ECB mode with PKCS5 padding under a fixed key, shared through a single lazily created
 * instance. Both methods are synchronized because they reinitialise the one Cipher, and each
 * returns null when anything fails.
 */
package com.zaltavik.anonymouslanchat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringCrypt {
	
	private static StringCrypt me;
	private Cipher cipher;
	private String key;
	private SecretKeySpec spec;
	
	public StringCrypt(){
		key = "CHANGE_ME_16BYTE";
		spec = new SecretKeySpec(key.getBytes(), "AES");
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		} catch (Exception e) { }
	}
	
	public static StringCrypt getInstance(){
		if (me == null){
			me = new StringCrypt();
		}
		return me;
	}
	
	public synchronized byte[] encrypt( String msg ){
		try{
			cipher.init(Cipher.ENCRYPT_MODE, spec);
			return cipher.doFinal(msg.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public synchronized String decrypt( byte[] enc , int len ){
		try{
			cipher.init(Cipher.DECRYPT_MODE, spec);
			// Only the first len bytes are decrypted because callers pass reused buffers that are
			// larger than the message.
			byte[] b = cipher.doFinal(enc , 0 , len);
			return new String(b , 0 , b.length , "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

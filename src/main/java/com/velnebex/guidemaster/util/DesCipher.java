/*
 * Encrypts and decrypts byte arrays with DES in CBC mode with PKCS5 padding, through one lazily
 * created shared instance whose key and IV are fixed at creation. Because neither changes, equal
 * plaintexts always give equal ciphertexts. Decrypt only reverses data made with this same key and
 * IV.
 */
package com.velnebex.guidemaster.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DesCipher {
	SecretKeySpec key;
	IvParameterSpec iv;
	static DesCipher instance;
	
	public static DesCipher getInstance() {
		if(instance==null){
			DesCipher cipher = new DesCipher();
			instance = cipher;
			byte[] seed = {0, 0, 0, 0, 0, 0, 0, 0};
			cipher.iv=new IvParameterSpec(new byte[]{46, 114, 51, 59, 102, 42, 115, 47}); //".r3;f*s/"
			cipher.key=new SecretKeySpec(seed, "DES");
		}
		return instance;
	}
	public byte[] encrypt(byte[] data) throws Exception {
		// A new Cipher is made on every call, so calls don't share cipher state. Padding rounds
		// the output up to a multiple of 8 bytes: an 8-byte input gives 16.
		Cipher cipher=Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		return cipher.doFinal(data);
	}
	public byte[] decrypt(byte[] data) throws Exception {
		Cipher cipher=Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		return cipher.doFinal(data);
	}
}

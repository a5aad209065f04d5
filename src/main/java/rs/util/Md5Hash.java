/*
 * Computes MD5 digests of files and ASCII strings through one shared MessageDigest, and renders
 * string digests as lowercase hex or as a color. Every use of the shared digest goes through a
 * synchronized static method, because a MessageDigest holds running state between updates.
 */
package rs.util;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import app.Config;

public final class Md5Hash {

	  private static final String ALGORITHM = "MD5";

	  private static MessageDigest digest;

	  static {
	    try {
	      digest = MessageDigest.getInstance(ALGORITHM);
	    } catch(NoSuchAlgorithmException e) {
	    	Config.logHandler.logError("MD5#static", e);
	    }
	  }
	  public synchronized static byte[] digestFile(File f) throws IOException {
	    DigestInputStream dis = null;
	    try {
	      dis = new DigestInputStream(
	          new BufferedInputStream(new FileInputStream(f)), digest);		
	    } catch (FileNotFoundException e) {
	    	Config.logHandler.logError("MD5#digest", e);
	    	throw e;
	    }
	    byte[] buf = new byte[1024];
	    // The DigestInputStream feeds every byte it reads into the shared digest, so the loop body
	    // stays empty; the loop stops when read returns -1 at end of file.
	    while(dis.read(buf) > 0) {      
	    }
	    dis.close();
	    // digest() returns the hash and resets the shared digest for the next caller.
	    return dis.getMessageDigest().digest();
	  }
	  private synchronized static byte[] digestBytes(byte[] bytes) {
	    return digest.digest(bytes);
	  }

	  public static String hexDigest(String s) {
	    byte[] bytes = null;
	    try {
	      bytes = digestBytes(s.getBytes("US-ASCII"));
	    } catch (UnsupportedEncodingException e) {
	    }
	    StringBuilder sb = new StringBuilder();
	    int v;
	    // Each byte becomes two hex digits, giving 32 characters; a byte of 0x0a is padded to "0a"
	    // rather than "a".
	    for (int i=0; i<bytes.length; i++) {
	      v = bytes[i] & 0xFF;
	      if (v < 0x10){
	        sb.append("0");
	      }
	      sb.append(Integer.toHexString(v));
	    }
	    return sb.toString();
	  }
	  public static Color toColor(String s) {
	    byte[] bytes = null;
	    try {
	      bytes = s.getBytes("US-ASCII");
	    } catch (UnsupportedEncodingException e) {
	    }
	    byte[] d = digestBytes(bytes);
	    // Digest bytes are signed, from -128 to 127, so adding 128 maps each one to the 0 to 255
	    // channel range; the first three bytes give red, green and blue.
	    return new Color(128+d[0], 128+d[1], 128+d[2]);
	  }

}

package rs.util;

import app.Config;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Digests {
	public static final String ALGORITHM = "SHA1";
	
	public static final byte[] digestFile(String filepath) throws IOException {
		DigestInputStream in = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(ALGORITHM);
			in = new DigestInputStream(
					new BufferedInputStream(new FileInputStream(filepath)),
					messageDigest);
		} catch (FileNotFoundException e) {
			Config.logHandler.error("SHA1#digest", e);
			throw e;
		} catch (NoSuchAlgorithmException e) {
			Config.logHandler.error("SHA1#digest", e);
			return null;
		}
		
		byte[] buf = new byte[1024];
		while (in.read(buf) > 0) {}
		in.close();
		
		return in.getMessageDigest().digest();
	}

	public static final byte[] digestBytes(byte[] bytes) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			Config.logHandler.error(null, e);
			return null;
		}
		return md.digest(bytes);
	}
}

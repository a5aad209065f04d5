/*
 * Small blocking HTTP helpers: a GET that logs the body line by line, two downloads that save to a
 * file or return a byte array, and a POST of raw bytes that logs the reply. Each GET turns off
 * redirects for its own connection and, through the static setter, as the default for connections
 * opened later in the JVM. The GET logger logs its own errors, while the other methods pass
 * IOException on to the caller.
 */
package rs.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;
import app.Config;

public class HttpUtil {
	
	public void printGetResponse(String url) {
		
		HttpURLConnection conn = null;
	
	
		URL u = null;
		
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			Config.logHandler.logError("HTTPGet#get", e);
			return;
		}
		
		try {
			conn = (HttpURLConnection) u.openConnection();
			conn.setRequestMethod("GET");
			// Static setting: it changes the default for every HttpURLConnection created
			// afterwards, and the next line covers this instance.
			HttpURLConnection.setFollowRedirects(false);				
			conn.setInstanceFollowRedirects( false );
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Config.logHandler.logError("HTTPGet#get", e);
		}
	
		try {
			conn.connect();
		} catch (IOException e) {
			Config.logHandler.logError("HTTPGet#get", e);
		}
	
		BufferedReader in;
		try {
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) {
				Config.logHandler.info( line );
			}
		} catch (IOException e) {
			Config.logHandler.logError("HTTPGet#get", e);
		}
	
		conn.disconnect();
		
	}
	
	public void downloadFile(String url, String path) throws IOException {

		HttpURLConnection conn = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;



		URL u = null;
		u = new URL(url);

		conn = (HttpURLConnection) u.openConnection();
		conn.setRequestMethod("GET");
		HttpURLConnection.setFollowRedirects(false);
		conn.setInstanceFollowRedirects( false );
		conn.connect();

		in = new BufferedInputStream(conn.getInputStream());
		out = new BufferedOutputStream(new FileOutputStream(path));

		// Copies in chunks of up to 1024 bytes and writes only the len bytes that each read
		// actually filled.
		byte[] buf = new byte[1024];
		int len;
		while( (len = in.read(buf)) != -1 ) {
			out.write(buf, 0, len);
		}

		// Closing the buffered output first flushes its last partial buffer to the file.
		if (out != null) {
			out.close();
		}

		if (in != null) {
			in.close();
		}

		conn.disconnect();
	}
	
	public byte[] downloadBytes(String url) throws IOException {

		byte[] result = null;
		
		HttpURLConnection conn = null;
		BufferedInputStream in = null;
		

		URL u = null;
		u = new URL(url);

		conn = (HttpURLConnection) u.openConnection();
		conn.setRequestMethod("GET");
		HttpURLConnection.setFollowRedirects(false);
		conn.setInstanceFollowRedirects( false );
		conn.connect();

		in = new BufferedInputStream(conn.getInputStream());
		
		// v1 holds each chunk buffer, and v2 holds the number of valid bytes in it at the same
		// index.
		Vector v1 = new Vector();
	    Vector v2 = new Vector();

	    while (true) {
	      // A fresh buffer is needed for each read because v1 keeps a reference to every one;
	      // reusing one array would overwrite earlier chunks.
	      byte[] buf = new byte[1024];
	      int len = in.read(buf);
	      if (len == -1) {
	        break;
	      }
	      v1.add(buf);
	      v2.add(new Integer(len));
	    }

	    // The total size is the sum of the read lengths, so reads of 1024, 1024 and 300 bytes give
	    // a 2348-byte result.
	    int l = 0;
	    for (Enumeration e = v2.elements(); e.hasMoreElements(); ) {
	      l += ((Integer) e.nextElement()).intValue();
	    }

	    byte[] buf = new byte[l];

	    int offset = 0;
	    Enumeration e1 = v1.elements();
	    Enumeration e2 = v2.elements();
	    while (e1.hasMoreElements()) {
	      byte[] bb = (byte[]) e1.nextElement();
	      int ll = ((Integer) e2.nextElement()).intValue();
	      // Only the first ll bytes of each chunk are copied, so unfilled space at the end of a
	      // buffer is skipped.
	      for (int i = 0; i < ll; i++) {
	        buf[offset++] = bb[i];
	      }
	    }


		result = buf;
		
		buf = null;
		
		if (in != null) {
			in.close();
		}
		conn.disconnect();

		return (result);	
	}
	
	public void postBytes(String url, byte[] bytes) throws IOException{
	      try {

	        URL u = new URL(url);

	        URLConnection uc = u.openConnection();
	        // With output enabled, an HTTP connection sends the request as a POST with the bytes
	        // as its body.
	        uc.setDoOutput(true);
	        uc.setRequestProperty( "User-Agent", "java" );
	        uc.setRequestProperty( "Accept-Language", "ja" );

	        OutputStream os = uc.getOutputStream();
	        PrintStream ps = new PrintStream( os );
	        ps.write(bytes);	        
	        ps.close();

	        // Reading the response after closing the request body completes the exchange, and each
	        // reply line is logged.
	        InputStream rs = uc.getInputStream();
	        BufferedReader br = new BufferedReader( new InputStreamReader( rs ) );
	        String line;
	        while ( ( line = br.readLine() ) != null ) {
	          Config.logHandler.info( line );
	        }
	        br.close();

	        return;
	      } catch ( MalformedURLException e ) {
	        Config.logHandler.warning( "Invalid URL format: " + url );
	        throw e;
	      } catch ( IOException e ) {
	        Config.logHandler.warning( "Can't connect to " + url );
	        throw e;
	      }	        
	}
}

package rs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Installation path finder.
 */
public class InstallPaths {
	private static final String DIR_SUFFIX = "\\Utagoe\\OceanGrid\\";
	
	public static String getInstallDir() {
		try {
			Process process = Runtime.getRuntime().exec(new String[] {"cmd.exe", "/C",
					  "echo",
					  "%ProgramFiles%"
			});
			process.waitFor();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			String path = in.readLine();
			if (path == null)
				return null;
			return path + DIR_SUFFIX;
		} catch (InterruptedException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
}

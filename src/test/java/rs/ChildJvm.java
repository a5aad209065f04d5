package rs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * テスト用: クラスの main を別の JVM で, 作業ディレクトリ dir で動かす。
 * ./log, ./scenario, ./shell, tcBw.csv など作業ディレクトリに書くツールを一時フォルダで動かすため。
 * 出力は dir/<クラスの単純名>.out に書かれる。
 */
public class ChildJvm {

	public static Process start(File dir, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main);
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(outFile(dir, main)).start();
	}

	/** main が終わるまで待ち (millis を過ぎたら失敗), 終了コード 0 を確かめて出力を返す。 */
	public static String run(File dir, long millis, String main, String... args) throws Exception {
		Process p = start(dir, main, args);
		if (!p.waitFor(millis, TimeUnit.MILLISECONDS)) {
			p.destroyForcibly().waitFor();
			throw new AssertionError(main + " did not end:\n" + output(dir, main));
		}
		if (p.exitValue() != 0) {
			throw new AssertionError(main + " exited with " + p.exitValue() + ":\n" + output(dir, main));
		}
		return output(dir, main);
	}

	public static String output(File dir, String main) throws Exception {
		return new String(Files.readAllBytes(outFile(dir, main).toPath()), StandardCharsets.UTF_8);
	}

	private static File outFile(File dir, String main) {
		return new File(dir, main.substring(main.lastIndexOf('.') + 1) + ".out");
	}

	public static void stop(Process p) throws Exception {
		if (p != null) {
			p.destroy();
			if (!p.waitFor(5, TimeUnit.SECONDS)) {
				p.destroyForcibly().waitFor();
			}
		}
	}
}

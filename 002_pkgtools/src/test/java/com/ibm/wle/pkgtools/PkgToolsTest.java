/*
 * Exercises the packaging tools end to end. ExtendedFinder searches a deployed tree, including
 * archives nested in archives, and writes result, source and target property files; FetchContent
 * copies listed files, archive entries and folders into a content folder; ScriptGenerator turns
 * target and content mappings into Ant build files; Config resolves the patch version and target
 * paths. Each test checks substrings of the written files rather than whole files.
 */
package com.ibm.wle.pkgtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the three programs through their main methods on trees built in a temporary folder, with
 * the shipped conf/conf.properties plus the lines that a test adds.
 */
public class PkgToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each '>' steps into the archive named before it, so this is x/Fix.class inside lib/inner.jar
	 * inside process-center/lib/fix.jar of the tree that deploy() builds.
	 */
	private static final String FIX = "/process-center/lib/fix.jar>/lib/inner.jar>/x/Fix.class";

	/** Entries are given as name, content, name, content... */
	private static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// A trailing name without content makes entries[i + 1] throw
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				// ISO_8859_1 maps each char to exactly one byte, so zip bytes turned into a string
				// with the same charset, as deploy() does, are written back unchanged.
				zip.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return bytes.toByteArray();
	}

	/** A deployed tree with a jar inside a jar. */
	private File deploy() throws IOException {
		File deploy = tmp.newFolder("deploy");
		// The inner jar becomes a string so it can be passed to zip() as the content of
		// lib/inner.jar; Fix.class holds 'fixed', which is 5 bytes.
		String inner = new String(zip("x/Fix.class", "fixed", "x/Other.txt", "other", "x/sub/Deep.class", "deep"),
				StandardCharsets.ISO_8859_1);
		FileUtils.writeByteArrayToFile(new File(deploy, "process-center/lib/fix.jar"), zip("lib/inner.jar", inner));
		// A second Fix.class under logs, with other content, which the finder test expects
		// target.properties to leave out.
		FileUtils.writeStringToFile(new File(deploy, "process-center/logs/Fix.class"), "old", "UTF-8");
		// a.txt exists under both servers, with 3 and 5 bytes, so the two copies differ in size.
		FileUtils.writeStringToFile(new File(deploy, "process-center/a.txt"), "abc", "UTF-8");
		FileUtils.writeStringToFile(new File(deploy, "process-server/a.txt"), "abcde", "UTF-8");
		return deploy;
	}

	private File conf(String... lines) throws IOException {
		File conf = tmp.newFolder();
		// The shipped file is read relative to the working directory, and the test's lines are
		// appended after all of its lines.
		String text = FileUtils.readFileToString(new File("conf/conf.properties"), "UTF-8") + "\n" + String.join("\n", lines);
		FileUtils.writeStringToFile(new File(conf, "conf.properties"), text, "UTF-8");
		return conf;
	}

	private static String read(File dir, String name) throws IOException {
		return FileUtils.readFileToString(new File(dir, name), "UTF-8");
	}

	private static String[] numberedFolders() {
		// The finder test compares these all-digit names before and after the run to show that no
		// numbered temporary folder is left behind.
		return new File(".").list((dir, name) -> name.matches("\\d+"));
	}

	@Test
	public void extendedFinderFindsInNestedArchivesAndLeavesNoTempFolder() throws IOException {
		File conf = conf("find.files=Fix.class, a.txt, Missing.txt");
		String[] before = numberedFolders();
		ExtendedFinder.main(new String[] { conf.getPath(), deploy().getPath() });
		assertEquals(Arrays.asList(before), Arrays.asList(numberedFolders()));
		// No archive is left open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Each link under /proc/self/fd names a file this process holds open, so none may
			// point into the temporary folder; a descriptor closed since the listing counts as an
			// empty link.
			String link = fd.exists() ? Files.readSymbolicLink(fd.toPath()).toString() : "";
			assertFalse(link, link.startsWith(tmp.getRoot().getCanonicalPath()));
		}

		String result = read(conf, "result.properties");
		// Expects the nested Fix.class with size 5, after a line ending in a backslash, which in a
		// properties file continues the value on the next line.
		assertTrue(result, result.contains("#Fix.class\tSizeMatch:true\nFix.class= \\\n" + FIX + ":5\n"));
		// The two copies of a.txt differ in size, 3 and 5 bytes, and the expected flag is false.
		assertTrue(result, result.contains("#a.txt\tSizeMatch:false\n"));
		assertTrue(result, result.contains("#Missing.txt\tNoMatchFound.\nMissing.txt=\n"));
		assertTrue(read(conf, "source.properties").contains("Fix.class=" + FIX + "\n"));
		String target = read(conf, "target.properties");
		assertTrue(target, target.contains("/process-center/a.txt") && target.contains("/process-server/a.txt"));
		// Neither the logs path nor the name that was not found may reach target.properties.
		assertFalse(target, target.contains("logs") || target.contains("Missing"));
	}

	@Test
	public void fetchContentCopiesFilesEntriesAndFolders() throws IOException {
		File conf = conf();
		// Keys map to a plain file, an entry two archives deep, and a path ending in '/', which
		// stands for a folder inside the inner jar.
		FileUtils.writeStringToFile(new File(conf, "source.properties"), "a.txt=/process-center/a.txt\n"
				+ "Fix.class=" + FIX + "\n" + "x/=/process-center/lib/fix.jar>/lib/inner.jar>/x/\n", "UTF-8");
		File content = new File(tmp.getRoot(), "content");
		File work = new File(tmp.getRoot(), "work");
		FetchContent.main(new String[] { conf.getPath(), deploy().getPath(), content.getPath(), work.getPath() });

		assertEquals("abc", read(content, "process-center/a.txt"));
		assertEquals("fixed", read(content, "x/Fix.class"));
		assertEquals("other", read(content, "x/Other.txt"));
		// Only direct entries of x/ are expected, so x/sub/Deep.class must not be copied.
		assertFalse(new File(content, "x/sub").exists());
		// The work folder passed to FetchContent must be gone after the run.
		assertFalse(work.exists());
		String contentConfig = read(conf, "content.properties");
		// Expects each key mapped to its place under the content folder: the nested class to
		// /x/Fix.class and the folder to x/.
		assertTrue(contentConfig, contentConfig.contains("Fix.class=/x/Fix.class\n") && contentConfig.contains("x/=x/\n"));
	}

	@Test
	public void scriptGeneratorWritesSetupAndPatchScripts() throws IOException {
		File conf = conf();
		FileUtils.writeStringToFile(new File(conf, "target.properties"),
				"Fix.class=" + FIX + "\na.txt=/process-center/a.txt\n", "UTF-8");
		FileUtils.writeStringToFile(new File(conf, "content.properties"),
				"Fix.class=/x/Fix.class\na.txt=/process-center/a.txt\n", "UTF-8");
		File out = tmp.newFolder("out");
		ScriptGenerator.main(new String[] { conf.getPath(), out.getPath() });

		String setup = read(out, "install_setup.xml");
		// Expects the process-server folder declared and its presence tested, even though both
		// mappings name only process-center paths.
		assertTrue(setup, setup.contains("<property name=\"ps.dir\" value=\"/process-server\" />"));
		assertTrue(setup, setup.contains("<available file=\"${teamworks.home}/${ps.dir}\" type=\"dir\" property=\"ps.available\" />"));
		String patch = read(out, "auto_patch.xml");
		assertTrue(patch, patch.contains("<target name=\"patch-pc\" depends=\"patch_process-center\"/>"));
		assertTrue(patch, patch.contains("<target name=\"backup-ps\" depends=\"backup_process-server\"/>"));
		assertTrue(patch, patch.contains("<target name=\"restore\" depends=\"restore-pc, restore-ps\"/>"));
		assertTrue(patch, patch.contains("<target name=\"patch_process-center\" if=\"_process-center.required\">"));
		// The outer jar is unzipped, then the inner one; the class is copied in, then both are zipped.
		int at = patch.indexOf("<unzip dest=\"${tmp.dir}/unzip/3/lib/fix.jar\" src=\"${teamworks.home}${pc.dir}/lib/fix.jar\"");
		// Each snippet must appear after the previous one, starting at the outer unzip: the inner
		// jar is unzipped from inside the outer one, the class is copied from the content folder,
		// the inner jar is zipped back, then the outer folder is zipped over the installed jar.
		// Folders 3 and 4 keep the two levels apart.
		for (String next : new String[] { "src=\"${tmp.dir}/unzip/3/lib/fix.jar/lib/inner.jar\"",
				"<copy tofile=\"${tmp.dir}/unzip/4/lib/inner.jar/x/Fix.class\" preservelastmodified=\"true\" file=\"${content.home}/x/Fix.class\"",
				"<zip basedir=\"${tmp.dir}/unzip/4/lib/inner.jar\" destfile=\"${tmp.dir}/unzip/3/lib/fix.jar/lib/inner.jar\"/>",
				"<zip basedir=\"${tmp.dir}/unzip/3/lib/fix.jar\" destfile=\"${teamworks.home}${pc.dir}/lib/fix.jar\"/>" }) {
			int found = patch.indexOf(next, at);
			// at >= 0 also fails the test when the outer unzip is missing, since indexOf then
			// returns -1.
			assertTrue(next, at >= 0 && found > at);
			at = found;
		}
		// a.txt, mapped only under process-center, is also expected to be restored from the backup
		// under process-server, and the process-server fix.jar is expected as a source.
		assertTrue(patch, patch.contains("<copy tofile=\"${teamworks.home}${ps.dir}/a.txt\" preservelastmodified=\"true\" file=\"${backup.home}${ps.dir}/a.txt\""));
		assertTrue(patch, patch.contains("src=\"${teamworks.home}${ps.dir}/lib/fix.jar\""));
	}

	@Test
	public void configFallsBackToShorterReleaseNodes() throws IOException {
		File conf = conf("hotfix.release=8.5.7.1", "857.patch.types=pc");
		assertEquals("857", new Config(conf.getPath()).getPatchVersion());
		// Release 8.5 with no added patch types is expected to give 85.
		assertEquals("85", new Config(conf("hotfix.release=8.5").getPath()).getPatchVersion());
	}

	@Test
	public void configMirrorsProcessCenterToProcessServerButNotTools() throws IOException {
		File conf = conf();
		FileUtils.writeStringToFile(new File(conf, "target.properties"),
				"f=/process-center/lib/a.jar, /process-center/tools/b.jar, /c.txt\n", "UTF-8");
		// Each process-center path outside tools is expected to get a process-server twin listed
		// before it, while the tools path and /c.txt stay single.
		assertEquals(Arrays.asList("/process-server/lib/a.jar", "/process-center/lib/a.jar", "/process-center/tools/b.jar", "/c.txt"),
				new Config(conf.getPath()).getTargetConfig().get("f"));
	}
}

/*
 * Copies each file or directory listed in the source configuration from a deploy directory into a
 * target directory and records where each one went in the content configuration file. A source
 * path without ">" is copied straight from the deploy directory. A path containing ">" is followed
 * archive by archive, with intermediate archives extracted into the temporary directory given as
 * the fourth argument. That temporary directory is deleted when the run ends, even after an error.
 */
package com.ibm.wle.pkgtools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class FetchContent {
	/**
	 * Appending the separator stops a sibling prefix from passing, for example "/t/ab" against the
	 * base "/t/a".
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	public static void main(String[] args) throws IOException {
		if (args == null || args.length < 4) {
			System.out
					.println("Arg required, we need four args: <configFile>, <deployDir>, <targetDir> and <tmpDir>!");
			System.exit(1);
		}

		String confDir = args[0];
		String deployDir = args[1];
		String targetDir = args[2];
		String tmpDir = args[3];

		Config conf = new Config(confDir);
		PrintWriter pw = null;
		File tmp = new File(tmpDir);

		try {
			pw = new PrintWriter(conf.getContentConfigFile());

			File content = new File(targetDir);
			Map<String, String> source = conf.getSourceConfig();
			for (String name : source.keySet()) {
				boolean isDir = false;
				boolean isRecursive = false;
				String srcFile = source.get(name);
				// A trailing "/" marks a directory, and "//" marks a recursive one; "//" also ends
				// with "/", so a recursive entry is always a directory too.
				if (srcFile.endsWith("/")) {
					isDir = true;
				}
				if (srcFile.endsWith("//")) {
					isRecursive = true;
				}

				// nested archives are separated by '>'
				String[] zips = srcFile.split("\\>");
				// "/lib/app.ear>/web.war>/WEB-INF/lib/x.jar" splits into three segments: an
				// archive under deployDir, an inner archive and the final entry.
				String contentFile = zips[zips.length - 1];

				if (zips.length > 1) {
					File zipf = new File(deployDir, zips[0]);

					for (int j = 1; j < zips.length; j++) {
						try (ZipFile zip = new ZipFile(zipf)) {

							File tf = null;
							if (j == zips.length - 1) {
								// When the key itself contains "/", the key replaces the last
								// segment as the destination path inside targetDir.
								if (name.indexOf('/') >= 0) {
									contentFile = name;
								}
								if (isDir) {
									tf = Utils.makeDir(content, contentFile);
									Enumeration<? extends ZipEntry> ens = zip
											.entries();
									ZipEntry zen = null;
									while (ens.hasMoreElements()) {
										zen = ens.nextElement();
										if (!zen.isDirectory()
												&& zen.getName().startsWith(name)) {
											// cfn is the entry name with the first
											// contentFile.length() characters removed; without the
											// recursive flag, any remainder that still contains
											// "/" is skipped.
											String cfn = zen.getName().substring(
													contentFile.length());
											if (!isRecursive && cfn.contains("/")) {
												continue;
											}
											if (!isInside(tf, new File(tf, cfn))) {
												continue;
											}
											File ttf = Utils.makeFile(tf, cfn);
											Utils.saveZipEntry(zip, zen, ttf);
											System.out.println(contentFile + cfn);
										}
									}

								} else {
									tf = Utils.makeFile(content, contentFile);
									// The segment keeps the leading "/" that came after ">", so
									// substring(1) turns it into the zip entry name.
									ZipEntry zen = zip.getEntry(zips[j].substring(
											1, zips[j].length()));
									Utils.saveZipEntry(zip, zen, tf);
									System.out.println(contentFile);
								}
							} else {
								// Intermediate archives are extracted to "<segment>.tmp" under
								// tmpDir and become the archive opened in the next pass of the
								// loop.
								tf = Utils.makeFile(tmp, zips[j] + ".tmp");
								ZipEntry zen = zip.getEntry(zips[j].substring(1,
										zips[j].length()));
								Utils.saveZipEntry(zip, zen, tf);
								zipf = tf;
							}
						}
					}
				} else {
					File src = new File(deployDir, zips[zips.length - 1]);

					String to = zips[zips.length - 1];
					// Every "/.." in the destination is removed, so "/../conf/x.xml" is copied to
					// targetDir/conf/x.xml.
					if (to.startsWith("/..")) {
						to = to.replace("/..", "");
					}
					System.out.println(to);

					File target = new File(content, to);
					if (isDir) {
						if (isRecursive) {
							FileUtils.copyDirectory(src, target);
						} else {
							File[] subs = src.listFiles();
							for (File sub : subs) {
								if (sub.isFile()) {
									FileUtils.copyFile(sub,
											new File(target, sub.getName()));
								}
							}
						}
					} else {
						FileUtils.copyFile(src, target);
					}

				}
				// The name is mapped to the unmodified last segment, or to the key itself for
				// archive entries whose key contains "/".
				pw.println(name + "=" + contentFile);
			}
			pw.flush();
		} finally {
			if (pw != null) {
				pw.close();
			}
			FileUtils.deleteDirectory(tmp);
		}
	}
}

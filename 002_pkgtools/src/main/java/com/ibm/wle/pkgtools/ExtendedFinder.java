/*
 * A command-line tool that walks a directory tree and the zip archives inside it, including
 * archives nested in archives, looking for files whose path ends with a name listed in find.files.
 * Each hit is recorded with its size under the name it matched. main then writes three properties
 * files: the result file with every hit, its size and whether all sizes agree; the source file
 * with one path per name; and the target file with all paths. Paths use "/" between directories
 * and ">" to mark an archive boundary. Nested archives are extracted into a temporary folder so
 * they can be opened.
 */
package com.ibm.wle.pkgtools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class ExtendedFinder {

	/**
	 * A single hit: the normalized path where it was found and its byte size, printed as
	 * "path:size" in the result file.
	 */
	private static class MatchedItem {
		String file;
		long size;

		@Override
		public String toString() {
			return file + ":" + size;
		}
	}

	/**
	 * Keys are the find.files names in configuration order, and the LinkedHashMap keeps the output
	 * files in that same order.
	 */
	private LinkedHashMap<String, List<MatchedItem>> finds = new LinkedHashMap<String, List<MatchedItem>>();

	private Set<String> zipFilesTypes = new HashSet<String>();

	private List<String> excludes = new ArrayList<String>();

	public static void main(String[] args) throws IOException {
		if (args == null || args.length < 2) {
			System.out
					.println("Arg required, we need two args: <configFile> and <searchDir>!");
			System.exit(1);
		}
		String confDir = args[0];
		String searchDir = args[1];

		Config conf = new Config(confDir);
		ExtendedFinder finder = new ExtendedFinder();
		String[] files = conf.getFindFiles();
		if (files == null || files.length == 0) {
			System.out.println("'find.files' haven't been configured.");
			System.exit(1);
		}
		for (int i = 0; i < files.length; i++) {
			finder.finds.put(files[i], new LinkedList<MatchedItem>());
		}
		String[] exs = conf.getFindExcludes();
		if (exs != null) {
			for (String ex : exs) {
				// Exclusions are compared as prefixes of forward-slash paths, so backslashes are
				// normalized here to match the paths built in matchFile.
				finder.excludes.add(ex.replace('\\', '/'));
			}
		}
		String[] zfiles = conf.getZipFileTypes();
		if (zfiles != null) {
			for (String zf : zfiles) {
				finder.zipFilesTypes.add(zf);
			}
		}

		// Nested archives are extracted under this nanoTime-named folder in the working directory.
		// It is removed at the end.
		File tmp = new File(System.nanoTime() + "");
		File root = new File(searchDir);

		finder.findFilesInDir(tmp, "", root);

		StringBuilder resultsb = new StringBuilder();
		StringBuilder sourcesb = new StringBuilder();
		StringBuilder targetsb = new StringBuilder();

		try {
			Iterator<Map.Entry<String, List<MatchedItem>>> ens = finder.finds
					.entrySet().iterator();
			while (ens.hasNext()) {
				Map.Entry<String, List<MatchedItem>> en = ens.next();
				boolean sizeMatch = true;
				// Long.MIN_VALUE marks "no size yet"; the first hit sets the reference size, and
				// any later hit with a different size clears sizeMatch.
				long firstSize = Long.MIN_VALUE;
				for (MatchedItem f : en.getValue()) {
					if (firstSize == Long.MIN_VALUE) {
						firstSize = f.size;
						continue;
					}
					if (firstSize != f.size) {
						sizeMatch = false;
					}
				}

				resultsb.append("#" + en.getKey());
				// A name with no hits gets a NoMatchFound marker in the result file and no entry
				// in the source or target file.
				if (en.getValue().size() > 0) {
					resultsb.append("\tSizeMatch:" + sizeMatch + "\n");
				} else {
					resultsb.append("\tNoMatchFound.\n");
				}
				searchDir = searchDir.replace("\\", "/");
				if (searchDir.endsWith("//")) {
					searchDir = searchDir.substring(0, searchDir.length() - 1);
				}

				resultsb.append(en.getKey() + "=");
				if (en.getValue().size() > 0) {
					targetsb.append(en.getKey() + "=");
					// The source file keeps only the last hit for each name, that is, the last one
					// added during the walk.
					sourcesb.append(en.getKey()
							+ "="
							+ en.getValue().get(en.getValue().size() - 1).file
							+ "\n");
				}

				boolean first = true;
				for (MatchedItem f : en.getValue()) {
					if (!first) {
						resultsb.append(",");
						targetsb.append(",");
					}
					// Each path sits on its own continuation line, giving for example "a.jar=
					// \\\n/lib/a.jar:10, \\\n/x.ear>/a.jar:10".
					resultsb.append(" \\\n");
					resultsb.append(f);
					targetsb.append(" \\\n");
					targetsb.append(f.file);

					first = false;
				}
				resultsb.append("\n");
				resultsb.append("\n");
				if (en.getValue().size() > 0) {
					targetsb.append("\n");
					targetsb.append("\n");
					sourcesb.append("\n");
				}
			}

			File resultFile = conf.getResultConfigFile();
			File sourceFile = conf.getSourceConfigFile();
			File targetFile = conf.getTargetConfigFile();
			Utils.printFile(resultFile, resultsb);
			Utils.printFile(sourceFile, sourcesb);
			Utils.printFile(targetFile, targetsb);

			System.out
					.println("The finding result have been saved in: "
							+ resultFile + ", " + sourceFile + ", " + targetFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			FileUtils.deleteDirectory(tmp);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * path is the search-root-relative location built so far (for example "/lib"), and tmpDir is
	 * its mirror under the extraction folder, which nested archives use as their extraction base.
	 */
	private void findFilesInDir(File tmpDir, String path, File dir2Find) {
		System.out.println("Finding files in dir: " + tmpDir);

		if (!dir2Find.exists()) {
			return;
		}
		if (!dir2Find.isDirectory()) {
			return;
		}

		String[] cs = dir2Find.list();
		for (String c : cs) {
			File cf = new File(dir2Find, c);
			// An excluded entry is skipped entirely, so an excluded directory also stops the
			// recursion into it.
			if (!isExcluded(c, path)) {
				MatchedItem item = matchFile(c, path);
				if (item != null) {
					item.size = cf.length();
				}
				if (cf.isDirectory()) {
					findFilesInDir(new File(tmpDir, c), path + "/" + c, cf);
				} else {
					// Archives recognized by name against the configured types get ">" appended to
					// their path, so their entries appear as "/lib/app.ear>/web.war".
					if (Utils.isZipFile(c, zipFilesTypes)) {
						findFilesInZip(new File(tmpDir, c), path + "/" + c
								+ ">", cf);
					}
				}
			}
		}
	}

	/**
	 * Any IOException, including one from isInside, ends the scan of the current archive; it is
	 * printed, and the caller's walk continues.
	 */
	private void findFilesInZip(File tmpDir, String path, File zipFile) {
		System.out.println("Finding files in zip: " + tmpDir.getPath());
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> ens = zip.entries();
			while (ens.hasMoreElements()) {
				ZipEntry en = ens.nextElement();
				String name = en.getName();
				if (isExcluded(name, path)) {
					continue;
				}

				MatchedItem item = matchFile(name, path);
				if (item != null) {
					// The size recorded here is the uncompressed size from the zip entry, which
					// ZipEntry reports as -1 when it is unknown.
					item.size = en.getSize();
				}

				// Extraction happens only when the entry's resolved path stays under tmpDir; names
				// that resolve elsewhere are still matched but are never written or scanned.
				boolean insideTmp = isInside(tmpDir, new File(tmpDir, name + ".tmp"));

				if (!en.isDirectory() && insideTmp) {
					if (Utils.isZipFile(en.getName(), zipFilesTypes)) {
						// A nested archive is written to "<entry>.tmp" and then scanned
						// recursively, with its own mirror folder and a path extended by ">".
						File tmpFile = Utils.makeFile(tmpDir, en.getName()
								+ ".tmp");
						Utils.saveZipEntry(zip, en, tmpFile);
						findFilesInZip(new File(tmpDir, en.getName()), path
								+ "/" + en.getName() + ">", tmpFile);
					}
				}
				String ln = name;
				int idx = name.lastIndexOf("/");
				if (idx >= 0) {
					ln = name.substring(idx + 1, name.length());
				}
				// extension-less entries inside a .twx may themselves be zip archives
				if (insideTmp && zipFile.getName().endsWith(".twx") && ln.indexOf(".") < 0) {
					// Such entries are extracted first and then probed by content, because their
					// name gives no type.
					File tmpFile = Utils.makeFile(tmpDir, en.getName() + ".tmp");
					Utils.saveZipEntry(zip, en, tmpFile);
					if (Utils.isZipFile(tmpFile)) {
						findFilesInZip(new File(tmpDir, en.getName()), path
								+ "/" + en.getName() + ">", tmpFile);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The trailing separator stops a sibling prefix from passing: "/tmp/ab/x" does not start with
	 * "/tmp/a/".
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * The first key whose "/"+name ends the path wins, so a path is recorded under at most one
	 * name; the new item is appended to that name's list and its size is filled in by the caller.
	 */
	private MatchedItem matchFile(String name, String path) {
		String fn = (path + File.separator + name).replace('\\', '/');
		Iterator<Map.Entry<String, List<MatchedItem>>> filesIt = finds
				.entrySet().iterator();
		while (filesIt.hasNext()) {
			Map.Entry<String, List<MatchedItem>> en = filesIt.next();

			if (fn.endsWith("/" + en.getKey())) {
				MatchedItem item = new MatchedItem();
				item.file = fn;
				en.getValue().add(item);
				return item;
			}
		}
		return null;
	}

	private boolean isExcluded(String name, String path) {
		if (excludes.size() > 0) {
			String fn = (path + File.separator + name).replace('\\', '/');
			for (String ex : excludes) {
				if (fn.startsWith(ex)) {
					return true;
				}
			}
		}
		return false;
	}

}

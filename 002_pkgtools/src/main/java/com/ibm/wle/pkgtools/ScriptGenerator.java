/*
 * Generates two Ant build files from a Config: install_setup.xml, which defines a <name>.dir
 * property and a <name>.available directory check for each patch type, and auto_patch.xml, which
 * holds the backup, restore and patch targets. Target paths are grouped under the configured
 * include directories. Each path is split on '>' into nested archive segments and inserted into a
 * PatchTask tree rooted at ${teamworks.home}. Every script helper writes to pwScriptFile, so
 * genScript opens that writer before any helper runs. Each include's targets are guarded by a
 * <nick>.required condition and then rolled up into per-type and top-level targets.
 */
package com.ibm.wle.pkgtools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScriptGenerator {
	private PrintWriter pwScriptFile;
	private PrintWriter pwSetupFile;
	private String resultFile, setupFile;
	
	/**
	 * Maps each entry name to its target paths. contentMap gives the content path for that same
	 * name, relative to ${content.home}.
	 */
	private Map<String,List<String>> targetMap;
	private Map<String,String> contentMap;
	private String[] patchTypes;
	
	/**
	 * Maps each type name to its includes. allIncludes keeps insertion order, which decides the
	 * include a file matches first. actualIncludes holds only the includes that matched some file.
	 * dirTypeMap maps type id to type name.
	 */
	private Map<String, List<String>> patchTypeIncludes = new HashMap<String, List<String>>();
	private LinkedHashSet<String> allIncludes = new LinkedHashSet<String>();
	private LinkedHashSet<String> actualIncludes = new LinkedHashSet<String>();
	private Map<String, String> dirTypeMap = new HashMap<String, String>();
	/**
	 * Shared by all PatchTask nodes to number their temp directories.
	 */
	private int tmpCount = 0;
	
	public ScriptGenerator(String resultDir, Config conf) {
		resultFile = resultDir+"/auto_patch.xml";
		setupFile = resultDir + "/install_setup.xml";
		targetMap = conf.getTargetConfig();
		contentMap = conf.getContentConfig();
		patchTypes = conf.getPatchTypes();
		Map<String, Config.PatchType> typeMap = conf.getPatchTypesMap();
		for(Map.Entry<String, Config.PatchType> me : typeMap.entrySet()) {
			Config.PatchType type = me.getValue();
			String dir = type.getId();
			dirTypeMap.put(dir, type.getName());
			String[] includesArray = type.getIncludes();
			patchTypeIncludes.put(type.getName(), Arrays.asList(includesArray));
			allIncludes.add(dir);
			allIncludes.addAll(Arrays.asList(includesArray));
		}
	}
	
	/**
	 * A node in the archive tree. Inner nodes come from the public constructor and have a taskMap;
	 * they stand for containers to open. Leaves come from the private constructor with taskMap
	 * left null; they stand for a file to overwrite with patch content.
	 */
	class PatchTask {
		PatchTask parentTask;
		String fullTargetFile;
		String targetFile;
		String patchContent;
		String shortFile;
		/**
		 * When false, genScript skips the unzip and emits a zip update of the container from its
		 * temp dir.
		 */
		boolean needUnzip = true;
		int tmpIdx;
		Map<String,PatchTask> taskMap;
		
		public PatchTask(PatchTask parent, String target) {
			taskMap = new LinkedHashMap<String,PatchTask>();
			this.parentTask = parent;
			this.targetFile = target;
		}
		
		private PatchTask(String fullTargetFile, String patchContent,
				String targetFile, PatchTask parentTask) {
			this.patchContent = patchContent;
			this.targetFile = targetFile;
			this.parentTask = parentTask;
			this.fullTargetFile = fullTargetFile;
		}
		
		void acceptSubTask(String target, String patchContent) {
			acceptSubTask(target, target.split("\\>"), patchContent, 0);
		}
		
		/**
		 * Walks the segments from idx, reusing existing inner nodes by key and creating missing
		 * ones; the last segment becomes a leaf. For example, "${x.dir}/a.ear>/b.war>/c.xml"
		 * yields root → "${x.dir}/a.ear" → "/b.war" → leaf "/c.xml". A second target with the same
		 * full segment path throws RuntimeException.
		 */
		private void acceptSubTask(String target, String[] dirs, String patchContent, int idx) {
			PatchTask cur = this;
			PatchTask subTask;
			for(;idx<dirs.length;idx++) {
				if(idx==dirs.length-1) {
					PatchTask leaf = new PatchTask(target,patchContent,dirs[idx], cur);
					subTask = cur.taskMap.get(dirs[idx]);
					if(subTask!=null) {
						throw new RuntimeException("Fatal error, task conflicted: " + target + ", " + patchContent);
					}
					cur.taskMap.put(dirs[idx],leaf);
				}else {
					subTask = cur.taskMap.get(dirs[idx]);
					if(subTask==null) {
						subTask = new PatchTask(cur,dirs[idx]);
						// shortFile is the segment after its first "/", e.g. "${x.dir}/a.ear"
						// gives "a.ear", and it names the node's temp directory.
						int idxf = subTask.targetFile.indexOf("/");
						if(idxf>=0)
							subTask.shortFile = subTask.targetFile.substring(idxf+1,subTask.targetFile.length());
						else
							subTask.shortFile = subTask.targetFile;
					}
					if(idx<dirs.length-2) {
						subTask.needUnzip = true;
					}
					// Each traversal assigns a fresh number, so a node passed by several targets
					// keeps the last one; the number is read only after the whole tree is built.
					subTask.tmpIdx = ++tmpCount;
					cur.taskMap.put(dirs[idx], subTask);
					cur = subTask;
				}
			}
		}
		
		/**
		 * Emits Ant steps depth-first. A leaf copies its content over its target. An inner node
		 * unzips itself into its temp dir, lets each child patch files inside that dir, zips the
		 * dir back over the archive and deletes it, so children must run between unzip and zip.
		 */
		public void genScript() {
			if(taskMap==null) {
				comment("Patch file: " + fullTargetFile.replace(">", ""));
				// A trailing "/" marks directory content, copied as a fileset.
				if(patchContent.endsWith("/"))
					ScriptGenerator.this.copyDir(getPatchTarget(), "${content.home}"+patchContent, true);
				else
					ScriptGenerator.this.copy(getPatchTarget(), "${content.home}"+patchContent, true);
			}else {
				if(needUnzip) {
					comment("Unzip the container file which need to be updated: " + getPatchTarget());
					unzip(getPatchDir(), getPatchTarget());
				}
				Iterator<String> taskKeyIt = taskMap.keySet().iterator();
				while(taskKeyIt.hasNext()) {
					taskMap.get(taskKeyIt.next()).genScript();
				}
				if(needUnzip) {
					comment("Zip the updated container file.");
					zip(getPatchDir(), getPatchTarget());
				} else {
					comment("Updated the container file directly.");
					updateZip(getPatchDir(), getPatchTarget());
				}
				deleteDir(getPatchDir());
			}
		}
		
		/**
		 * For the root, this is its own target (${teamworks.home}); for inner nodes it is a temp
		 * path, e.g. tmpIdx 2 and "a.ear" give "${tmp.dir}/unzip/2/a.ear".
		 */
		public String getPatchDir() {
			if(parentTask==null)
				return targetFile;
			return "${tmp.dir}/unzip/" + tmpIdx + "/" + shortFile;
		}
		/**
		 * Appends the segment to the parent's dir with no separator, so a segment must carry its
		 * own leading "/" to form a path.
		 */
		public String getPatchTarget() {
			return parentTask.getPatchDir() + targetFile;
		}
		
		/**
		 * Inner nodes render as {child, ...}(target) and leaves as their full target path. A
		 * length of 1 means only "{" has been written, so commas go only between children.
		 */
		public String toString() {
			if(taskMap!=null) {
				StringBuilder sb = new StringBuilder();
				Iterator<PatchTask> it = taskMap.values().iterator();
				sb.append("{");
				while(it.hasNext()) {
					if(sb.length()!=1)
						sb.append(", ");
					PatchTask c = it.next();
					sb.append(c);
				}
				sb.append("}(").append(targetFile).append(")");
				return sb.toString();
			}else
				return fullTargetFile;
		}
	}
	
	/**
	 * For each type, sets <name>.dir to its id and sets <name>.available when
	 * ${teamworks.home}/${<name>.dir} exists as a directory.
	 */
	private void genSetup() throws FileNotFoundException {
		pwSetupFile = new PrintWriter(setupFile);
		startProject(pwSetupFile);
		for(Map.Entry<String,String> me : dirTypeMap.entrySet()) {
			pwSetupFile.println("<property name=\""+me.getValue()+".dir\" value=\""+me.getKey()+"\" />");
			available(pwSetupFile, "${teamworks.home}/${"+me.getValue()+".dir}", me.getValue()+".available");
		}
		endProject(pwSetupFile);
		pwSetupFile.flush();
		pwSetupFile.close();
	}
	
	public void genScript() throws IOException {
		genSetup();
		
		pwScriptFile = new PrintWriter(resultFile);
		startProject(pwScriptFile);
		Set<String> backupList = new HashSet<String>();
		
		// Only outermost files are backed up: the part before the first '>' is the archive on
		// disk. It is wrapped so that a type directory prefix becomes its property, and the Set
		// drops archives shared by several targets.
		for(String name : targetMap.keySet()) {
			List<String> fileList = targetMap.get(name);
			if(fileList == null)
				continue;
			for(String file : fileList) {
				String[] rfs = file.split("\\>");
				if(rfs.length>=1)
					file = rfs[0];
				backupList.add(wrapFile(file));
			}
		}
		
		PatchTask task = new PatchTask(null,"${teamworks.home}");
		for(String name : targetMap.keySet()) {
			List<String> fileList = targetMap.get(name);
			if(fileList == null)
				continue;
			String patchContent = contentMap.get(name);
			for(String file : fileList) {
				// The first prefix match wins via break. The "/" include takes only top-level
				// paths such as "/a.jar" and continues instead of breaking. A file that matches no
				// include stays out of the tree but remains in backupList.
				for(String include : allIncludes) {
					if(include.trim().equals("/")) {
						if(file.substring(1).indexOf("/")<0) {
							actualIncludes.add(include);
							task.acceptSubTask(wrapFile(file), patchContent);
						}
						continue;
					}
					if(file.startsWith(include+"/")) {
						actualIncludes.add(include);
						task.acceptSubTask(wrapFile(file), patchContent);
						break;
					}
				}
			}
		}
		
		// For each used include, the dir becomes ${name.dir} when it is a type id, and cons
		// collects the types listing it among their includes. The nickname swaps "/" for "_", e.g.
		// "/lib" gives "_lib", which later target names depend on.
		for(String include : actualIncludes) {
			String dir = include;
			if(dirTypeMap.containsKey(dir)) {
				dir = "${"+dirTypeMap.get(dir)+".dir}";
			}
			List<String> cons = new ArrayList<String>();
			for(Map.Entry<String,List<String>> me:patchTypeIncludes.entrySet()) {
				if(me.getValue().contains(include)) {
					cons.add(me.getKey());
				}
			}
			include = include.replace(" ", "").replace("/", "_");
			genSubTargets(dir, cons, include, backupList, task);
		}
		
		// Types are rolled up in patchTypes order, and a type gets targets only if one of its
		// includes was used. For example, type X with "/lib" yields backup-X depending on
		// backup_lib, and the top-level backup target depends on backup-X.
		List<String> outdepends = new ArrayList<String>();
		for(String type : patchTypes) {
			List<String> includes = patchTypeIncludes.get(type);
			List<String> depends = new ArrayList<String>();
			for(String include:includes) {
				if(actualIncludes.contains(include)) {
					depends.add(include.replace("/", "_"));
				}
			}
			if(depends.size()>0) {
				target("backup-"+type, "backup", depends);
				target("restore-"+type, "restore", depends);
				target("patch-"+type, "patch", depends);
				outdepends.add(type);
			}
		}
		
		target("backup", "backup-", outdepends);
		target("restore", "restore-", outdepends);
		target("patch", "patch-", outdepends);
		
		endProject(pwScriptFile);
		pwScriptFile.flush();
		pwScriptFile.close();
	}
	
	/**
	 * Writes one include's condition and three targets. <nick>.required is set when any type in
	 * cons has its <name>.available property from the setup file. Only paths starting with
	 * taskPath are handled, and for "/" only top-level ones.
	 */
	private void genSubTargets(String taskDir, List<String> cons,
			String taskNickName, Set<String> backupList, PatchTask task) {
		String taskPath = taskDir+"/";
		if(taskDir.equals("/"))
			taskPath = "/";
		String ifcon = taskNickName + ".required";
		pwScriptFile.println("<condition property=\""+ifcon+"\">");
		pwScriptFile.println("<or>");
		for(String con:cons) {
			pwScriptFile.println("<isset property=\""+con+".available\"/>");
		}
		pwScriptFile.println("</or>");
		pwScriptFile.println("</condition>");
		
		// Backup copies from ${teamworks.home} to ${backup.home}. For single files an existing
		// backup is kept, so a rerun preserves the first copy; restore copies back with overwrite.
		startTarget("backup"+taskNickName, ifcon);
		Iterator<String> bi = backupList.iterator();
		while(bi.hasNext()){
			String file = bi.next();
			if(taskPath.equals("/") && file.substring(1).indexOf("/")>=0)
				continue;
			if(file.startsWith(taskPath)) {
				file = taskPath+file.substring(taskPath.length());
				if(file.endsWith("/")) {
					copyDir("${backup.home}"+file, "${teamworks.home}"+file, false);
				}else
					copy("${backup.home}"+file, "${teamworks.home}"+file, false);
			}
		}
		endTarget();
		
		startTarget("restore"+taskNickName, ifcon);
		bi = backupList.iterator();
		while(bi.hasNext()){
			String file = bi.next();
			if(taskPath.equals("/") && file.substring(1).indexOf("/")>=0)
				continue;
			if(file.startsWith(taskPath)){
				file = taskPath+file.substring(taskPath.length());
				if(file.endsWith("/")) {
					copyDir("${teamworks.home}"+file, "${backup.home}"+file, true);
				}else
					copy("${teamworks.home}"+file, "${backup.home}"+file, true);
			}
		}
		endTarget();
		
		// Only root children under this include are patched. Container subtrees get
		// ${tmp.dir}/unzip created before and removed after, so their temp dirs start empty.
		startTarget("patch"+taskNickName, ifcon);
		Iterator<String> taskKeyIt = task.taskMap.keySet().iterator();
		while(taskKeyIt.hasNext()) {
			String taskKey = taskKeyIt.next();
			if(taskPath.equals("/") && taskKey.substring(1).indexOf("/")>=0)
				continue;
			if(taskKey.startsWith(taskPath)){
				PatchTask ctask = task.taskMap.get(taskKey);
				if(ctask.taskMap!=null){
					mkdir("${tmp.dir}/unzip");
					ctask.genScript();
					deleteDir("${tmp.dir}/unzip");
				}else
					ctask.genScript();
				println();
			}
		}
		endTarget();
	}

	private void comment(String comment) {
		pwScriptFile.println("<!-- "+comment+"-->");
	}
	
	private void deleteDir(String dir) {
		pwScriptFile.println("<delete dir=\""+dir+"\"/>");
	}
	
	private void mkdir(String dir) {
		pwScriptFile.println("<mkdir dir=\""+dir+"\"/>");
	}
	
	/**
	 * Takes the writer as an argument because the setup file also uses it.
	 */
	private void available(PrintWriter pw, String dir, String prop) {
		pw.println("<available file=\""+dir+"\" type=\"dir\" property=\""+prop+"\" />");
	}
	
	/**
	 * Spaces are stripped from the name and each dependency. With no dependencies the target is
	 * written empty, which happens for a top-level target when no type matched.
	 */
	private void target(String name, String dependsPrefix, List<String> depends) {
		StringBuilder sb = new StringBuilder();
		name = name.replace(" ", "");
		for(String de:depends) {
			if(sb.length()!=0)
				sb.append(", ");
			de = de.replace(" ", "");
			sb.append(dependsPrefix+de);
		}
		if(sb.length() == 0)
			pwScriptFile.println("<target name=\""+name+"\"/>");
		else
			pwScriptFile.println("<target name=\""+name+"\" depends=\""+sb+"\"/>");
		pwScriptFile.println();
	}
	
	private void startTarget(String name, String con) {
		pwScriptFile.println("<target name=\""+name+"\" if=\""+con+"\">");
	}
	
	private void endTarget() {
		pwScriptFile.println("</target>");
		pwScriptFile.println();
	}
	
	/**
	 * The destination comes first, then the source. Without overwrite it sets <tofile>.exists via
	 * <available> and copies inside an Ant-Contrib <if> only when the destination is absent.
	 */
	private void copy(String tofile, String file, boolean overwrite) {
		if(overwrite)
			pwScriptFile.println("<copy tofile=\""+tofile+"\" preservelastmodified=\"true\" file=\""+file+"\" overwrite=\"true\" verbose=\"true\"/>");
		else {
			pwScriptFile.println("<available file=\""+tofile+"\" property=\""+tofile+".exists\"/>");
			pwScriptFile.println("<if>");
			pwScriptFile.println("<not><isset property=\""+tofile+".exists\"/></not>");
			pwScriptFile.println("<then>");
			pwScriptFile.println("<copy tofile=\""+tofile+"\" preservelastmodified=\"true\" overwrite=\"true\" file=\""+file+"\" verbose=\"true\"/>");
			pwScriptFile.println("</then>");
			pwScriptFile.println("</if>");
		}
	}
	
	private void copyDir(String toDir, String dir, boolean overwrite) {
		if(overwrite)
			pwScriptFile.println("<copy todir=\""+toDir+"\" preservelastmodified=\"true\" overwrite=\"true\" verbose=\"true\">");
		else
			pwScriptFile.println("<copy todir=\""+toDir+"\" preservelastmodified=\"true\" overwrite=\"true\" verbose=\"true\">");
		pwScriptFile.println("<fileset dir=\""+dir+"\"/>");
		pwScriptFile.println("</copy>");
	}
	
	private void unzip(String dest, String src) {
		pwScriptFile.println("<unzip dest=\""+dest+"\" src=\""+src+"\" overwrite=\"true\"/>");
	}
	
	private void zip(String basedir, String destfile) {
		pwScriptFile.println("<zip basedir=\""+basedir+"\" destfile=\""+destfile+"\"/>");
	}
	
	/**
	 * update="true" adds or replaces entries in the existing archive instead of rebuilding it.
	 */
	private void updateZip(String basedir, String destfile) {
		pwScriptFile.println("<zip basedir=\""+basedir+"\" destfile=\""+destfile+"\" update=\"true\"/>");
	}
	
	private void println() {
		pwScriptFile.println();
	}
	
	private void startProject(PrintWriter pw) {
		pw.println("<?xml version=\"1.0\"?>");
		pw.println("<project>");
	}
	
	private void endProject(PrintWriter pw) {
		pw.println("</project>");
	}

	/**
	 * Lookup table indexed by ASCII code, true for each character in SPECIAL_CHARS.
	 */
	private static boolean[] SPECIAL_CHAR_ARRAY = new boolean[128];	
	private static String SPECIAL_CHARS = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
	static {
		for(int i=0; i<SPECIAL_CHARS.length(); i++) {
			SPECIAL_CHAR_ARRAY[SPECIAL_CHARS.charAt(i)] = true;
		}
	}
	
	// Escapes ASCII punctuation so the string can be used literally in a regex.
	private String replaceSpecial4Reg(String in) {
		if(in==null)
			return null;
		StringBuilder sb = new StringBuilder();
		int t = in.length();
		for(int i=0; i<t; i++) {
			char c = in.charAt(i);
			if(c<128 && c>=0) {
				if(SPECIAL_CHAR_ARRAY[c])
					sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	private String wrapFile(String file) {
		// The first key in HashMap iteration order that prefixes the path is used. Top-level paths
		// like "/a.jar" return unchanged.
		for(String dir : dirTypeMap.keySet()){
			if(file.substring(1).indexOf("/")<0)
				return file;
			if(file.startsWith(dir+"/")) {
				// The dir is escaped to match literally as a regex, and the replacement is escaped
				// so "$" is not read as a group reference. For example, dir "/lib/ext" of type
				// "ext" turns "/lib/ext/a.jar" into "${ext.dir}/a.jar".
				file = file.replaceFirst(replaceSpecial4Reg(dir), replaceSpecial4Reg("${"+dirTypeMap.get(dir)+".dir}"));
				return file;
			}
		}
		return file;
	}

	/**
	 * args[0] is passed to Config and args[1] is the output directory for both files; fewer than
	 * two args exits with status 1.
	 */
	public static void main(String[] args) throws IOException {
		if(args==null || args.length <2){
			System.out.println("Arg required, we need two args: <configFile> and <targetFile>!");
			System.exit(1);
		}
		String confDir = args[0];
		String targetDir = args[1];
		new ScriptGenerator(targetDir, new Config(confDir)).genScript();
	}
}

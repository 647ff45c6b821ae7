/*
 * Loads conf.properties from a configuration directory and answers typed lookups on it: comma
 * lists come back as arrays, file names resolve against that directory, and three companion
 * properties files are read into maps on demand. Patch-specific keys sit under a prefix chosen
 * from hotfix.release by getPatchVersion, and WrappedConfig and PatchType build dotted key names
 * below that prefix. The constructor must load the properties before computing that prefix,
 * because the prefix search reads them.
 */
package com.ibm.wle.pkgtools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Config {
	
	/**
	 * A node in a dotted key path; lookups prepend the full path of its ancestors to the child
	 * key.
	 */
	private class WrappedConfig {
		WrappedConfig parent;
		String name;
		private WrappedConfig(String name, WrappedConfig parent) {
			this.name = name;
			this.parent = parent;
		}
		public String getName() {
			return name;
		}
		/**
		 * Walks up the parents recursively, so a type "fix" under the version node "857" yields
		 * "857.fix" and getProppertyValue("id") reads "857.fix.id".
		 */
		private String getFullName() {
			if(parent == null) {
				return name;
			}
			return parent.getFullName() + "." + name;
		}
		public String getProppertyValue(String childName) {
			return configProps.getProperty(getFullName() + "." + childName);
		}
	}
	
	/**
	 * One patch type; its id and include list are read lazily on first access and cached for later
	 * calls.
	 */
	public class PatchType extends WrappedConfig {
		private String id;
		private String[] includes;
		private Set<String> includesSet = null;
		
		public PatchType(String name, WrappedConfig patchConfig) {
			super(name, patchConfig);
		}
		
		public String getId() {
			if(id == null) {
				id = getProppertyValue("id");
			}
			return id;
		}
		
		public String[] getIncludes() {
			if(includes == null) {
				includes = getListValue(getProppertyValue("includes"));
			}
			return includes;
		}
		
		/**
		 * Builds a set from the include list once, so later checks are exact-string lookups rather
		 * than array scans.
		 */
		public boolean includesDir(String dir) {
			if(includesSet == null) {
				includesSet = new HashSet<String>();
				String[] ins = getIncludes();
				for(String in : ins) {
					includesSet.add(in);
				}
			}
			return includesSet.contains(dir);
		}
	}
	
	private Properties configProps = null;
	private File confDir = null;
	
	private WrappedConfig patchConfig = null;
	
	private String patchVersion;
	
	/**
	 * Reading the properties has to come first, because getPatchVersion searches them for a
	 * "<prefix>.patch.types" key before patchConfig exists.
	 */
	public Config(String confDir) throws IOException {
		this.confDir = new File(confDir);
		String file = confDir + "/conf.properties";
		configProps = Utils.loadProperties(file);
		patchConfig = new WrappedConfig(getPatchVersion(), null);
	}
	
	public String[] getZipFileTypes() {
		return getListPropValue("zip.file.typs");
	}
	
	public String[] getFindExcludes(){
		return getListPropValue("find.excludes");
	}
	
	public String[] getFindFiles(){
		return getListPropValue("find.files");
	}
	
	public String[] getSrcChangeExcludes() {
		return getListPropValue("src.change.excludes");
	}
	
	/**
	 * These four getters resolve the configured name relative to confDir, so the stored values are
	 * paths relative to the configuration directory.
	 */
	public File getContentConfigFile() {
		return new File(confDir, configProps.getProperty("content.config.file"));
	}
	
	public File getSourceConfigFile() {
		return new File(confDir, configProps.getProperty("source.config.file"));
	}
	
	public File getTargetConfigFile() {
		return new File(confDir, configProps.getProperty("target.config.file"));
	}
	
	public File getResultConfigFile() {
		return new File(confDir, configProps.getProperty("result.config.file"));
	}
	
	/**
	 * Builds a fresh map on every call, with each type parented to the current patchConfig.
	 */
	public Map<String,PatchType> getPatchTypesMap() {
		Map<String,PatchType> re = new HashMap<String,PatchType>();
		String[] types = getPatchTypes();
		for(String type : types) {
			PatchType pt = new PatchType(type, patchConfig);
			re.put(type, pt);
		}
		return re;
	}
	
	public String[] getPatchTypes() {
		return getListValue(patchConfig.getProppertyValue("patch.types"));
	}
	
	/**
	 * Returns null when the file is missing or cannot be read, after printing the stack trace;
	 * callers must handle null. getSourceConfig below behaves the same way.
	 */
	public Map<String, String> getContentConfig(){
		File file = getContentConfigFile();
		if(file.exists()){
			try {
				Properties props = Utils.loadProperties(file);
				Map<String,String> re = new HashMap<String,String>();
				for(Map.Entry<Object, Object> me : props.entrySet()) {
					re.put((String)me.getKey(), (String)me.getValue());
				}
				return re;
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		return null;
	}
	
	public Map<String, String> getSourceConfig(){
		File file = getSourceConfigFile();
		if(file.exists()){
			try {
				Properties props = Utils.loadProperties(file);
				Map<String,String> re = new HashMap<String,String>();
				for(Map.Entry<Object, Object> me : props.entrySet()) {
					re.put((String)me.getKey(), (String)me.getValue());
				}
				return re;
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		return null;
	}
	
	/**
	 * Each value is a comma list of paths, so a key maps to a list rather than a single path.
	 */
	public Map<String, List<String>> getTargetConfig(){
		File file = getTargetConfigFile();
		if(file.exists()){
			try {
				Properties props = Utils.loadProperties(file);
				Map<String,List<String>> re = new HashMap<String,List<String>>();
				
				boolean hasPspc = false;
				// Both "pc" and "ps" patch types must be configured before process-center paths
				// get process-server duplicates.
				if(getPatchTypesMap().containsKey("pc") && getPatchTypesMap().containsKey("ps")) {
					hasPspc = true;
				}
				
				for(Map.Entry<Object, Object> me : props.entrySet()) {
					String[] files = getListValue((String)me.getValue());
					List<String> rfiles = new ArrayList<String>();
					for(String f : files) {
						// For "/process-center/lib/a.jar" the list receives
						// "/process-server/lib/a.jar" followed by the original; paths under
						// /process-center/tools/ are kept only once.
						if(hasPspc && f.startsWith("/process-center/") && !f.startsWith("/process-center/tools/")){
							rfiles.add(f.replace("/process-center/", "/process-server/"));
						}
						rfiles.add(f);
					}
					re.put((String)me.getKey(), rfiles);
				}
				return re;
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		return null;
	}
	
	private String[] getListPropValue(String propName) {
		return getListValue((String)configProps.get(propName));
	}
	
	/**
	 * Splits on commas and trims the whitespace around them, so "a , b" gives ["a","b"]; a null
	 * value gives null instead of an empty array.
	 */
	private String[] getListValue(String value) {
		if(value == null) {
			return null;
		}
		return value.split("\\s*,\\s*");
	}
	
	public String getHotfixRelease() {
		return (String) configProps.get("hotfix.release");
	}
	
	public String getPatchVersion() {
		if(patchVersion == null) {
			String rel = getHotfixRelease();
			String[] subs = rel.split("\\.");
			// try the longest version prefix first, dropping one segment at a time
			for (int i = 0; i < subs.length; i++) {
				String tmp = "";
				for (int j = 0; j < subs.length - i; j++) {
					tmp += subs[j];
				}
				if (configProps.getProperty(tmp + ".patch.types") != null){
					patchVersion = tmp;
					break;
				}
			}
		}
		return patchVersion;
	}
	
	/**
	 * Rebuilding patchConfig redirects later lookups to the new prefix, but PatchType objects
	 * created earlier keep their old parent.
	 */
	public void setPatchVersion(String patchVersion) {
		this.patchVersion = patchVersion;
		patchConfig = new WrappedConfig(this.patchVersion, null);
	}
	
}

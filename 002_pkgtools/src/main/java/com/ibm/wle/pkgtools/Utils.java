/*
 * Static file helpers: loading Properties, creating files and directories along with their
 * parents, writing a StringBuilder to a file, extracting a zip entry, and detecting zip files by
 * extension or by opening them.
 */
package com.ibm.wle.pkgtools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {
	/**
	 * The stream is closed in finally even when load throws.
	 */
	public static Properties loadProperties(File file) throws IOException {
		Properties re = null;
		FileInputStream fis = null;
		try{
			re = new Properties();
			fis = new FileInputStream(file);
			re.load(fis);
		} finally {
			if(fis!=null)
				fis.close();
		}
		return re;
	}
	
	public static Properties loadProperties(String fileName) throws IOException {
		return loadProperties(new File(fileName));
	}
	
	/**
	 * Parent directories are created first; an existing file is left as it is.
	 */
	public static File makeFile(File dir, String name) throws IOException {
		File f = new File(dir, name);
		File p = f.getParentFile();
		if(p!=null)
			p.mkdirs();
		f.createNewFile();
		return f;
	}
	
	public static File makeDir(File dir, String name) throws IOException{
		File f = new File(dir, name);
		f.mkdirs();
		return f;
	}
	
	public static void printFile(File file, StringBuilder sb) throws IOException {
		printFile(file, sb, false);
	}
	
	/**
	 * append chooses appending over truncating; println adds a line separator after the text.
	 */
	public static void printFile(File file, StringBuilder sb, boolean append) throws IOException {
		file.createNewFile();
		PrintWriter pw = null;
		try{
			pw = new PrintWriter(new FileOutputStream(file,append));
			pw.println(sb);
			pw.flush();
		}finally{
			if(pw!=null){
				pw.close();
			}
		}
	}
	
	/**
	 * Copies in 4096-byte chunks until read returns -1; both streams close in finally.
	 */
	public static void saveZipEntry(ZipFile zip, ZipEntry en, File out) throws IOException {
		FileOutputStream fos = null;
		InputStream zis = null;
		try {
			fos = new FileOutputStream(out);
			zis = zip.getInputStream(en);
			int size = 0;
			byte[] buf = new byte[4096];
			while((size = zis.read(buf))>0){
				fos.write(buf, 0, size);
			}
			fos.flush();
		}finally {
			if(fos!=null)
				fos.close();
			if(zis!=null)
				zis.close();
		}
	}
	
	/**
	 * The lowercased text after the last dot is looked up, so the set must hold lowercase
	 * extensions: "A.JAR" matches "jar". A name without a dot gives false.
	 */
	public static boolean isZipFile(String name, Set<String> zipFilesTypes) {
		int idx = name.lastIndexOf(".");
		if(idx>=0) {
			String subFix = name.substring(idx+1, name.length());
			return zipFilesTypes.contains(subFix.toLowerCase());
		}
		return false;
	}
	
	/**
	 * Tests by opening the file as a zip; any IOException, such as one for a non-zip or unreadable
	 * file, gives false.
	 */
	public static boolean isZipFile(File file) {
		try{
			ZipFile zip = new ZipFile(file);
			zip.entries();
			zip.close();
			return true;
		}catch(IOException e){
			return false;
		}
	}
}

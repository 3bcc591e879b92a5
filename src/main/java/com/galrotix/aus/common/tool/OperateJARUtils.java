/*
 * Reads one named entry of a JAR file as text. The path form wraps a File; the File form opens the
 * JarFile, looks the entry up and passes its stream to readFile, which joins the lines with \n. A
 * missing entry and an empty entry both give null, and the entry stream and the JarFile are both
 * closed before returning.
 */
package com.galrotix.aus.common.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * java提供了访问jar文件内容的API，java.util.jar.JarFile是用来访问JAR文件的类
 */
public class OperateJARUtils {
	/**
	 * 获得JarFile对象，获取指定文件的信息
	 * 
	 * @param jarFileName
	 *            jar文件的路径
	 * @param fileName
	 *            jar中文件名,使用 / 作为分隔符 例如 plugin.info
	 * @return
	 * @throws IOException
	 */
	public static String readJARFile(String jarFileName, String fileName) throws IOException {
		return readJARFile(new File(jarFileName), fileName);
	}
	
	/**
	 * 读取JAR中指定文件
	 * 
	 * @param file
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public static String readJARFile(File file, String fileName) throws IOException {
		String msg = null;
		try (JarFile jarFile = new JarFile(file);) {
			// 使用JarFile.jar中的内容,使用 / 作为分隔符
			// 获取JAR包中打插件信息文件
			JarEntry entry = jarFile.getJarEntry(fileName);
			if (entry != null) {
				try (InputStream input = jarFile.getInputStream(entry);) {
					msg = readFile(input);
				}
			}
		}
		return msg;
	}
	
	/**
	 * 读取输入流，转换为字符串；输入为空时返回 null
	 * 
	 * @param input
	 * @return
	 * @throws IOException
	 */
	public static String readFile(InputStream input) throws IOException {
		StringBuilder buf = new StringBuilder();
		String s = null;
		// Decodes with the platform default charset. The first line is added without a separator,
		// so no trailing newline is kept and \r\n endings become \n.
		try (InputStreamReader in = new InputStreamReader(input)) {
			try (BufferedReader reader = new BufferedReader(in);) {
				if ((s = reader.readLine()) != null) {
					buf.append(s);
					while ((s = reader.readLine()) != null) {
						buf.append("\n").append(s);
					}
				} else {
					return s;
				}
			}
		}
		return buf.toString();
	}
	
	public static void main(String[] args) throws IOException {
		String path = "/Users/someuser/workspace/aus-plugin-test/target/aus-plugin-test-4.0.jar";
		System.out.println(readJARFile(path, "plugin.info"));
	}
}

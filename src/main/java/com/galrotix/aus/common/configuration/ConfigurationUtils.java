/*
 * Locates project directories and configuration files relative to where this class was loaded from
 * or to the working directory, and reads small text files. The three getAbsolutePath variants
 * decode the code-source location. When it is a jar, they climb parent directories from the jar
 * file; otherwise they climb from the working directory. They then append dir. getConfPath and
 * getPath search the classpath or fixed relative locations and throw FileNotFoundException when
 * nothing matches.
 */
package com.galrotix.aus.common.configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.NonNull;

public class ConfigurationUtils {
    /**
     * 定位项目根目录，通用方法一
     * @param dir
     * @return
     */
    public static String getAbsolutePath(String dir) {
        // The location is the jar or classes directory this class came from; its path is
        // URL-encoded, so decoding turns %20 back into a space.
        URL url = ConfigurationUtils.class.getProtectionDomain().getCodeSource().getLocation();
        String filePath = null;
        try {
            filePath = URLDecoder.decode(url.getPath(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String projectPath = null;
        if (filePath.endsWith(".jar")) {
            // Two levels up from the jar file: /opt/aus/lib/aus-common.jar gives /opt/aus/lib,
            // then /opt/aus.
            projectPath = new File(filePath).getAbsoluteFile().getParentFile().getParentFile().getAbsolutePath();
        } else {
            // Outside a jar, the root is the parent of the working directory; for example,
            // /home/u/proj/module gives /home/u/proj.
            projectPath = Paths.get(new File("").getAbsolutePath()).getParent().toString();
        }
        // 拼接相对路径
        if ("".equals(dir))
            return projectPath;
        // An empty dir returns the root with no trailing separator; otherwise dir "conf" gives
        // /opt/aus/conf.
        return projectPath + File.separator + dir;
    }

    /**
     * 定位项目根目录，通用方法二
     * @param dir
     * @return
     */
    public static String getAbsolutePath2(String dir) {
        URL url = ConfigurationUtils.class.getProtectionDomain().getCodeSource().getLocation();
        String filePath = null;
        try {
            filePath = URLDecoder.decode(url.getPath(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String projectPath = null;
        if (filePath.endsWith(".jar")) {
            // Three levels up from the jar file: /opt/aus/lib/x/aus-common.jar gives /opt/aus.
            projectPath = new File(filePath).getAbsoluteFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
        } else {
            projectPath = Paths.get(new File("").getAbsolutePath()).getParent().toString();
        }
        // 拼接相对路径
        if ("".equals(dir))
            return projectPath;
        return projectPath + File.separator + dir;
    }

    /**
     * 项目根目录路径
     * @param dir
     * @param jarDeepth
     * @param classDeepth
     * @return
     */
    public static String getAbsolutePath(String dir, int jarDeepth, int classDeepth) {
        URL url = ConfigurationUtils.class.getProtectionDomain().getCodeSource().getLocation();
        String filePath = null;
        try {
            filePath = URLDecoder.decode(url.getPath(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String projectPath = null;
        if (filePath.endsWith(".jar")) {
            Path p = Paths.get(new File(filePath).getAbsolutePath());
            // jarDeepth counts parents from the jar file itself, so 2 matches getAbsolutePath(dir)
            // and 3 matches getAbsolutePath2; classDeepth 1 matches their working-directory
            // branch, and 0 keeps the working directory.
            for (int i=0; i<jarDeepth; i++){
                p = p.getParent();
            }
            projectPath = p.toString();
        } else {
            Path p = Paths.get(new File("").getAbsolutePath());
            for (int i=0; i<classDeepth; i++){
                p = p.getParent();
            }
            projectPath = p.toString();
        }
        // 拼接相对路径
        if ("".equals(dir))
            return projectPath;
        return projectPath + File.separator + dir;
    }


    public static File getConfPath(@NonNull String fileName) throws FileNotFoundException {
        URL url = ConfigurationUtils.class.getResource("/" + fileName);
        if (url != null) {
            try {
                // Only file: URLs convert to a Path; a resource inside a jar makes this throw, the
                // exception is swallowed, and the file-system search below runs instead.
                Path path = Paths.get(url.toURI());
                if (Files.isRegularFile(path))
                    return path.toFile();
            } catch (Exception e) {
                // nothing
            }
        }
        String fpath = null;
        // This search stops at ../../conf, two levels fewer than defaultConf.
        if (new File(fileName).isFile())
            fpath = fileName;
        else if (new File("conf/" + fileName).isFile())
            fpath = "conf/" + fileName;
        else if (new File("../conf/" + fileName).isFile())
            fpath = "../conf/" + fileName;
        else if (new File("../../conf/" + fileName).isFile())
            fpath = "../../conf/" + fileName;
        if (fpath == null)
            throw new FileNotFoundException("File not found - " + fileName);
        return new File(fpath);
    }

    public static String getPath(@NonNull String fileName) throws FileNotFoundException {
        String fpath = null;
        // exists also matches directories, so getPath("conf") run from bin/ returns the relative
        // string "../conf".
        if (new File(fileName).exists())
            fpath = fileName;
        else if (new File("../" + fileName).exists())
            fpath = "../" + fileName;
        else if (new File("../../" + fileName).exists())
            fpath = "../../" + fileName;
        if (fpath == null)
            throw new FileNotFoundException("File not found - " + fileName);
        return fpath;
    }

    // 读取小文件
    public static String readSmallFile(String path) {
        // Lines are rejoined with "\n", so CRLF input comes back with LF and a final newline is
        // always added: "a\r\nb" becomes "a\nb\n". On an IO failure the error is printed and null
        // is returned.
        try (InputStream in = new FileInputStream(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));) {
            String line = null;
            StringBuffer buf = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                buf.append(line).append("\n");
            }
            return buf.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

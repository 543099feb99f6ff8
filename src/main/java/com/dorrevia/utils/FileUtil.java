/*
 * Static file-system helpers for a web application: path string parsing, copying, moving and
 * deleting files and folders, text I/O, capture of multipart uploads into request attributes, and
 * role-based visibility and run checks. Access rules come from per-folder XML maps: a folder may
 * hold an index.map whose /map children carry name, caption, role, icon, hint and hidden
 * attributes. getUserIndex turns a scope code into a per-scope copy of that map under useridxf,
 * and refreshes the copy from index.map when index.map is newer at lookup time. getFileRoles,
 * folderCanDisplay and canExecute read these maps. checkRight and fetchPubDir keep access inside
 * the caller's root or public folder, with isInside and isSubFolder doing containment tests on
 * canonical paths.
 */
package com.dorrevia.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.dom4j.Element;

public class FileUtil {

    // 对文件夹和文件排序
    public static void sortFiles(File[] files) throws Exception {
        // Sorts the given array in place, purely by name with folders and files mixed, comparing
        // default-locale collation keys of the lower-cased names so letter case never decides the
        // order; one Collator serves every comparison of a call.
        Arrays.sort(files, new Comparator<File>() {
            Collator collator = Collator.getInstance();
            public int compare(File f1, File f2) {
                CollationKey key1 = collator.getCollationKey(f1.getName().toLowerCase());
                CollationKey key2 = collator.getCollationKey(f2.getName().toLowerCase());
                return key1.compareTo(key2);
            }
        });
    }

    // 检查目录访问权限
    public static void checkRight(HttpServletRequest request, File file) throws Exception {
        // 超级管理员权限
        String path = request.getAttribute("sys.path").toString() + "WEB-INF/myfile";
        String scope = request.getAttribute("sys.scope").toString();
        // The bypass needs both the admin role in the comma-separated sys.roles attribute and a
        // scope of exactly "system", so an admin in any other scope still goes through the folder
        // checks; sys.path, sys.scope, sys.roles and sys.rootpath must all be set on the request
        // because each is read with toString.
        boolean systemRole = (StringUtil.stringInList(request.getAttribute("sys.roles").toString().split(","), "管理员") != -1) && StringUtil.isEqual(scope, "system");
        if (systemRole) {
            return;
        }
        // Passes when the file is the user's root or lies inside it, or lies inside the scope's
        // public folder; fetchPubDir creates that public folder if it is missing, so this check
        // can write to disk.
        if (isSubFolder(new File(request.getAttribute("sys.rootpath").toString()), file) || isSubFolder(new File(FileUtil.fetchPubDir(path, scope)), file)) {
            return;
        }
        throw new Exception("拒绝访问。");
    }

    // 清除空目录
    public static void clearEmptyFolder(File dir) throws Exception {
        // listFiles gives null for a non-directory or unreadable folder, which is treated as
        // nothing to clean.
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File file : list) {
            if (file.isDirectory()) {
                // With false, hasSubFile counts any entry, so a folder holding only empty
                // subfolders is kept and descended into rather than deleted.
                if (hasSubFile(file, false)) {
                    String name = file.getName();
                    // Only names longer than one character that do not start with h or H are
                    // descended into, e.g. "docs" is visited but "hx" and "a" are left as they
                    // are, even if they contain empty folders.
                    if ((name.length() > 1) && !name.substring(0, 1).equalsIgnoreCase("h")) {
                        clearEmptyFolder(file);
                    }
                } else {
                    // An empty folder is removed; deleteFolder throws on a failed delete, which
                    // ends the whole scan.
                    FileUtil.deleteFolder(file);
                }
            }
        }
    }

    // 获取公共文件目录
    public static String fetchPubDir(String root, String scope) throws Exception {
        char a, b, c;
        int l = scope.length();
        // Scope must be non-empty; short codes are padded to three letters ("x" becomes "xaz",
        // "ab" becomes "abz"), and longer codes keep all their characters, with only the first
        // three used for bucket folders.
        if (l == 1) {
            scope = scope + "az";
        } else if (l == 2) {
            scope = scope + "z";
        }
        // Each bucket character is clamped into a-z, e.g. scope "AB" becomes "ABz" and clamps to
        // a, a, z, giving the path "a/a/z/ABz".
        a = scope.charAt(0);
        b = scope.charAt(1);
        c = scope.charAt(2);
        // 防止用户输入非法的代码导致错误
        if (a < 'a')
            a = 'a';
        if (a > 'z')
            a = 'z';
        if (b < 'a')
            b = 'a';
        if (b > 'z')
            b = 'z';
        if (c < 'a')
            c = 'a';
        if (c > 'z')
            c = 'z';
        // The full scope text is the last path segment, so it may hold separators or "..";
        // isInside rejects any result that resolves outside root.
        String path = a + "/" + b + "/" + c + "/" + scope;
        File base = new File(root);
        File d = new File(base, path);
        if (!isInside(base, d)) {
            throw new Exception("拒绝访问。");
        }
        // An existing folder is reused, and a missing one is created along with its parents.
        if (!d.exists()) {
            if (!d.mkdirs()) {
                throw new Exception("不能创建公共文件目录。");
            }
        }
        // Returned with forward slashes and no trailing slash.
        return StringUtil.replace(d.getAbsolutePath(), "\\", "/");
    }

    public static String getLineSeparator() {
        // Falls back to CRLF when the property is not set.
        String ln = System.getProperty("line.separator");
        if (ln == null) {
            ln = "\r\n";
        }
        return ln;
    }

    public static void deleteFolder(File dir) throws Exception {
        // Contents go first because File.delete removes only empty directories; the first failure
        // throws and leaves the tree partly deleted.
        File[] list = dir.listFiles();
        for (File file : list) {
            if (file.isDirectory()) {
                FileUtil.deleteFolder(file);
            } else {
                if (!file.delete()) {
                    throw new Exception("不能删除文件 \"" + file.getName() + "\"。");
                }
            }
        }
        if (!dir.delete()) {
            throw new Exception("不能删除目录 \"" + dir.getName() + "\"。");
        }
    }

    // 获取唯一文件名字
    public static File getUniqueFile(File file) {
        // A file that does not exist is returned unchanged.
        if (file.exists()) {
            int i;
            String fname, path, name, ext;
            path = file.getAbsolutePath();
            fname = FileUtil.extractFilePath(path);
            name = FileUtil.extractFileName(path);
            i = name.lastIndexOf('.');
            // Only a dot that is not the last character starts an extension: "report.txt" tries
            // "report1.txt", "report2.txt" and so on; ".bashrc" gives an empty name and tries
            // "1.bashrc"; "file." tries "file.1".
            if ((i > -1) && (i < (name.length() - 1))) {
                ext = name.substring(i);
                name = name.substring(0, i);
            } else {
                ext = "";
            }
            i = 1;
            // The counter starts at 1 with no upper bound and stops at the first name not on disk.
            do {
                file = new File(fname + name + i + ext);
                i++;
            } while (file.exists());
        }
        return file;
    }

    // 复制文件
    public static void copyFile(File source, File dest, boolean autoRename, boolean isCut) throws Exception {
        // Without autoRename an existing dest is overwritten, since FileOutputStream truncates it.
        boolean exists = dest.exists();
        if (autoRename && exists) {
            dest = getUniqueFile(dest);
            exists = false;
        }
        if (!exists) {
            dest.createNewFile();
        }
        InputStream is = new FileInputStream(source);
        try {
            FileOutputStream os = new FileOutputStream(dest);
            try {
                // Copies through a 12000-byte buffer; both streams are closed in finally blocks
                // even when reading or writing throws.
                byte[] buf = new byte[12000];
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
        // A cut is this copy followed by deleting the source once both streams are closed.
        if (isCut) {
            source.delete();
        }
    }

    public static boolean isSubFolder(File source, File dest) throws IOException {
        // Canonical paths resolve "." and ".." and symbolic links, and the trailing "/" makes the
        // match work on whole segments: "/a/b" contains itself and "/a/b/c" but not "/a/bc".
        String n1 = StringUtil.replace(source.getCanonicalPath(), "\\", "/") + "/";
        String n2 = StringUtil.replace(dest.getCanonicalPath(), "\\", "/") + "/";
        if ((n2.length() >= n1.length()) && (n2.substring(0, n1.length()).equals(n1))) {
            return true;
        }
        return false;
    }

    public static boolean isSubString(String source, String dest) {
        // String-only variant: no canonical resolution, backslashes turned into slashes and case
        // ignored, so "C:\\Data" contains "c:/data/x".
        String n1 = StringUtil.replace(source, "\\", "/") + "/";
        String n2 = StringUtil.replace(dest, "\\", "/") + "/";
        if ((n2.length() >= n1.length()) && (n2.substring(0, n1.length()).equalsIgnoreCase(n1))) {
            return true;
        }
        return false;
    }

    // 复制文件夹
    public static void copyFolder(File source, File dest, boolean autoRename, boolean isCut) throws Exception {
        // With autoRename an existing top-level dest gets a fresh numbered name, and the same flag
        // is passed down for every child.
        boolean exists = dest.exists();
        if (autoRename && exists) {
            dest = getUniqueFile(dest);
            exists = false;
        }
        File destFile;
        if (!exists) {
            dest.mkdirs();
        }
        String destDir = dest.getAbsolutePath() + "/";
        // Each child goes to a same-named entry under dest: files through copyFile and folders
        // recursively.
        for (File file : source.listFiles()) {
            String name = file.getName();
            destFile = new File(destDir + name);
            if (file.isFile()) {
                copyFile(file, destFile, autoRename, isCut);
            } else {
                copyFolder(file, destFile, autoRename, isCut);
            }
        }
        // For a cut the children were already removed by the recursive calls, so source is
        // normally empty and File.delete can remove it.
        if (isCut) {
            source.delete();
        }
    }

    // 读取文本文件
    public static String readText(String fileName, String charset) throws IOException {
        String data;
        StringBuilder result = new StringBuilder();
        String ln = getLineSeparator();
        BufferedReader br;
        // An empty charset means the platform default encoding.
        if (StringUtil.isEmpty(charset)) {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
        } else {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), charset));
        }
        try {
            // readLine drops \n, \r\n or \r, and every line gets the platform separator appended,
            // including the last: "a\nb" reads back as "a", separator, "b", separator.
            while ((data = br.readLine()) != null) {
                result.append(data);
                result.append(ln);
            }
        } finally {
            br.close();
        }
        return result.toString();
    }

    // 写入文本文件
    public static void writeText(String fileName, String content, String charset) throws IOException {
        BufferedWriter bw;
        File file = new File(fileName);
        String ln = getLineSeparator();
        if (!file.exists()) {
            file.createNewFile();
        }
        if (StringUtil.isEmpty(charset)) {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
        } else {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), charset));
        }
        try {
            // Line endings are normalized by removing every \r and then replacing each \n with the
            // platform separator; existing file contents are replaced and no separator is added at
            // the end.
            bw.write(StringUtil.replace(StringUtil.replace(content, "\r", ""), "\n", ln));
        } finally {
            bw.close();
        }
    }

    // 提取文件扩展名
    public static String extractFileExt(String fileName) {
        int i;
        if (!StringUtil.isEmpty(fileName)) {
            i = fileName.lastIndexOf('.');
            // "a.tar.gz" gives "gz"; "name." and "name" both give "".
            if ((i > -1) && (i < (fileName.length() - 1))) {
                return fileName.substring(i + 1);
            }
        }
        return "";
    }

    // 提取文件名称
    public static String extractFileName(String fileName) {
        if (StringUtil.isEmpty(fileName)) {
            return "";
        }
        // Uses whichever separator comes last, so mixed paths work: "c:\\x/y.txt" gives "y.txt".
        int pos = fileName.lastIndexOf("\\");
        if (pos < fileName.lastIndexOf("/")) {
            pos = fileName.lastIndexOf("/");
        }
        if (pos == -1) {
            return fileName;
        } else {
            return fileName.substring(pos + 1);
        }
    }

    // 提取不带扩展名的文件名称
    public static String extractFileNameNoExt(String fileName) {
        String s = extractFileName(fileName);
        // Cuts at the last dot anywhere in the name: "a.tar.gz" gives "a.tar" and ".bashrc" gives
        // "".
        int i = s.lastIndexOf(".");
        if (i != -1) {
            return s.substring(0, i);
        } else {
            return s;
        }
    }

    // 提取文件路径
    public static String extractFilePath(String fileName) {
        if (StringUtil.isEmpty(fileName)) {
            return "";
        }
        // The result uses forward slashes and keeps the trailing slash: "c:\\x\\y.txt" gives
        // "c:/x/"; input with no separator is returned whole, not as "".
        fileName = StringUtil.replace(fileName, "\\", "/");
        int pos = fileName.lastIndexOf("/");
        if (pos == -1) {
            return fileName;
        } else {
            return fileName.substring(0, pos + 1);
        }
    }

    // 获取文件路径
    public static String extractFileDir(String fileName) {
        if (StringUtil.isEmpty(fileName)) {
            return "";
        }
        fileName = StringUtil.replace(fileName, "\\", "/");
        // Like extractFilePath but without the trailing slash: "c:/x/y.txt" gives "c:/x" and "/y"
        // gives "".
        int pos = fileName.lastIndexOf("/");
        if (pos == -1) {
            return fileName;
        } else {
            return fileName.substring(0, pos);
        }
    }

    // 输出文件内容
    public static void printFile(PrintWriter printWriter, File file) throws IOException {
        String text;
        if (file == null) {
            return;
        }
        // Always decodes as UTF-8 whatever the platform; each line is rewritten with the writer's
        // own println separator, and the writer is left open.
        BufferedReader buf = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
        try {
            while ((text = buf.readLine()) != null) {
                printWriter.println(text);
            }
        } finally {
            buf.close();
        }
    }

    // 获取文件
    public static File getFullFile(String path, String fileName) {
        if (StringUtil.isEmpty(fileName)) {
            return null;
        }
        // path is joined by plain concatenation, so it needs its own trailing separator; otherwise
        // fileName is tried on its own, and directories are never returned.
        File file = new File(path + fileName);
        if (file.exists() && file.isFile()) {
            return file;
        }
        file = new File(fileName);
        if (file.exists() && file.isFile()) {
            return file;
        }
        return null;
    }

    // 将文件流输出到文件
    public static void saveInputStreamToFile(InputStream inputStream, File file) throws Exception {
        // Reads until read returns 0 or -1; the target file is overwritten and the input stream is
        // left open for the caller to close.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[12000];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }

    // 检查目录下是否有文件
    public static boolean hasSubFile(File file, boolean isDir) {
        // With isDir false any entry gives true; with true only a subdirectory does; an unlistable
        // folder gives false.
        File[] list = file.listFiles();
        if (list == null) {
            return false;
        }
        for (File f : list) {
            if (!isDir || f.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    // 保存上传文件
    public static void saveFileToRequest(HttpServletRequest request) throws Exception {
        // A request that is not multipart leaves its attributes untouched.
        if (!ServletFileUpload.isMultipartContent(request)) {
            return;
        }
        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Items larger than sys.bufferSize bytes are spooled to temporary files instead of memory;
        // the attribute must be set.
        factory.setSizeThreshold(Integer.parseInt(request.getAttribute("sys.bufferSize").toString()));
        List<?> list = upload.parseRequest(request);
        if (list == null || list.size() == 0) {
            return;
        }
        for (Object object : list) {
            FileItem item = (FileItem) object;
            String fieldName = item.getFieldName();
            if (item.isFormField()) {
                int len = fieldName.length();
                // 带__hv后缀的字段去掉后缀后再设置
                if (len > 4 && StringUtil.isEqual(fieldName.substring(len - 4), "__hv")) {
                    request.setAttribute(fieldName.substring(0, len - 4), item.getString("utf-8"));
                } else {
                    request.setAttribute(fieldName, item.getString("utf-8"));
                }
            } else {
                String itemName = item.getName();
                if (!StringUtil.isEmpty(itemName)) {
                    InputStream is = item.getInputStream();
                    request.setAttribute(fieldName, is);
                    // The name the client sent is cut to its last path segment; the open stream
                    // under the field name is left for later code to read.
                    request.setAttribute(fieldName + "__file", FileUtil.extractFileName(itemName));
                    // The size stored is the stream's available() value at this point.
                    request.setAttribute(fieldName + "__size", is.available());
                }
            }
        }
    }

    // 返回可运行角色
    public static String[] getFileRoles(File root, File dir, String scope) throws Exception {
        String name, role;
        Element e;
        XMLParser parser;
        File p = dir;
        ArrayList<String> list = new ArrayList<String>();
        // 递归运行角色权限
        do {
            // Walks upward one folder at a time, looking up the current folder's name in its
            // parent's map (the user copy, or index.map since no copy is created); only the first
            // matching entry counts, and roles are kept once each in the order found, nearest
            // folder first.
            name = p.getName();
            // The loop goes on while p is root or inside it, so the last lookup is in root's
            // parent for root's own name; for root R and dir R/a/b the maps of R/a, R and R's
            // parent are read.
            p = p.getParentFile();
            File f = FileUtil.getUserIndex(p, scope, false);
            // getUserIndex can return an index.map path that does not exist; such levels add no
            // roles.
            if (f.exists()) {
                parser = new XMLParser(f);
                e = (Element) parser.getNode("/map");
                for (Iterator<?> iterator = e.elementIterator(); iterator.hasNext(); ) {
                    e = (Element) iterator.next();
                    if (e.attribute("name").getText().equals(name)) {
                        role = e.attribute("role").getText();
                        if (!StringUtil.isEmpty(role)) {
                            for (String s : StringUtil.split(role, ",")) {
                                if (list.indexOf(s) == -1) {
                                    list.add(s);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } while (FileUtil.isSubFolder(root, p));
        return StringUtil.listToStrings(list);
    }

    // 判断目录是否需要显示
    public static boolean folderCanDisplay(File file, String[] userRole, String[] parentRole, boolean showHidden, String scope, String webPath) throws Exception {
        // 系统目录只可以由system用户查看
        if (isSubFolder(new File(webPath + "dorrevia/application/system"), file) && !StringUtil.isEqual(scope, "system")) {
            // Folders under the system application path stay hidden outside the system scope,
            // whatever the roles.
            return false;
        }
        // 用户索引文件
        File f, mapFile = getUserIndex(file, scope, false);
        // Every child named in the map is recorded here, hidden ones included, so the second pass
        // never looks at them again under the parent's roles alone.
        List<File> listed = new ArrayList<File>();
        if (mapFile.exists()) {
            XMLParser parser = new XMLParser(mapFile);
            Element e = (Element) parser.getNode("/map");
            String name, role;
            boolean isDir;
            String[] allRole;
            for (Iterator<?> iterator = e.elementIterator(); iterator.hasNext(); ) {
                e = (Element) iterator.next();
                name = e.attribute("name").getText();
                role = e.attribute("role").getText();
                // Entry roles add to the inherited ones and never replace them: parent roles [a]
                // and role "b,c" give a, b, c.
                if (StringUtil.isEmpty(role)) {
                    allRole = parentRole;
                } else {
                    allRole = StringUtil.mergeStringList(parentRole, StringUtil.split(role, ","));
                }
               
                f = new File(file, name);
                listed.add(f);
                isDir = f.isDirectory();
                if (!showHidden && StringUtil.getStringBool(e.attribute("hidden").getText())) {
                    continue;
                }
                // A listed file makes the folder visible when the user shares a role with the
                // merged list; a listed subfolder is checked recursively with the merged roles;
                // the first hit returns true.
                if ((!isDir && StringUtil.stringsCross(userRole, allRole, true)) || (isDir && folderCanDisplay(f, userRole, allRole, showHidden, scope, webPath))) {
                    return true;
                }
            }

        }
        boolean display;
        String name;
        boolean isDir;
        File[] list = file.listFiles();
        // Children missing from the map fall back to the inherited roles only.
        display = StringUtil.stringsCross(userRole, parentRole, true);
        for (File child : list) {
            if (listed.indexOf(child) != -1) {
                continue;
            }
            name = child.getName();
            isDir = child.isDirectory();
            // index.map never counts as a visible file and useridxf is never descended into;
            // unlisted subfolders are checked with parentRole unchanged.
            if ((display && !isDir && !name.equals("index.map")) || (isDir && !name.equals("useridxf") && folderCanDisplay(child, userRole, parentRole, showHidden, scope, webPath))) {
                return true;
            }
        }
        return false;
    }
    
    private static void checkAndUpdate(File mapFile, File indexFile) throws Exception {
    	// Runs only when index.map is newer than the user copy; saving gives the copy a newer
    	// time, so later calls skip this until index.map changes again.
    	if (indexFile.lastModified() > mapFile.lastModified()) {
    		HashMap<String, Element> oldElements = new HashMap<String, Element>();
    		XMLParser userMapParser = new XMLParser(mapFile);
    		XMLParser indexParser = new XMLParser(indexFile);
    		Element userMap = (Element) userMapParser.getNode("/map");
            Element indexMap = (Element) indexParser.getNode("/map");
            for (Iterator<?> iterator = userMap.elementIterator(); iterator.hasNext(); ) {
            	Element oldEntry = (Element) iterator.next();
            	// Keys are upper-cased names, so entries are matched without regard to case.
            	oldElements.put(oldEntry.attribute("name").getText().toUpperCase(), oldEntry);
            }
            for (Iterator<?> iterator = indexMap.elementIterator(); iterator.hasNext(); ) {
            	Element indexEntry = (Element) iterator.next();
            	String s = indexEntry.attribute("name").getText().toUpperCase();
            	// A matching user entry keeps the user's attribute values; names found only in
            	// index.map are copied from index.map.
            	Element source = oldElements.get(s);
            	if (source == null) {
            		source = indexEntry;
            	}
            	// 将新目录文件添加，旧目录文件覆盖
            	Element newEntry = userMap.addElement("file");
            	newEntry.addAttribute("name", source.attribute("name").getText());
            	newEntry.addAttribute("caption", source.attribute("caption").getText());
            	newEntry.addAttribute("role", source.attribute("role").getText());
            	newEntry.addAttribute("icon", source.attribute("icon").getText());
            	newEntry.addAttribute("hint", source.attribute("hint").getText());
            	newEntry.addAttribute("hidden", source.attribute("hidden").getText());
            }
            // 将旧目录文件删除
            Set<Map.Entry<String, Element>> es = oldElements.entrySet();
            for (Map.Entry<String, Element> e : es) {
            	// Removing every old entry leaves the list in index.map order and drops user
            	// entries whose names are gone from index.map: user [A with role x, B] and index
            	// [b, C] give [B, C].
            	userMap.remove(e.getValue());
            }
            userMapParser.save();
    	}
    }
    	
    
    public static File getUserIndex(File parent, String scope, boolean createCopy) throws Exception {
    	// Uses the same bucket scheme as fetchPubDir: scope "x" maps to
    	// parent/useridxf/x/a/z/xaz.map.
    	int l = scope.length();
        if (l == 1) {
            scope = scope + "az";
        } else if (l == 2) {
            scope = scope + "z";
        }
        char a = scope.charAt(0);
        char b = scope.charAt(1);
        char c = scope.charAt(2);
        // 防止用户输入非法的代码导致错误
        if (a < 'a')
            a = 'a';
        if (a > 'z')
            a = 'z';
        if (b < 'a')
            b = 'a';
        if (b > 'z')
            b = 'z';
        if (c < 'a')
            c = 'a';
        if (c > 'z')
            c = 'z';
        String path = "useridxf/" + a + "/" + b + "/" + c;
        File d = new File(parent, path);
        File f = new File(d, scope + ".map");
        // Rejects a scope whose text would put the map file outside its bucket folder.
        if (!isInside(d, f)) {
            throw new Exception("拒绝访问。");
        }
        // An existing copy is brought up to date from index.map before it is returned.
        if (f.exists()) {
        	// 检测并更新缓存，如果index.map在useridxf/*.map之后更新
        	File r = new File(parent, "index.map");
        	if (r.exists()) {
        		checkAndUpdate(f, r);
        	}
            return f;
        } else {
        	File r = new File(parent, "index.map");
        	// With createCopy the bucket folders are created and the copy is seeded from
        	// index.map, but the returned path still does not exist when there is no index.map;
        	// without it parent/index.map is returned, which may not exist either, so callers test
        	// exists().
        	if (createCopy) {
        		if (!d.exists()) {
        			d.mkdirs();
        		}
        		if (r.exists()) {
        			copyFile(r, f, false, false);
        		}
        		return f;
        	} else {
        		return r;
        	}
        }
    }

    private static boolean isInside(File base, File file) throws IOException {
        // The added separator forces a match on whole segments, and unlike isSubFolder a file
        // equal to base gives false.
        String b = base.getCanonicalPath();
        String f = file.getCanonicalPath();
        if (!b.endsWith(File.separator)) {
            b = b + File.separator;
        }
        return f.startsWith(b);
    }

    // 判断是否可以运行
    public static boolean canExecute(File root, File file, String[] roles, String scope) throws Exception {
        // Compares every role gathered from the file's ancestor maps against the given roles.
        return StringUtil.stringsCross(getFileRoles(root, file, scope), roles, true);
    }

}

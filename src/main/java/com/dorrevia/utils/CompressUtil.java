/*
 * Packs files and folder trees into zip archives and unpacks archives into a folder, using zip
 * streams whose fileCharset field sets the encoding of entry names. zip walks each source
 * recursively: it adds a folder entry ending in a slash before that folder's children, and copies
 * file bytes in 12000-byte chunks. unzip reads entries in order and creates folders and files
 * under the destination. For every entry, entryFile resolves the name and refuses any path outside
 * the destination.
 */
package com.dorrevia.utils;

import com.syspatch.zip.ZipEntry;
import com.syspatch.zip.ZipInputStream;
import com.syspatch.zip.ZipOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件压缩与解压缩工具类
 */
public class CompressUtil {
    /**
     * 文件简单压缩
     * @param source 要压缩的文件
     * @param outputStream 输出流
     * @param charset 文件名编码
     * @throws Exception 过程中的异常
     */
    public static void zip(File[] source, OutputStream outputStream, String charset) throws Exception{
        ZipOutputStream zipStream = new ZipOutputStream(outputStream);
        // The charset is set before any entry is written, so every name is encoded with it.
        zipStream.fileCharset = charset; 
        try{
            for(File file:source){
                // Each top-level source is named by its file name alone, so entry paths start from
                // that item rather than from its parent folders.
                zip(file, zipStream, file.getName());    
            }
        }finally{
            zipStream.close();
        }
    }
    
    /**
     * 文件简单压缩
     * @param source 要压缩的文件
     * @param zipFile 输出的zip文件
     * @param charset 文件名编码
     * @throws Exception 过程中的异常
     */
    public static void zip(File[] source, File zipFile, String charset) throws Exception{
        zip(source, new FileOutputStream(zipFile), charset);
    }
    
    //将文件压入到zipStream中
    private static void zip(File source, ZipOutputStream zipStream, String base) throws Exception{
        if(source.isDirectory()){//当前为一个文件夹
            zipStream.putNextEntry(new ZipEntry(base + "/"));
            // Children get the folder path plus a slash, e.g. folder docs holding a.txt gives the
            // entries docs/ and docs/a.txt.
            base = StringUtil.isEmpty(base)? base:base + "/";
            for(File file:source.listFiles()){
                zip(file, zipStream, base + file.getName());
            }
        }else{
            zipStream.putNextEntry(new ZipEntry(base));
            FileInputStream in = new FileInputStream(source);
            try{
                byte[] buf = new byte[12000];
                int len;
                while((len = in.read(buf)) != -1){
                    zipStream.write(buf, 0, len);
                }
            }finally{
                in.close();
            }
        }
    }
    
    /**
     * zip格式文件的文件解压缩
     * @param inputStream 输入流，zip格式
     * @param dest 解压缩目的文件夹
     * @param charset zip文件中的文件名编码类型
     * @throws Exception 过程中的异常
     */
    public static void unzip(InputStream inputStream, File dest, String charset) throws Exception{
        ZipInputStream zipStream = new ZipInputStream(inputStream);
        zipStream.fileCharset = charset;
        byte[] buf = new byte[12000];    
        ZipEntry z;
        try{
            while((z = zipStream.getNextEntry()) != null){
                String name = z.getName();
                if(z.isDirectory()){//当前为文件夹
                    // Folder entry names end with a slash, which is cut off before resolving, e.g.
                    // docs/ becomes docs.
                    name = name.substring(0, name.length() - 1);
                    File f = entryFile(dest, name);
                    // Archives may omit folder entries, so parent folders are made as needed.
                    if(!f.exists()){
                        f.mkdirs();
                    }
                }else{
                    File f = entryFile(dest, name);
                    // An existing file is not removed first; the FileOutputStream below overwrites
                    // its contents.
                    if(!f.exists()){
                        f.getParentFile().mkdirs();
                        f.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(f);
                    try{
                        int len;
                        while((len = zipStream.read(buf)) != -1){
                            out.write(buf, 0, len);
                        }
                    }finally{
                        out.close();
                    }
                }
            }
        }finally{
            zipStream.close();
        }
    }
    
    //获取zip条目在目的文件夹中对应的文件，条目须位于目的文件夹内
    private static File entryFile(File dest, String name) throws Exception{
        File f = new File(dest, name);
        // Both paths are made canonical so that .. segments are resolved before they are compared.
        String base = dest.getCanonicalPath();
        String path = f.getCanonicalPath();
        // Base gets a trailing separator so that a sibling folder such as /out2 is not taken to be
        // inside /out.
        String prefix = base.endsWith(File.separator)? base : base + File.separator;
        if(!path.equals(base) && !path.startsWith(prefix)){
            throw new Exception("Invalid zip entry: " + name);
        }
        return f;
    }
    
    /**
     * zip格式文件的文件解压缩
     * @param zipFile zip格式文件
     * @param dest 解压缩目的文件夹
     * @param charset zip文件中的文件名编码类型
     * @throws Exception 过程中的异常
     */
    public static void unzip(File zipFile, File dest, String charset) throws Exception{
        unzip(new FileInputStream(zipFile), dest, charset);
    }
}

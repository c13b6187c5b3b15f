/*
 * Static helpers for file-system work: temporary directories, recursive delete and copy, zipping a
 * directory tree, unpacking archives, re-encoding text between charsets and closing several
 * resources together. Copying and zipping recurse through directories and send every file's bytes
 * through copy(InputStream, OutputStream), which leaves both streams open, so each caller closes
 * what it opened. Both unzip methods first wipe the target directory, then write each file entry
 * under it after checking that its resolved path stays inside.
 */
package com.altevel.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileManager {
    /**
     * Base directory comes from a custom system property, else java.io.tmpdir, else user.dir.
     * Random suffixes in 0..99999 are drawn until mkdirs succeeds on a path that did not exist, so
     * the returned directory was created by this call.
     */
    public static File getTempDir(String prefix) {
        String home = System.getProperty("sigma.sun.javac");
        if(home == null) home = System.getProperty("java.io.tmpdir");
        if(home == null) home = System.getProperty("user.dir");

        int i = (int)(Math.random() * 100000);
        File file = new File(home+"/"+prefix+i+"/");
        while( file.exists() || !file.mkdirs() ) {
            i = (int)(Math.random() * 100000);
            file = new File(home+"/"+prefix+i+"/");
        }
        return file;
    }
    /**
     * Deletes children before their directory and stops at the first failure, returning false with
     * earlier deletions kept; a missing path counts as success.
     */
    public static boolean delete(File file) {
        if(file.exists()) {
            if(file.isDirectory()) {
                File files[] = file.listFiles();
                for(File f : files) {
                    if(!delete(f)) {
                        return false;
                    }
                }
            }
            return file.delete();
        }
        return true;
    }
    public static void copy(File src, File dst) throws IOException {
        copy(src, dst, null, false);
    }
    public static void copy(File src, File dst, boolean overwrite) throws IOException {
        copy(src, dst, null, overwrite);
    }
    public static void copy(File src, File dst, FilenameFilter filter) throws IOException {
        copy(src, dst, filter, false);
    }
    /**
     * A missing src is silently ignored here, while copyFile and copyDir throw for it. The filter
     * applies only to names listed inside directories, never to src itself.
     */
    public static void copy(File src, File dst, FilenameFilter filter, boolean overwrite) throws IOException {
        if(src.exists()) {
            if (src.isDirectory()) {
                copyDir(src, dst, filter, overwrite);
            } else {
                copyFile(src, dst, overwrite);
            }
        }
    }
    public static void copyFile(File src, File dst) throws IOException {
        copyFile(src, dst, false);
    }
    public static void copyFile(File src, File dst, boolean overwrite) throws IOException {
        if (!src.exists()) throw new IOException(src + " not exitsts");
        if (src.isDirectory()) throw new IOException(src + " is directory");
        // Without overwrite an existing destination stays untouched and the call returns without
        // error.
        if(!overwrite && dst.exists()) return;
        // getAbsoluteFile gives a bare name such as a.txt a parent, so the destination directory
        // can be created on demand.
        File parent = dst.getAbsoluteFile().getParentFile();
        if(!parent.exists() && !parent.mkdirs()) throw new IOException("Can't create dir \""+parent+"\"");
        // Nested try blocks close the output before the input, and still close the input if
        // opening the output fails.
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
    public static void copyDir(File src, File dst) throws IOException {
        copyDir(src, dst, null, false);
    }
    public static void copyDir(File src, File dst, boolean overwrite) throws IOException {
        copyDir(src, dst, null, overwrite);
    }
    public static void copyDir(File src, File dst, FilenameFilter filter) throws IOException {
        copyDir(src, dst, filter, false);
    }
    public static void copyDir(File src, File dst, FilenameFilter filter, boolean overwrite) throws IOException {
        if (!src.exists()) throw new IOException(src + " not exitsts");
        if (!src.isDirectory()) throw new IOException(src + " is not directory");
        if(!dst.exists() && !dst.mkdirs()) throw new IOException("Can't create directory \""+dst+"\"");
        // The filter runs at every level, directories included, so rejecting a directory name also
        // skips its whole subtree.
        String[] list = filter == null ? src.list() : src.list(filter);
        for(String file : list) {
            // Recursing through copy sends subdirectories to copyDir and files to copyFile with
            // the same filter and overwrite flag.
            copy(new File(src, file), new File(dst, file), filter, overwrite);
        }
    }
    /**
     * Moves 4096-byte chunks until end of stream; because neither stream is closed, unzip can read
     * a single entry from a ZipInputStream and keep the archive open.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte b[] = new byte[4096]; int c;
        while((c=in.read(b))>-1) {out.write(b,0,c);}
        out.flush();
    }
    public static void zip(ZipOutputStream zip, File src) throws IOException {
        if (!src.exists()) throw new IOException(src + " not found");
        if (!src.isDirectory()) throw new IOException(src + " is not directory");
        // The root directory serves as the base for relative entry names.
        zip(zip, src, src);
    }
    public static void zip(File zip, File src) throws IOException {
        ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zip));
        try {
            zip(stream, src);
        } finally {
            stream.close();
        }
    }

    /**
     * Only regular files become entries, so empty directories leave no trace in the archive.
     */
    private static void zip(ZipOutputStream zip, File main, File src) throws IOException {
        if (!src.exists()) throw new IOException(src + " not found");
        if (!src.isDirectory()) throw new IOException(src + " is not directory");
        File files[] = src.listFiles();
        for(File file : files) {
            if(file.isDirectory()) {
                zip(zip, main, file);
            } else {
                // Cuts the root's absolute path and the following separator off the file's
                // absolute path and turns backslashes into slashes: root /base and file
                // /base/sub/a.txt give sub/a.txt.
                zip.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(main.getAbsolutePath().length()+1).replaceAll("\\\\","\\/")));
                FileInputStream in = new FileInputStream(file);
                try {
                    copy(in, zip);
                } finally {
                    in.close();
                }
            }
        }
    }

    // rejects archive entries whose path leads outside the target directory
    private static void checkInside(File dir, File file) throws IOException {
        // Canonical paths resolve .. and symbolic links; the added separator keeps a sibling such
        // as /out2 from passing as inside /out, and an entry resolving to dir itself is rejected
        // too. An entry ../x.txt under /out resolves to /x.txt and fails.
        if(!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) throw new IOException("\"" + file + "\" is outside of \"" + dir + "\"");
    }

    /**
     * Deletes any existing target directory with all its contents before extraction; if anything
     * survives the deletion, mkdirs returns false and the method throws before opening the
     * archive.
     */
    public static void unzip(File zipFile, File dir) throws IOException {
        if (!zipFile.exists()) throw new IOException("\"" + zipFile + "\" is not exists");
        if (zipFile.isDirectory()) throw new IOException("\"" + zipFile + "\" is directory");
        if (dir.exists() && !dir.isDirectory()) throw new IOException("\"" + dir + "\" is not directory");
        if (dir.exists()) {
            delete(dir);
        }
        if (!dir.mkdirs()) {
            throw new IOException("Can't create directory \"" + dir + "\"");
        }
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                // Directory entries are skipped and parent folders are created per file instead,
                // so archives without directory entries still unpack fully.
                if (!entry.isDirectory()) {
                    File file = new File(dir, entry.getName());
                    // Runs before any folder or file is created for the entry.
                    checkInside(dir, file);
                    if(!file.getParentFile().exists() && !file.getParentFile().mkdirs()) throw new IOException("Can't create directory \""+file.getParentFile()+"\"");
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        InputStream in = zip.getInputStream(entry);
                        try {
                            copy(in, out);
                        } finally {
                            in.close();
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Same rules as the ZipFile overload, but entries are read in sequence and the caller keeps
     * ownership of the stream, which is not closed here.
     */
    public static void unzip(ZipInputStream zipFile, File dir) throws IOException {
        if (dir.exists() && !dir.isDirectory()) throw new IOException("\"" + dir + "\" is not directory");
        if (dir.exists()) {
            delete(dir);
        }
        if (!dir.mkdirs()) {
            throw new IOException("Can't create directory \"" + dir + "\"");
        }
        ZipEntry entry = zipFile.getNextEntry();
        while (entry != null) {
            if (!entry.isDirectory()) {
                File file = new File(dir, entry.getName());
                checkInside(dir, file);
                if(!file.getParentFile().exists() && !file.getParentFile().mkdirs()) throw new IOException("Can't create directory \""+file.getParentFile()+"\"");
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // Reading a ZipInputStream returns -1 at the end of the current entry, so copy
                    // stops there and getNextEntry moves on.
                    copy(zipFile, out);
                    out.flush();
                } finally {
                    out.close();
                }
            }
            entry = zipFile.getNextEntry();
        }
    }

    public static void decode(File src, File dst, String srcEnc, String dstEnc) throws IOException {
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                decode(in, out, srcEnc, dstEnc);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Decodes bytes with srcEnc and writes them back with dstEnc, 1024 characters at a time.
     * Reader and writer are left unclosed so the caller's streams stay open; the final flush
     * pushes out characters the writer still buffers.
     */
    public static void decode(InputStream src, OutputStream dst, String srcEnc, String dstEnc) throws IOException {
        InputStreamReader in = new InputStreamReader(src, srcEnc);
        OutputStreamWriter out = new OutputStreamWriter(dst, dstEnc);

        char b[] = new char[1024];
        int c;
        while((c=in.read(b))>-1) {
            out.write(b, 0, c);
            out.flush();
        }
        out.flush();
    }

    /**
     * Closes every argument even when earlier ones fail, then rethrows the first IOException;
     * later ones are dropped.
     */
    public static void close(Closeable ... closeables) throws IOException {
        IOException error = null;
        for(Closeable closeable : closeables) {
            try {
                closeable.close();
            } catch (IOException e) {
                if(error == null) error = e;
            }
        }
        if(error != null) throw error; 
    }
    /**
     * Null for an existing directory, an empty string when the name has no dot, otherwise the text
     * after the last dot: archive.tar.gz gives gz. A path that does not exist is not a directory,
     * so it is treated as a file.
     */
    public static String getExtention(File file) {
        if(file.isDirectory()) return null;
        int a = file.getName().lastIndexOf('.');
        return a>-1 ?  file.getName().substring(a+1) : "";
    }
    public static void main(String ... args) throws Exception  {
        System.out.println(getExtention(new File("D:\\Projects\\Sigma\\TIGER2\\LogicModel\\src\\com\\sigma\\tiger\\printer\\JasperPrinter.java")));
        System.out.println(getExtention(new File("D:\\Projects\\Sigma\\TIGER2\\LogicModel\\src\\com\\sigma\\tiger\\printer\\bills")));
        System.out.println(getExtention(new File("D:\\Projects\\Sigma\\TIGER2\\LogicModel\\src\\com\\sigma\\tiger\\printer\\bills\\pes.bmp")));
        System.out.println(getExtention(new File("D:\\Projects\\Sigma\\TIGER2\\LogicModel\\src\\com\\sigma\\tiger\\printer\\bills\\pes.jrxml")));
    }
}

package com.altevel.ant;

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
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Help operation with files
 **/
class FileManager
{
    /**
     * Generate temp directory with given name of prefix
     **/
    public static File getTempDir(String prefix)
    {
        // Generate temp folder
        String home = System.getProperty("sigma.sun.javac");
        // Lookup order: the "sigma.sun.javac" system property first, then the JVM temp directory,
        // then the working directory.
        if(home == null)
            home = System.getProperty("java.io.tmpdir");
        if(home == null)
            home = System.getProperty("user.dir");
        // Random suffix from 0 to 99999 is appended to the prefix, e.g. prefix "build" and 4217
        // give "build4217".
        int i = (int)(100000D * Math.random());
        File file = new File(home + "/" + prefix + i + "/");
        // New numbers are drawn until a fresh directory is actually created, so the returned
        // directory exists and was made by this call.
        while(file.exists() || !file.mkdirs())
        {
            i = (int)(100000D * Math.random());
            file = new File(home + "/" + prefix + i + "/");
        }

        return file;
    }

    /**
     * Scan all files and dirs in source directory and return the set of all files
     **/
    public static Set<File> scan(File dir)
    {
        Set<File> set = new HashSet<File>();
        scan(dir, set);
        return set;
    }

    /**
     * Only plain files are added, never directories, walking subdirectories depth-first. A path
     * that does not exist is not a directory, so it is added too.
     */
    public static void scan(File dir, Set<File> set)
    {
        if(dir.isDirectory())
            for(File file: dir.listFiles())
                scan(file, set);
        else
            set.add(dir);
    }

    /**
     * Remove file or all files in directory recursive
     * @param file file or directory for remove
     * @return result of remove
     **/
    public static boolean delete(File file)
    {
        // A missing path counts as success, so deleting twice returns true both times.
        if(file.exists())
        {
            // Children go first because File.delete removes only empty directories. Stops at the
            // first failure and returns false, leaving the remaining entries in place.
            if(file.isDirectory())
                for (File f : file.listFiles())
                    if(!delete(f))
                        return false;
            return file.delete();
        }
        return true;
    }


    /**
     * Copy file or dir to destination of file or dir
     * @param src source file or dir
     * @param dst destination file or dir
     * @throws IOException in error case
     **/
    public static void copy(File src, File dst)
        throws IOException
    {
        copy(src, dst, null, false);
    }

    public static void copy(File src, File dst, boolean overwrite)
        throws IOException
    {
        copy(src, dst, null, overwrite);
    }

    public static void copy(File src, File dst, FilenameFilter filter)
        throws IOException
    {
        copy(src, dst, filter, false);
    }

    /**
     * A missing source is silently ignored here, while copyFile and copyDir throw for it.
     */
    public static void copy(File src, File dst, FilenameFilter filter, boolean overwrite)
        throws IOException
    {
        if(src.exists())
            if(src.isDirectory())
                copyDir(src, dst, filter, overwrite);
            else
                copyFile(src, dst, overwrite);
    }

    /**
     * Copy file to destination of file
     * @param src source file
     * @param dst destination file, kept if it already exists
     * @throws IOException in error case
     **/
    public static void copyFile(File src, File dst)
        throws IOException
    {
        copyFile(src, dst, false);
    }

    /**
     * Copy file to destination of file
     * @param src source file
     * @param dst destination file
     * @param overwrite true, if need overwrite file at destination
     * @throws IOException in error case
     **/
    public static void copyFile(File src, File dst, boolean overwrite)
        throws IOException
    {
        if(!src.exists())
            throw new IOException(src + " not exitsts");
        if(src.isDirectory())
            throw new IOException(src + " is directory");

        // Without overwrite an existing destination is left unchanged and no error is reported.
        if(overwrite || !dst.exists())
        {
            File parent = dst.getAbsoluteFile().getParentFile();
            if(!parent.exists() && !parent.mkdirs())
                throw new IOException("Can't create dir \"" + parent + "\"");

            // Nested try blocks close the output before the input, and each is closed even if the
            // copy throws.
            FileInputStream in = new FileInputStream(src);
            try
            {
                FileOutputStream out = new FileOutputStream(dst);
                try
                {
                    copy(in, out);
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                in.close();
            }
        }
    }

    /**
     * Copy directory to destination of directory
     * @param src source directory
     * @param dst destination directory, created if not exists
     * @throws IOException in error case
     **/
    public static void copyDir(File src, File dst)
        throws IOException
    {
        copyDir(src, dst, null, false);
    }

    // Copy directory with overwrite flag
    public static void copyDir(File src, File dst, boolean overwrite)
        throws IOException
    {
        copyDir(src, dst, null, overwrite);
    }

    // Copy directory with files filter
    public static void copyDir(File src, File dst, FilenameFilter filter)
        throws IOException
    {
        copyDir(src, dst, filter, false);
    }

    // Copy all files from source directory to destination folder recursively
    public static void copyDir(File src, File dst, FilenameFilter filter, boolean overwrite)
        throws IOException
    {
        if(!src.exists())
            throw new IOException(src + " not exitsts");
        if(!src.isDirectory())
            throw new IOException(src + " is not directory");

        // An existing destination is reused, and files already in it that are not copied stay.
        if(!dst.exists() && !dst.mkdirs())
            throw new IOException("Can't create directory \"" + dst + "\"");

        // The filter is applied at every level and also to subdirectory names, so a directory the
        // filter rejects is skipped with its whole subtree.
        String[] list = (filter != null)? src.list(filter): src.list();
        // Recursion goes through copy, so nested directories keep the same filter and overwrite
        // flag.
        for(String file: list)
            copy(new File(src, file), new File(dst, file), filter, overwrite);
    }

    /**
     * Copy all data from <code>InputStream</code> to the <code>OutputStream</code>
     * @param in <code>InputStream</code> with source data
     * @param out <code>OutputStream</code> for target data
     * @throws IOException in error case
     **/

    public static void copy(InputStream in, OutputStream out)
        throws IOException
    {
        // 4 << 10 = 4096 bytes per read.
        byte[] b = new byte[4 << 10];
        int c;
        // read returns -1 only at end of stream. Neither stream is closed here; the caller owns
        // both.
        while((c = in.read(b)) > -1)
            out.write(b, 0 , c);
        out.flush();
    }

    /**
     * Zip all files to ZipOutputStream
     * @param zip ZipOutputStream for write files
     * @param src Directory with source files
     * @throws IOException in error case
     **/
    public static void zip(ZipOutputStream zip, File src)
        throws IOException
    {
        if(!src.exists())
            throw new IOException(src + " not found");
        if(!src.isDirectory())
            throw new IOException(src + " is not directory");

        // The root is passed along so that every entry name stays relative to it.
        zip(zip, src, src);
    }

    private static void zip(ZipOutputStream zip, File main, File src)
        throws IOException
    {
        if(!src.exists())
            throw new IOException(src + " not found");
        if(!src.isDirectory())
            throw new IOException(src + " is not directory");

        File[] files = src.listFiles();
        for(File file: files)
            if(file.isDirectory())
                zip(zip, main, file);
            else
            {
                // Entry name is the path below the root with backslashes turned into slashes, e.g.
                // root C:\a and file C:\a\b\c.txt give "b/c.txt". Only files get entries, so empty
                // directories are not stored.
                zip.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(main.getAbsolutePath().length() + 1).replaceAll("\\\\", "\\/")));
                FileInputStream in = new FileInputStream(file);
                try
                {
                    // The entry is not closed here; the next putNextEntry or the caller's finish
                    // or close ends it.
                    copy(in, zip);
                }
                finally
                {
                    in.close();
                }
            }
    }

    /**
     * Unzip file to directory
     * @param zipFile source zip file
     * @param dir target directory for unzip, if exists erase and make new
     * @throws IOException in error case
     **/
    public static void unzip(File zipFile, File dir)
        throws IOException
    {
        if(!zipFile.exists())
            throw new IOException("\"" + zipFile + "\" is not exists");
        if(zipFile.isDirectory())
            throw new IOException("\"" + zipFile + "\" is directory");
        if(dir.exists() && !dir.isDirectory())
            throw new IOException("\"" + dir + "\" is not directory");

        // Cleare folder
        if(dir.exists())
            delete(dir);

        // mkdirs returns false for a directory that already exists, so anything delete left behind
        // makes this throw.
        if(!dir.mkdirs()) throw new IOException("Can't create directory \"" + dir + "\"");

        ZipFile zip = new ZipFile(zipFile);
        try
        {
            Enumeration<? extends ZipEntry> en = zip.entries();
            while(en.hasMoreElements())
            {
                ZipEntry entry = en.nextElement();
                // Directory entries are skipped; their folders are created as parents of the files
                // inside them.
                if(!entry.isDirectory())
                {
                    // entryFile rejects names that resolve outside dir, such as "../x".
                    File file = entryFile(dir, entry.getName());
                    if(!file.getParentFile().exists() && !file.getParentFile().mkdirs())
                        throw new IOException("Can't create directory \"" + file.getParentFile() + "\"");
                    FileOutputStream out = new FileOutputStream(file);
                    try
                    {
                        // Each entry gets its own stream from the ZipFile, closed before the next
                        // entry is read.
                        InputStream in = zip.getInputStream(entry);
                        try
                        {
                            copy(in, out);
                        }
                        finally
                        {
                            in.close();
                        }
                        out.flush();
                    }
                    finally
                    {
                        out.close();
                    }
                }
            }
        }
        finally
        {
            zip.close();
        }
    }

    /**
     * Unzip from ZipInputStream to directory
     * @param zipFile source zip stream
     * @param dir target directory for unzip, if exists erase and make new
     * @throws IOException in error case
     **/
    public static void unzip(ZipInputStream zipFile, File dir)
        throws IOException
    {
        if(dir.exists() && !dir.isDirectory())
            throw new IOException("\"" + dir + "\" is not directory");

        // Cleare folder
        if(dir.exists())
            delete(dir);

        if(!dir.mkdirs()) throw new IOException("Can't create directory \"" + dir + "\"");

        // getNextEntry positions the stream at that entry's data, and reads return -1 at the end
        // of the entry, so copy stops there and not at the end of the archive.
        for(ZipEntry entry = zipFile.getNextEntry(); entry != null; entry = zipFile.getNextEntry())
            if(!entry.isDirectory())
            {
                File file = entryFile(dir, entry.getName());
                if(!file.getParentFile().exists() && !file.getParentFile().mkdirs())
                    throw new IOException("Can't create directory \"" + file.getParentFile() + "\"");
                FileOutputStream out = new FileOutputStream(file);
                try
                {
                    // The zip stream stays open here; the caller owns it.
                    copy(zipFile, out);
                    out.flush();
                }
                finally
                {
                    out.close();
                }
            }
    }

    // Resolve zip entry name inside target directory
    private static File entryFile(File dir, String name)
        throws IOException
    {
        // Canonical paths resolve ".." and links before the comparison.
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/out2" from matching the base "/out".
        if(!base.endsWith(File.separator))
            base += File.separator;
        if(!file.getCanonicalPath().startsWith(base))
            throw new IOException("Entry \"" + name + "\" is outside of directory \"" + dir + "\"");
        return file;
    }

    /**
     * Decode from src file to dst file with src encoding and save it with dst encoding
     * @param src source file
     * @param dst destination file, if exists erase and make new
     * @param srcEnc source encoding
     * @param dstEnc destination encoding
     * @throws IOException in error case
     **/
    public static void decode(File src, File dst, String srcEnc, String dstEnc)
        throws IOException
    {
        FileInputStream in = new FileInputStream(src);
        try
        {
            FileOutputStream out = new FileOutputStream(dst);
            try
            {
                decode(in, out, srcEnc, dstEnc);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Decode from src stream with srcEnc encoding to dstEnc encoding of out stream
     * @param src <code>InputStream</code> with source text
     * @param dst <code>OutputStream</code> for save text
     * @param srcEnc source encoding
     * @param dstEnc destination encoding
     * @throws IOException in error case
     **/
    public static void decode(InputStream src, OutputStream dst, String srcEnc, String dstEnc)
        throws IOException
    {
        // Charset names must be known to the JVM, otherwise the constructors throw. Neither
        // underlying stream is closed here.
        InputStreamReader in = new InputStreamReader(src, srcEnc);
        OutputStreamWriter out = new OutputStreamWriter(dst, dstEnc);
        // 1 << 10 = 1024 chars per read; output is flushed after every chunk.
        char[] b = new char[1 << 10];
        int c;
        while((c = in.read(b)) > -1)
        {
            out.write(b, 0, c);
            out.flush();
        }
        out.flush();
    }
}

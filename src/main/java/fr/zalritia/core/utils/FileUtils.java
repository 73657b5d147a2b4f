/*
 * Helpers over java.io files in the app storage: making folders, removing them recursively
 * (optionally keeping chosen paths), reading and writing UTF-8 text, copying streams, files and
 * folders, zipping and unzipping, and restoring a database save. Every copy goes through the same
 * 8 KB buffer loop in copy, and the moveFileTo overloads chain down to the stream version, which
 * makes the destination with createFile and then writes it. Most failures are logged through
 * Log_Dev.general and reported as null, false or "" instead of being thrown. restoreSave builds on
 * moveFileTo, copying a save over the database file before opening it.
 */
package fr.zalritia.core.utils;

import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.logger.Log_Dev;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Files of the app storage: folders made, copied ("moved" into saves, the source stays), zipped,
 * unzipped and removed; text files read and written.
 */
public class FileUtils {

    /** The folder and its parents, made when missing. */
    public static File createDir(String path) {
        File dir = new File(path);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists, which would otherwise be logged as a failure. A failure is only logged, and the
        // File is still returned, so callers must check that it exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log_Dev.general.w(FileUtils.class, "createDir", "Impossible de créer " + path);
        }
        return dir;
    }

    public static File createDir(File dir) { return createDir(dir.getPath()); }

    /**
     * The file, made empty with its parent folders when missing; replace empties an existing one.
     */
    public static File createFile(String path, boolean replace) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            // With replace set, an existing file is deleted and then made again, so the caller
            // gets an empty file. Without replace, an existing file keeps its content.
            if (replace && file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Log_Dev.general.w(FileUtils.class, "createFile", path + " : " + e.getMessage());
        }
        return file;
    }

    public static boolean fileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(File file) {
        // A file that is already missing counts as deleted (true). A null file gives false.
        return file != null && (!file.exists() || file.delete());
    }

    /** The file, or the folder and its content; never throws. */
    public static void deleteQuietly(File file) {
        try {
            // Folders go through the recursive removal because File.delete fails on a folder that
            // still holds entries.
            if (file != null && file.isDirectory()) {
                removeFolderAndContent(file.getPath());
            } else {
                deleteFile(file);
            }
        } catch (Exception ignored) {
        }
    }

    public static void removeFolderAndContent(String path) {
        removeFolderAndContent(path, true);
    }

    /**
     * Removes what the folder holds, and the folder itself when removeFolder.
     */
    public static void removeFolderAndContent(String path, boolean removeFolder) {
        if (path == null) {
            return;
        }
        File folder = new File(path);
        // listFiles gives null when the path is not a readable folder. In that case only the final
        // delete runs, which also removes a plain file at that path when removeFolder is set.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Subfolders are always removed whole; removeFolder only decides the fate of
                    // the top folder.
                    removeFolderAndContent(child.getPath(), true);
                } else {
                    child.delete();
                }
            }
        }
        if (removeFolder) {
            folder.delete();
        }
    }

    /**
     * Removes what the folder holds except the kept paths (and the folders on their way); the
     * folder itself goes when nothing is kept in it.
     */
    public static void removeFolderAndContent(String path, String[] keptPaths) {
        if (path == null) {
            return;
        }
        File[] children = new File(path).listFiles();
        boolean keeps = false;
        if (children != null) {
            for (File child : children) {
                // Both sides are compared as absolute paths, so a kept path given relative to the
                // working folder still matches.
                String childPath = child.getAbsolutePath();
                boolean kept = false, holdsKept = false;
                for (String keptPath : keptPaths) {
                    String keptAbsolute = new File(keptPath).getAbsolutePath();
                    kept |= keptAbsolute.equals(childPath);
                    // The separator is appended so that only real ancestors count. For example,
                    // child /a/data does not hold kept /a/data2/x, because "/a/data2/x" does not
                    // start with "/a/data/".
                    holdsKept |= keptAbsolute.startsWith(childPath + File.separator);
                }
                if (kept) {
                    keeps = true;
                } else if (holdsKept) {
                    keeps = true;
                    // The recursion keeps the same kept list, so only the kept entries survive
                    // inside this child. The child itself stays because it holds one of them.
                    removeFolderAndContent(childPath, keptPaths);
                } else if (child.isDirectory()) {
                    removeFolderAndContent(childPath, true);
                } else {
                    child.delete();
                }
            }
        }
        // The folder is deleted only when no child was kept or on the way to a kept path.
        if (!keeps) {
            new File(path).delete();
        }
    }

    /*
     *  Texts
     */

    public static String getFileContent(File file) {
        // A null, missing or folder path gives "", the same as an empty file or a read error, so
        // callers cannot tell these cases apart.
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            // The whole file is read into memory and then decoded as UTF-8.
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log_Dev.general.w(FileUtils.class, "getFileContent", file.getPath() + " : " + e.getMessage());
            return "";
        }
    }

    public static String getFileContent(String path) {
        return getFileContent(new File(path));
    }

    public static boolean putContent(String path, String content) {
        return putContent(new File(path), content, false);
    }

    public static boolean putContent(File file, String content) {
        return putContent(file, content, false);
    }

    public static boolean putContent(String path, String content, boolean append) {
        return putContent(new File(path), content, append);
    }

    /** Writes the file of that name in the folder (created when missing). */
    public static boolean putContent(String fileName, String content, String dirPath) {
        return putContent(fileName, content, dirPath, false);
    }

    public static boolean putContent(String fileName, String content, String dirPath, boolean append) {
        // The file is placed in dirPath; the folder itself is made by the File overload through
        // its parent check.
        return putContent(new File(dirPath, fileName), content, append);
    }

    /**
     * Writes the text (UTF-8) in the file, after its content when append.
     */
    public static boolean putContent(File file, String content, boolean append) {
        File parent = file.getParentFile();
        // Parent folders are made first because FileOutputStream fails when the parent folder is
        // missing.
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file, append)) {
            // Null content writes nothing. When append is false, this leaves the file truncated to
            // empty.
            out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log_Dev.general.w(FileUtils.class, "putContent", file.getPath() + " : " + e.getMessage());
            return false;
        }
    }

    /*
     *  Copies
     */

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop. copy never closes either
        // stream; its callers own them.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Copies the stream into the file at path (parent folders made); null on error.
     */
    public static File moveFileTo(InputStream in, String destPath) {
        if (in == null) {
            return null;
        }
        // createFile with replace empties an existing destination and makes its parent folders
        // before the copy.
        File dest = createFile(destPath, true);
        // in is declared as a resource, so the caller's stream is closed here, after success as
        // well as after a failure.
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            copy(input, out);
            return dest;
        } catch (IOException e) {
            Log_Dev.general.w(FileUtils.class, "moveFileTo", destPath + " : " + e.getMessage());
            return null;
        }
    }

    public static File moveFileTo(File source, String destPath) {
        // a folder as destination receives the file under its own name
        if (new File(destPath).isDirectory()) {
            // For example, destPath /saves (an existing folder) with source /data/db.sqlite
            // becomes /saves/db.sqlite.
            destPath = destPath + File.separator + source.getName();
        }
        try {
            // A missing source makes this FileInputStream throw FileNotFoundException, an
            // IOException, so the result is null. Once opened, the stream is owned and closed by
            // the stream overload.
            return moveFileTo(new FileInputStream(source), destPath);
        } catch (IOException e) {
            Log_Dev.general.w(FileUtils.class, "moveFileTo", source + " : " + e.getMessage());
            return null;
        }
    }

    /** Copies the file at sourcePath to destPath; the source stays. */
    public static File moveFileTo(String sourcePath, String destPath) {
        return moveFileTo(new File(sourcePath), destPath);
    }

    public static void moveFolderAndContent(String sourcePath, String destPath) {
        moveFolderAndContent(sourcePath, destPath, null);
    }

    /**
     * Copies the folder and its content to destPath, leaving out the entries named excluded.
     */
    public static void moveFolderAndContent(String sourcePath, String destPath, String excluded) {
        File source = new File(sourcePath);
        File[] children = source.listFiles();
        // The destination is made before the listing check, so a missing or empty source still
        // yields an empty destination folder.
        createDir(destPath);
        if (children == null) {
            return;
        }
        for (File child : children) {
            // excluded is passed down the recursion, so an entry with that name is skipped at
            // every depth, not only at the top.
            if (excluded != null && child.getName().equals(excluded)) {
                continue;
            }
            String target = destPath + File.separator + child.getName();
            if (child.isDirectory()) {
                moveFolderAndContent(child.getPath(), target, excluded);
            } else {
                moveFileTo(child, target);
            }
        }
    }

    /*
     *  Zip
     */

    /**
     * Zips the folder's content into zipPath; the zip file, null on error.
     */
    public static File zipFolderAndContent(String folderPath, String zipPath) {
        // The zip file is emptied first. Entry names are relative to folderPath, and the folder
        // itself gets no entry.
        File zip = createFile(zipPath, true);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            addToZip(out, new File(folderPath), "");
            return zip;
        } catch (IOException e) {
            Log_Dev.general.w(FileUtils.class, "zipFolderAndContent", folderPath + " : " + e.getMessage());
            return null;
        }
    }

    private static void addToZip(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                // Folder entries end in "/", which is how ZipEntry.isDirectory recognises them, so
                // empty folders survive a round trip. For example, sub/a.txt gives "sub/" and then
                // "sub/a.txt".
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                addToZip(out, child, name + "/");
            } else {
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(child)) {
                    // The bytes go into the entry just opened, and closeEntry ends it before the
                    // next one starts.
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Unzips into the folder; the files written. Entries leading out of the folder are skipped.
     */
    public static List<File> unzipFiles(File zip, String destPath) {
        List<File> files = new ArrayList<>();
        File destDir = createDir(destPath);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // A separator is appended so that a sibling such as /x/out2 does not pass as inside
            // /x/out. For example, an entry named "../out2/f" resolves to /x/out2/f and is
            // skipped.
            String canonicalDir = destDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(canonicalDir)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    // Folder entries are made on disk but are not added to the returned list.
                    out.mkdirs();
                } else {
                    File parent = out.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    try (OutputStream os = new FileOutputStream(out)) {
                        // Reading from a ZipInputStream stops at the end of the current entry, so
                        // only this entry's bytes are written.
                        copy(in, os);
                    }
                    files.add(out);
                }
            }
        } catch (IOException e) {
            Log_Dev.general.w(FileUtils.class, "unzipFiles", zip + " : " + e.getMessage());
            // Any IO error gives null, and files already written before the error stay on disk.
            return null;
        }
        return files;
    }

    public static List<File> unzipFiles(String zipPath, String destPath) {
        return unzipFiles(new File(zipPath), destPath);
    }

    /** Unzips into the folder; the folder, null on error. */
    public static File unzipFile(File zip, String destPath) {
        // The folder is returned even when the zip held no files; null means only that an error
        // occurred.
        return unzipFiles(zip, destPath) == null ? null : new File(destPath);
    }

    /*
     *  Database saves
     */

    /**
     * Copies the saved database over the active one and opens it.
     */
    public static SQLiteDatabase restoreSave(String savePath) {
        // The active path is looked up only when DatabaseMaster holds a database; otherwise
        // nothing is copied and null is returned.
        String dbPath = DatabaseMaster.getInstance().getDatabase() != null ? DatabaseMaster.getInstance().getPath() : null;
        if (dbPath == null) {
            return null;
        }
        return restoreSave(savePath, new File(dbPath));
    }

    /**
     * Copies the saved database into dbFile and opens it.
     */
    public static SQLiteDatabase restoreSave(String savePath, File dbFile) {
        // The save is copied over dbFile, replacing its content. A failed copy, such as a missing
        // save, returns null before any open is attempted.
        if (moveFileTo(savePath, dbFile.getPath()) == null) {
            return null;
        }
        return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }
}

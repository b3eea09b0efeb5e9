/*
 * Extracts a zip archive into an existing directory, and builds a zip archive from a file or
 * directory tree. Extraction reads entries in order from a ZipInputStream and checks each target's
 * canonical path against the destination. It then creates directories for directory entries,
 * streams file entries to disk and returns the first top-level path it wrote. Compression walks
 * the tree with a FileNavigator rooted at the source's parent, names each entry relative to the
 * source, and copies file bytes through a channel wrapped around the ZipOutputStream. Failures are
 * logged through LogU and rethrown, with streams and channels closed in finally blocks.
 */
package br.com.galvidor.commons.io;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.Validate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    private static final String LOG_TAG = "ZipUtils";
    
    // static class
    private ZipUtils() {}
    
    /**
     * The FileInputStream opened here is closed when the other overload closes the ZipInputStream
     * that wraps it, and is also closed here if that overload fails before wrapping it.
     */
    public static File unzip(File ziped, File dest) throws FileNotFoundException, IOException {
        Validate.notNull(ziped, "ziped cannot be null");
        Validate.isTrue(ziped.exists(), "the ziped file", ziped, "must exist");

        FileInputStream in = new FileInputStream(ziped);
        try {
            return unzip(in, dest);
        } finally {
            IoUtils.close(in);
        }
    }

    /**
     * Precondition: dest must already exist as a directory, since nothing here creates it. The
     * result is dest joined with the first segment of the first entry's name: a first entry
     * "docs/a.txt" gives dest/docs, and "a.txt" gives dest/a.txt. An archive with no entries
     * returns null. Closing the ZipInputStream at the end also closes in.
     */
    public static File unzip(InputStream in, File dest) throws FileNotFoundException, IOException {
        Validate.notNull(in, "in cannot be null");
        Validate.notNull(dest, "dest cannot be null");
        Validate.isTrue(dest.isDirectory(), dest, "must be a directory");

        ZipInputStream zipedInput = new ZipInputStream(in);
        File topUnzipped = null;
        try {
            // The exception is held so it can be logged once, with a message that matches its
            // type, before being rethrown outside the read loop.
            FileNotFoundException fnfe = null; 
            IOException ioe = null; 

            try {
                ZipEntry entry = zipedInput.getNextEntry();
                while (entry != null) {
                    // extracted is the absolute target path, and it is checked before anything is
                    // deleted or written. An entry such as "../x.txt" that resolves outside dest
                    // ends extraction with an IOException.
                    File extracted = new File(dest.getAbsolutePath(), entry.getName());
                    checkInsideDest(dest, extracted, entry);
    
                    // Only the first entry sets the returned path; later entries leave it as is.
                    if (topUnzipped == null) {
                        String[] parts = entry.getName().split("/");
                        topUnzipped = new File(dest.getAbsolutePath(), parts[0]);
                    }
    
                    // An existing target is removed first. File.delete reports failure by
                    // returning false, for example on a non-empty directory, rather than by
                    // throwing.
                    if (extracted.exists()) {
                        LogU.v(LOG_TAG, "... ", extracted.getName(), "already exists; deleting file" );
                        extracted.delete();
                    }
    
                    // ZipEntry.isDirectory is true when the entry name ends with "/", which is how
                    // zip below names directory entries.
                    if (entry.isDirectory()) {
                        extracted.mkdirs();
                    } else {
                        // f is built from dest's own path rather than the absolute one, so it is
                        // checked against dest again before its parent directories are created.
                        File f = toBeUnziped(dest, entry);
                        checkInsideDest(dest, f, entry);
                        createParentDirIfItDoesntExistYet(dest, f);
                        OutputStream out = null;
                        try {
                            out = new BufferedOutputStream(new FileOutputStream(f));
                            // ZipInputStream returns only the current entry's bytes and signals
                            // end of stream at the entry's end, so this copies exactly one file.
                            CopyUtils.copy(zipedInput, out);
                            out.flush();
                        } finally {
                            IoUtils.close(out);
                        }
                    }
                    // closeEntry skips any unread bytes of this entry so that getNextEntry starts
                    // at the next entry header.
                    zipedInput.closeEntry();
                    entry = zipedInput.getNextEntry();
                }
            } catch (FileNotFoundException ex) {
                fnfe = ex;
            } catch (IOException ex) {
                ioe = ex;
            } 
            
            if (fnfe != null) {
                LogU.e(LOG_TAG, fnfe, "Error ocurred while opening file for extraction"); 
                throw fnfe;
            }
            if (ioe != null) {
                LogU.e(LOG_TAG,  ioe, "Error ocurred while extracting file");
                throw ioe;
            }
            
        } finally {
            // Closing the ZipInputStream also closes the stream it wraps.
            IoUtils.close(zipedInput);
        }
        return topUnzipped;
    }

    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links. Appending the
     * separator stops a sibling from passing as inside: with base /data/out, the path
     * /data/outside/x does not start with "/data/out/" and is rejected. A path equal to dest
     * itself is allowed.
     */
    private static void checkInsideDest(File dest, File f, ZipEntry entry) throws IOException {
        String base = dest.getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Zip entry " + entry.getName() + " is outside of the target dir " + base);
        }
    }

    /**
     * f always lies under dest here, so getParentFile is non-null. Directory creation is delegated
     * only when that parent is missing.
     */
    private static void createParentDirIfItDoesntExistYet(File dest,
            File f) {
        File parent = f.getParentFile();
        if (!parent.exists()) {
            FileUtils.mkdirs(dest.getParentFile(), PathUtils.pathFrom(parent, dest));
        }
    }

    /**
     * Writes the archive to dest, and FileOutputStream replaces any file already there. Entry
     * names are built from the path PathUtils computes between each visited item and toBeZiped,
     * joined with "/".
     */
    public static void zip(File toBeZiped, File dest) throws IOException {
        Validate.notNull(toBeZiped, "in cannot be null");
        Validate.isTrue(toBeZiped.exists(), "the file toBeZiped must exist");
        Validate.notNull(dest, "dest cannot be null");

        LogU.v(LOG_TAG, "Ziping content in", dest);
        WritableByteChannel outChannel = null;
        try {
            File baseDir = toBeZiped;
            IOException ioe = null;
            
            FileNavigator nav;
            ZipOutputStream zipOut;
            try {
                // The navigator starts at the source's parent and is iterated with
                // moveNext/getCurrent below. Errors while opening are logged and rethrown here,
                // before the output channel exists.
                nav = new FileNavigator(toBeZiped.getParentFile());
                zipOut = new ZipOutputStream(new BufferedOutputStream(
                        new FileOutputStream(dest), 8192));
            } catch (IOException e) {
                LogU.e(LOG_TAG, e, "Error ocurred while zipping", toBeZiped);
                throw e;
            }
            try {
                
                // Bytes written to this channel go into whichever entry putNextEntry last opened.
                // Closing the channel also closes zipOut, which writes the archive's central
                // directory.
                outChannel = Channels.newChannel(zipOut);

                FileChannel inChannel = null;
                while (nav.moveNext()) {
                    try {
                        File current = nav.getCurrent();
                        final String parentPath = PathUtils.immediateParentPathTill(current, baseDir);
                        if (current.isDirectory()) {
                            final File dir = toBeZiped(current, parentPath);
                            LogU.v(LOG_TAG, "... compressing dir", dir);
                            // The trailing "/" marks a directory entry; unzip relies on it through
                            // ZipEntry.isDirectory.
                            final ZipEntry entry = new ZipEntry(dir.getPath() + "/");
                            zipOut.putNextEntry(entry);
                        } else {
                            final File f = toBeZiped(current, parentPath);
                            LogU.v(LOG_TAG, "... compressing file", f);
                            final ZipEntry entry = new ZipEntry(f.getPath());
                            // putNextEntry closes any entry still open and must come before the
                            // copy, so the file's bytes are stored under this name.
                            zipOut.putNextEntry(entry);
                            inChannel = new FileInputStream(current).getChannel();
                            CopyUtils.transferTo(inChannel, outChannel);
                        }
                    } finally {
                        IoUtils.close(inChannel);
                    }
                }
                
                LogU.v(LOG_TAG, toBeZiped, "successfully zipped");
                
            } catch (IOException e) {
                ioe = e;
            } finally {
                // The caught exception is logged once and rethrown from here; the outer finally
                // still closes the output channel.
                if (ioe != null) {
                    LogU.e(LOG_TAG, ioe, "Error ocurred while zipping", toBeZiped);
                    throw ioe;
                }
            }
        } finally {
            IoUtils.close(outChannel);
        }
    }
    
    /**
     * Joins dest's path and the entry name with "/": dest "out" and entry "docs/a.txt" give
     * "out/docs/a.txt".
     */
    private static File toBeUnziped(File dest, ZipEntry entry) {
        String filePath = new StringBuilder(dest.getPath()).append("/").append(entry.getName()).toString();
        return new File(filePath);
    }
    
    /**
     * Builds the entry name from current's name alone when parentPath is empty, otherwise from
     * parentPath + "/" + name. For example, "docs" and a.txt give "docs/a.txt".
     */
    private static File toBeZiped(File current, String parentPath) {
        String filePath = null;
        if (StringUtils.isEmpty(parentPath)) {
            filePath = current.getName();
        } else {
            filePath = new StringBuilder(parentPath).append("/").append(current.getName()).toString();
        }
        return new File(filePath);
    }
}

/*
 * Static helpers for common file system chores: temp files filled from a stream, directory
 * creation, recursive deletion with a count of removed entries, emptiness checks, renaming, and
 * recursive counts of files and directories. Results of File operations such as mkdirs, delete and
 * renameTo come back as counts or booleans, or are dropped, rather than raised as exceptions.
 */
package br.com.galvidor.commons.io;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Validate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils
{
   private FileUtils()
   {
   }

   public static File createTempFile() throws IOException
   {
      return File.createTempFile("andr", "oid");
   }

   /**
    * The stream is copied into a new temp file through a buffered stream. out is closed in finally
    * so buffered bytes reach the file, and in is left open for the caller. On failure the
    * exception is rethrown and the partly written file stays on disk.
    */
   public static File createTempFile(InputStream in) throws FileNotFoundException, IOException
   {
      Validate.notNull(in, "in cannot be null");

      OutputStream out = null;
      File tempFile = null;
      try
      {
         tempFile = File.createTempFile("andr", "oid");
         out = new BufferedOutputStream(new FileOutputStream(tempFile));
         CopyUtils.copy(in, out);
      }
      catch (IOException e)
      {
         LogU.e(LOG_TAG, e, "Error ocurred while creating temp file");
         throw e;
      }
      finally
      {
         IoUtils.close(out);
      }

      return tempFile;
   }

   public static File mkdirs(File baseDir, String otherNewDirs)
   {
      Validate.notNull(baseDir, "baseDir cannot be null");
      Validate.isFalse(baseDir.isFile(), baseDir, "must be a directory");
      Validate.notEmpty(otherNewDirs, "otherNewDirs cannot be empty");

      File newDirs = new File(baseDir, otherNewDirs);
      // The mkdirs result is not checked, so the returned File may not exist.
      newDirs.mkdirs();
      return newDirs;
   }

   public static File mkdirs(String newDir)
   {
      Validate.notEmpty(newDir, "newDir cannot be empty");

      File newDirs = new File(newDir);
      newDirs.mkdirs();
      return newDirs;
   }

   /**
    * Returns how many entries were removed: a file adds 1, and a directory adds its contents plus
    * 1 when it goes itself. null or a missing path gives 0.
    */
   public static int delete(File fileOrDir)
   {
      int deleted = 0;

      if (fileOrDir != null && fileOrDir.exists())
      {
         if (fileOrDir.isFile())
         {
            fileOrDir.delete();
            deleted = 1;
         }
         else if (fileOrDir.isDirectory())
         {
            deleted += deleteAllExceptRoot(fileOrDir);
            if (fileOrDir.delete())
               deleted++;
         }
      }

      return deleted;
   }

   /**
    * Subdirectories are emptied and removed by delete, so the following f.delete() on them returns
    * false and adds nothing; files are removed by f.delete() alone. For example, a directory
    * holding one file and one subdirectory with two files returns 1 + (2 + 1) = 4.
    */
   public static int deleteAllExceptRoot(File dir)
   {
      Validate.notNull(dir, "dir cannot be null");
      Validate.isTrue(dir.isDirectory(), "dir must be a directory");

      int deleted = 0;
      File[] dirs = dir.listFiles();
      if (dirs == null)
         return deleted;
      for (File f : dirs)
      {
         if (f.isDirectory())
            deleted += delete(f);

         if (f.delete())
            deleted++;
      }

      return deleted;
   }

   public static boolean isEmpty(File dir)
   {
      Validate.notNull(dir, "dir cannot be null");
      Validate.isTrue(dir.exists(), dir, "must exists");

      // A null listing, as for a file or an unlistable directory, counts as empty.
      return dir.list() == null || dir.list().length == 0;
   }

   public static boolean isNotEmpty(File dir)
   {
      Validate.notNull(dir, "dir cannot be null");
      Validate.isTrue(dir.exists(), dir, "must exists");

      return !isEmpty(dir);
   }

   public static boolean rename(File from, File to)
   {
      Validate.notNull(from, "from cannot be null");
      Validate.notNull(to, "to cannot be null");

      return from.renameTo(to);
   }

   /**
    * The argument itself counts when it is a directory, so an empty directory gives 1 and a file
    * gives 0.
    */
   public static int countDirs(File dirOrFile)
   {
      Validate.notNull(dirOrFile, "dirOrFile cannot be null");

      int total = 0;

      if (dirOrFile.isFile())
         return total;

      if (dirOrFile.isDirectory())
         total++;

      File files[] = dirOrFile.listFiles();
      if (files == null)
         return total;

      for (File f : files)
         if (f.isDirectory())
            total += countDirs(f);

      return total;
   }

   /**
    * A file argument gives 1, and directories themselves are never counted.
    */
   public static int countFiles(File dirOrFile)
   {
      Validate.notNull(dirOrFile, "dirOrFile cannot be null");

      int total = 0;

      if (dirOrFile.isFile())
         total++;

      if (dirOrFile.isDirectory())
      {
         File files[] = dirOrFile.listFiles();
         if (files == null)
            return total;

         for (File f : files)
         {
            if (f.isDirectory())
               total += countFiles(f);
            if (f.isFile())
               total++;
         }
      }

      return total;
   }

   private static final String LOG_TAG = FileUtils.class.getSimpleName();
}

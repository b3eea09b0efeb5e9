/*
 * Walks a directory tree as one flat, ordered list of files so a caller can step forward and back
 * or jump to a given path. The constructor indexes the tree once, depth first, sorting each
 * directory's entries with the comparator (a PathFileComparator by default). Accepted entries are
 * appended to files and numbered in Index, which maps paths relative to the base directory to
 * positions so moveTo can locate a file or the first entry indexed within a directory. Stepping is
 * delegated to a ListNavigator over files, and the listing is not rebuilt after construction.
 */
package br.com.galvidor.commons.io;

import br.com.galvidor.commons.collection.ListNavigator;
import br.com.galvidor.commons.io.comparator.PathFileComparator;
import br.com.galvidor.commons.util.Navigator;
import br.com.galvidor.commons.util.Validate;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FileNavigator implements Navigator<File>
{
   public FileNavigator(File baseDir)
   {
      this(baseDir, null, null);
   }

   public FileNavigator(File baseDir, Comparator<File> customComparator)
   {
      this(baseDir, customComparator, null);
   }

   public FileNavigator(File baseDir, FileFilter filter)
   {
      this(baseDir, null, filter);
   }

   public FileNavigator(File baseDir, Comparator<File> comparator, FileFilter filter)
   {
      Validate.notNull(baseDir, "baseDir cannot be null");
      Validate.isTrue(baseDir.exists(), "baseDir doesn't exist");
      Validate.isTrue(baseDir.isDirectory(), "baseDir must be a directory");

      this.baseDir = baseDir;
      this.filter = filter;

      if (comparator != null)
         this.fileComparator = comparator;
      else
         this.fileComparator = new PathFileComparator();

      fileIndex = new Index(baseDir);
      // Numbering starts at -1 so the first added entry gets 0, matching its position in files.
      // Index must already exist because indexFiles feeds it.
      indexFiles(baseDir, RESETED_INDEX);
      nav = new ListNavigator<File>(files);
   }

   @Override
   public File getNext()
   {
      return nav.getNext();
   }

   @Override
   public File getCurrent()
   {
      return nav.getCurrent();
   }

   @Override
   public File getPrevious()
   {
      return nav.getPrevious();
   }

   @Override
   public boolean hasNext()
   {
      return nav.hasNext();
   }

   @Override
   public boolean moveNext()
   {
      return nav.moveNext();
   }

   @Override
   public boolean hasPrevious()
   {
      return nav.hasPrevious();
   }

   @Override
   public boolean movePrevious()
   {
      return nav.movePrevious();
   }

   @Override
   public void moveTo(File fileOrDir)
   {
      Validate.notNull(fileOrDir, "fileOrDir cannot be null");
      Validate.isTrue(fileOrDir.exists(), "fileOrDir (" + fileOrDir.getAbsolutePath()
         + ") must be exist to be tracked");

      // A path that is neither a file nor a directory keeps RESETED_INDEX.
      int toIndex = RESETED_INDEX;

      if (fileOrDir.isDirectory())
         toIndex = fileIndex.trackDir(fileOrDir);

      if (fileOrDir.isFile())
         toIndex = fileIndex.trackFile(fileOrDir);

      // A directory with nothing indexed under it puts the cursor back before the first entry.
      nav.moveTo(toIndex == RESETED_INDEX ? null : files.get(toIndex));
   }

   /**
    * Returns the last number handed out so the caller continues from it. For example, if the
    * comparator puts a before b.txt and base holds a/x.txt and b.txt with no filter, a gets 0,
    * x.txt 1 and b.txt 2.
    */
   private int indexFiles(File dir, int initialIndex)
   {
      int newIndex = initialIndex;

      File[] fileList = dir.listFiles();
      // listFiles yields null when the directory cannot be listed, which leaves the numbering
      // unchanged.
      if (fileList == null)
         return newIndex;
      Arrays.sort(fileList, fileComparator);

      for (File f : fileList)
      {
         // An entry that vanished after listing stops the whole indexing with an exception.
         if (!f.exists())
            throw new IllegalStateException("Attempt to navigate to a inexistent file or dir");

         if (filter == null || filter.accept(f))
         {
            files.add(f);
            fileIndex.add(new FileInfo(f, ++newIndex));
         }

         // Recursion also happens for directories the filter rejected, so their accepted contents
         // are still listed.
         if (f.isDirectory())
            newIndex = indexFiles(f, newIndex);
      }

      return newIndex;
   }

   class FileInfo
   {
      final File file;
      final int index;

      FileInfo(File file, int index)
      {
         this.file = file;
         this.index = index;
      }
   }

   /**
    * Keeps two path-to-number maps: subdirsIndex starts with every directory from subdirsPath set
    * to -1, and each key keeps the number of the first entry that claims it. filesIndex holds
    * every accepted file's own number.
    */
   class Index
   {
      private final Map<String, Integer> subdirsIndex = new LinkedHashMap<String, Integer>();
      private final Map<String, Integer> filesIndex = new LinkedHashMap<String, Integer>();
      private static final int RESETED_INDEX = -1;

      Index(File dir)
      {
         for (String subdir : PathUtils.subdirsPath(dir))
            subdirsIndex.put(subdir, RESETED_INDEX);
      }

      void add(FileInfo info)
      {
         if (info.file.isFile())
         {
            String filePath = PathUtils.pathFrom(info.file, baseDir);
            filesIndex.put(filePath, info.index);

            // Each ancestor up to the base takes this file's number only if it has none yet.
            for (String subdir : PathUtils.parentsPathTill(info.file, baseDir))
               if (subdirsIndex.get(subdir) == RESETED_INDEX)
                  subdirsIndex.put(subdir, info.index);
         }

         if (info.file.isDirectory())
         {
            String dir = PathUtils.pathFrom(info.file, baseDir);
            if (subdirsIndex.get(dir) == RESETED_INDEX)
               subdirsIndex.put(dir, info.index);
         }
      }

      int trackDir(File dir)
      {
         String dirPath = PathUtils.pathFrom(dir, baseDir);

         if (subdirsIndex.containsKey(dirPath))
            return subdirsIndex.get(dirPath);

         // parentsName gives bare directory names from the root down, so reversing them makes the
         // search start with the closest parent. A found directory with nothing indexed under it
         // still returns -1.
         List<String> subdirs = PathUtils.parentsName(dir);
         Collections.reverse(subdirs);

         // nearest tracked ancestor wins
         for (String sub : subdirs)
         {
            if (subdirsIndex.containsKey(sub))
               return subdirsIndex.get(sub);
         }

         throw new IllegalStateException("It was not possible to track dir: " + dir);
      }

      /**
       * Only files recorded by add can be found; a file the filter rejected or one created after
       * construction raises IllegalStateException.
       */
      public int trackFile(File file)
      {
         int index = RESETED_INDEX;
         String pathToFile = PathUtils.pathFrom(file, baseDir);

         if (filesIndex.containsKey(pathToFile))
            index = filesIndex.get(pathToFile);
         else
            throw new IllegalStateException("It was not possible to track dir: " + file);

         return index;
      }

   }

   private static final int RESETED_INDEX = -1;
   private final File baseDir;
   /**
    * Holds entries in indexing order; each position equals the number recorded for that entry in
    * Index.
    */
   private final List<File> files = new ArrayList<File>();
   private final ListNavigator<File> nav;
   private final Comparator<File> fileComparator;
   private final Index fileIndex;
   private final FileFilter filter;
}

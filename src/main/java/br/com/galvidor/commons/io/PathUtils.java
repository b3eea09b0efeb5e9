/*
 * String helpers that describe where a file sits: absolute ancestor paths, ancestor names, paths
 * cut to start at a named base directory, a depth level, and name and extension splitting. Most
 * build their results from getAbsolutePath and File.separator. FileNavigator relies on
 * subdirsPath, pathFrom, parentsPathTill and parentsName to key its index.
 */
package br.com.galvidor.commons.io;

import br.com.galvidor.commons.collection.CollectionUtils;
import br.com.galvidor.commons.io.comparator.PathFileComparator;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.Validate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PathUtils
{
   private PathUtils()
   {
   }

   /**
    * Lists the directory and every directory below it as separator-joined names starting with its
    * own name, depth first, with siblings in PathFileComparator order. For example, base
    * containing a/b gives /base, /base/a and /base/a/b when the separator is /.
    */
   public static List<String> subdirsPath(File dir)
   {
      Validate.notNull(dir, dir, "cannot be null");
      Validate.isTrue(dir.isDirectory(), dir, "is a file");

      List<String> subdirs = new ArrayList<String>();
      buildSubdirList(new StringBuilder(), subdirs, dir);
      return subdirs;
   }

   /**
    * Splits the absolute path of a directory, or of a file's containing directory, into names from
    * the root down; for example, /home/u/f.txt gives [home, u].
    */
   public static List<String> parentsName(File fileOrDir)
   {
      Validate.notNull(fileOrDir, fileOrDir, "cannot be null");
      Validate.isTrue(fileOrDir.exists(), fileOrDir, "doesn't exist");

      String pathToDirOrFile = fileOrDir.getAbsolutePath();
      if (fileOrDir.isFile())
         pathToDirOrFile = pathToDirOrFile.substring(0, pathToDirOrFile.lastIndexOf(File.separator));

      List<String> dirs = new ArrayList<String>();

      String[] arrayOfDirs = pathToDirOrFile.split(File.separator);
      // A leading separator leaves an empty first piece, which this check drops.
      for (String dir : arrayOfDirs)
         if (StringUtils.isNotEmpty(dir))
            dirs.add(dir);

      return dirs;
   }

   public static List<String> parentsPath(File fileOrDir)
   {
      Validate.notNull(fileOrDir, fileOrDir, "cannot be null");
      Validate.isTrue(fileOrDir.exists(), fileOrDir, "doesn't exist");

      // parentsList collects ancestors nearest first. Sorting puts the root first, because each
      // ancestor path is a prefix of the nearer ones.
      List<String> parents = parentsList(new ArrayList<String>(), fileOrDir);
      Collections.sort(parents);
      return parents;
   }

   public static List<String> parentsPathTill(File fileOrDir, File till)
   {
      Validate.notNull(fileOrDir, fileOrDir, "cannot be null");
      Validate.isTrue(fileOrDir.exists(), fileOrDir, "doesn't exist");

      List<String> parents = parentsListTill(new ArrayList<String>(), fileOrDir, till);
      Collections.sort(parents);
      return parents;
   }

   public static String immediateParentPathTill(File fileOrDir, File till)
   {
      Validate.notNull(fileOrDir, fileOrDir, "cannot be null");
      Validate.isTrue(fileOrDir.exists(), fileOrDir, "doesn't exist");

      List<String> parents = parentsPathTill(fileOrDir, till);
      // After the sort the last element is taken as the closest parent; an empty list gives an
      // empty string.
      return CollectionUtils.isEmpty(parents) ? "" : CollectionUtils.lastElementOf(parents);
   }

   public static String pathFrom(File fileOrDir, File from)
   {
      Validate.notNull(fileOrDir, "fileOrDir");
      // The base is matched only by a separator followed by its name, not by its full path.
      return StringUtils.remainFrom(fileOrDir.getAbsolutePath(), File.separator + from.getName());
   }

   public static String nameWithoutExtension(File file)
   {
      Validate.notNull(file, file, "cannot be null");
      String fileName = file.getName();

      // Cuts at the last dot: archive.tar.gz gives archive.tar, a name without a dot is returned
      // whole, and .profile gives an empty string.
      int dotIndex = fileName.lastIndexOf('.');
      if (dotIndex == -1)
         dotIndex = fileName.length();

      return fileName.substring(0, dotIndex);

   }

   /**
    * A directory's level is its count of path names and a file's is one more; for example,
    * directory /a/b is 2 and file /a/b/c.txt is 3.
    */
   public static int level(File fileOrDir)
   {
      Validate.notNull(fileOrDir, fileOrDir, "cannot be null");
      Validate.isTrue(fileOrDir.exists(), fileOrDir, "doesn't exist");

      int level;

      if (fileOrDir.isDirectory())
         level = parentsName(fileOrDir).size();
      else
         level = parentsName(fileOrDir).size() + 1;

      return level;
   }

   /**
    * Files are skipped, and each recursion gets a copy of the builder so sibling names never mix.
    */
   private static StringBuilder buildSubdirList(StringBuilder builder, List<String> subdirs, File f)
   {
      String separator = File.separator;

      if (f.isFile())
         return builder;

      if (!f.isDirectory())
         throw new IllegalArgumentException("f must exist to build its subdirs path");

      builder.append(separator).append(f.getName());
      subdirs.add(builder.toString());

      File[] subs = f.listFiles();
      if (subs == null)
         return builder;
      Arrays.sort(subs, PATH_FILE_COMPARATOR);
      for (File sub : subs)
         buildSubdirList(new StringBuilder(builder), subdirs, sub);

      return builder;
   }

   private static List<String> parentsList(List<String> parents, File f)
   {
      File parent = f.getParentFile();
      if (parent != null)
      {
         parents.add(parent.getAbsolutePath());
         parentsList(parents, parent);
      }

      return parents;
   }

   /**
    * Climbs while the parent path contains till's name, adding each parent cut by remainFrom at
    * the separator plus that name; the climb stops at the first parent lacking it.
    */
   private static List<String> parentsListTill(List<String> parents, File f, File till)
   {
      File parent = f.getParentFile();
      if (parent != null)
      {
         String parentPath = parent.getAbsolutePath();
         if (parentPath.contains(till.getName()))
         {
            String parentPathTill = StringUtils.remainFrom(parentPath, File.separator + till.getName());
            parents.add(parentPathTill);
            parentsListTill(parents, parent, till);
         }
      }

      return parents;
   }

   /**
    * Takes the text after the last dot; for example, archive.tar.gz gives gz.
    */
   public static String extension(File file)
   {
      String name = file.getName();
      int dotIndex = name.lastIndexOf('.');
      // With no dot in the name, an empty string is returned.
      return dotIndex == -1 ? "" : name.substring(dotIndex + 1);
   }

   /**
    * One shared comparator orders siblings in every subdirsPath walk.
    */
   private static final PathFileComparator PATH_FILE_COMPARATOR = new PathFileComparator();
}

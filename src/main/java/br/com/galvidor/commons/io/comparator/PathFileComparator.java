/*
 * Orders existing files by PathUtils.level, lower levels first; at equal level, plain files come
 * before directories and other ties compare names ignoring case.
 */
package br.com.galvidor.commons.io.comparator;

import br.com.galvidor.commons.io.PathUtils;
import br.com.galvidor.commons.util.Validate;

import java.io.File;
import java.util.Comparator;

public class PathFileComparator implements Comparator<File> {

    @Override
    public int compare(File one, File another) {
        // Both arguments must exist, so sorting a list that holds a missing file fails on this
        // Validate check.
        Validate.isTrue(one.exists() && another.exists(),
                "Illegal attempt to compare inexistent files", one, "and", another);
        Integer onePathLevel = PathUtils.level(one);
        Integer anotherPathLevel = PathUtils.level(another);

        int comparison = onePathLevel.compareTo(anotherPathLevel);
        if (comparison == 0) {
            if (one.isFile() && another.isDirectory()) {
                // if on the same path level, files must come first
                comparison = -1;
            } else if (one.isDirectory() && another.isFile()) {
                comparison = 1;
            } else {
                comparison = compareNames(one, another);
            }
        }
        return comparison;
    }

    /**
     * Overridable tie-break for same-level entries of the same kind; "B.txt" sorts before "c.txt"
     * because case is ignored.
     */
    protected int compareNames(File one, File another) {
        return one.getName().compareToIgnoreCase(another.getName());
    }
}

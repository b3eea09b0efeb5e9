/*
 * Accepts only existing regular files; directories and missing paths are rejected.
 */
package br.com.galvidor.commons.io.filter;

import java.io.File;
import java.io.FileFilter;

public final class ExcludingDirectoriesFilter implements FileFilter {
    @Override
    public boolean accept(File f) {
        return f.isFile();
    }
}

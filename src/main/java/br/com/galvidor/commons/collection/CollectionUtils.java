package br.com.galvidor.commons.collection;

import br.com.galvidor.commons.util.Validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static utility methods for {@link Collection} handling.
 */
public final class CollectionUtils {

    private CollectionUtils() {
        // an utility class shouldn't be instantiated
    }

    /**
     * Check if a {@link Collection} is empty.
     * 
     * @param c
     *            the collection
     * @return true if the collection is empty or null
     */
    public static boolean isEmpty(Collection<?> c) {
        // Null counts as empty, so isNotEmpty(null) is false.
        return (c == null || c.isEmpty());
    }
    
    /**
     * Check if a {@link Collection} isn't empty.
     * 
     * @param c
     *            the collection
     * @return true if the collection isn't empty
     */
    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    /**
     * @param list
     *            a non-null list
     * @return the first element, or null if the list is empty
     */
    public static <T> T firstElementOf(List<T> list) {
        Validate.notNull(list, "list cannot be null");
        // A null list is rejected here even though isEmpty would accept it.
        return isEmpty(list) ? null : list.get(0);
    }

    /**
     * @param list
     *            a non-null list
     * @return the last element, or null if the list is empty
     */
    public static <T> T lastElementOf(List<T> list) {
        Validate.notNull(list, "list cannot be null");
        return isEmpty(list) ? null : list.get(list.size() - 1);
    }

    /**
     * @param list
     *            a non-null list
     * @return -1 if the list is empty or the last element's index if the list
     *         isn't empty
     */
    public static <T> int indexOfLastElement(List<T> list) {
        Validate.notNull(list, "list cannot be null");
        // A list of size 3 gives 2. An empty list gives -1, the same value ListNavigator uses for
        // its reset cursor.
        return isEmpty(list) ? -1 : list.size() - 1;
    }

    /**
     * Returns a new list holding the accepted elements in their original order. The input list is
     * only read.
     */
    public static <T> List<T> filter(List<T> list, Filter<T> filter) {
        Validate.notNull(list, "list cannot be null");
        Validate.notNull(filter, "filter cannot be null");
        
        List<T> result = new ArrayList<T>();
        for (T t : list) {
            if (filter.accept(t)) {
                result.add(t);
            }
        }
        return result;
    }
}

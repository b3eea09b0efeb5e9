package br.com.galvidor.commons.collection;

import br.com.galvidor.commons.util.Navigator;
import br.com.galvidor.commons.util.Pagination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link Navigator} for {@link List}s.
 * <p>
 * Implements a cursor like navigation. Use the {@link #hasNext()} and
 * {@link #moveNext()} to implement the basic navigation. The {@link #current}
 * variable starts out of bounds (-1), before the first element.
 * </p>
 */
public class ListNavigator<T> implements Navigator<T>, Pagination<T> {

    private static final int RESETED_INDEX = -1;

    private int current = RESETED_INDEX; //index of the current element
    private final int maximumCursorPosition;
    private final List<T> list;

    /**
     * The list is wrapped, not copied. The last index is fixed here, so later size changes in the
     * backing list are not seen by the bounds checks.
     */
    public ListNavigator(List<T> list) {
        this.list = Collections.unmodifiableList(list);
        this.maximumCursorPosition = CollectionUtils.indexOfLastElement(list);
    }

    @Override
    public T getNext() {
        int nextCurrent = current + 1;
        validate(nextCurrent);
        return list.get(nextCurrent);
    }

    @Override
    public T getCurrent() {
        validate(current);
        return list.get(current);
    }
    
    @Override
    public T getPrevious() {
        int previousCurrent = current - 1;
        validate(previousCurrent);
        return list.get(previousCurrent);
    }

    @Override
    public boolean hasNext() {
        // True while at least one element lies after current. With an empty list the maximum is
        // -1, so this is false from the start.
        return (current <= maximumCursorPosition -1);
    }

    @Override
    public boolean moveNext() {
        if (current < maximumCursorPosition) {
            ++current; //Register the new current
            return true; //Inform about the sucess
        } else {
            return false; //Inform about the failure
        }
    }
    
    @Override
    public boolean hasPrevious() {
        // False at index 0, yet movePrevious from 0 still succeeds and moves back to -1.
        return (current - 1 > RESETED_INDEX);
    }
    
    @Override
    public boolean movePrevious() {
        if (current > RESETED_INDEX) {
            --current; //Register the new current
            return true; //Inform about the sucess
        } else {
            return false; //Inform about the failure
        }
    }
    
    @Override
    public void moveTo(T t) {
        // indexOf gives -1 for an element that is absent, which puts the cursor back before the
        // first element.
        current = list.indexOf(t);
    }
    
    @Override
    public List<T> moveAndGetNext(int jump) {
        if (!hasNext()) {
            throw new IllegalStateException("can not jump since there's no elements ahead");
        }
        
        // With current 1 and jump 3, indexes 2, 3 and 4 are visited. The walk stops early at the
        // last element, so the result can be shorter than jump. A negative jump fails because
        // ArrayList rejects a negative capacity.
        final int targetIndex = current + jump;
        List<T> result = new ArrayList<T>(jump);
        while (current < targetIndex && moveNext()) {
            result.add(getCurrent());
        }
        return result;
    }

    private void validate(int current) {
        // Only 0 to maximumCursorPosition is valid, so getCurrent before the first moveNext
        // throws.
        if ((current <= RESETED_INDEX) || (current > maximumCursorPosition)) {
            throw new ArrayIndexOutOfBoundsException(current);
        }
    }
}

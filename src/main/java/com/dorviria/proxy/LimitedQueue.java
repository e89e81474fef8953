package com.dorviria.proxy;

import java.util.LinkedList;

/**
 * A list that holds at most the capacity given to its constructor: an add past it drops the oldest.
 */
public class LimitedQueue<E> extends LinkedList<E> {

    private final int mLimit;

    public LimitedQueue(int limit) {
        mLimit = limit;
    }

    @Override
    public boolean add(E e) {
        super.add(e);
        // A limit of 0 leaves the list empty after every add. The result is always true.
        while (size() > mLimit) {
            removeFirst();
        }
        return true;
    }
}

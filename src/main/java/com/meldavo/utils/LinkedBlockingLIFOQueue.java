package com.meldavo.utils;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Blocking queue that hands out the newest element first, so a thread pool serves the most
 * recent request (e.g. the image of the row just scrolled into view) before older ones.
 */
public class LinkedBlockingLIFOQueue<E> extends LinkedBlockingDeque<E> {

    @Override
    public boolean offer(E e) {
        return super.offerFirst(e);
    }

    @Override
    public boolean add(E e) {
        super.addFirst(e);
        return true;
    }

    @Override
    public void put(E e) throws InterruptedException {
        super.putFirst(e);
    }
}

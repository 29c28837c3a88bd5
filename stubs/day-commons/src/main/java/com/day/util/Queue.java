/* Stand-in for the com.day.util library of Day Software, which no registry serves:
   what the CQSE servlet engine (003_day) calls. */
package com.day.util;

import java.util.LinkedList;

/**
 * A first-in first-out queue between threads: dequeue waits until an element is there.
 */
public class Queue {

    private final LinkedList elements = new LinkedList();

    public synchronized void enqueue(Object o) {
        elements.addLast(o);
        notifyAll();
    }

    public synchronized Object dequeue() throws InterruptedException {
        while (elements.isEmpty()) {
            wait();
        }
        return elements.removeFirst();
    }
}

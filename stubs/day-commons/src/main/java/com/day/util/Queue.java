/* Stand-in for the com.day.util library of Day Software, which no registry serves:
   what the CQSE servlet engine (003_day) calls. */
package com.day.util;

import java.util.LinkedList;

/**
 * A first-in first-out queue between threads: dequeue waits until an element is there,
 * or fails with an InterruptedException once the queue is closed and empty.
 */
public class Queue {

    private final LinkedList elements = new LinkedList();

    private boolean closed;

    public synchronized void enqueue(Object o) {
        elements.addLast(o);
        notifyAll();
    }

    public synchronized Object dequeue() throws InterruptedException {
        while (elements.isEmpty()) {
            if (closed) {
                throw new InterruptedException("queue closed");
            }
            wait();
        }
        return elements.removeFirst();
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}

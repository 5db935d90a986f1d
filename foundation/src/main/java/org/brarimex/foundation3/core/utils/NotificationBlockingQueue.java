package org.brarimex.foundation3.core.utils;

import java.util.LinkedList;

/**
 * A queue between one producer and one consumer thread. The producer adds elements and calls
 * producerDone at the end; the consumer takes them with get, which blocks until an element is
 * there and returns null once the producer is done and the queue is empty. The consumer calls
 * consumerDone when it stops taking elements.
 */
public class NotificationBlockingQueue<T> {
    private final LinkedList<T> elements = new LinkedList<>();
    private boolean producerDone;
    private boolean consumerDone;

    public synchronized void add(T element) {
        elements.add(element);
        // Wakes a consumer blocked in get.
        notifyAll();
    }

    public synchronized void producerDone() {
        producerDone = true;
        notifyAll();
    }

    /**
     * @return the next element, or null at the end of the stream
     */
    public synchronized T get() {
        // The loop re-checks after every wake-up, including spurious ones.
        while (elements.isEmpty() && !producerDone && !consumerDone) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // The interrupt flag is restored, and the interrupt is reported as the end of the
                // stream.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // Elements still queued after producerDone or consumerDone are handed out before null.
        return elements.isEmpty() ? null : elements.removeFirst();
    }

    public synchronized void consumerDone() {
        // Wakes a get that is waiting, so it returns.
        consumerDone = true;
        notifyAll();
    }
}

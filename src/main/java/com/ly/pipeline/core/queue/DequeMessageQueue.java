/*
 * Unbounded queue backed by a ConcurrentLinkedDeque; poll removes each item atomically, so every
 * item goes to exactly one reader.
 */
package com.ly.pipeline.core.queue;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * description 默认的输入队列,基于并发双端队列,支持多线程同时读写
 */
public class DequeMessageQueue<T> implements MessageQueue<T> {
    private final Deque<T> deque = new ConcurrentLinkedDeque<>();

    @Override
    public void write(T message) {
        // The deque rejects null, so writing a null message throws NullPointerException.
        deque.offer(message);
    }

    @Override
    public void write(List<T> messages) {
        deque.addAll(messages);
    }

    @Override
    public List<T> read(int limit) {
        List<T> data = new ArrayList<>();
        T message;
        // A limit of 0 returns an empty list; items written while the loop drains may be included.
        while ((limit < 0 || data.size() < limit) && (message = deque.poll()) != null) {
            data.add(message);
        }
        return data;
    }

    @Override
    public boolean isEmpty() {
        return deque.isEmpty();
    }
}

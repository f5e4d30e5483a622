/*
 * Input queue contract: single or batch writes, removing reads bounded by a limit, and an
 * emptiness test.
 */
package com.ly.pipeline.core.queue;

import java.util.List;

/**
 * description 管道的输入队列
 */
public interface MessageQueue<T> {
    void write(T message);

    void write(List<T> messages);

    /**
     * description 取出至多limit个元素,limit为负数时取出全部
     **/
    List<T> read(int limit);

    boolean isEmpty();
}

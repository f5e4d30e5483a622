/*
 * Each call to run performs one processing round: it removes up to limit items from the input
 * queue, passes them as one list to the processor and writes the returned list to every linked
 * child queue. add links children by their input queues only, so child instances that share one
 * queue get each output once. A processing error is reported through log and does not stop later
 * rounds.
 */
package com.ly.pipeline.core;

import com.ly.pipeline.core.queue.MessageQueue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * description 管道基类,每轮从输入队列取出至多limit个元素交给processor处理,结果写入各子管道的输入队列
 */
public class Pipeline<T, V> {
    protected String name;
    protected MessageQueue<T> input;
    protected Function<List<? extends T>, List<V>> processor;
    protected Consumer<String> log;
    /**
     * Instance index, shown in log messages as name-number.
     */
    protected int number;
    /**
     * Most items taken per round; the shorter constructors pass -1, which drains everything
     * queued.
     */
    protected int limit;
    // 子管道的输入队列,管道与其复制实例共用
    protected Set<MessageQueue<V>> nextInput = new LinkedHashSet<>();

    public Pipeline(String name, MessageQueue<T> input, Function<List<? extends T>, List<V>> processor, Consumer<String> log, int number, int limit) {
        this.name = name;
        this.input = input;
        this.processor = processor;
        this.log = log;
        this.number = number;
        this.limit = limit;
    }

    public Pipeline(String name, MessageQueue<T> input, Function<List<? extends T>, List<V>> processor, Consumer<String> log) {
        this(name, input, processor, log, 0, -1);
    }

    public Pipeline(String name, MessageQueue<T> input, Consumer<String> log) {
        // The processor stays null until processor(...) is called, so a round run before that
        // fails inside the try and is only logged.
        this(name, input, null, log);
    }

    public Pipeline(String name, MessageQueue<T> input) {
        this(name, input, System.out::println);
    }

    public Pipeline(MessageQueue<T> input) {
        this(null, input);
    }

    public MessageQueue<T> input() {
        return input;
    }

    public void processor(Function<List<? extends T>, List<V>> processor) {
        this.processor = processor;
    }

    public void number(int number) {
        this.number = number;
    }

    public void add(List<? extends Pipeline<V, ?>> pipelines) {
        // nextInput is a set, so a queue already linked is not added twice.
        pipelines.forEach(pipeline -> nextInput.add(pipeline.input()));
    }

    void run() {
        List<T> data = input.read(limit);
        if (data.isEmpty()) {
            return;
        }
        try {
            List<V> output = processor.apply(data);
            // The same output list object is passed to every child queue's write.
            nextInput.forEach(queue -> queue.write(output));
        } catch (Exception e) {
            // The items of this round were already removed from the input, so they are dropped,
            // not retried.
            log.accept(name + "-" + number + ": " + e);
        }
    }
}

/*
 * Base class whose processor filters each batch, hands the kept elements to consumer(), and
 * returns convert()'s result as output. Subclasses supply the three hooks; the shorter
 * constructors default to number 0, limit -1, a new DequeMessageQueue input and printing log lines
 * to standard out.
 */
package com.ly.pipeline.spring.process;

import com.ly.pipeline.core.queue.DequeMessageQueue;
import com.ly.pipeline.core.queue.MessageQueue;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * description 默认的处理类,采用filter(),consumer(),convert()设计模式
 * 请使用此设计模式去完成自己的pipe设计
 */
public abstract class ProcessPipe<T, V> extends SpringPipeline<T, V> {
    public ProcessPipe(String name, MessageQueue<T> input, Consumer<String> log, int number, int limit) {
        // The processor is passed as null and set just after, because a lambda using this cannot
        // be an argument to super().
        super(name, input, null, log, number, limit);
        this.processor(ls -> {
            // Filtering runs on a parallel stream, so filter() may be called on several threads at
            // once; the collected list keeps input order, and consumer() and convert() see the
            // same list.
            List<T> data = ls.parallelStream().filter(this::filter).collect(Collectors.toList());
            this.consumer(data);
            return this.convert(data);
        });
    }

    public ProcessPipe(String name, MessageQueue<T> input, Consumer<String> log) {
        this(name, input, log, 0, -1);
    }

    public ProcessPipe(MessageQueue<T> input, Consumer<String> log) {
        this(null, input, log);
    }

    public ProcessPipe(Consumer<String> log) {
        this(new DequeMessageQueue<>(), log);
    }

    public ProcessPipe() {
        this(System.out::println);
    }

    /**
     * description 过滤逻辑
     *
     * @return 是否保留该元素
     * @params [input] 输入元素
     **/
    protected abstract boolean filter(T input);

    /**
     * description 数据消费逻辑
     *
     * @return void
     * @params [handlers] 过滤后的元素集合
     **/
    protected abstract void consumer(Collection<T> handlers);

    /**
     * description 整理输出结果,将过滤后的元素集合转换为输出结果
     *
     * @return java.util.List<V> 输出结果
     * @params [handlers] 过滤后的元素集合
     **/
    protected abstract List<V> convert(Collection<T> handlers);
}

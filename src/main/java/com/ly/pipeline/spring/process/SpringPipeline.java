/*
 * Pipeline subclass that reads the ParentPipe annotation on its runtime class to report parent
 * pipe classes and instance count, and can copy itself for PipeTemplate's count-based cloning.
 */
package com.ly.pipeline.spring.process;

import com.ly.pipeline.core.Pipeline;
import com.ly.pipeline.core.queue.MessageQueue;
import com.ly.pipeline.spring.annotation.ParentPipe;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * description spring扩展,添加parentPipe方法描述其前置pipe关系
 */
public class SpringPipeline<T, V> extends Pipeline<T, V> {
    public SpringPipeline(String name, MessageQueue<T> input, Function<List<? extends T>, List<V>> processor, Consumer<String> log, int number, int limit) {
        super(name, input, processor, log, number, limit);
    }

    public SpringPipeline(String name, MessageQueue<T> input, Function<List<? extends T>, List<V>> processor, Consumer<String> log) {
        super(name, input, processor, log);
    }

    public SpringPipeline(String name, MessageQueue<T> input, Consumer<String> log) {
        super(name, input, log);
    }

    public SpringPipeline(String name, MessageQueue<T> input) {
        super(name, input);
    }

    public SpringPipeline(MessageQueue<T> input) {
        super(input);
    }

    /**
     * findAnnotation also searches superclasses and meta-annotations; an unannotated class yields
     * an empty array, which PipeTemplate treats as top-level.
     */
    public Class<? extends SpringPipeline<?, ?>>[] parentPipe() {
        return Optional.of(this).map(pipe -> AnnotationUtils.findAnnotation(pipe.getClass(), ParentPipe.class)).map(ParentPipe::value).orElseGet(() -> new Class[0]);
    }

    /**
     * Defaults to 1 when unannotated, matching the annotation's own default.
     */
    public int count() {
        return Optional.of(this).map(pipe -> AnnotationUtils.findAnnotation(pipe.getClass(), ParentPipe.class))
                .map(ParentPipe::count).orElse(1);
    }

    /**
     * Builds a plain SpringPipeline, not the subclass, from the same name, input, processor, log,
     * number and limit, so subclass overrides are absent on clones; PipeTemplate then sets each
     * clone's number.
     */
    @Override
    public SpringPipeline<T, V> clone() {
        SpringPipeline<T, V> pipeline = new SpringPipeline<>(name, input, processor, log, number, limit);
        // nextInput is not a constructor argument, so it is assigned by hand, pointing the clone
        // at the same next-input object.
        pipeline.nextInput = nextInput;
        return pipeline;
    }
}

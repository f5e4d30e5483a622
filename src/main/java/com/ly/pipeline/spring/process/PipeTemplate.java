/*
 * Collects pipeline beans, hangs child pipes under their parents, registers pipes with a Selector,
 * and lets callers write messages into a top-level pipe by its class. The constructor indexes
 * pipes by runtime class, runs parse() to detach children and clone them, then opens the selector.
 * stop() closes the selector and ExecutorProvider when the container destroys the bean. Only pipes
 * without a real parent stay in the map, so pipe(), write() and writeBatch() reach just those.
 */
package com.ly.pipeline.spring.process;

import com.ly.pipeline.core.ExecutorProvider;
import com.ly.pipeline.core.Selector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

/**
 * description 管道模板类,根据管道关系形成选择器,并向外暴露写入容器接口.
 */
public class PipeTemplate {
    /**
     * Holds only top-level pipes after parse(), which removes children.
     */
    private final Map<Class<?>, SpringPipeline<?, ?>> pipes;
    private final Selector selector;

    public PipeTemplate(Selector selector, List<SpringPipeline<?, ?>> pipes) {
        this.selector = selector == null ? new Selector() : selector;
        // Two beans of the same runtime class collapse to one entry.
        this.pipes = Optional.ofNullable(pipes).orElseGet(ArrayList::new).parallelStream()
                .collect(Collectors.toMap(Object::getClass, Function.identity(), (a, b) -> a));
        // parse() registers every pipe, clones included, before the selector is opened.
        parse();
        this.selector.open();
    }

    /**
     * Returns null for an unknown class or a child removed by parse(); the isAssignableFrom filter
     * guards the cast.
     */
    public <T extends SpringPipeline<K, V>, K, V> T pipe(Class<T> pipeClass) {
        return Optional.of(pipes).map(m -> m.get(pipeClass)).filter(pipeline -> pipeClass.isAssignableFrom(pipeline.getClass()))
                .map(pipeClass::cast).orElse(null);
    }

    /**
     * Throws NullPointerException when pipe() returns null, so pass only top-level pipe classes.
     */
    public <T extends SpringPipeline<K, V>, K, V> void write(Class<T> pipeClass, K message) {
        pipe(pipeClass).input().write(message);
    }

    public <T extends SpringPipeline<K, V>, K, V> void writeBatch(Class<T> pipeClass, List<K> messages) {
        pipe(pipeClass).input().write(messages);
    }

    /**
     * Closes the selector before the shared ExecutorProvider.
     */
    @PreDestroy
    public void stop() {
        this.selector.close();
        ExecutorProvider.close();
    }

    private void parse() {
        List<SpringPipeline<?, ?>> allPipes = new ArrayList<>(pipes.values());
        Map<Class<? extends SpringPipeline<?, ?>>, List<SpringPipeline<?, ?>>> subMap = new HashMap<>();
        for (SpringPipeline<?, ?> pipeline : allPipes) {
            Class<? extends SpringPipeline<?, ?>>[] parentPipe = pipeline.parentPipe();
            int count = pipeline.count();
            // 有父管道的管道不再直接暴露,按count复制实例后挂到各父管道下
            if (parentPipe.length != 0 && Arrays.stream(parentPipe).noneMatch(SpringPipeline.class::equals)) {
                pipes.remove(pipeline.getClass());
                for (Class<? extends SpringPipeline<?, ?>> parentClass : parentPipe) {
                    if (SpringPipeline.class.equals(parentClass)) {
                        continue;
                    }
                    List<SpringPipeline<?, ?>> pipelines = subMap.computeIfAbsent(parentClass, aClass -> new LinkedList<>());
                    // With count 3 and parents A and B, each parent gets the original numbered 0
                    // plus clones numbered 1 and 2; a count of 0 or less adds none.
                    for (int i = 0; i < count; i++) {
                        SpringPipeline<?, ?> p = (i == 0 ? pipeline : pipeline.clone());
                        p.number(i);
                        this.selector.register(p);
                        pipelines.add(p);
                    }
                }
            } else {
                this.selector.register(pipeline);
            }
        }
        // Each original pipe, top-level or child, receives its children list, or an empty list
        // when nothing names it as parent.
        for (SpringPipeline pipeline : allPipes) {
            pipeline.add(Optional.of(subMap).map(map -> map.get(pipeline.getClass())).orElseGet(ArrayList::new));
        }
    }
}

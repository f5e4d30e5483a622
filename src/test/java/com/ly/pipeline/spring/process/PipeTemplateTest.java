/*
 * Exercises the Spring pipe support end to end. Before each test it builds a context holding the
 * annotated pipes Upper, Length, Sum and Other plus a plain SpringPipeline bean, and it closes
 * that context after the test. Consumers and the plain processor record what they see in SEEN, a
 * Selector subclass records every registered pipeline, and await polls until the asynchronous
 * pipes reach the expected state.
 */
package com.ly.pipeline.spring.process;

import com.ly.pipeline.core.Pipeline;
import com.ly.pipeline.core.Selector;
import com.ly.pipeline.core.queue.DequeMessageQueue;
import com.ly.pipeline.spring.annotation.EnableProcessPipe;
import com.ly.pipeline.spring.annotation.ParentPipe;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * description 管道关系: Upper -> Length(3个实例) -> Sum <- Other, 另有普通管道plain
 */
public class PipeTemplateTest {
    /**
     * Keyed by pipe class or by a text tag; the values are concurrent queues because pool threads
     * append to them.
     */
    static final Map<Object, Queue<Object>> SEEN = new ConcurrentHashMap<>();
    /**
     * Filled by the selector bean's register override and cleared before each context is built.
     */
    static final Set<Pipeline<?, ?>> REGISTERED = new HashSet<>();

    private AnnotationConfigApplicationContext context;
    private PipeTemplate template;

    static Queue<Object> seen(Object key) {
        // Creates the queue on first use, so a test can read a key that nothing has written to
        // yet.
        return SEEN.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>());
    }

    static class Step<T, V> extends ProcessPipe<T, V> {
        private final Predicate<T> keep;
        private final Function<T, V> map;

        Step(Predicate<T> keep, Function<T, V> map) {
            this.keep = keep;
            this.map = map;
        }

        protected boolean filter(T input) {
            return keep.test(input);
        }

        protected void consumer(Collection<T> handlers) {
            // getClass gives the runtime class, so Sum records under Sum, not under Other.
            seen(getClass()).addAll(handlers);
        }

        protected List<V> convert(Collection<T> handlers) {
            return handlers.stream().map(map).collect(Collectors.toList());
        }
    }

    static class Upper extends Step<String, String> {
        Upper() {
            // Drops empty strings and upper-cases the rest.
            super(s -> !s.isEmpty(), String::toUpperCase);
        }
    }

    static class Other extends Step<Integer, Integer> {
        Other() {
            super(i -> true, i -> i);
        }
    }

    /**
     * Three Length instances read the output of Upper.
     */
    @ParentPipe(value = Upper.class, count = 3)
    static class Length extends Step<String, Integer> {
        Length() {
            super(s -> true, String::length);
        }
    }

    /**
     * With two parents, Sum receives both Length's and Other's output.
     */
    @ParentPipe({Length.class, Other.class})
    static class Sum extends Other {
    }

    @EnableProcessPipe
    @Import({Upper.class, Other.class, Length.class, Sum.class})
    static class Config {
        @Bean
        Selector selector() {
            return new Selector() {
                // Records the pipeline, then keeps the normal registration.
                public void register(Pipeline<?, ?> pipeline) {
                    REGISTERED.add(pipeline);
                    super.register(pipeline);
                }
            };
        }

        @Bean
        SpringPipeline<String, String> plain() {
            // The size is recorded before mapping, so a failing round still counts; substring(1)
            // on an empty string throws.
            return new SpringPipeline<>("plain", new DequeMessageQueue<>(), list -> {
                seen("rounds").add(list.size());
                return list.stream().map(s -> s.substring(1)).collect(Collectors.toList());
            }, seen("log")::add, 0, 2);
        }
    }

    @Before
    public void start() {
        // The static state outlives each test, so it is emptied before the new context registers
        // and runs pipes.
        SEEN.clear();
        REGISTERED.clear();
        context = new AnnotationConfigApplicationContext(Config.class);
        template = context.getBean(PipeTemplate.class);
    }

    @After
    public void stop() {
        context.close();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, then asserts the condition.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void templateHoldsTopLevelPipesAndRegistersAllWithTheApplicationSelector() {
        Length length = context.getBean(Length.class);
        assertTrue(REGISTERED.containsAll(context.getBeansOfType(SpringPipeline.class).values()));
        // The three Length instances share one input queue.
        assertEquals(3, REGISTERED.stream().filter(pipe -> pipe.input() == length.input()).count());
        // Upper, Other, Sum and plain count one each, and Length adds three instances: 1 + 1 + 1 +
        // 1 + 3 = 7.
        assertEquals(7, REGISTERED.size());
        assertSame(context.getBean(Upper.class), template.pipe(Upper.class));
        // The template returns null for Length, which has a parent, and for Step, which is not a
        // bean.
        assertNull(template.pipe(Length.class));
        assertNull(template.pipe(Step.class));
    }

    @Test
    public void writeFiltersConsumesAndConverts() throws InterruptedException {
        template.write(Upper.class, "");
        template.write(Upper.class, "ab");
        // The empty string is filtered out, and "ab" must reach Length upper-cased.
        await(() -> seen(Length.class).contains("AB"));
        // Upper's consumer sees the filtered input before conversion, so it records only the
        // lower-case "ab".
        assertEquals(Arrays.asList("ab"), Arrays.asList(seen(Upper.class).toArray()));
    }

    @Test
    public void writeBatchTakesAtMostLimitItemsARound() throws InterruptedException {
        template.writeBatch(SpringPipeline.class, Arrays.asList("a", "b", "c", "d", "e"));
        // All five items have been taken once the sizes of plain's rounds add up to 5.
        await(() -> seen("rounds").stream().mapToInt(Integer.class::cast).sum() == 5);
        // With limit 2, five items need at least three rounds, for example 2 + 2 + 1.
        assertTrue(seen("rounds").stream().allMatch(size -> (Integer) size <= 2));
    }

    @Test
    public void outputFeedsEachChildInstanceOnceOverThreeLevelsAndTwoParents() throws InterruptedException {
        template.writeBatch(Upper.class, IntStream.range(0, 50).mapToObj(i -> "x" + i).collect(Collectors.toList()));
        template.write(Other.class, 7);
        // Fifty lengths from Length plus the 7 from Other give 51 items in Sum.
        await(() -> seen(Sum.class).size() == 51);
        assertEquals(50, seen(Length.class).stream().distinct().count());
        // Fifty distinct strings and fifty in total means each string went to exactly one of the
        // three Length instances.
        assertEquals(50, seen(Length.class).size());
        assertTrue(seen(Sum.class).contains(7));
    }

    @Test
    public void processingErrorGoesToLogAndLaterItemsRun() throws InterruptedException {
        template.write(SpringPipeline.class, "");
        await(() -> seen("log").size() == 1);
        // substring(1) on "" throws StringIndexOutOfBoundsException, which is logged in the form
        // name-number: exception.
        assertTrue(seen("log").peek().toString().contains("StringIndexOutOfBoundsException"));
        template.write(SpringPipeline.class, "ok");
        // The failed round counted once, and "ok" gives the second count, so the pipe kept running
        // after the error.
        await(() -> seen("rounds").size() == 2);
    }

    @Test
    public void closingStopsPipesAndANewContextRunsAgain() throws InterruptedException {
        context.close();
        // Written through the old template after its context was closed.
        template.write(Upper.class, "late");
        // Builds a fresh context, which clears SEEN and replaces template.
        start();
        template.write(Upper.class, "new");
        await(() -> seen(Upper.class).contains("new"));
        // The late item must not reach any Upper consumer.
        assertFalse(seen(Upper.class).contains("late"));
    }
}

/*
 * Builds a two-stage pipe chain in a Spring context and feeds it four words. Words drops empty
 * strings, prints the words it keeps and emits their lengths, and two Squares instances add the
 * square of each length to SUM. main waits on DONE until every kept word has been counted, then
 * prints the total.
 */
package com.ly.pipeline.example;

import com.ly.pipeline.spring.annotation.EnableProcessPipe;
import com.ly.pipeline.spring.annotation.ParentPipe;
import com.ly.pipeline.spring.process.PipeTemplate;
import com.ly.pipeline.spring.process.ProcessPipe;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * description 示例:Words管道过滤空串并求单词长度,Squares管道(2个实例)累加长度的平方
 */
@Configuration
@EnableProcessPipe
@Import({PipeExample.Words.class, PipeExample.Squares.class})
public class PipeExample {
    // Three counts, one for each non-empty word written in main; the empty string never reaches
    // Squares.
    static final CountDownLatch DONE = new CountDownLatch(3);
    static final AtomicInteger SUM = new AtomicInteger();

    static class Words extends ProcessPipe<String, Integer> {
        protected boolean filter(String input) {
            // Rejects the empty string in the batch written by main.
            return !input.isEmpty();
        }

        protected void consumer(Collection<String> handlers) {
            System.out.println("words: " + handlers);
        }

        protected List<Integer> convert(Collection<String> handlers) {
            return handlers.stream().map(String::length).collect(Collectors.toList());
        }
    }

    // Two Squares instances read the output of Words.
    @ParentPipe(value = Words.class, count = 2)
    static class Squares extends ProcessPipe<Integer, Void> {
        protected boolean filter(Integer input) {
            return true;
        }

        protected void consumer(Collection<Integer> handlers) {
            handlers.forEach(length -> {
                // Counts down once per length, so DONE reaches zero after the three kept words.
                SUM.addAndGet(length * length);
                DONE.countDown();
            });
        }

        protected List<Void> convert(Collection<Integer> handlers) {
            // Squares passes nothing further, so an empty result suffices.
            return Collections.emptyList();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(PipeExample.class);
        PipeTemplate template = context.getBean(PipeTemplate.class);
        template.write(Words.class, "pipe");
        template.writeBatch(Words.class, Arrays.asList("spring", "", "java"));
        // await returns false after five seconds if fewer than three lengths arrived; otherwise
        // the lengths 4, 6 and 4 give 16 + 36 + 16 = 68.
        System.out.println("done: " + DONE.await(5, TimeUnit.SECONDS) + ", sum of squares: " + SUM.get());
        context.close();
    }
}

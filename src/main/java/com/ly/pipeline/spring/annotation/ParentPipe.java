/*
 * Marks a pipeline class as a Spring service and records which pipeline classes feed it and how
 * many instances to create; SpringPipeline.parentPipe() and count() read these values.
 */
package com.ly.pipeline.spring.annotation;

import com.ly.pipeline.spring.process.SpringPipeline;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Service;

/**
 * description 此注解用于描述管道前置关系以及管道实例数
 *   管道的前置关系支持多个.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Service
public @interface ParentPipe {
    /**
     * Empty means no parent, so PipeTemplate registers the pipe as top-level.
     */
    Class<? extends SpringPipeline>[] value() default {};

    /**
     * Instances hung under each listed parent: the bean itself plus clones.
     */
    int count() default 1;
}

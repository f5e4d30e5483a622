package com.ly.pipeline.spring.annotation;

import com.ly.pipeline.spring.config.ProcessConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * description 此注解用于开启ProcessPipe功能
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import(ProcessConfig.class)
public @interface EnableProcessPipe {
}

/*
 * Spring configuration, imported by EnableProcessPipe, that builds the single PipeTemplate from
 * whatever Selector and SpringPipeline beans exist.
 */
package com.ly.pipeline.spring.config;

import com.ly.pipeline.core.Selector;
import com.ly.pipeline.spring.process.PipeTemplate;
import com.ly.pipeline.spring.process.SpringPipeline;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

/**
 * description 管道配置类
 */
public class ProcessConfig {
    /**
     * Both dependencies are optional: without a Selector bean the template makes its own, and
     * without pipeline beans it starts from an empty list.
     */
    @Bean
    public PipeTemplate pipeTemplate(@Autowired(required = false) Selector selector,
                                     @Autowired(required = false) List<SpringPipeline<?, ?>> pipelines) {
        return new PipeTemplate(selector, pipelines);
    }
}

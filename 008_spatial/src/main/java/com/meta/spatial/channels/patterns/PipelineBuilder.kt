package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel

/** Builder for creating type-safe processing pipelines. */
class PipelineBuilder<I : Any, O : Any>(val input: ObjectChannel<I>, val output: ObjectChannel<O>) {}

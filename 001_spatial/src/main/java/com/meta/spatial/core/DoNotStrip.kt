package com.meta.spatial.core

/** Keep-marker: the annotated class or member is reached from native code and must not be stripped. */
annotation class DoNotStrip

package com.meta.spatial.core

/** Keep-marker for classes and functions with native methods or natively called members. */
annotation class DoNotStripNative

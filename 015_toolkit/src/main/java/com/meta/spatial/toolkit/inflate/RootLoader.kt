package com.meta.spatial.toolkit.inflate

/** Loader for the `<Root>` tag of an XML scene; it has no attributes and only loads its children. */
@Deprecated("Use glXFManager.inflateGLXF() to inflate GLXF scene instead")
class RootLoader : BaseLoader()

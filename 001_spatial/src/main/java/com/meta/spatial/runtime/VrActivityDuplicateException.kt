/*
 * Exception thrown when a second VR activity tries to claim a process that another activity
 * already holds.
 */
package com.meta.spatial.runtime

public class VrActivityDuplicateException(message: String) : IllegalStateException(message)

package com.meta.spatial.channels.routing

/**
 * Exception thrown when no route is found for an entity.
 */
public class NoRouteException(message: String) : RuntimeException(message)

@file:JvmName("ComponentPoolKt")

package com.meta.spatial.core

/**
 * Process-wide counters shared by every ComponentPool. Nothing here resets them.
 */
public var CP_Stats_ComponentCreates: ULong = 0u // Total creations
public var CP_Stats_ComponentBorrows: ULong = 0u // Total borrows successful
public var CP_Stats_ComponentBorrowFailedRecycled: ULong = 0u // Total failed borrows due to recycled
public var CP_Stats_ComponentBorrowFailedDirty: ULong = 0u // Total failed borrows due to dirty
public var CP_Stats_ComponentBorrowFailedNotCachable: ULong = 0u // Total failed borrows due to not cachable

/*
 * Global mutable counters for DataModel statistics, read by DataModelStatsIntrospection's
 * registered counter nodes.
 */
package com.meta.spatial.core

var DM_Stats_ComponentGets: ULong = 0u

var DM_Stats_ComponentSets: ULong = 0u

var DM_Stats_ComponentSetSkips: ULong = 0u

var DM_Stats_ComponentCacheChecks: ULong = 0u

var DM_Stats_ComponentCacheSuccess: ULong = 0u

var DM_Stats_Reset_Count: Long = 0

package com.meta.spatial.mruk

/**
 * Lookup from errorCode to result; when codes repeat, the last entry wins.
 */
internal val errorCodeMap = MRUKNativeResult.values().associateBy { it.errorCode }

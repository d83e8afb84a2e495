package com.meta.spatial.runtime

import android.net.Uri
import java.io.File

/** Implement this interface to implement custom asset fetching behavior. */
public fun interface AssetFetcher {
  /**
   * Attempts to fetch the asset at [url] and writes it to [outFile].
   *
   * @param onSuccess Should be called upon success.
   * @param onError Should be called upon failure.
   */
  public fun fetchAsset(
      url: Uri,
      outFile: File,
      onSuccess: () -> Unit,
      onError: (Exception) -> Unit
  )
}

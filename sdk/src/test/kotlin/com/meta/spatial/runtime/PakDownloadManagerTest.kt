/*
 * Checks the pak download manager against a local MockWebServer, writing real files into a
 * temporary directory. Each test queues server responses, starts a DownloadRequest through the
 * manager and waits for its future. It then inspects the final state, the requests the server saw
 * and what is left on disk. Data goes to a ".tmp" partial file and appears under the target name
 * only when the size and validator checks pass. The last test points NetworkedAssetLoader at the
 * same server and checks how it retries and shares its futures per URI.
 */
package com.meta.spatial.runtime

import android.net.Uri
import com.meta.spatial.okhttp3.OkHttpPakDownloader
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PakDownloadManagerTest {
  /**
   * Started when the test instance is built, so each test gets its own server; tearDown shuts it
   * down.
   */
  private val server = MockWebServer().apply { start() }
  private val dir: File = Files.createTempDirectory("pak").toFile()
  /**
   * A minimum of zero free bytes keeps the disk-space check from refusing any download here.
   */
  private val manager = PakDownloadManager(OkHttpPakDownloader(), minimumDiskSpaceBytes = 0L)

  @After
  fun tearDown() {
    server.shutdown()
    dir.deleteRecursively()
  }

  /** Downloads `/name.pak` to `dir/name.pak` and returns the final state. */
  private fun download(
      name: String,
      size: Long? = null,
      validator: ((File) -> DownloadError?)? = null,
  ): DownloadState {
    val uri = Uri.parse(server.url("/$name.pak").toString())
    val handle = manager.start(DownloadRequest(uri, File(dir, "$name.pak"), name, size, validator))
    // handle swallows an exceptional completion, so a failed download returns its Failed state
    // instead of throwing; get bounds the wait to 10 seconds.
    handle.future.handle { _, _ -> }.get(10, TimeUnit.SECONDS)
    return handle.state
  }

  @Test
  fun resumesFromPartialAndPublishes() {
    // Four bytes are already in the partial file, so the manager asks to resume at offset 4.
    File(dir, "a.pak.tmp").writeText("0123")
    server.enqueue(
        MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 4-9/10").setBody("456789"))
    assertEquals(DownloadState.Ready(File(dir, "a.pak")), download("a", size = 10))
    assertEquals("bytes=4-", server.takeRequest().getHeader("Range"))
    assertEquals("0123456789", File(dir, "a.pak").readText())
    assertFalse(File(dir, "a.pak.tmp").exists())
  }

  @Test
  fun failedChecksLeaveNothingPublished() {
    // One response for each download below; each body is 3 bytes.
    repeat(3) { server.enqueue(MockResponse().setBody("abc")) }
    // The declared size is 4 and only 3 bytes arrive, so both numbers show up in the SizeMismatch.
    assertEquals(DownloadState.Failed(DownloadError.SizeMismatch(4, 3)), download("a", size = 4))
    val bad = DownloadError.ValidationFailed("bad")
    assertEquals(DownloadState.Failed(bad), download("b") { bad })
    // An empty directory shows that neither failure left a partial or a final file.
    assertEquals(listOf<String>(), dir.list()!!.toList())
    assertEquals(DownloadState.Ready(File(dir, "c.pak")), download("c") { null })
  }

  @Test
  fun httpErrorIsANetworkFailureWithItsStatus() {
    server.enqueue(MockResponse().setResponseCode(404))
    val error = (download("a", size = 3) as DownloadState.Failed).error
    assertEquals(404, (error as DownloadError.NetworkFailure).httpStatus)
  }

  @Test
  fun sameThreadExecutorEndsItsDownloadAndCanStartAgain() {
    // The trailing executor runs each task on the calling thread, so start returns only after the
    // download has finished and its state is final.
    val inline = PakDownloadManager(OkHttpPakDownloader(), 0L) { it.run() }
    repeat(2) { server.enqueue(MockResponse().setBody("abc")) }
    val request = DownloadRequest(Uri.parse(server.url("/a.pak").toString()), File(dir, "a.pak"), "a", 3)
    assertEquals(DownloadState.Ready(File(dir, "a.pak")), inline.start(request).state)
    // A finished download's handle is dropped, so the same name can be started again.
    assertNull(inline.getHandle("a"))
    assertEquals(DownloadState.Ready(File(dir, "a.pak")), inline.start(request).state)
    // Two requests show that the second start downloads again instead of reusing the file already
    // published.
    assertEquals(2, server.requestCount)
  }

  @Test
  fun networkedAssetLoaderRetriesAFailedFetchAndSharesTheDownload() {
    server.enqueue(MockResponse().setResponseCode(404))
    server.enqueue(MockResponse().setBody("glb"))
    val uri = Uri.parse(server.url("/m.glb").toString())
    // The first fetch gets the 404, so its future completes exceptionally, and get wraps that in
    // ExecutionException.
    assertThrows(ExecutionException::class.java) {
      NetworkedAssetLoader.requestAsset(uri, "glb").get(10, TimeUnit.SECONDS)
    }
    // The failed fetch is not kept, so this call fetches again and gets the body.
    val path = NetworkedAssetLoader.requestAsset(uri, "glb").get(10, TimeUnit.SECONDS)!!
    assertEquals("glb", File(path).readText())
    assertSame(NetworkedAssetLoader.requestAsset(uri, "glb"), NetworkedAssetLoader.requestAsset(uri, "glb"))
    // Only the two fetches above reached the server; the two calls compared by assertSame made no
    // new request.
    assertEquals(2, server.requestCount)
  }
}

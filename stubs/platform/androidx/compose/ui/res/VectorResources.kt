// Stand-in for androidx.compose.ui.res.vectorResource(id) (Android only, compose ui-android): the
// resource's entry name is looked up through LocalContext and its Android vector XML, put on the
// class path as res/drawable/<name>.xml, is loaded with Compose Desktop's loadXmlImageVector.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import org.xml.sax.InputSource

@Composable
fun ImageVector.Companion.vectorResource(id: Int): ImageVector {
  val name = LocalContext.current.resources.getResourceEntryName(id)
  val density = LocalDensity.current
  return remember(id, density) {
    val path = "res/drawable/$name.xml"
    val stream =
        checkNotNull(ImageVector::class.java.classLoader.getResourceAsStream(path)) {
          "Vector drawable $path is not on the class path"
        }
    stream.use { loadXmlImageVector(InputSource(it), density) }
  }
}

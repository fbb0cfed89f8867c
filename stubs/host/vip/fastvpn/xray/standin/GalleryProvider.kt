// Stand-in for the device's gallery (see README): a read-only content provider that holds one picture
// (a PNG) and one text file, so that a picked item is a content URI whose type the content resolver
// answers, as a photo picker's is. install() registers it with Robolectric under AUTHORITY; its
// entries are read through Robolectric's content resolver (a ParcelFileDescriptor from openFile can't
// be closed on this JVM without opening java.io to Robolectric).
package vip.fastvpn.xray.standin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.InputStream
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class GalleryProvider : ContentProvider() {
    private class Entry(val type: String, val bytes: ByteArray)

    private val entries = HashMap<String, Entry>()

    override fun onCreate(): Boolean {
        val picture = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until 8) for (y in 0 until 8) setRGB(x, y, (x * 32 shl 16) or (y * 32 shl 8) or 0x80)
        }
        entries[IMAGE.path.orEmpty()] = Entry("image/png", ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray())
        entries[TEXT.path.orEmpty()] = Entry("text/plain", "Заметка, не картинка\n".toByteArray())
        return true
    }

    private fun entry(uri: Uri) = entries[uri.path.orEmpty()] ?: throw FileNotFoundException(uri.toString())

    override fun getType(uri: Uri): String? = entries[uri.path.orEmpty()]?.type

    fun read(uri: Uri): InputStream = ByteArrayInputStream(entry(uri).bytes)

    // The app only asks an item's type and reads it; the gallery is read-only.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        throw UnsupportedOperationException("gallery answers types and reads only")
    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("read-only gallery")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only gallery")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only gallery")

    companion object {
        const val AUTHORITY = "standin.gallery"
        val IMAGE: Uri = Uri.parse("content://$AUTHORITY/images/1")
        val TEXT: Uri = Uri.parse("content://$AUTHORITY/documents/2")

        fun install(): GalleryProvider = Robolectric.setupContentProvider(GalleryProvider::class.java, AUTHORITY).also { gallery ->
            val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            listOf(IMAGE, TEXT).forEach { uri -> resolver.registerInputStreamSupplier(uri) { gallery.read(uri) } }
        }
    }
}

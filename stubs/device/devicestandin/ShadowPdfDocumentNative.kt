// Stand-in for the native PDF writer behind android.graphics.pdf.PdfDocument, which the Robolectric host lacks
// (without it PdfDocument() is born closed and startPage throws "document is closed!"). A Robolectric shadow:
// it hands each page a working canvas and writes a minimal valid PDF with one blank page per finished page,
// each of that page's size; what is drawn on the canvas is not carried into the file.
package devicestandin

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale

@Implements(PdfDocument::class)
class ShadowPdfDocumentNative {

    @RealObject
    private lateinit var realDocument: PdfDocument

    // Any non-zero handle: PdfDocument takes 0 for a closed document. The pages live in the PdfDocument itself.
    @Implementation
    fun nativeCreateDocument(): Long = 1L

    // One minimal PDF 1.4 file: catalog, page tree, one page per finished page with its MediaBox, xref, trailer.
    @Implementation
    fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        val pages = realDocument.pages
        val pdf = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        fun obj(body: String) {
            offsets.add(pdf.size())
            pdf.write("${offsets.size} 0 obj\n$body\nendobj\n".toByteArray(Charsets.US_ASCII))
        }
        pdf.write("%PDF-1.4\n".toByteArray(Charsets.US_ASCII))
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${pages.size} >>")
        for (page in pages) {
            obj("<< /Type /Page /Parent 2 0 R /Resources << >> /MediaBox [0 0 ${page.pageWidth} ${page.pageHeight}] >>")
        }
        val xref = pdf.size()
        val tail = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        for (offset in offsets) tail.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset))
        tail.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.write(tail.toString().toByteArray(Charsets.US_ASCII))
        out.write(pdf.toByteArray())
    }

    // nativeFinishPage and nativeClose have nothing to free; Robolectric runs an unshadowed native as a no-op.

    companion object {
        // The page's canvas: a fresh raster canvas from Canvas's own native factory, as `Canvas()` makes, so it
        // draws under either Robolectric graphics mode and PdfDocument.Page.finish can release it.
        @JvmStatic
        @Implementation
        fun nativeStartPage(document: Long, pageWidth: Int, pageHeight: Int,
                            contentLeft: Int, contentTop: Int, contentRight: Int, contentBottom: Int): Long =
            ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster",
                ClassParameter.from(Long::class.javaPrimitiveType, 0L))
    }
}


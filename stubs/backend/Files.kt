// Stand-in for the app's server: builds the files it serves (an EPUB per book, a placeholder PNG per image URL).
package backend

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

object Files {
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun lang(book: SBook) = when (book.language) { "English" -> "en"; "Русский" -> "ru"; else -> "uz" }

    /** A minimal EPUB: mimetype (stored, first), container.xml, an OPF and one XHTML chapter. */
    fun epub(book: SBook): ByteArray {
        val title = esc(book.title)
        val author = esc(book.authors.joinToString { id -> Seed.authors.first { it.id == id }.name })
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val mime = "application/epub+zip".toByteArray()
            zip.putNextEntry(ZipEntry("mimetype").apply {
                method = ZipEntry.STORED; size = mime.size.toLong(); crc = CRC32().apply { update(mime) }.value
            })
            zip.write(mime)
            fun add(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.trimIndent().toByteArray()) }
            add("META-INF/container.xml", """
                <?xml version="1.0"?>
                <container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
                <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles>
                </container>""")
            add("OEBPS/content.opf", """
                <?xml version="1.0" encoding="UTF-8"?>
                <package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="id">
                <metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="id">${book.isbn}</dc:identifier>
                <dc:title>$title</dc:title><dc:creator>$author</dc:creator><dc:language>${lang(book)}</dc:language></metadata>
                <manifest><item id="c1" href="chapter1.xhtml" media-type="application/xhtml+xml"/></manifest>
                <spine><itemref idref="c1"/></spine>
                </package>""")
            add("OEBPS/chapter1.xhtml", """
                <?xml version="1.0" encoding="UTF-8"?>
                <html xmlns="http://www.w3.org/1999/xhtml"><head><title>$title</title></head>
                <body><h1>$title</h1><h2>$author</h2>${book.annotation}</body></html>""")
        }
        return out.toByteArray()
    }

    /** A 120x180 PNG in a colour taken from the image name, with a lighter band. */
    fun png(name: String): ByteArray {
        val rgb = name.hashCode() and 0x7f7f7f
        val img = BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 120) for (y in 0 until 180) img.setRGB(x, y, if (y in 60..80) rgb or 0x808080 else rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

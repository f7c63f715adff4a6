/*
 * Stand-in for android.graphics.pdf.PdfDocument, the part of the Android host that Robolectric 4.18.1 lacks
 * (its startPage throws "document is closed!": there is no native code for it). A Robolectric shadow, named in
 * robolectric.properties, so the tests and the start both use it, in the default (legacy) graphics mode.
 * Each page's canvas keeps the text, lines and bitmaps drawn on it; writeTo hands them to Apache PDFBox,
 * which writes a real PDF.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    // Sem os avisos do PDFBox sobre a fonte que ele usaria para mostrar a Helvetica
    static final Logger LOG_PDFBOX = Logger.getLogger("org.apache.pdfbox");
    static { LOG_PDFBOX.setLevel(Level.SEVERE); }

    /** O que se desenha numa página, guardado para o PDF. */
    interface Desenho { void desenhar(PDDocument doc, PDPageContentStream saida, float altura) throws IOException; }

    static class TelaPdf extends Canvas {
        final List<Desenho> desenhos = new ArrayList<>();

        @Override public void drawText(String texto, float x, float y, Paint paint) {
            float tamanho = paint.getTextSize();
            desenhos.add((doc, saida, altura) -> {
                saida.beginText();
                saida.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), tamanho);
                saida.newLineAtOffset(x, altura - y);
                saida.showText(texto);
                saida.endText();
            });
        }

        @Override public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
            desenhos.add((doc, saida, altura) -> { saida.moveTo(x1, altura - y1); saida.lineTo(x2, altura - y2); saida.stroke(); });
        }

        @Override public void drawBitmap(Bitmap bitmap, float x, float y, Paint paint) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage imagem = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            imagem.setRGB(0, 0, w, h, pixels, 0, w);
            desenhos.add((doc, saida, altura) -> saida.drawImage(LosslessFactory.createFromImage(doc, imagem), x, altura - y - h, w, h));
        }
    }

    final List<PdfDocument.Page> paginas = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        PdfDocument.Page pagina = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new TelaPdf()), ClassParameter.from(PdfDocument.PageInfo.class, info));
        paginas.add(pagina);
        return pagina;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page pagina) { }

    @Implementation
    protected void writeTo(OutputStream saida) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (PdfDocument.Page pagina : paginas) {
                float largura = pagina.getInfo().getPageWidth(), altura = pagina.getInfo().getPageHeight();
                PDPage pdPage = new PDPage(new PDRectangle(largura, altura));
                doc.addPage(pdPage);
                try (PDPageContentStream conteudo = new PDPageContentStream(doc, pdPage)) {
                    for (Desenho d : ((TelaPdf) pagina.getCanvas()).desenhos) d.desenhar(doc, conteudo, altura);
                }
            }
            doc.save(saida);
        }
    }

    @Implementation
    protected void close() { }
}

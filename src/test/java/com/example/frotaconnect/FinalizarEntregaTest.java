/*
 * Tests finishing delivery 5003. With the receiver's name, document and a signature, the order
 * becomes "Entregue" on the stub, a PDF receipt lists each item with its status and the receiver,
 * and a share intent carries the PDF's content URI. Without the name or the document, it only
 * shows a toast and neither the file nor the server changes.
 */
package com.example.frotaconnect;

import static org.junit.Assert.*;
import static stubs.IniciarApp.*;

import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorStub;

public class FinalizarEntregaTest extends TesteApp {

    /**
     * The receipt is written under target/comprovantes, and the test deletes it first so its
     * existence proves it was just written.
     */
    final File comprovante = new File("target/comprovantes/entrega_5003.pdf");

    @Test
    public void assinarGeraOPdfEnviaEntregaECompartilha() throws Exception {
        comprovante.delete();
        abrirPedido5003();
        ((Spinner) achar("spinnerStatusItem")).setSelection(1);
        tocar("btnSalvarItem");
        esperar();

        tocar("btnFinalizarEntrega");
        esperar();
        escrever("editNomeRecebedor", "Carlos Pereira");
        escrever("editDocRecebedor", "123.456.789-00");
        // Draws a four-point stroke on the signature pad so a signature exists.
        assinar();
        tocar("Confirmar");
        assertTrue(esperar() instanceof EntregasActivity);

        assertEquals("Entregue", ServidorStub.buscar("pedidos", "numero_pedido", "5003").getString("status_"));
        try (PDDocument pdf = Loader.loadPDF(comprovante)) {
            String texto = new PDFTextStripper().getText(pdf);
            for (String esperado : new String[]{"Pedido: 5003", "Cliente: Supermercado Estrela", "15x Arroz 5kg Entregue",
                    "30x Óleo de Soja 900ml Pendente", "Recebido por: Carlos Pereira", "Documento: 123.456.789-00"})
                assertTrue(esperado + " em\n" + texto, texto.contains(esperado));
        }
        // The external intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent envio = externas.get(externas.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals(Uri.parse("content://com.example.frotaconnect.provider/documentos/entrega_5003.pdf"),
                envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void semNomeOuDocumentoNaoEnviaNada() throws Exception {
        comprovante.delete();
        abrirPedido5003();
        tocar("btnFinalizarEntrega");
        tocar("Confirmar");
        assertEquals("Digite o nome do recebedor.", ShadowToast.getTextOfLatestToast());
        escrever("editNomeRecebedor", "Carlos Pereira");
        tocar("Confirmar");
        assertEquals("Digite o documento do recebedor.", ShadowToast.getTextOfLatestToast());
        // Lets any queued work run so that the absence of the file and the unchanged status are
        // not just timing.
        esperar();

        assertTrue(textos().contains("[editNomeRecebedor] Carlos Pereira"));
        assertFalse(comprovante.exists());
        assertEquals("Pendente", ServidorStub.buscar("pedidos", "numero_pedido", "5003").getString("status_"));
    }
}

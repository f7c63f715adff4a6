/*
 * Drives the loading screen through the UI. It checks that load 1001 shows its orders, items and
 * address, and that finishing the load returns to MotoristaActivity with the load now "Em rota".
 * It then checks that a server refusal keeps the screen and the enabled button, and that
 * refreshing reuses the screen's Volley queue.
 */
package com.example.frotaconnect;

import static org.junit.Assert.*;
import static stubs.IniciarApp.*;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorStub;

public class CarregamentoTest extends TesteApp {

    @Test
    public void mostraPedidosComItensEFinalizarPoeACargaEmRota() {
        entrar("joao", "1234");
        tocar("Ver Carregamento");
        assertTrue(esperar() instanceof CarregamentoActivity);
        List<String> t = textos();
        assertTrue(t.contains("[txtTituloCarga] Carga: 1001"));
        assertTrue(t.contains("[txtNumeroPedido] Pedido: 5001"));
        assertTrue(t.contains("[txtItensPedido] P100 - Arroz 5kg\nP200 - Feijão 1kg"));
        assertTrue(t.contains("[txtEnderecoPedido] Av. Brasil, 45 - Campinas"));

        tocar("🚀 Finalizar Carga");
        assertTrue(esperar() instanceof MotoristaActivity);
        assertEquals("Carga 1001 finalizada. Boa viagem!", ShadowToast.getTextOfLatestToast());
        t = textos();
        // The status text must come right after the load's name text in the screen's text order.
        assertEquals(t.indexOf("[txtNomeCarga] Carga: 1001") + 1, t.indexOf("[txtStatusCarga] Status: Em rota"));
    }

    @Test
    public void recusaDoServidorMantemATelaEOBotao() throws Exception {
        entrar("joao", "1234");
        tocar("Ver Carregamento");
        esperar();
        // Changes the load on the stub so the server refuses to finish it.
        ServidorStub.buscar("cargas", "carga", "1001").put("status_", "Finalizada");

        tocar("btnFinalizarCarga");
        assertTrue(esperar() instanceof CarregamentoActivity);
        assertEquals("A carga 1001 não está em carregamento.", ShadowToast.getTextOfLatestToast());
        assertTrue(textos().contains("[btnFinalizarCarga] 🚀 Finalizar Carga"));
        assertTrue(achar("btnFinalizarCarga").isEnabled());

        // A queue count that does not grow after refreshing shows that no new RequestQueue was
        // created.
        long filas = filasVolley();
        tocar("btnAtualizarLista");
        esperar();
        assertTrue("atualizar usa a fila da tela", filasVolley() <= filas);
        // After the refresh the load is no longer shown as loading, so the finish button is gone.
        assertFalse(textos().contains("[btnFinalizarCarga] 🚀 Finalizar Carga"));
    }
}

/*
 * Tests the offline delivery screens after load 1002 is downloaded. It checks the pending and
 * delivered lists, the extras passed when an order opens, and that closing the screens stops their
 * queues. It also checks that item status and observations saved on the server come back on
 * reopening, and that the GPS button sends a geo intent to another app.
 */
package com.example.frotaconnect;

import static org.junit.Assert.*;
import static stubs.IniciarApp.*;

import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;

public class EntregasTest extends TesteApp {

    @Test
    public void listaPendentesEEntreguesETocarAbreODetalhe() {
        entrar("joao", "1234");
        tocar("⬇ Baixar Rota");
        esperar();
        // The baseline is taken before the delivery screens open their own queues.
        long filas = filasVolley();
        tocar("Ver Rota (Offline)");
        assertTrue(esperar() instanceof EntregasActivity);
        assertEquals(1, ((RecyclerView) achar("recyclerPendentes")).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) achar("recyclerEntregues")).getAdapter().getItemCount());
        List<String> t = textos();
        // Each row's texts come in the order client, address, status, so the status sits two
        // entries after the client.
        assertEquals(t.indexOf("[txtClientePedido] Empório Sabor") + 2, t.indexOf("[txtStatusPedido] Status: Entregue"));

        // tocar climbs from the client text to the row that has the click listener set by
        // EntregasAdapter.
        tocar("Supermercado Estrela");
        Intent extras = esperar().getIntent();
        assertTrue(tela() instanceof EntregaDetalheActivity);
        assertEquals("5003", extras.getStringExtra("pedido"));
        assertEquals("Supermercado Estrela", extras.getStringExtra("cliente"));
        assertEquals("Rua XV de Novembro, 300 - Jundiaí", extras.getStringExtra("endereco"));
        assertTrue(textos().contains("[txtProdutoEntrega] 30x Óleo de Soja 900ml"));

        tela().onBackPressed();
        esperar();
        tela().onBackPressed();
        assertTrue(esperar() instanceof MotoristaActivity);
        // Both screens were closed with back, so no queue they opened may still be alive.
        assertTrue("telas fechadas param suas filas", filasVolley() <= filas);
    }

    @Test
    public void statusDoItemEObservacoesVoltamDoServidorAoReabrir() {
        abrirPedido5003();
        ((Spinner) achar("spinnerStatusItem")).setSelection(2);
        escrever("editObsItem", "caixa amassada");
        tocar("btnSalvarItem");
        escrever("editObsGeral", "Entregar na doca 2");
        tocar("btnSalvarObsGeral");
        esperar();
        // The first item's values are updated only after the server reply, so this also checks
        // that the save completed.
        EntregaDetalheActivity.ItemEntrega item = ((EntregaDetalheActivity) tela()).listaItens.get(0);
        assertEquals("Avariado", item.status);
        assertEquals("caixa amassada", item.observacao);

        tela().onBackPressed();
        esperar();
        tocar("Supermercado Estrela");
        esperar();
        List<String> t = textos();
        // The brackets mark the selected spinner position, so the reopened screen selected
        // "Avariado" from the server data.
        assertTrue(t.contains("[spinnerStatusItem] 0: Pendente 1: Entregue [2: Avariado] 3: Faltante 4: Devolvido"));
        assertTrue(t.contains("[editObsItem] caixa amassada"));
        assertTrue(t.contains("[editObsGeral] Entregar na doca 2"));
    }

    @Test
    public void gpsAbreOMapaComOEndereco() {
        abrirPedido5003();
        tocar("btnAbrirGPS");
        esperar();
        // The latest intent that had no component, i.e. one meant for another app.
        Intent mapa = externas.get(externas.size() - 1);
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        // The address is URI-encoded into the geo query.
        assertEquals(Uri.parse("geo:0,0?q=" + Uri.encode("Rua XV de Novembro, 300 - Jundiaí")), mapa.getData());
    }
}

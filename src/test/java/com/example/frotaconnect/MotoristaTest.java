/*
 * Tests the driver's main screen against the stub and the app's SQLite database. It covers the
 * load list per user and role, refreshing, and starting and ending a trip with a computed
 * distance. It also covers downloading a route into local tables, discarding a local copy when the
 * server restarts the load, and sending pending trips and signatures exactly once.
 */
package com.example.frotaconnect;

import static org.junit.Assert.*;
import static stubs.IniciarApp.*;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorStub;

public class MotoristaTest extends TesteApp {

    /**
     * The open MotoristaActivity's database handle, so the checks see what the app wrote.
     */
    SQLiteDatabase db() { return ((MotoristaActivity) tela()).db; }

    @Test
    public void motoristaVeSuasCargasComOBotaoDoStatusEAtualiza() throws Exception {
        entrar("joao", "1234");
        List<String> t = textos();
        // Each load's action button comes two texts after its name, and the label depends on the
        // load's status.
        assertEquals(t.indexOf("[txtNomeCarga] Carga: 1001") + 2, t.indexOf("[btnAcaoCarga] Ver Carregamento"));
        assertEquals(t.indexOf("[txtNomeCarga] Carga: 1002") + 2, t.indexOf("[btnAcaoCarga] ⬇ Baixar Rota"));
        assertTrue(t.contains("[txtStatusCarga] Status: Finalizada"));
        // Only two loads have an action button, so the "Finalizada" one has none.
        assertEquals(2, t.stream().filter(s -> s.startsWith("[btnAcaoCarga]")).count());
        assertFalse(t.contains("[txtNomeCarga] Carga: 1004"));

        // Assigning load 1004 to this driver on the stub must make it appear after a refresh.
        ServidorStub.buscar("cargas", "carga", "1004").put("motorista", "João Silva");
        long filas = filasVolley();
        tocar("Atualizar");
        esperar();
        assertTrue(textos().contains("[txtNomeCarga] Carga: 1004"));
        assertTrue("atualizar usa a fila da tela", filasVolley() <= filas);
    }

    @Test
    public void conferenteNaoVeAbaKmNemCargasEmRota() {
        entrar("maria", "4321");
        List<String> t = textos();
        assertTrue(t.contains("[txtBemVindo] 🚚 Olá, Maria Souza"));
        assertTrue(t.contains("[txtNomeCarga] Carga: 1004"));
        assertFalse(t.contains("[txtNomeCarga] Carga: 1002"));
        assertFalse(t.contains("[navKm] KM"));
    }

    @Test
    public void viagemComecaComKmETerminaComADistancia() {
        entrar("joao", "1234");
        tocar("navKm");
        tocar("btnRegistrar");
        // Registering with an empty KM is refused before any trip starts.
        assertEquals("Digite o KM!", ShadowToast.getTextOfLatestToast());

        ((Spinner) achar("spinnerVeiculos")).setSelection(1);
        escrever("editKmManual", "15200");
        tocar("btnRegistrar");
        esperar();
        assertTrue(textos().contains("[btnRegistrar] Encerrar Viagem (Início: 15200)"));
        assertTrue(textos().contains("[txtDataHoraFim] Em andamento..."));

        escrever("editKmManual", "15290");
        tocar("btnRegistrar");
        esperar();
        List<String> t = textos();
        assertTrue(t.contains("[btnRegistrar] Iniciar Viagem"));
        assertTrue(t.contains("[txtKmFinal] Fim: 15290 km"));
        // The distance is the end KM minus the start KM: 15290 - 15200 = 90.
        assertTrue(t.contains("[txtDistancia] Rodado: 90 km"));
        assertFalse(t.contains("[txtDataHoraFim] Em andamento..."));
    }

    @Test
    public void baixarRotaGuardaCargaPedidosEProdutos() {
        entrar("joao", "1234");
        tocar("⬇ Baixar Rota");
        esperar();
        assertTrue(textos().contains("[btnAcaoCarga] Ver Rota (Offline)"));
        // Downloading stores the load as "Em rota", its two orders and their three products in
        // total.
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "cargas", "carga = ? AND status_ = ?", new String[]{"1002", "Em rota"}));
        assertEquals(2, DatabaseUtils.queryNumEntries(db(), "pedidos", "carga = ?", new String[]{"1002"}));
        assertEquals(3, DatabaseUtils.queryNumEntries(db(), "produtos_pedido"));
    }

    @Test
    public void cargaReiniciadaNoServidorPerguntaEApagaACopiaLocal() throws Exception {
        entrar("joao", "1234");
        tocar("⬇ Baixar Rota");
        esperar();
        // The back office puts the load back to "Carregando", which the next refresh must detect.
        ServidorStub.buscar("cargas", "carga", "1002").put("status_", "Carregando");
        tocar("Atualizar");
        esperar();
        assertTrue(textos().contains("[message] Carga 1002 reiniciada. Atualizar?"));

        tocar("SIM");
        esperar();
        // Answering SIM deletes the local load and its orders.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "cargas"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "pedidos"));
        List<String> t = textos();
        // lastIndexOf picks the action button of the last load listed, which must be 1002's, now
        // back to "Ver Carregamento".
        assertEquals(t.indexOf("[txtNomeCarga] Carga: 1002") + 2, t.lastIndexOf("[btnAcaoCarga] Ver Carregamento"));
    }

    @Test
    public void dadosPendentesVaoAoServidorESaoMarcados() throws Exception {
        entrar("joao", "1234");
        ContentValues viagem = new ContentValues();
        // A finished 55 km trip inserted straight into the local table, as if it were recorded
        // offline.
        viagem.put("usuario", "João Silva"); viagem.put("placa", "ABC1D23"); viagem.put("km", 20000); viagem.put("km_final", 20055);
        viagem.put("distancia", 55); viagem.put("data_inicio", "2026-12-10"); viagem.put("hora_inicio", "08:00:00");
        viagem.put("data_termino", "2026-12-10"); viagem.put("hora_termino", "12:00:00");
        db().insert("viagens", null, viagem);
        ContentValues assinatura = new ContentValues();
        // A signature row for order 5003 waiting to be sent.
        assinatura.put("pedido", "5003"); assinatura.put("imagem", "iVBORw0KGgo="); assinatura.put("data_hora", "2026-12-10 11:00:00");
        db().insert("assinaturas", null, assinatura);

        tocar("Atualizar");
        esperar();
        // After a refresh no trip or signature is left unsent.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "viagens", "sincronizado = 0"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "assinaturas", "sincronizado = 0"));
        // The stub received exactly one signature.
        assertEquals(1, ServidorStub.dados.getJSONArray("assinaturas").length());

        tocar("Atualizar");
        esperar();
        tocar("navKm");
        esperar();
        // The trip sent earlier is still listed on the KM tab after another refresh.
        assertTrue(textos().contains("[txtDistancia] Rodado: 55 km"));
        tocar("navInicio");
        int enviados = ServidorStub.atendidos;
        tocar("Atualizar");
        esperar();
        // With nothing pending, a refresh makes exactly one request, the data fetch.
        assertEquals("só busca os dados, nada a sincronizar", enviados + 1, ServidorStub.atendidos);
    }
}

package com.example.frotaconnect;

import static stubs.IniciarApp.*;

import android.app.Activity;

import com.android.volley.CacheDispatcher;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cada teste abre o app pelo lançador, com o stub nos dados do arquivo, e usa as telas como o usuário. */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteApp {

    @Before
    public void abrir() throws Exception { abrirApp(); }

    static Activity entrar(String usuario, String senha) {
        escrever("editUsuario", usuario);
        escrever("editSenha", senha);
        tocar("Entrar");
        return esperar();
    }

    /** Filas do Volley vivas: cada uma tem um CacheDispatcher. */
    static long filasVolley() { return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count(); }

    /** Do login até o detalhe do pedido 5003, da carga 1002 baixada. */
    static Activity abrirPedido5003() {
        entrar("joao", "1234");
        tocar("⬇ Baixar Rota");
        esperar();
        tocar("Ver Rota (Offline)");
        esperar();
        tocar("Supermercado Estrela");
        return esperar();
    }
}

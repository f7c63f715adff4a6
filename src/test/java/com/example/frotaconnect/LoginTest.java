/*
 * Tests sign-in through the login screen: a correct password stores name and role and opens the
 * driver screen, a wrong one shows the server message and stores nothing, an empty field sends no
 * request, and logout empties the session.
 */
package com.example.frotaconnect;

import static org.junit.Assert.*;
import static stubs.IniciarApp.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorStub;

public class LoginTest extends TesteApp {

    /**
     * Reads the same preferences file that LoginActivity writes.
     */
    SharedPreferences sessao() { return RuntimeEnvironment.getApplication().getSharedPreferences("SessaoUsuario", Context.MODE_PRIVATE); }

    @Test
    public void senhaCertaGuardaSessaoEAbreMotorista() {
        assertTrue(entrar("joao", "1234") instanceof MotoristaActivity);
        assertEquals("João Silva", sessao().getString("nome", null));
        assertEquals("motorista", sessao().getString("funcao", null));
        assertTrue(textos().contains("[txtBemVindo] 🚚 Olá, João Silva"));
    }

    @Test
    public void senhaErradaMostraMsgDoServidorEFica() {
        assertTrue(entrar("joao", "errada") instanceof LoginActivity);
        assertEquals("Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertFalse(sessao().contains("nome"));
    }

    @Test
    public void campoVazioNaoEnviaNada() {
        // ServidorStub.atendidos counts requests the stub served, so an unchanged count means
        // nothing was sent.
        int antes = ServidorStub.atendidos;
        assertTrue(entrar("joao", "") instanceof LoginActivity);
        assertEquals("Preencha usuário e senha!", ShadowToast.getTextOfLatestToast());
        assertEquals(antes, ServidorStub.atendidos);
    }

    @Test
    public void logoutLimpaSessaoEVoltaAoLogin() {
        entrar("joao", "1234");
        tocar("btnLogout");
        assertTrue(esperar() instanceof LoginActivity);
        // Logout must remove every key, not just the name.
        assertTrue(sessao().getAll().isEmpty());
    }
}

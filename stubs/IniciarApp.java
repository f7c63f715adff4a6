/*
 * Stand-in for the phone that runs the app: no device or emulator can be had here, so Robolectric hosts the app.
 * `mvn -q test-compile exec:exec` runs it: it brings up ServidorStub, opens the manifest's launcher activity and
 * prints the texts of the screen; then it reads a user's commands, one a line, and prints the screen after each:
 *   escrever <id> <texto>   types into a field          tocar <texto ou id>   taps a button or a row
 *   escolher <id> <n>       picks item n of a spinner    assinar               draws a stroke on the signature pad
 *   voltar                  the back key                 sair
 *   carga <n> <status>      sets a load's status on the stub, as the back office would (a restarted load: Carregando)
 *   sql <comando>           runs SQL on the app's own database, as adb's sqlite3 would (pending rows for the sync)
 * The tests drive the app through the same calls.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.android.volley.CacheDispatcher;
import com.example.frotaconnect.DatabaseHelper;
import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    static final Deque<ActivityController<Activity>> telas = new ArrayDeque<>();
    /** Intents para outros apps (mapas, compartilhar), na ordem em que saíram. */
    public static final List<Intent> externas = new ArrayList<>();
    static int toastsVistos;

    public static void main(String[] args) {
        Result resultado = new JUnitCore().run(IniciarApp.class);
        resultado.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void iniciar() throws Exception {
        abrirApp();
        imprimir();
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linha; (linha = entrada.readLine()) != null && !linha.trim().equals("sair"); ) {
            String[] p = (linha.trim() + " ").split(" ", 3);
            try {
                switch (p[0]) {
                    case "escrever": escrever(p[1], p[2].trim()); break;
                    case "tocar": tocar(linha.trim().substring(5).trim()); break;
                    case "escolher": ((Spinner) achar(p[1])).setSelection(Integer.parseInt(p[2].trim())); break;
                    case "assinar": assinar(); break;
                    case "voltar": tela().onBackPressed(); break;
                    case "carga": ServidorStub.buscar("cargas", "carga", p[1]).put("status_", p[2].trim()); break;
                    case "sql": new DatabaseHelper(tela()).getWritableDatabase().execSQL(linha.trim().substring(3)); break;
                    default: System.out.println("Comandos: escrever <id> <texto> | tocar <texto ou id> | escolher <id> <n> | assinar | voltar | carga <n> <status> | sql <comando> | sair");
                }
            } catch (RuntimeException e) { System.out.println("?? " + e); }
            esperar();
            imprimir();
        }
    }

    /** Sobe o stub e abre a atividade inicial do manifesto, como o lançador do aparelho. */
    public static Activity abrirApp() throws Exception {
        telas.clear(); externas.clear(); toastsVistos = 0;
        ServidorStub.iniciar();
        abrir(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.example.frotaconnect"));
        return esperar();
    }

    @SuppressWarnings("unchecked")
    static void abrir(Intent intent) {
        if (!telas.isEmpty()) telas.peek().pause().stop();
        try {
            telas.push(Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
        } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    public static Activity tela() { return telas.peek().get(); }

    /** Roda o looper principal (o relógio do app anda 5x mais rápido) até o Volley ficar parado por meio segundo; segue as telas abertas e fechadas. */
    public static Activity esperar() {
        for (int parado = 0; parado < 10; ) {
            try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            seguir();
            parado = volleyOcupado() ? 0 : parado + 1;
        }
        return tela();
    }

    static boolean volleyOcupado() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ((t instanceof NetworkDispatcher || t instanceof CacheDispatcher) && t.getState() != Thread.State.WAITING) return true;
        return false;
    }

    static void seguir() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) abrir(i);
            else { externas.add(i); System.out.println("» Intent para outro app: " + i.getAction() + " " + i.getDataString() + " " + i.getExtras()); }
        }
        for (ActivityController<Activity> c : telas) {
            if (!c.get().isFinishing()) continue;
            boolean topo = c == telas.peek();
            telas.remove(c);
            (topo ? c.pause().stop() : c).destroy();
            if (topo && !telas.isEmpty()) telas.peek().restart().resume();
            seguir();
            return;
        }
    }

    static List<View> raizes() {
        List<View> raizes = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) raizes.add(d.getWindow().getDecorView());
        raizes.add(tela().getWindow().getDecorView());
        return raizes;
    }

    /** Os textos visíveis da tela (e do diálogo aberto), cada um com o id da view, se tiver. */
    public static List<String> textos() {
        List<String> saida = new ArrayList<>();
        for (View raiz : raizes()) coletar(raiz, saida, null);
        return saida;
    }

    static View coletar(View v, List<String> saida, String alvo) {
        if (v.getVisibility() != View.VISIBLE) return null;
        String id = "", texto = "";
        try { if (v.getId() > 0) id = v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { }
        if (v instanceof TextView) {
            texto = ((TextView) v).getText().toString();
            if (saida != null) saida.add((id.isEmpty() ? "" : "[" + id + "] ") + (texto.isEmpty() && ((TextView) v).getHint() != null ? "(" + ((TextView) v).getHint() + ")" : texto));
        } else if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            StringBuilder opcoes = new StringBuilder();
            for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) opcoes.append(i == s.getSelectedItemPosition() ? " [" : " ").append(i).append(": ").append(s.getAdapter().getItem(i)).append(i == s.getSelectedItemPosition() ? "]" : "");
            if (saida != null) saida.add("[" + id + "]" + opcoes);
        }
        if (alvo != null && (alvo.equals(id) || alvo.equals(texto.trim()))) return v;
        if (v instanceof ViewGroup && !(v instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View achado = coletar(((ViewGroup) v).getChildAt(i), saida, alvo);
                if (achado != null) return achado;
            }
        return null;
    }

    public static View achar(String alvo) {
        for (View raiz : raizes()) {
            View v = coletar(raiz, null, alvo);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("nada na tela com id ou texto \"" + alvo + "\"");
    }

    public static void escrever(String id, String texto) { ((TextView) achar(id)).setText(texto); }

    /** Toca a view (ou a linha que a contém) que tem esse id ou texto. */
    public static void tocar(String alvo) {
        View v = achar(alvo);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    public static void assinar() {
        View pad = achar("signatureView");
        float[][] traco = {{20, 80}, {80, 30}, {140, 90}, {220, 40}};
        for (int i = 0; i < traco.length; i++) {
            int acao = i == 0 ? MotionEvent.ACTION_DOWN : i == traco.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, acao, traco[i][0], traco[i][1], 0));
        }
    }

    public static void imprimir() {
        System.out.println("\n=== " + tela().getClass().getSimpleName() + " ===");
        if (raizes().size() > 1) System.out.println("(diálogo aberto por cima)");
        textos().forEach(System.out::println);
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsVistos < toasts.size(); toastsVistos++)
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsVistos)), "text"));
    }
}

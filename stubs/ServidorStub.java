/*
 * Stand-in for the app's PHP back end (the api/*.php scripts on servidor.example, entregas.example and
 * frota.example), which can't be had here. One HTTPS server on this machine's loopback, port 443, answers
 * every script at its path; the JVM's jdk.net.hosts.file (stubs/hosts) points the three names here and its
 * trust store takes the certificate made at build time (target/stub.p12). Its state lives in memory while
 * it runs, seeded from stubs/dados.json; uploaded receipts are written to target/comprovantes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServidorStub {

    static HttpsServer servidor;
    public static JSONObject dados;
    public static volatile int atendidos;

    /** Sobe o servidor (uma vez por JVM) e volta os dados ao estado do arquivo. */
    public static synchronized void iniciar() throws Exception {
        dados = new JSONObject(Files.readString(Path.of("stubs/dados.json")));
        if (servidor != null) return;
        char[] senha = "frotaconnect".toCharArray();
        KeyStore chaves = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream("target/stub.p12")) { chaves.load(in, senha); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(chaves, senha);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // O JSSE do JDK monta seus grupos de curvas uma vez, com o primeiro provedor; o Conscrypt que o
        // Robolectric põe na frente não aceita os binários. Monta-os sem ele.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        ssl.createSSLEngine();
        if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/api/", ServidorStub::atender);
        servidor.start();
    }

    static void atender(HttpExchange ex) throws IOException {
        byte[] corpo = ex.getRequestBody().readAllBytes();
        String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> campos = new HashMap<>();
        Map<String, byte[]> arquivos = new HashMap<>();
        if (tipo.startsWith("multipart/form-data")) lerMultipart(corpo, tipo.substring(tipo.indexOf("boundary=") + 9), campos, arquivos);
        else for (String par : new String(corpo, StandardCharsets.UTF_8).split("&")) {
            String[] kv = par.split("=", 2);
            if (kv.length == 2) campos.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String script = ex.getRequestURI().getPath().substring("/api/".length());
        JSONObject resposta;
        try {
            synchronized (ServidorStub.class) { resposta = responder(script, campos, arquivos); }
        } catch (Exception e) { resposta = new JSONObject(Map.of("erro", true, "msg", e.toString())); }
        byte[] saida = String.valueOf(resposta).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(resposta == null ? 404 : 200, saida.length);
        ex.getResponseBody().write(saida);
        ex.close();
        atendidos++;
    }

    // Cada parte: cabeçalhos, linha em branco, conteúdo; ISO-8859-1 guarda os bytes do arquivo como estão
    static void lerMultipart(byte[] corpo, String limite, Map<String, String> campos, Map<String, byte[]> arquivos) {
        for (String parte : new String(corpo, StandardCharsets.ISO_8859_1).split("--" + limite)) {
            int fim = parte.indexOf("\r\n\r\n");
            if (fim < 0) continue;
            String cabecalho = parte.substring(0, fim);
            byte[] conteudo = parte.substring(fim + 4, parte.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String nome = entreAspas(cabecalho, "name=\"");
            if (cabecalho.contains("filename=\"")) arquivos.put(nome, conteudo);
            else campos.put(nome, new String(conteudo, StandardCharsets.UTF_8));
        }
    }

    static String entreAspas(String texto, String chave) {
        int i = texto.indexOf(chave) + chave.length();
        return texto.substring(i, texto.indexOf('"', i));
    }

    static JSONObject responder(String script, Map<String, String> c, Map<String, byte[]> arquivos) throws Exception {
        String acao = String.valueOf(c.get("acao"));
        switch (script) {
            case "login.php": {
                JSONObject u = buscar("usuarios", "usuario", c.get("usuario"));
                if (u == null || !u.getString("senha").equals(c.get("senha"))) return erro("Usuário ou senha inválidos");
                return ok("Bem-vindo").put("nome", u.getString("nome")).put("funcao", u.getString("funcao"));
            }
            case "api_motorista.php":
                if (acao.equals("get_dados_iniciais")) return dadosIniciais(c.get("motorista"), c.get("funcao"));
                if (acao.equals("salvar_km")) return salvarKm(c.get("motorista"), c.get("placa"), Integer.parseInt(c.get("km")), c.get("tipo"));
                break;
            case "api_baixar_rota.php": {
                JSONObject carga = buscar("cargas", "carga", c.get("carga"));
                if (carga == null) return erro("Carga não encontrada");
                JSONArray pedidos = new JSONArray(), produtos = new JSONArray();
                for (JSONObject p : lista("pedidos", "carga", carga.getString("carga"))) {
                    pedidos.put(p);
                    for (JSONObject pr : lista("produtos", "pedido", p.getString("numero_pedido"))) produtos.put(pr);
                }
                return new JSONObject().put("carga", carga).put("pedidos", pedidos).put("produtos", produtos);
            }
            case "api_carregamento.php": {
                JSONObject carga = buscar("cargas", "carga", c.get("carga"));
                boolean carregando = carga != null && carga.getString("status_").equals("Carregando");
                if (acao.equals("listar")) {
                    JSONArray pedidos = pedidosComItens(lista("pedidos", "carga", c.get("carga")), null);
                    return new JSONObject().put("pode_finalizar_carga", carregando && pedidos.length() > 0).put("pedidos", pedidos);
                }
                if (acao.equals("finalizar_carga")) {
                    if (!carregando) return erro("A carga " + c.get("carga") + " não está em carregamento.");
                    carga.put("status_", "Em rota");
                    return ok("Carga " + c.get("carga") + " finalizada. Boa viagem!");
                }
                break;
            }
            case "api_entregas.php": {
                List<JSONObject> pedidos = lista("pedidos", "carga", c.get("carga"));
                return new JSONObject().put("pendentes", pedidosComItens(pedidos, false)).put("entregues", pedidosComItens(pedidos, true));
            }
            case "api_pedido_detalhe.php": {
                JSONObject pedido = buscar("pedidos", "numero_pedido", c.get("pedido"));
                if (pedido == null) return erro("Pedido não encontrado");
                switch (acao) {
                    case "get_dados":
                        return new JSONObject().put("pedido", pedido).put("produtos", new JSONArray(lista("produtos", "pedido", c.get("pedido"))));
                    case "salvar_obs_geral":
                        pedido.put("observacoes", c.get("obs_pedido"));
                        return ok("Observação salva");
                    case "salvar_item":
                        for (JSONObject pr : lista("produtos", "pedido", c.get("pedido")))
                            if (pr.getString("codigo_produto").equals(c.get("codigo_produto"))) {
                                pr.put("status_", c.get("status")).put("observacoes", c.get("obs_item"));
                                return ok("Item salvo");
                            }
                        return erro("Item não encontrado");
                    case "finalizar_entrega":
                        pedido.put("status_", "Entregue");
                        return ok("Entrega finalizada");
                }
                break;
            }
            case "upload_comprovante.php": {
                byte[] pdf = arquivos.get("pdf");
                if (pdf == null || c.get("pedido") == null) return erro("Envie pedido e pdf");
                Path arquivo = Path.of("target", "comprovantes", "entrega_" + c.get("pedido") + ".pdf");
                Files.createDirectories(arquivo.getParent());
                Files.write(arquivo, pdf);
                return ok("Comprovante recebido");
            }
            case "api_sincronizar.php": {
                JSONArray viagens = new JSONArray(c.get("viagens")), assinaturas = new JSONArray(c.get("assinaturas"));
                for (int i = 0; i < viagens.length(); i++) dados.getJSONArray("viagens").put(viagens.getJSONObject(i).put("motorista", viagens.getJSONObject(i).getString("usuario")));
                for (int i = 0; i < assinaturas.length(); i++) dados.getJSONArray("assinaturas").put(assinaturas.getJSONObject(i));
                return ok("Dados sincronizados");
            }
        }
        return null;
    }

    static JSONObject dadosIniciais(String motorista, String funcao) throws Exception {
        List<JSONObject> cargas = "conferente".equals(funcao) ? lista("cargas", null, null) : lista("cargas", "motorista", motorista);
        List<JSONObject> historico = lista("viagens", "motorista", motorista);
        Object aberta = JSONObject.NULL;
        for (JSONObject v : historico) if (v.getString("data_termino").equals("0000-00-00")) aberta = v;
        return new JSONObject().put("cargas", new JSONArray(cargas)).put("veiculos", dados.getJSONArray("veiculos"))
                .put("historico", new JSONArray(historico)).put("viagem_aberta", aberta);
    }

    static JSONObject salvarKm(String motorista, String placa, int km, String tipo) throws Exception {
        String[] agora = LocalDateTime.now().withNano(0).toString().split("T");
        if (tipo.equals("inicial")) {
            dados.getJSONArray("viagens").put(new JSONObject().put("motorista", motorista).put("placa", placa).put("km", km)
                    .put("km_final", 0).put("distancia", 0).put("data_inicio", agora[0]).put("hora_inicio", agora[1])
                    .put("data_termino", "0000-00-00").put("hora_termino", "00:00:00"));
            return ok("Viagem iniciada");
        }
        for (JSONObject v : lista("viagens", "motorista", motorista))
            if (v.getString("data_termino").equals("0000-00-00")) {
                v.put("km_final", km).put("distancia", km - v.getInt("km")).put("data_termino", agora[0]).put("hora_termino", agora[1]);
                return ok("Viagem encerrada");
            }
        return erro("Nenhuma viagem aberta");
    }

    static JSONArray pedidosComItens(List<JSONObject> pedidos, Boolean entregues) throws Exception {
        JSONArray saida = new JSONArray();
        for (JSONObject p : pedidos) {
            if (entregues != null && entregues != p.getString("status_").equals("Entregue")) continue;
            saida.put(new JSONObject(p.toString()).put("itens", new JSONArray(lista("produtos", "pedido", p.getString("numero_pedido")))));
        }
        return saida;
    }

    public static JSONObject buscar(String tabela, String campo, String valor) throws Exception {
        List<JSONObject> achados = lista(tabela, campo, valor);
        return achados.isEmpty() ? null : achados.get(0);
    }

    static List<JSONObject> lista(String tabela, String campo, String valor) throws Exception {
        List<JSONObject> achados = new ArrayList<>();
        JSONArray linhas = dados.getJSONArray(tabela);
        for (int i = 0; i < linhas.length(); i++)
            if (campo == null || linhas.getJSONObject(i).optString(campo).equals(valor)) achados.add(linhas.getJSONObject(i));
        return achados;
    }

    static JSONObject ok(String msg) throws Exception { return new JSONObject().put("erro", false).put("msg", msg); }

    static JSONObject erro(String msg) throws Exception { return new JSONObject().put("erro", true).put("msg", msg); }
}

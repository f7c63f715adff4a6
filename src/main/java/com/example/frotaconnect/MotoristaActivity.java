/*
 * Runs the home screen for drivers and checkers (the function is read from the saved session). It
 * lists loads from the local SQLite cargas table, then, when a network is present, sends unsynced
 * trip and signature rows and asks the server for loads, vehicles, km history and any open trip,
 * all through Volley POST requests. listaGlobalCargas is shared by the local reload, the server
 * merge and CargasAdapter. viagemAberta and placaAberta, set only from the server reply, decide
 * whether registrarKm starts or closes a trip. A route counts as downloaded once its load has a
 * row in cargas.
 */
package com.example.frotaconnect;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MotoristaActivity extends AppCompatActivity {

    /**
     * Serves two actions, told apart by the acao parameter: get_dados_iniciais in
     * buscarDadosDoServidor and salvar_km in registrarKm.
     */
    String URL_API = "https://servidor.example/api/api_motorista.php";
    /**
     * Gets only a carga parameter and must reply with carga, pedidos and produtos keys, which
     * salvarRotaSQLite needs.
     */
    String URL_BAIXAR = "https://servidor.example/api/api_baixar_rota.php";
    /**
     * Receives the pending viagens and assinaturas rows as JSON array strings.
     */
    String URL_SYNC = "https://servidor.example/api/api_sincronizar.php";

    TextView txtBemVindo;
    ScrollView layoutInicio, layoutRegistroKm;
    RecyclerView recyclerCargas, recyclerHistorico;
    Button btnLogout, btnAtualizar, navInicio, navKm, btnRegistrar;
    Spinner spinnerVeiculos;
    EditText editKmManual;

    /**
     * These defaults are replaced in onCreate by the session values, which have their own
     * fallbacks.
     */
    String nomeUsuario = "";
    String funcaoUsuario = "motorista";

    ArrayList<String> listaVeiculos = new ArrayList<>();
    ArrayAdapter<String> adapterVeiculos;
    CargasAdapter adapterCargas;
    /**
     * CargasAdapter holds this same list object, so callers change it in place and then call
     * notifyDataSetChanged instead of giving the adapter a new list.
     */
    List<ModeloCarga> listaGlobalCargas = new ArrayList<>();

    RequestQueue filaRequisicoes;
    DatabaseHelper dbHelper;
    /**
     * Opened once in onCreate and used by every helper below on the main thread.
     */
    SQLiteDatabase db;

    /**
     * Only the server reply changes this. Until the first reply arrives, the button starts a trip.
     */
    boolean viagemAberta = false;
    String placaAberta = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motorista);
        filaRequisicoes = Volley.newRequestQueue(this);

        dbHelper = new DatabaseHelper(this);
        // Must be open before atualizarTudo runs at the end of onCreate, because
        // carregarCargasLocais reads from it at once.
        db = dbHelper.getWritableDatabase();

        // Same preferences file that realizarLogout clears; the name and function sent to the
        // server come from here.
        SharedPreferences prefs = getSharedPreferences("SessaoUsuario", Context.MODE_PRIVATE);
        nomeUsuario = prefs.getString("nome", "Usuário");
        funcaoUsuario = prefs.getString("funcao", "motorista");

        layoutInicio = findViewById(R.id.layoutInicio);
        layoutRegistroKm = findViewById(R.id.layoutRegistroKm);
        txtBemVindo = findViewById(R.id.txtBemVindo);
        btnLogout = findViewById(R.id.btnLogout);
        btnAtualizar = findViewById(R.id.btnAtualizar);
        spinnerVeiculos = findViewById(R.id.spinnerVeiculos);
        editKmManual = findViewById(R.id.editKmManual);
        btnRegistrar = findViewById(R.id.btnRegistrar);
        navInicio = findViewById(R.id.navInicio);
        navKm = findViewById(R.id.navKm);
        recyclerCargas = findViewById(R.id.recyclerCargas);
        recyclerHistorico = findViewById(R.id.recyclerHistorico);

        recyclerCargas.setLayoutManager(new LinearLayoutManager(this));
        recyclerHistorico.setLayoutManager(new LinearLayoutManager(this));

        // Wraps listaGlobalCargas by reference, so all later changes to that list show up in this
        // adapter.
        adapterCargas = new CargasAdapter(listaGlobalCargas);
        recyclerCargas.setAdapter(adapterCargas);

        adapterVeiculos = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listaVeiculos);
        spinnerVeiculos.setAdapter(adapterVeiculos);

        txtBemVindo.setText("🚚 Olá, " + nomeUsuario);

        // Checkers never see the km screen, so registrarKm can only be reached by other functions.
        if (funcaoUsuario.equalsIgnoreCase("conferente")) {
            navKm.setVisibility(View.GONE);
        }

        navInicio.setOnClickListener(v -> {
            layoutInicio.setVisibility(View.VISIBLE);
            layoutRegistroKm.setVisibility(View.GONE);
        });

        navKm.setOnClickListener(v -> {
            layoutInicio.setVisibility(View.GONE);
            layoutRegistroKm.setVisibility(View.VISIBLE);
        });

        btnRegistrar.setOnClickListener(v -> registrarKm());
        btnLogout.setOnClickListener(v -> realizarLogout());
        btnAtualizar.setOnClickListener(v -> atualizarTudo());

        // onResume runs right after onCreate, so a fresh start does this refresh twice.
        atualizarTudo();
    }

    @Override
    protected void onResume() { super.onResume(); atualizarTudo(); }

    @Override
    protected void onDestroy() { filaRequisicoes.stop(); super.onDestroy(); }

    /**
     * Local rows are loaded first so the list has content even offline. The sync and fetch
     * requests are asynchronous and independent, so their replies can arrive in either order.
     */
    private void atualizarTudo() {
        carregarCargasLocais();
        if (isOnline()) {
            sincronizarDadosPendentes();
            buscarDadosDoServidor();
        }
    }

    private void realizarLogout() {
        SharedPreferences prefs = getSharedPreferences("SessaoUsuario", Context.MODE_PRIVATE);
        // Removes every stored key, not only name and function. finish() then stops Back from
        // returning to this screen.
        prefs.edit().clear().apply();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Rebuilds the list from scratch: each row in cargas becomes one item, with its stored status.
     * getColumnIndexOrThrow throws if the table lacks either column.
     */
    private void carregarCargasLocais() {
        listaGlobalCargas.clear();
        Cursor c = db.rawQuery("SELECT * FROM cargas", null);
        while (c.moveToNext()) {
            String nomeCarga = c.getString(c.getColumnIndexOrThrow("carga"));
            String status = c.getString(c.getColumnIndexOrThrow("status_"));
            listaGlobalCargas.add(new ModeloCarga(nomeCarga, status));
        }
        c.close();
        adapterCargas.notifyDataSetChanged();
    }

    /**
     * Merges the server reply into the screen in four independent steps: loads, vehicles, history,
     * then open-trip state. A parse error in an earlier step skips all later steps.
     */
    private void buscarDadosDoServidor() {
        Log.e("DEBUG_APP", "Buscando dados...");
        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {
                    try {
                        Log.e("DEBUG_APP", "JSON: " + response);
                        JSONObject json = new JSONObject(response);

                        // Loads are merged, never removed: names the server leaves out keep their
                        // current list entries.
                        if (json.has("cargas")) {
                            JSONArray cargasJson = json.getJSONArray("cargas");
                            boolean mudou = false;

                            for (int i = 0; i < cargasJson.length(); i++) {
                                JSONObject c = cargasJson.getJSONObject(i);
                                String cargaNome = c.getString("carga");
                                String statusServer = c.getString("status_");

                                String statusLocal = getStatusLocal(cargaNome);
                                // Only a local "Em rota" row against a server "Carregando" raises
                                // the prompt. getStatusLocal returns "" when no row exists, so
                                // loads that were never downloaded are not flagged. This check
                                // runs before the checker filter, so checkers are prompted too.
                                if(statusLocal.trim().equalsIgnoreCase("Em rota") && statusServer.trim().equalsIgnoreCase("Carregando")) {
                                    mostrarAlertaDivergencia(cargaNome);
                                }

                                // Checkers skip loads the server reports as "Em rota". An entry
                                // already added from the local table still stays in the list.
                                if (funcaoUsuario.equalsIgnoreCase("conferente") && statusServer.equalsIgnoreCase("Em rota")) {
                                    continue;
                                }

                                // A new name is appended with the server status. An existing name
                                // takes the server status only if the load has no local row, so
                                // downloaded loads keep their local status (local "Em rota" stays
                                // even if the server sends another value).
                                if (!cargaJaExisteNaLista(cargaNome)) {
                                    listaGlobalCargas.add(new ModeloCarga(cargaNome, statusServer));
                                    mudou = true;
                                } else {
                                    if (!isCargaBaixada(cargaNome)) {
                                        atualizarStatusNaLista(cargaNome, statusServer);
                                        mudou = true;
                                    }
                                }
                            }
                            // The adapter is refreshed only when at least one entry was added or
                            // changed.
                            if(mudou) adapterCargas.notifyDataSetChanged();
                        }

                        // Veículos
                        if (json.has("veiculos")) {
                            // The vehicle list is fully replaced. Each entry reads "placa -
                            // modelo", and registrarKm splits on " - " to get the plate back.
                            listaVeiculos.clear();
                            JSONArray veiculos = json.getJSONArray("veiculos");
                            for (int i = 0; i < veiculos.length(); i++) {
                                JSONObject v = veiculos.getJSONObject(i);
                                listaVeiculos.add(v.getString("placa") + " - " + v.getString("modelo"));
                            }
                            adapterVeiculos.notifyDataSetChanged();
                        }

                        // Histórico
                        List<Map<String, String>> listaHist = new ArrayList<>();
                        if (json.has("historico")) {
                            JSONArray histJson = json.getJSONArray("historico");

                            for (int i = 0; i < histJson.length(); i++) {
                                JSONObject h = histJson.getJSONObject(i);
                                Map<String, String> map = new HashMap<>();

                                map.put("placa", h.getString("placa"));
                                map.put("km", h.getString("km"));                        // KM INICIAL
                                // Missing end fields default to "0" or "". HistoricoAdapter uses
                                // the end date to decide whether a trip is finished.
                                map.put("km_final", h.optString("km_final", "0"));
                                map.put("distancia", h.optString("distancia", "0"));
                                map.put("data_inicio", h.getString("data_inicio"));
                                map.put("hora_inicio", h.getString("hora_inicio"));
                                map.put("data_termino", h.optString("data_termino", ""));
                                map.put("hora_termino", h.optString("hora_termino", ""));

                                listaHist.add(map);
                            }
                        }
                        // A new adapter is built for each reply instead of changing the old one in
                        // place.
                        HistoricoAdapter adapterHist = new HistoricoAdapter(listaHist);
                        recyclerHistorico.setAdapter(adapterHist);

                        // A present, non-null viagem_aberta puts the button in closing mode and
                        // locks the vehicle picker. Any other reply returns it to starting mode.
                        if (json.has("viagem_aberta") && !json.isNull("viagem_aberta")) {
                            JSONObject viagem = json.getJSONObject("viagem_aberta");
                            viagemAberta = true;
                            placaAberta = viagem.getString("placa");
                            // "---" is shown when the server leaves out the starting km.
                            String kmIniStr = viagem.optString("km", "---");

                            btnRegistrar.setText("Encerrar Viagem (Início: " + kmIniStr + ")");
                            btnRegistrar.setBackgroundColor(Color.parseColor("#D32F2F"));
                            spinnerVeiculos.setEnabled(false);

                            // Runs after the vehicle list was refilled in this same reply, so the
                            // entry for the open trip's plate can be selected.
                            for(int i=0; i<adapterVeiculos.getCount(); i++) {
                                if(adapterVeiculos.getItem(i).startsWith(placaAberta)) {
                                    spinnerVeiculos.setSelection(i);
                                    break;
                                }
                            }
                        } else {
                            viagemAberta = false;
                            btnRegistrar.setText("Iniciar Viagem");
                            btnRegistrar.setBackgroundColor(Color.parseColor("#28a745"));
                            spinnerVeiculos.setEnabled(true);
                        }

                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "Erro de conexão com servidor", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("acao", "get_dados_iniciais");
                params.put("motorista", nomeUsuario);
                params.put("funcao", funcaoUsuario);
                return params;
            }
        };
        filaRequisicoes.add(request);
    }

    /**
     * Linear scan with exact, case-sensitive name comparison.
     */
    private boolean cargaJaExisteNaLista(String nomeCarga) { for(ModeloCarga c : listaGlobalCargas) if(c.nome.equals(nomeCarga)) return true; return false; }
    /**
     * Changes only the first entry whose name matches; does nothing when none matches.
     */
    private void atualizarStatusNaLista(String nomeCarga, String novoStatus) { for(ModeloCarga c : listaGlobalCargas) if(c.nome.equals(nomeCarga)) { c.status = novoStatus; return; } }
    /**
     * Returns the stored status, or "" when the load has no local row or the query fails.
     */
    private String getStatusLocal(String cargaId) {
        String status = "";
        try { Cursor c = db.rawQuery("SELECT status_ FROM cargas WHERE carga = ?", new String[]{cargaId});
            if(c != null && c.moveToFirst()) status = c.getString(c.getColumnIndexOrThrow("status_"));
            if(c != null) c.close(); } catch (Exception e) {} return status;
    }
    /**
     * Builds the dialog on the UI thread. It can only be closed by a button, and only YES deletes
     * the local copy.
     */
    private void mostrarAlertaDivergencia(String cargaId) { runOnUiThread(() -> { AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle("⚠️ Atualização"); builder.setMessage("Carga " + cargaId + " reiniciada. Atualizar?"); builder.setPositiveButton("SIM", (d, w) -> resetarCargaLocal(cargaId)); builder.setNegativeButton("NÃO", null); builder.setCancelable(false); builder.show(); }); }
    /**
     * Products are deleted before pedidos because their subquery finds order numbers through the
     * pedidos rows of this load. All three deletes commit together or not at all. Afterwards the
     * list is emptied and fully reloaded.
     */
    private void resetarCargaLocal(String cargaId) { db.beginTransaction(); try { db.delete("cargas", "carga = ?", new String[]{cargaId}); db.delete("produtos_pedido", "pedido IN (SELECT numero_pedido FROM pedidos WHERE carga = ?)", new String[]{cargaId}); db.delete("pedidos", "carga = ?", new String[]{cargaId}); db.setTransactionSuccessful(); } finally { db.endTransaction(); } listaGlobalCargas.clear(); adapterCargas.notifyDataSetChanged(); atualizarTudo(); }
    private void registrarKm() {
        // A km value is required only to start a trip. When closing, an empty field is sent as
        // "0".
        String kmInput = editKmManual.getText().toString(); if (!viagemAberta && kmInput.isEmpty()) { Toast.makeText(this, "Digite o KM!", Toast.LENGTH_SHORT).show(); return; }
        final String kmFinal = kmInput.isEmpty() ? "0" : kmInput; final String placa; final String tipoFinal;
        // Closing uses the plate from the server's open trip. Starting takes the text before " - "
        // in the selected entry, and nothing is sent if the picker is empty.
        if (viagemAberta) { placa = placaAberta; tipoFinal = "final"; } else { if(spinnerVeiculos.getSelectedItem()==null) return; placa = spinnerVeiculos.getSelectedItem().toString().split(" - ")[0].trim(); tipoFinal = "inicial"; }
        // Stays disabled until either callback runs, so a second tap cannot send a duplicate
        // record.
        btnRegistrar.setEnabled(false);
        // On success the field is cleared and the server state is fetched again. That reply flips
        // the button between starting and closing.
        StringRequest req = new StringRequest(Request.Method.POST, URL_API, r -> { btnRegistrar.setEnabled(true); editKmManual.setText(""); buscarDadosDoServidor(); }, e -> { btnRegistrar.setEnabled(true); Toast.makeText(this, "Erro ao salvar KM", Toast.LENGTH_SHORT).show(); }) { @Override protected Map<String, String> getParams() { Map<String, String> p = new HashMap<>(); p.put("acao", "salvar_km"); p.put("motorista", nomeUsuario); p.put("placa", placa); p.put("km", kmFinal); p.put("tipo", tipoFinal); return p; } }; filaRequisicoes.add(req);
    }
    /**
     * On success the route is saved and the whole screen refreshed, and the load then shows as
     * downloaded. Both a bad reply and a network error show the same message.
     */
    private void baixarRotaAPI(String cargaId) { Toast.makeText(this, "Baixando...", Toast.LENGTH_SHORT).show(); StringRequest req = new StringRequest(Request.Method.POST, URL_BAIXAR, r -> { try { JSONObject json = new JSONObject(r); salvarRotaSQLite(json); atualizarTudo(); } catch(Exception e){ Toast.makeText(this, "Erro ao baixar rota", Toast.LENGTH_SHORT).show(); } }, e -> Toast.makeText(this, "Erro ao baixar rota", Toast.LENGTH_SHORT).show()) { @Override protected Map<String, String> getParams() { Map<String, String> p = new HashMap<>(); p.put("carga", cargaId); return p; } }; filaRequisicoes.add(req);
    }
    /**
     * Writes the load, its orders and their products in one transaction. A missing key throws,
     * endTransaction then rolls everything back, and the exception reaches the caller.
     * CONFLICT_REPLACE overwrites rows that clash on a unique key, so downloading again replaces
     * the old copy. The whole reply is also kept in dados_json.
     */
    private void salvarRotaSQLite(JSONObject json) throws Exception { 
        db.beginTransaction(); try {
            JSONObject c = json.getJSONObject("carga"); ContentValues cv = new ContentValues();
            cv.put("carga", c.getString("carga")); cv.put("status_", c.getString("status_")); cv.put("motorista", c.getString("motorista")); cv.put("dados_json", json.toString());
            db.insertWithOnConflict("cargas", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            
            JSONArray peds = json.getJSONArray("pedidos");
            for(int i=0; i<peds.length(); i++) { JSONObject p = peds.getJSONObject(i); ContentValues cp = new ContentValues(); 
                cp.put("numero_pedido", p.getString("numero_pedido")); cp.put("cliente_nome", p.getString("cliente_nome")); cp.put("endereco", p.getString("endereco")); cp.put("cidade", p.getString("cidade")); cp.put("status_", p.getString("status_")); cp.put("carga", p.getString("carga")); cp.put("ordem", p.getString("ordem")); 
                db.insertWithOnConflict("pedidos", null, cp, SQLiteDatabase.CONFLICT_REPLACE); }
            
            JSONArray prods = json.getJSONArray("produtos");
            for(int i=0; i<prods.length(); i++) { JSONObject pr = prods.getJSONObject(i); ContentValues cp = new ContentValues(); 
                cp.put("codigo_produto", pr.getString("codigo_produto")); cp.put("pedido", pr.getString("pedido")); cp.put("descricao_produto", pr.getString("descricao_produto")); cp.put("quantidade", pr.getString("quantidade")); cp.put("status_", pr.getString("status_")); cp.put("observacoes", pr.getString("observacoes")); 
                db.insertWithOnConflict("produtos_pedido", null, cp, SQLiteDatabase.CONFLICT_REPLACE); }
            db.setTransactionSuccessful(); } finally { db.endTransaction(); }
        }
    /**
     * A load counts as downloaded as soon as any cargas row has its name.
     */
    private boolean isCargaBaixada(String cargaId) { Cursor c = db.rawQuery("SELECT id FROM cargas WHERE carga = ?", new String[]{cargaId}); boolean e = c.moveToFirst(); c.close(); return e; }
    /**
     * Rows are marked sent only after the server confirms, so unconfirmed rows stay pending and
     * are sent again on the next refresh.
     */
    private void sincronizarDadosPendentes() {
        final JSONArray viagens = lerPendentes("viagens"), assinaturas = lerPendentes("assinaturas");
        // No request is sent when both tables have nothing pending.
        if (viagens.length() == 0 && assinaturas.length() == 0) return;
        // optBoolean defaults to true, so a reply without an erro field marks nothing. Only the
        // rows read before sending are marked, so rows added while the request is in flight stay
        // pending.
        StringRequest req = new StringRequest(Request.Method.POST, URL_SYNC, r -> { try { if (!new JSONObject(r).optBoolean("erro", true)) { marcarSincronizados("viagens", viagens); marcarSincronizados("assinaturas", assinaturas); } } catch(Exception e){} }, e->{}) { @Override protected Map<String, String> getParams() { Map<String, String> p = new HashMap<>(); p.put("viagens", viagens.toString()); p.put("assinaturas", assinaturas.toString()); return p; } }; filaRequisicoes.add(req);
    }
    private JSONArray lerPendentes(String tabela) {
        // The table name is joined into the SQL; callers pass only the literal names viagens and
        // assinaturas.
        JSONArray linhas = new JSONArray(); Cursor c = db.rawQuery("SELECT * FROM " + tabela + " WHERE sincronizado = ?", new String[]{"0"});
        // Each row becomes a JSON object holding every column as a string. A read error keeps the
        // rows gathered so far, and the cursor is always closed.
        try { while (c.moveToNext()) { JSONObject l = new JSONObject(); for (int i = 0; i < c.getColumnCount(); i++) l.put(c.getColumnName(i), c.getString(i)); linhas.put(l); } } catch (Exception e) {} finally { c.close(); } return linhas;
    }
    /**
     * Needs an id column in each row sent. Rows are matched by that id and set to sincronizado =
     * 1.
     */
    private void marcarSincronizados(String tabela, JSONArray linhas) throws Exception { ContentValues cv = new ContentValues(); cv.put("sincronizado", 1); for (int i = 0; i < linhas.length(); i++) db.update(tabela, cv, "id = ?", new String[]{linhas.getJSONObject(i).getString("id")}); }

    // --- CLASSES INTERNAS ---
    public class HistoricoAdapter extends RecyclerView.Adapter<HistoricoAdapter.ViewHolder> {
        /**
         * Each map holds the string fields copied from one historico entry in
         * buscarDadosDoServidor.
         */
        List<Map<String, String>> lista;
        /**
         * Dates arrive as year-month-day and are shown as day/month with no year.
         */
        SimpleDateFormat formatoEntrada = new SimpleDateFormat("yyyy-MM-dd", new Locale("pt", "BR")); 
        SimpleDateFormat formatoSaida = new SimpleDateFormat("dd/MM", new Locale("pt", "BR"));

        public HistoricoAdapter(List<Map<String, String>> l) { lista = l; }

        @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new ViewHolder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_historico_km, p, false));
        }

        @Override public void onBindViewHolder(@NonNull ViewHolder h, int i) {
            Map<String, String> item = lista.get(i);

            h.txtPlaca.setText(item.get("placa"));
            h.txtKm.setText("KM: " + item.get("km")); // KM Inicial

            // Formatar Início
            try {
                // substring(0, 5) keeps the first five characters of the time (hours and minutes).
                // If parsing fails or the time is shorter, the raw start date is shown instead.
                h.txtInicio.setText(formatoSaida.format(formatoEntrada.parse(item.get("data_inicio"))) + " - " + item.get("hora_inicio").substring(0, 5));
            } catch (Exception e) { h.txtInicio.setText(item.get("data_inicio")); }

            // Formatar Fim
            String dtTermino = item.get("data_termino");
            // Only a null end date or one containing "0000" counts as an ongoing trip. Any other
            // value, including "", takes the finished branch.
            if (dtTermino != null && !dtTermino.contains("0000")) {
                try {
                    h.txtFim.setText(formatoSaida.format(formatoEntrada.parse(dtTermino)) + " - " + item.get("hora_termino").substring(0, 5));
                } catch (Exception e) { h.txtFim.setText(dtTermino); }

                // The colour is set in both branches because recycled rows keep whichever colour
                // they were last given.
                h.txtFim.setTextColor(Color.BLACK);
                h.txtKmFinal.setText("Fim: " + item.get("km_final") + " km");
                h.txtDistancia.setText("Rodado: " + item.get("distancia") + " km");
            } else {
                h.txtFim.setText("Em andamento...");
                h.txtFim.setTextColor(Color.parseColor("#E65100"));
                h.txtKmFinal.setText("---");
                h.txtDistancia.setText("---");
            }
        }

        @Override public int getItemCount() { return lista.size(); }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtPlaca, txtKm, txtInicio, txtFim, txtKmFinal, txtDistancia;
            public ViewHolder(@NonNull View v) {
                super(v);
                txtPlaca = v.findViewById(R.id.txtPlacaHist); txtKm = v.findViewById(R.id.txtKmRegistrado);
                txtInicio = v.findViewById(R.id.txtDataHoraInicio); txtFim = v.findViewById(R.id.txtDataHoraFim);
                txtKmFinal = v.findViewById(R.id.txtKmFinal); txtDistancia = v.findViewById(R.id.txtDistancia);
            }
        }
    }

    /**
     * status can be changed in place by atualizarStatusNaLista; nome is the key for every lookup.
     */
    public class ModeloCarga { String nome; String status; public ModeloCarga(String n, String s) { nome = n; status = s; } }

    public class CargasAdapter extends RecyclerView.Adapter<CargasAdapter.ViewHolder> {
        List<ModeloCarga> lista;
        public CargasAdapter(List<ModeloCarga> l) { lista = l; }
        @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int t) { return new ViewHolder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_carga, p, false)); }
        @Override public void onBindViewHolder(@NonNull ViewHolder h, int i) {
            // The button is made visible on each bind because a recycled row may have been hidden
            // by the last branch.
            ModeloCarga c = lista.get(i); h.txtNome.setText("Carga: " + c.nome); h.txtStatus.setText("Status: " + c.status); h.btnAcao.setVisibility(View.VISIBLE);
            // "Carregando" opens the loading screen; "Em rota" opens the saved route or offers a
            // download; any other status hides the button. Status checks ignore case.
            if (c.status.equalsIgnoreCase("Carregando")) {
                h.btnAcao.setText("Ver Carregamento"); h.btnAcao.setBackgroundColor(Color.parseColor("#0078D4"));
                h.btnAcao.setOnClickListener(v -> { Intent in = new Intent(v.getContext(), CarregamentoActivity.class); in.putExtra("carga", c.nome); v.getContext().startActivity(in); });
            } else if (c.status.equalsIgnoreCase("Em rota")) {
                // Runs a database query on each bind, so a route downloaded after the first bind
                // shows its new button on the next refresh.
                if (isCargaBaixada(c.nome)) {
                    h.btnAcao.setText("Ver Rota (Offline)"); h.btnAcao.setBackgroundColor(Color.parseColor("#28A745"));
                    h.btnAcao.setOnClickListener(v -> {
                        Intent in = new Intent(v.getContext(), EntregasActivity.class); in.putExtra("carga", c.nome); v.getContext().startActivity(in);
                    });
                } else {
                    h.btnAcao.setText("⬇ Baixar Rota"); h.btnAcao.setBackgroundColor(Color.parseColor("#FF9800"));
                    // A download is only started when a network is present. Otherwise a short
                    // toast is shown.
                    h.btnAcao.setOnClickListener(v -> { if (isOnline()) baixarRotaAPI(c.nome); else Toast.makeText(v.getContext(), "Sem Net", Toast.LENGTH_SHORT).show(); });
                }
            } else h.btnAcao.setVisibility(View.GONE);
        }
        @Override public int getItemCount() { return lista.size(); }
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtNome, txtStatus; Button btnAcao;
            public ViewHolder(@NonNull View v) { super(v); txtNome = v.findViewById(R.id.txtNomeCarga); txtStatus = v.findViewById(R.id.txtStatusCarga); btnAcao = v.findViewById(R.id.btnAcaoCarga); }
        }
    }
    /**
     * Checks only that some network is active; the server may still be unreachable, and that shows
     * up as a request error.
     */
    public boolean isOnline() { ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); return cm.getActiveNetworkInfo() != null; }
}

/*
 * Lists the orders of one load (carga) and lets the driver close that load. The load number comes
 * from the Intent extra "carga" and goes into every POST to one endpoint, where "acao" picks
 * listing or finalizing. buscarPedidos runs on every onResume and on the refresh button. It
 * rebuilds the list from the JSON reply and shows the finalize button only when the server allows
 * it. finalizarCarga locks the button while its request is pending and closes the screen on
 * success. All requests share one Volley queue, created in onCreate and stopped in onDestroy.
 */
package com.example.frotaconnect;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarregamentoActivity extends AppCompatActivity {

    /**
     * Single endpoint for both operations; the "acao" POST parameter chooses between listing and
     * finalizing.
     */
    String URL_API = "https://entregas.example/api/api_carregamento.php";

    RecyclerView recyclerPedidos;
    TextView txtTituloCarga;
    Button btnFinalizarCarga, btnAtualizarLista;
    /**
     * Starts empty, so the title and the "carga" parameter get "" when the Intent carries no
     * "carga" extra.
     */
    String cargaSelecionada = "";
    RequestQueue filaRequisicoes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carregamento);
        // The queue must exist before onResume, which runs after onCreate and immediately queues
        // buscarPedidos.
        filaRequisicoes = Volley.newRequestQueue(this);

        // Usa a carga selecionada, se tiver vindo na Intent
        if (getIntent().hasExtra("carga")) {
            cargaSelecionada = getIntent().getStringExtra("carga");
        }

        txtTituloCarga = findViewById(R.id.txtTituloCarga);
        recyclerPedidos = findViewById(R.id.recyclerPedidos);
        btnFinalizarCarga = findViewById(R.id.btnFinalizarCarga);
        btnAtualizarLista = findViewById(R.id.btnAtualizarLista);

        recyclerPedidos.setLayoutManager(new LinearLayoutManager(this));

        txtTituloCarga.setText("Carga: " + cargaSelecionada);

        // Configura o botão de finalizar
        btnFinalizarCarga.setOnClickListener(v -> finalizarCarga());

        // Configura o botão de atualizar
        btnAtualizarLista.setOnClickListener(v -> {
            Toast.makeText(this, "Atualizando...", Toast.LENGTH_SHORT).show();
            buscarPedidos();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate also reloads the list each time the user comes back
        // to this screen from another activity.
        buscarPedidos();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers, so queued requests are no longer processed once the
        // activity is being destroyed.
        filaRequisicoes.stop();
        super.onDestroy();
    }

    private void buscarPedidos() {
        StringRequest request = new StringRequest(Request.Method.POST, URL_API, response -> {
            try {
                JSONObject json = new JSONObject(response);

                // Verifica se o backend liberou o botão de finalizar
                boolean podeFinalizar = json.optBoolean("pode_finalizar_carga", false);
                if (podeFinalizar) {
                    btnFinalizarCarga.setVisibility(View.VISIBLE);
                } else {
                    btnFinalizarCarga.setVisibility(View.GONE);
                }

                // "pedidos", each order's "itens" and the string fields are required: a missing
                // one throws and lands in the catch below. Only "status_" is optional and defaults
                // to "Pendente".
                JSONArray pedidosJson = json.getJSONArray("pedidos");
                List<PedidosAdapter.Pedido> listaPedidos = new ArrayList<>();

                for(int i=0; i < pedidosJson.length(); i++) {
                    JSONObject p = pedidosJson.getJSONObject(i);
                    List<PedidosAdapter.ItemPedido> listaItens = new ArrayList<>();
                    JSONArray itensJson = p.getJSONArray("itens");

                    for(int j=0; j<itensJson.length(); j++) {
                        JSONObject item = itensJson.getJSONObject(j);
                        listaItens.add(new PedidosAdapter.ItemPedido(item.getString("codigo_produto"), item.getString("descricao_produto")));
                    }
                    listaPedidos.add(new PedidosAdapter.Pedido(p.getString("numero_pedido"), p.getString("cliente_nome"), p.getString("endereco"), p.getString("cidade"), p.optString("status_", "Pendente"), listaItens));
                }

                // A new adapter is built for every reply, so each refresh replaces the whole list
                // instead of merging into it.
                PedidosAdapter adapter = new PedidosAdapter(this, listaPedidos);
                recyclerPedidos.setAdapter(adapter);

            } catch(Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Erro ao processar dados", Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(this, "Erro de Conexão", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("acao", "listar");
                // Sends "" when the screen was opened without a load number.
                params.put("carga", cargaSelecionada);
                return params;
            }
        };
        filaRequisicoes.add(request);
    }

    // Envia a finalização da carga
    private void finalizarCarga() {
        // Disabled before sending, so a second tap can't queue a duplicate finalize request; every
        // failure path below re-enables it and restores the label.
        btnFinalizarCarga.setEnabled(false);
        btnFinalizarCarga.setText("Enviando...");

        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Success is any JSON reply whose "erro" flag is absent or false; the
                        // server's "msg" is shown in both cases, and a non-JSON reply goes to the
                        // catch.
                        if (!json.optBoolean("erro", false)) {
                            Toast.makeText(this, json.optString("msg"), Toast.LENGTH_LONG).show();
                            finish(); // Sucesso! Fecha a tela
                        } else {
                            Toast.makeText(this, json.optString("msg"), Toast.LENGTH_SHORT).show();
                            btnFinalizarCarga.setEnabled(true);
                            btnFinalizarCarga.setText("🚀 Finalizar Carga");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Erro na resposta", Toast.LENGTH_SHORT).show();
                        btnFinalizarCarga.setEnabled(true);
                        btnFinalizarCarga.setText("🚀 Finalizar Carga");
                    }
                },
                error -> {
                    Toast.makeText(this, "Erro de conexão", Toast.LENGTH_SHORT).show();
                    btnFinalizarCarga.setEnabled(true);
                    btnFinalizarCarga.setText("🚀 Finalizar Carga");
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("acao", "finalizar_carga");
                params.put("carga", cargaSelecionada);
                return params;
            }
        };
        filaRequisicoes.add(request);
    }
}

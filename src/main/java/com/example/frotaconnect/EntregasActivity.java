/*
 * Shows the deliveries of one load in two lists, pending and delivered. onCreate reads the load id
 * from the launching intent, binds the views and sends that id by POST through a Volley queue. The
 * JSON reply holds two arrays, and each is turned into order objects by parseJson and given to its
 * own EntregasAdapter. The queue is created in onCreate and stopped in onDestroy.
 */
package com.example.frotaconnect;

import android.os.Bundle;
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

public class EntregasActivity extends AppCompatActivity {

    String URL_API = "https://frota.example/api/api_entregas.php";

    /**
     * Stays empty when the intent has no "carga" extra; the request then posts an empty value and
     * the title reads "Carga: ".
     */
    String cargaId = "";
    RequestQueue filaRequisicoes;
    TextView txtTitulo;
    RecyclerView recyclerPendentes, recyclerEntregues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entregas);
        // The queue must exist before carregarEntregas runs, since that method adds its request to
        // it.
        filaRequisicoes = Volley.newRequestQueue(this);

        // Pega a carga enviada
        if (getIntent().hasExtra("carga")) {
            cargaId = getIntent().getStringExtra("carga");
        }

        txtTitulo = findViewById(R.id.txtTituloCarga);
        recyclerPendentes = findViewById(R.id.recyclerPendentes);
        recyclerEntregues = findViewById(R.id.recyclerEntregues);

        // Configura Layouts
        recyclerPendentes.setLayoutManager(new LinearLayoutManager(this));
        recyclerEntregues.setLayoutManager(new LinearLayoutManager(this));

        txtTitulo.setText("Carga: " + cargaId);

        carregarEntregas();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers before the activity is torn down, so no further
        // queued requests are processed.
        filaRequisicoes.stop();
        super.onDestroy();
    }

    private void carregarEntregas() {
        // Volley runs this callback on the main thread, so setting adapters here is allowed.
        StringRequest request = new StringRequest(Request.Method.POST, URL_API, response -> {
            try {
                JSONObject json = new JSONObject(response);

                // Carrega Pendentes
                List<PedidosAdapter.Pedido> listaP = parseJson(json.getJSONArray("pendentes"));
                EntregasAdapter adapterP = new EntregasAdapter(this, listaP);
                recyclerPendentes.setAdapter(adapterP);

                // Carrega Entregues
                List<PedidosAdapter.Pedido> listaE = parseJson(json.getJSONArray("entregues"));
                EntregasAdapter adapterE = new EntregasAdapter(this, listaE);
                recyclerEntregues.setAdapter(adapterE);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Erro ao ler dados", Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(this, "Erro de conexão", Toast.LENGTH_SHORT).show()) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("carga", cargaId);
                return params;
            }
        };

        filaRequisicoes.add(request);
    }

    // Método auxiliar para converter o JSON em Lista de Objetos
    private List<PedidosAdapter.Pedido> parseJson(JSONArray array) throws Exception {
        List<PedidosAdapter.Pedido> lista = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject p = array.getJSONObject(i);
            List<PedidosAdapter.ItemPedido> itens = new ArrayList<>();

            JSONArray itensJson = p.getJSONArray("itens");
            for (int j = 0; j < itensJson.length(); j++) {
                JSONObject item = itensJson.getJSONObject(j);
                itens.add(new PedidosAdapter.ItemPedido(
                        item.getString("codigo_produto"),
                        item.getString("descricao_produto")
                ));
            }

            lista.add(new PedidosAdapter.Pedido(
                    p.getString("numero_pedido"),
                    p.getString("cliente_nome"),
                    p.getString("endereco"),
                    p.getString("cidade"),
                    p.optString("status_", "Pendente"), // usa "Pendente" se o campo faltar
                    itens
            ));
        }
        // Orders keep the order in which the server sent them.
        return lista;
    }
}

/*
 * Shows one row per product of a delivery: quantity and description, a status spinner, an
 * observation field and a save button. Saving posts acao=salvar_item with the order, product code,
 * status and observation to the order API. Only after the server answers does it copy the values
 * into the in-memory item, so a rebind or the activity's list reflects what was saved. The context
 * must be an EntregaDetalheActivity, because the request goes into that activity's Volley queue.
 */
package com.example.frotaconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProdutosEntregaAdapter extends RecyclerView.Adapter<ProdutosEntregaAdapter.ViewHolder> {

    String URL_API = "https://entregas.example/api/api_pedido_detalhe.php";
    /**
     * The spinner position is the index in this list, so position 2 is "Avariado". Reordering it
     * changes what every saved position means.
     */
    static final List<String> STATUS_ITEM = Arrays.asList("Pendente", "Entregue", "Avariado", "Faltante", "Devolvido");

    Context context;
    List<EntregaDetalheActivity.ItemEntrega> lista;
    String pedido;

    public ProdutosEntregaAdapter(Context context, List<EntregaDetalheActivity.ItemEntrega> lista, String pedido) {
        this.context = context; this.lista = lista; this.pedido = pedido;
    }

    @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int t) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_produto_entrega, p, false));
    }

    @Override public void onBindViewHolder(@NonNull ViewHolder h, int i) {
        EntregaDetalheActivity.ItemEntrega item = lista.get(i);
        h.txtProduto.setText(item.quantidade + "x " + item.descricao);
        // Every bind gives the spinner a new adapter, so a recycled row never keeps the previous
        // product's selection.
        h.spinnerStatus.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, STATUS_ITEM));
        // indexOf returns -1 for a null or unknown status, and max turns that into 0, "Pendente".
        h.spinnerStatus.setSelection(Math.max(0, STATUS_ITEM.indexOf(item.status)));
        h.editObs.setText(item.observacao);
        // The status and observation are read when the button is tapped, not when the row is
        // bound, so edits made after binding are sent.
        h.btnSalvar.setOnClickListener(v -> salvarItem(item, h.spinnerStatus.getSelectedItem().toString(), h.editObs.getText().toString()));
    }

    private void salvarItem(EntregaDetalheActivity.ItemEntrega item, String status, String obs) {
        StringRequest request = new StringRequest(Request.Method.POST, URL_API, response -> {
            // Only a JSON reply with erro set to true is reported as a failure. Any other reply
            // goes on to update the item.
            try { if (new JSONObject(response).optBoolean("erro", false)) { Toast.makeText(context, "Erro ao salvar", Toast.LENGTH_SHORT).show(); return; } } catch (Exception e) {}
            // The item changes only after a reply, so a network error leaves the list holding the
            // previous values.
            item.status = status;
            item.observacao = obs;
            Toast.makeText(context, "Item Salvo!", Toast.LENGTH_SHORT).show();
        }, error -> Toast.makeText(context, "Erro ao salvar", Toast.LENGTH_SHORT).show()) {
            @Override protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>(); p.put("acao", "salvar_item"); p.put("pedido", pedido); p.put("codigo_produto", item.codigo); p.put("status", status); p.put("obs_item", obs); return p;
            }
        };
        ((EntregaDetalheActivity) context).filaRequisicoes.add(request);
    }

    @Override public int getItemCount() { return lista.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtProduto; Spinner spinnerStatus; EditText editObs; Button btnSalvar;
        public ViewHolder(@NonNull View v) {
            super(v);
            txtProduto = v.findViewById(R.id.txtProdutoEntrega); spinnerStatus = v.findViewById(R.id.spinnerStatusItem);
            editObs = v.findViewById(R.id.editObsItem); btnSalvar = v.findViewById(R.id.btnSalvarItem);
        }
    }
}

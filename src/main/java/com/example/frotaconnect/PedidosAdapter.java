/*
 * Binds a list of orders to item_pedido rows, one row per Pedido. The context and list fields are
 * package-visible so a subclass can read the bound order. Pedido and ItemPedido are plain holders
 * filled by the caller.
 */
package com.example.frotaconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PedidosAdapter extends RecyclerView.Adapter<PedidosAdapter.ViewHolder> {

    Context context;
    List<Pedido> lista;

    /**
     * The list is kept by reference, so later changes to it show only after the caller notifies
     * the adapter.
     */
    public PedidosAdapter(Context context, List<Pedido> lista) { this.context = context; this.lista = lista; }

    @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int t) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_pedido, p, false));
    }

    @Override public void onBindViewHolder(@NonNull ViewHolder h, int i) {
        Pedido p = lista.get(i);
        h.txtNumero.setText("Pedido: " + p.numero);
        h.txtCliente.setText(p.cliente);
        // Address and city are joined with " - ", e.g. "Av. Brasil, 45" and "Campinas" give "Av.
        // Brasil, 45 - Campinas".
        h.txtEndereco.setText(p.endereco + " - " + p.cidade);
        h.txtStatus.setText("Status: " + p.status);
        StringBuilder itens = new StringBuilder();
        // Each item adds "codigo - descricao\n". The trim below drops the last newline, so
        // P100/Arroz 5kg and P200/Feijão 1kg give "P100 - Arroz 5kg\nP200 - Feijão 1kg", and an
        // empty item list gives an empty text.
        for (ItemPedido item : p.itens) itens.append(item.codigo).append(" - ").append(item.descricao).append("\n");
        h.txtItens.setText(itens.toString().trim());
    }

    @Override public int getItemCount() { return lista.size(); }

    /**
     * Looks up the five text views once per inflated row, so rebinding reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNumero, txtCliente, txtEndereco, txtStatus, txtItens;
        public ViewHolder(@NonNull View v) {
            super(v);
            txtNumero = v.findViewById(R.id.txtNumeroPedido); txtCliente = v.findViewById(R.id.txtClientePedido);
            txtEndereco = v.findViewById(R.id.txtEnderecoPedido); txtStatus = v.findViewById(R.id.txtStatusPedido);
            txtItens = v.findViewById(R.id.txtItensPedido);
        }
    }

    public static class Pedido {
        String numero, cliente, endereco, cidade, status; List<ItemPedido> itens;
        public Pedido(String n, String c, String e, String ci, String s, List<ItemPedido> i) { numero = n; cliente = c; endereco = e; cidade = ci; status = s; itens = i; }
    }

    public static class ItemPedido {
        String codigo, descricao;
        public ItemPedido(String c, String d) { codigo = c; descricao = d; }
    }
}

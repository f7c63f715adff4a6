/*
 * Extends the order list so each delivery row also opens EntregaDetalheActivity with the order
 * number, client and address as extras.
 */
package com.example.frotaconnect;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.List;

// As linhas de entrega são as do PedidosAdapter; um toque abre o detalhe do pedido
public class EntregasAdapter extends PedidosAdapter {

    public EntregasAdapter(Context context, List<Pedido> lista) { super(context, lista); }

    @Override public void onBindViewHolder(@NonNull ViewHolder h, int i) {
        super.onBindViewHolder(h, i);
        Pedido p = lista.get(i);
        // The listener captures the Pedido bound at this position, and the address extra is built
        // the same way as the row text, e.g. "Rua XV de Novembro, 300 - Jundiaí".
        h.itemView.setOnClickListener(v -> {
            Intent in = new Intent(context, EntregaDetalheActivity.class);
            in.putExtra("pedido", p.numero);
            in.putExtra("cliente", p.cliente);
            in.putExtra("endereco", p.endereco + " - " + p.cidade);
            context.startActivity(in);
        });
    }
}

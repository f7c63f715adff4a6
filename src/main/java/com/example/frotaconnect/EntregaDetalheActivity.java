/*
 * Shows one order's products for delivery, saves a general note, opens navigation to the address
 * and finishes the delivery with a signed receipt. Order number, client and address arrive as
 * Intent extras and are reused by every request and by the PDF. Finishing is a chain. The
 * signature dialog stores the receiver's name, document and bitmap in fields. gerarPDF draws a
 * one-page receipt from those fields, listaItens and the note field, and enviarPDFServidor uploads
 * it. Only after the upload succeeds does atualizarStatusParaEntregue mark the order delivered,
 * then offer the PDF for sharing and close the screen. All requests share one Volley queue that is
 * stopped in onDestroy.
 */
package com.example.frotaconnect;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntregaDetalheActivity extends AppCompatActivity {

    /**
     * The detail endpoint serves data loading, note saving and the status update, chosen by
     * "acao"; the PDF goes to the separate upload URL.
     */
    String URL_API = "https://entregas.example/api/api_pedido_detalhe.php";
    String URL_UPLOAD = "https://entregas.example/api/upload_comprovante.php";

    String numeroPedido, nomeCliente, enderecoCliente;

    TextView txtCliente, txtEndereco;
    Button btnNavegar, btnFinalizar;
    EditText editObsGeral;
    Button btnSalvarObsGeral;
    RecyclerView recyclerItens;
    /**
     * Filled by buscarDadosCompletos and read later by gerarPDF, so the receipt lists the last
     * loaded products; the same instance is handed to the adapter.
     */
    List<ItemEntrega> listaItens = new ArrayList<>();
    /**
     * Set only when the signature dialog is confirmed; gerarPDF draws it only when it is not null.
     */
    Bitmap bitmapAssinatura;
    RequestQueue filaRequisicoes;

    // Variáveis para os dados de quem recebeu
    String nomeRecebedorFinal = "";
    /**
     * Both are filled by the dialog just before gerarPDF runs, which prints them in the footer.
     */
    String docRecebedorFinal = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_detalhe);
        filaRequisicoes = Volley.newRequestQueue(this);

        // Recebe parâmetros
        numeroPedido = getIntent().getStringExtra("pedido");
        nomeCliente = getIntent().getStringExtra("cliente");
        enderecoCliente = getIntent().getStringExtra("endereco");

        // Inicializa
        txtCliente = findViewById(R.id.txtClienteHeader);
        txtEndereco = findViewById(R.id.txtEnderecoHeader);
        btnNavegar = findViewById(R.id.btnAbrirGPS);
        btnFinalizar = findViewById(R.id.btnFinalizarEntrega);
        editObsGeral = findViewById(R.id.editObsGeral);
        btnSalvarObsGeral = findViewById(R.id.btnSalvarObsGeral);
        recyclerItens = findViewById(R.id.recyclerItensEntrega);

        txtCliente.setText(nomeCliente);
        txtEndereco.setText(enderecoCliente);

        recyclerItens.setLayoutManager(new LinearLayoutManager(this));

        // --- BOTÕES ---

        btnNavegar.setOnClickListener(v -> abrirGPS());

        // BOTÃO FINALIZAR (Abre o diálogo de assinatura)
        btnFinalizar.setOnClickListener(v -> {
            mostrarDialogoAssinatura();
        });

        btnSalvarObsGeral.setOnClickListener(v -> salvarObsGeral());

        // Loaded once per creation, not on resume.
        buscarDadosCompletos();
    }

    @Override
    protected void onDestroy() {
        filaRequisicoes.stop();
        super.onDestroy();
    }

    private void buscarDadosCompletos() {
        StringRequest request = new StringRequest(Request.Method.POST, URL_API, response -> {
            try {
                JSONObject json = new JSONObject(response);

                // "pedido" is optional: without it the note field keeps its current text.
                // "produtos" is required, and a missing array ends in the error toast.
                if (json.has("pedido")) {
                    JSONObject p = json.getJSONObject("pedido");
                    editObsGeral.setText(p.optString("observacoes", ""));
                }

                // Cleared before refilling, so a repeated load can't duplicate items in the shared
                // list.
                listaItens.clear();
                JSONArray produtosJson = json.getJSONArray("produtos");

                for (int i=0; i<produtosJson.length(); i++) {
                    JSONObject p = produtosJson.getJSONObject(i);
                    // Code, description and quantity are required; a missing status or note
                    // becomes "", which gerarPDF later prints as "Pendente" and no note.
                    listaItens.add(new ItemEntrega(
                            p.getString("codigo_produto"),
                            p.getString("descricao_produto"),
                            p.getString("quantidade"),
                            p.optString("status_", ""),
                            p.optString("observacoes", "")
                    ));
                }

                ProdutosEntregaAdapter adapter = new ProdutosEntregaAdapter(this, listaItens, numeroPedido);
                recyclerItens.setAdapter(adapter);

            } catch (Exception e) { Toast.makeText(this, "Erro ao carregar dados", Toast.LENGTH_SHORT).show(); }
        }, error -> Toast.makeText(this, "Sem conexão", Toast.LENGTH_SHORT).show()) {
            @Override protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>(); p.put("acao", "get_dados"); p.put("pedido", numeroPedido); return p;
            }
        };
        filaRequisicoes.add(request);
    }

    private void salvarObsGeral() {
        StringRequest request = new StringRequest(Request.Method.POST, URL_API, response -> {
            // Only an explicit "erro": true counts as failure; a reply that isn't JSON is
            // swallowed and falls through to the success toast.
            try { if (new JSONObject(response).optBoolean("erro", false)) { Toast.makeText(this, "Erro ao salvar", Toast.LENGTH_SHORT).show(); return; } } catch (Exception e) {}
            Toast.makeText(this, "Obs Geral Salva!", Toast.LENGTH_SHORT).show();
        }, error -> Toast.makeText(this, "Erro ao salvar", Toast.LENGTH_SHORT).show()) {
            @Override protected Map<String, String> getParams() {
                // The note is read from the field when Volley builds the request body, not at the
                // moment the button is tapped.
                Map<String, String> p = new HashMap<>(); p.put("acao", "salvar_obs_geral"); p.put("pedido", numeroPedido); p.put("obs_pedido", editObsGeral.getText().toString()); return p;
            }
        };
        filaRequisicoes.add(request);
    }

    private void abrirGPS() {
        // "geo:0,0?q=" asks a maps app to search the encoded address instead of fixed coordinates;
        // encoding keeps spaces and commas inside the query.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(enderecoCliente));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // First targets one specific maps package; if it isn't installed, resolveActivity returns
        // null and the same URI goes to any app that handles it.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, gmmIntentUri));
        }
    }

    private void mostrarDialogoAssinatura() {
        // The full-screen theme gives the signature pad the whole display.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_assinatura);

        // Acha os campos do diálogo
        EditText editNome = dialog.findViewById(R.id.editNomeRecebedor);
        EditText editDoc = dialog.findViewById(R.id.editDocRecebedor);
        SignatureView signatureView = dialog.findViewById(R.id.signatureView);

        dialog.findViewById(R.id.btnLimparAssinatura).setOnClickListener(v -> signatureView.clear());

        dialog.findViewById(R.id.btnConfirmarAssinatura).setOnClickListener(v -> {
            // Validação dos campos
            String nome = editNome.getText().toString().trim();
            String doc = editDoc.getText().toString().trim();

            // Both fields must be non-blank after trimming; returning early leaves the dialog open
            // so the user can correct them.
            if (nome.isEmpty()) {
                Toast.makeText(this, "Digite o nome do recebedor.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (doc.isEmpty()) {
                Toast.makeText(this, "Digite o documento do recebedor.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Guarda os valores
            nomeRecebedorFinal = nome;
            docRecebedorFinal = doc;

            // Pega a imagem
            bitmapAssinatura = signatureView.getSignatureBitmap();
            dialog.dismiss();

            // Continua o processo
            processarFinalizacao();
        });

        dialog.show();
    }

    private void processarFinalizacao() {
        Toast.makeText(this, "Gerando PDF...", Toast.LENGTH_SHORT).show();
        // gerarPDF returns null after showing its own error toast when writing fails, and then
        // nothing is uploaded.
        File pdfFile = gerarPDF();
        if (pdfFile != null) {
            enviarPDFServidor(pdfFile);
        }
    }

    private File gerarPDF() {
        PdfDocument document = new PdfDocument();
        // One 595×842-point page, which is A4 at 72 points per inch; everything below is drawn on
        // this single page.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        // Cabeçalho
        paint.setTextSize(20); paint.setFakeBoldText(true);
        // Coordinates are points from the top-left corner, and drawText's y is the text baseline.
        canvas.drawText("COMPROVANTE DE ENTREGA", 160, 50, paint);

        paint.setTextSize(14); paint.setFakeBoldText(false);
        canvas.drawText("Pedido: " + numeroPedido, 20, 90, paint);
        canvas.drawText("Cliente: " + nomeCliente, 20, 115, paint);
        canvas.drawText("Endereço: " + enderecoCliente, 20, 140, paint);
        canvas.drawText("Data Entrega: " + new java.util.Date().toString(), 20, 165, paint);

        paint.setStrokeWidth(1); canvas.drawLine(20, 180, 575, 180, paint);

        // Running baseline for the body; each block below moves it down.
        int y = 210;

        // Obs Geral
        String obsGeral = editObsGeral.getText().toString();
        if (!obsGeral.isEmpty()) {
            paint.setTextSize(12); canvas.drawText("Obs Pedido: " + obsGeral, 20, y, paint); y += 30;
        }

        // Itens
        paint.setTextSize(14); paint.setFakeBoldText(true); canvas.drawText("ITENS CONFERIDOS:", 20, y, paint);
        y += 25; paint.setFakeBoldText(false); paint.setTextSize(12);

        for(ItemEntrega item : listaItens) {
            String texto = item.quantidade + "x " + item.descricao;
            if(item.observacao != null && !item.observacao.isEmpty()) texto += " (" + item.observacao + ")";
            // Item lines are cut to 70 characters plus "...": a 90-character line becomes 73
            // characters.
            if(texto.length() > 70) texto = texto.substring(0, 70) + "...";
            canvas.drawText(texto, 20, y, paint);

            // A null or empty status is printed as "Pendente" in the column at x=450.
            String st = (item.status != null && !item.status.isEmpty()) ? item.status : "Pendente";
            canvas.drawText(st, 450, y, paint);
            y += 20;
            // Stops after the line that pushes y past 650. Without a note y starts at 235, so at
            // most 21 items are printed (the 21st at y=635); with a note it starts at 265, giving
            // at most 20.
            if (y > 650) break;
        }

        // Rodapé / Assinatura
        int yRodape = y + 40;
        if (yRodape < 680) yRodape = 680;

        canvas.drawLine(20, yRodape, 300, yRodape, paint);

        // Nome e documento do recebedor
        paint.setTextSize(12);
        canvas.drawText("Recebido por: " + nomeRecebedorFinal, 20, yRodape + 20, paint);
        canvas.drawText("Documento: " + docRecebedorFinal, 20, yRodape + 35, paint);

        if (bitmapAssinatura != null) {
            // Stretched to 200×100 whatever the drawn aspect ratio; its top is at yRodape-95, so
            // it ends 5 points above the signature line.
            Bitmap scaledSign = Bitmap.createScaledBitmap(bitmapAssinatura, 200, 100, false);
            canvas.drawBitmap(scaledSign, 20, yRodape - 95, paint);
        }

        document.finishPage(page);

        // App-specific documents folder; the name depends only on the order number, so a new
        // receipt for the same order overwrites the old one, and atualizarStatusParaEntregue
        // rebuilds this exact path.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "entrega_" + numeroPedido + ".pdf");
        // The stream is closed by try-with-resources, while the finally block closes the
        // PdfDocument on both the success and the failure path.
        try (FileOutputStream saida = new FileOutputStream(file)) {
            document.writeTo(saida);
            return file;
        } catch (IOException e) {
            Toast.makeText(this, "Erro ao gerar PDF", Toast.LENGTH_SHORT).show();
            return null;
        } finally { document.close(); }
    }

    private void enviarPDFServidor(File pdfFile) {
        // The buffer is sized from the file length and the whole PDF is sent from memory; if
        // reading fails the method returns without uploading or telling the user.
        byte[] fileBytes = new byte[(int) pdfFile.length()];
        try { FileInputStream fis = new FileInputStream(pdfFile); fis.read(fileBytes); fis.close(); } catch (IOException e) { return; }

        // The upload reply's content isn't inspected: any successful response moves on to the
        // status update.
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, URL_UPLOAD,
                response -> atualizarStatusParaEntregue(),
                error -> Toast.makeText(this, "Erro no envio. Tente novamente.", Toast.LENGTH_SHORT).show()) {

            @Override protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("pedido", numeroPedido);
                return params;
            }
            @Override protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The file goes in the multipart field "pdf" under its own file name, alongside
                // the "pedido" text field from getParams.
                params.put("pdf", new DataPart(pdfFile.getName(), fileBytes));
                return params;
            }
        };
        filaRequisicoes.add(request);
    }

    private void atualizarStatusParaEntregue() {
        StringRequest request = new StringRequest(Request.Method.POST, URL_API, response -> {
            Toast.makeText(this, "Entrega Finalizada!", Toast.LENGTH_LONG).show();

            // Same directory and name that gerarPDF wrote, so the shared file is the receipt just
            // uploaded.
            File comprovante = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "entrega_" + numeroPedido + ".pdf");
            compartilharPDF(comprovante);

            // Closes the screen 2 seconds later rather than immediately, after the share chooser
            // has been launched.
            new Handler().postDelayed(this::finish, 2000);
        }, error -> Toast.makeText(this, "Erro ao finalizar status", Toast.LENGTH_SHORT).show()) {
            @Override protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>(); p.put("acao", "finalizar_entrega"); p.put("pedido", numeroPedido); return p;
            }
        };
        filaRequisicoes.add(request);
    }

    private void compartilharPDF(File pdfFile) {
        try {
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for the app; any exception here, such as a file outside that provider's
            // configured paths, only shows a toast.
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pdfFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the receiving app read access to the content URI for this share.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Enviar Comprovante"));
        } catch (Exception e) { Toast.makeText(this, "Erro ao abrir compartilhamento", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Plain holder for one product row; status and observacao may be "" when the server omits
     * them.
     */
    public static class ItemEntrega {
        String codigo, descricao, quantidade, status, observacao;
        public ItemEntrega(String c, String d, String q, String s, String o) { codigo=c; descricao=d; quantidade=q; status=s; observacao=o; }
    }
}

/*
 * Builds a multipart/form-data body by hand for Volley. The string fields from getParams come
 * first, then the file parts from getByteData, which subclasses override and which returns null
 * here. Each part starts with the boundary line, and the body ends with the closing boundary. The
 * raw NetworkResponse, with its status, headers and bytes, is passed untouched to the listener.
 */
package com.example.frotaconnect;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

// Envia getParams() como campos e getByteData() como arquivos num corpo multipart/form-data
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * The boundary is fixed per instance, so getBodyContentType and getBody always agree on it.
     */
    private final String limite = "frotaconnect" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Keys become form field names, and each DataPart supplies the file name and bytes.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError { return null; }

    @Override public String getBodyContentType() { return "multipart/form-data;boundary=" + limite; }

    @Override public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            // A null map simply adds no fields, and the same holds for the file parts below.
            if (params != null) for (Map.Entry<String, String> p : params.entrySet())
                escreverParte(corpo, p.getKey(), null, p.getValue().getBytes(StandardCharsets.UTF_8));
            Map<String, DataPart> dados = getByteData();
            if (dados != null) for (Map.Entry<String, DataPart> d : dados.entrySet())
                escreverParte(corpo, d.getKey(), d.getValue().fileName, d.getValue().data);
            // The closing boundary has the trailing "--" that ends the body, even when there are
            // no parts.
            corpo.write(("--" + limite + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { throw new AuthFailureError(e.getMessage()); }
        return corpo.toByteArray();
    }

    private void escreverParte(ByteArrayOutputStream corpo, String nome, String arquivo, byte[] conteudo) throws IOException {
        // For a field "pedido" with value "5003" this writes "--<boundary>\r\nContent-Disposition:
        // form-data; name="pedido"\r\n\r\n5003\r\n".
        String cabecalho = "--" + limite + "\r\nContent-Disposition: form-data; name=\"" + nome + "\"";
        // File parts also get the file name and an octet-stream content type, whatever the actual
        // data is.
        if (arquivo != null) cabecalho += "; filename=\"" + arquivo + "\"\r\nContent-Type: application/octet-stream";
        corpo.write((cabecalho + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        corpo.write(conteudo);
        corpo.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    @Override protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // No parsing is done, so the listener decides how to read the body. The cache headers come
        // from the response.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override protected void deliverResponse(NetworkResponse response) { listener.onResponse(response); }

    public static class DataPart {
        String fileName; byte[] data;
        public DataPart(String fileName, byte[] data) { this.fileName = fileName; this.data = data; }
    }
}

/*
 * Signs the driver in. It reads the user and password, posts them as form fields through a Volley
 * queue owned by this activity, and reads a JSON reply. On success it stores the name and role in
 * the "SessaoUsuario" preferences, opens MotoristaActivity and finishes itself, so back does not
 * return to the login screen. Every failure only shows a toast and leaves the screen as it was.
 */
package com.example.frotaconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    String URL_LOGIN = "https://servidor.example/api/login.php";

    EditText editUsuario, editSenha;
    Button btnEntrar;
    RequestQueue filaRequisicoes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // One queue per screen, created here and stopped in onDestroy, so no dispatcher threads
        // outlive the activity.
        filaRequisicoes = Volley.newRequestQueue(this);

        editUsuario = findViewById(R.id.editUsuario);
        editSenha = findViewById(R.id.editSenha);
        btnEntrar = findViewById(R.id.btnEntrar);

        btnEntrar.setOnClickListener(v -> fazerLogin());
    }

    @Override
    protected void onDestroy() {
        filaRequisicoes.stop();
        super.onDestroy();
    }

    private void fazerLogin() {
        // The user name is trimmed but the password is sent exactly as typed.
        String usuario = editUsuario.getText().toString().trim();
        String senha = editSenha.getText().toString();
        // Checked before any request is built, so an empty field never reaches the server.
        if (usuario.isEmpty() || senha.isEmpty()) {
            Toast.makeText(this, "Preencha usuário e senha!", Toast.LENGTH_SHORT).show();
            return;
        }

        StringRequest request = new StringRequest(Request.Method.POST, URL_LOGIN, response -> {
            try {
                JSONObject json = new JSONObject(response);
                // The default of true means a reply without an "erro" key also counts as a
                // rejection, and the server's "msg" is shown.
                if (json.optBoolean("erro", true)) {
                    Toast.makeText(this, json.optString("msg"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // getString throws if "nome" or "funcao" is missing, which lands in the catch
                // below and stores nothing.
                getSharedPreferences("SessaoUsuario", Context.MODE_PRIVATE).edit()
                        .putString("nome", json.getString("nome"))
                        .putString("funcao", json.getString("funcao"))
                        .apply();
                startActivity(new Intent(this, MotoristaActivity.class));
                finish();
            } catch (Exception e) {
                Toast.makeText(this, "Erro na resposta", Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(this, "Erro de conexão", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body. The lambda captures the values
                // read when the button was tapped.
                Map<String, String> params = new HashMap<>();
                params.put("usuario", usuario);
                params.put("senha", senha);
                return params;
            }
        };
        filaRequisicoes.add(request);
    }
}

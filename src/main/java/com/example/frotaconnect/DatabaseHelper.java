package com.example.frotaconnect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Nome do arquivo do banco de dados no celular
    private static final String NAME = "frotaconnect.db";
    // Versão (se mudar a estrutura das tabelas, tem que aumentar esse número)
    private static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 1. Tabela de Cargas
        String sqlCargas = "CREATE TABLE IF NOT EXISTS cargas (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "carga TEXT UNIQUE, " +  // Nº da Carga
                "status_ TEXT, " +
                "motorista TEXT, " +
                "dados_json TEXT)";
        db.execSQL(sqlCargas);

        // 2. Tabela de Pedidos (Os destinos da carga)
        String sqlPedidos = "CREATE TABLE IF NOT EXISTS pedidos (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "numero_pedido TEXT UNIQUE, " + // ID do Pedido
                "cliente_nome TEXT, " +
                "endereco TEXT, " +
                "cidade TEXT, " +
                "status_ TEXT, " +
                "carga TEXT, " +   // A quem ele pertence
                "ordem INTEGER)";  // Para ordenar a lista
        db.execSQL(sqlPedidos);

        // 3. Tabela de Produtos do Pedido
        String sqlProdutos = "CREATE TABLE IF NOT EXISTS produtos_pedido (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "codigo_produto TEXT, " +
                "pedido TEXT, " + // Chave relacionada ao pedido
                "descricao_produto TEXT, " +
                "quantidade TEXT, " +
                "status_ TEXT, " +
                "observacoes TEXT)";
        db.execSQL(sqlProdutos);

        // 4. Tabela de Assinaturas
        String sqlAssinaturas = "CREATE TABLE IF NOT EXISTS assinaturas (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "pedido TEXT, " +
                "imagem TEXT, " +
                "data_hora TEXT, " +
                "localizacao TEXT, " +
                "sincronizado INTEGER DEFAULT 0)";
        db.execSQL(sqlAssinaturas);

        // 5. Tabela de Viagens
        String sqlViagens = "CREATE TABLE IF NOT EXISTS viagens (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "usuario TEXT, " +
                "placa TEXT, " +
                "km INTEGER, " +
                "km_final INTEGER, " +
                "distancia INTEGER, " +
                "data_inicio TEXT, " +
                "hora_inicio TEXT, " +
                "data_termino TEXT, " +
                "hora_termino TEXT, " +
                "sincronizado INTEGER DEFAULT 0)";
        db.execSQL(sqlViagens);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Na atualização, limpa tudo e recria
        db.execSQL("DROP TABLE IF EXISTS cargas");
        db.execSQL("DROP TABLE IF EXISTS pedidos");
        db.execSQL("DROP TABLE IF EXISTS produtos_pedido");
        db.execSQL("DROP TABLE IF EXISTS assinaturas");
        db.execSQL("DROP TABLE IF EXISTS viagens");
        onCreate(db);
    }
}

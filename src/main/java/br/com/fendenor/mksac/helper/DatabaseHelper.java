/*
 * Keeps the app's local SQLite store of one user record, a notification inbox and the Wi-Fi zones
 * of the plan, with methods that insert rows, wipe tables and read rows back as JSON. Writes go
 * through getWritableDatabase and reads through getReadableDatabase of the same helper.
 * isPromotionZone and dadosAutoLoginZone look zones up by name, and isPromotionZone also stores
 * the matched zone's code and ad link in instance fields, so the getters only reflect the last
 * lookup made on this same instance. Notifications are stored as pending and counted while
 * pending, and reading them with getNotifications clears that flag.
 */
package br.com.fendenor.mksac.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

    //Nome e versão do banco de dados
    private final static String DB_NAME = "mk_10";
    /**
     * Schema version handed to SQLiteOpenHelper, which compares it with the version stored in the
     * database file when the database is opened.
     */
    private final static int DB_VERSION = 10;


    //Tabela
    public static String NOTIFICACAO_TABLE = "notificacao";
    /**
     * The insert methods name their tables with literal strings, not with these fields, so
     * renaming a table means changing both places.
     */
    public static String USER_TABLE = "usuario";

    //Queries para criacao das tabelas usadas
    private final static String USUARIO_TABLE_CREATE =
            "CREATE TABLE " + USER_TABLE +
                    "(cod_usuario INTEGER PRIMARY KEY , " +
                    " login_usuario TEXT, " +
                    " senha_usuario TEXT, " +
                    " token_usuario TEXT, " +
                    " telefone TEXT)";

    /**
     * pendente holds the text "1" while unread and "0" once read, and data holds the creation time
     * as formatted text.
     */
    private final static String NOTIFICACAO_TABLE_CREATE =
            "CREATE TABLE " + NOTIFICACAO_TABLE +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " mensagem TEXT, " +
                    " pendente TEXT, " +
                    " data TEXT)";

    //Tabela para inserir as zonas de wifi do plano
    public static String ZONAS_TABLE = "zonaWIFI";
    /**
     * Nothing keeps zona unique, and the lookups by zone name use only the first matching row.
     */
    private final static String ZONAS_TABLE_CREATE =
            "CREATE TABLE " + ZONAS_TABLE +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " zona TEXT, " +
                    " link_anuncio TEXT, " +
                    " msg_anuncio TEXT, " +
                    " auto_login TEXT, " +
                    " ssid TEXT, " +
                    " cod TEXT, " +
                    " token_hotspot TEXT, " +
                    " dns_hotspot TEXT, " +
                    " site_inicial TEXT)";


    /**
     * Code of the zone last matched by isPromotionZone, or null until that method finds a match.
     */
    private String cod;
    /**
     * Ad link of the last zone for which isPromotionZone returned true; it keeps its old value
     * when a later match has an empty link.
     */
    private String linkClicked;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, and creates all three tables
        // together.
        db.execSQL(NOTIFICACAO_TABLE_CREATE);
        db.execSQL(ZONAS_TABLE_CREATE);
        db.execSQL(USUARIO_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //Metodos de CRUD
    public void insertUsuario(int cod_usuario, String login_usuario, String senha_usuario, String token_usuario, String telefone) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("cod_usuario", cod_usuario);
        values.put("login_usuario", login_usuario);
        values.put("senha_usuario", senha_usuario);
        values.put("token_usuario", token_usuario);
        values.put("telefone", telefone);

        // SQLiteDatabase.insert returns -1 instead of throwing when the cod_usuario already
        // exists, so replacing the stored user takes removeUsuario first.
        db.insert("usuario", null, values);
    }

    //Metodos de CRUD
    public void insertZone(String zone, String URLlink, String msgAnuncio, String autoLogin, String SSID, String cod, String token_hotspot, String dns_hotspot, String site_inicial) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("zona", zone);
        values.put("link_anuncio", URLlink);
        values.put("msg_anuncio", msgAnuncio);
        values.put("auto_login", autoLogin);
        values.put("ssid", SSID);
        values.put("cod", cod);
        values.put("token_hotspot", token_hotspot);
        values.put("dns_hotspot", dns_hotspot);
        values.put("site_inicial", site_inicial);

        db.insert("zonaWIFI", null, values);
    }

    public void removeAllZone() {
        SQLiteDatabase db = getWritableDatabase();
        // Empties the table before a new set of zones is inserted; AUTOINCREMENT ids keep rising
        // and are not reused.
        db.execSQL("DELETE FROM " + ZONAS_TABLE);
    }

    public void removeUsuario() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + USER_TABLE);
    }

    public JSONObject getUsuario() throws JSONException {
        SQLiteDatabase db = getReadableDatabase();
        JSONObject usuario = new JSONObject();
        // Each row overwrites the same keys, so with several users the last row read wins, and an
        // empty table gives an empty object. getString returns the integer code as text, so 42
        // comes back as "42".
        try (Cursor mCursor = db.rawQuery("select * from " + USER_TABLE, null)) {
            while (mCursor.moveToNext()) {
                usuario.put("cod_usuario", mCursor.getString(mCursor.getColumnIndex("cod_usuario")));
                usuario.put("login_usuario", mCursor.getString(mCursor.getColumnIndex("login_usuario")));
                usuario.put("senha_usuario", mCursor.getString(mCursor.getColumnIndex("senha_usuario")));
                usuario.put("token_usuario", mCursor.getString(mCursor.getColumnIndex("token_usuario")));
                usuario.put("telefone", mCursor.getString(mCursor.getColumnIndex("telefone")));
            }
        }
        return usuario;
    }

    public void insertNotification(String message) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("mensagem", message);

        // Uses the device's default locale and time zone; because the text is in day/month/year
        // order, the queries sort by id rather than by data.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        values.put("data", dateFormat.format(new Date()));
        // Stored as the text "1"; the filter pendente = 1 still matches because SQLite applies the
        // column's TEXT affinity to the literal.
        values.put("pendente", "1"); //pendente true

        db.insert("notificacao", null, values);
    }

    public String countNotifications() {
        SQLiteDatabase db = getReadableDatabase();
        // The LIMIT caps the count, so 8 pending rows give "5"; no pending rows gives "0".
        try (Cursor mCursor = db.rawQuery("SELECT * FROM " + NOTIFICACAO_TABLE + " WHERE pendente = 1 Order By id DESC LIMIT 5", null)) {
            if (mCursor.moveToFirst()) {
                return String.valueOf(mCursor.getCount());
            }
        }
        return "0";
    }

    public String getNotifications() throws JSONException {
        JSONArray c_notificacoes = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        // Returns the ten newest rows by id, whether pending or not.
        try (Cursor mCursor = db.rawQuery("select * from " + NOTIFICACAO_TABLE + " order by id desc limit 10", null)) {
            while (mCursor.moveToNext()) {
                JSONObject mensagem = new JSONObject();
                mensagem.put("mensagem", mCursor.getString(mCursor.getColumnIndex("mensagem")));
                mensagem.put("data", mCursor.getString(mCursor.getColumnIndex("data")));
                c_notificacoes.put(mensagem);
            }
        }
        SQLiteDatabase db_update_pendentes = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("pendente", 0); //pendente false
        // The null where clause sets pendente to 0 on every row, including rows beyond the ten
        // returned, so countNotifications returns "0" after this call.
        db_update_pendentes.update(NOTIFICACAO_TABLE, values, null, null);

        JSONObject notificacoes = new JSONObject();
        notificacoes.put("notificacoes", c_notificacoes);
        // The result has the form {"notificacoes":[{"mensagem":...,"data":...}]}, newest first.
        return notificacoes.toString();
    }

    public boolean isPromotionZone(String nomeZona) throws JSONException {
        JSONArray c_promoAnuncio = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        String selection = "(zona = ?)";
        // The name is bound as a query argument; String.valueOf turns a null name into the text
        // "null".
        String[] selectionArgs = {String.valueOf(nomeZona)};
        try (Cursor mCursor = db.rawQuery("select * from " + ZONAS_TABLE +
                " WHERE " + selection, selectionArgs)) {
            // Only the first row with this zone name is read.
            if (mCursor.moveToNext()) {
                String link = mCursor.getString(mCursor.getColumnIndex("link_anuncio"));
                JSONObject anuncio = new JSONObject();
                anuncio.put("link_anuncio", link);
                anuncio.put("msg_anuncio", mCursor.getString(mCursor.getColumnIndex("msg_anuncio")));
                anuncio.put("cod", mCursor.getString(mCursor.getColumnIndex("cod")));
                anuncio.put("ssid", mCursor.getString(mCursor.getColumnIndex("ssid")));
                anuncio.put("auto_login", mCursor.getString(mCursor.getColumnIndex("auto_login")));
                c_promoAnuncio.put(anuncio);
                // The code is saved before the link is checked, so getZoneCodClicked changes even
                // when this method returns false.
                setZoneCodClicked(mCursor.getString(mCursor.getColumnIndex("cod")));
                // A null or empty link makes the zone a non-promotion zone, and linkClicked is
                // left as it was.
                if (link != null && !"".equals(link)) {
                    setZoneLinkURLClicked(mCursor.getString(mCursor.getColumnIndex("link_anuncio")));
                    return true;
                }
            }
        }
        return false;
    }

    public JSONObject dadosAutoLoginZone(String nomeZona) throws JSONException {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "(zona = ?)";
        String[] selectionArgs = {String.valueOf(nomeZona)};
        JSONObject hotspot = new JSONObject();
        try (Cursor mCursor = db.rawQuery("select * from " + ZONAS_TABLE +
                " WHERE " + selection, selectionArgs)) {
            // Takes the first matching row; when no zone has this name the object stays empty, so
            // callers need has() before reading keys.
            if (mCursor.moveToNext()) {
                hotspot.put("dns_hotspot", mCursor.getString(mCursor.getColumnIndex("dns_hotspot")));
                hotspot.put("ssid", mCursor.getString(mCursor.getColumnIndex("ssid")));
                hotspot.put("auto_login", mCursor.getString(mCursor.getColumnIndex("auto_login")));
                hotspot.put("token_hotspot", mCursor.getString(mCursor.getColumnIndex("token_hotspot")));
                hotspot.put("site_inicial", mCursor.getString(mCursor.getColumnIndex("site_inicial")));
            }
        }
        return hotspot;
    }


    private void setZoneLinkURLClicked(String link) {
        this.linkClicked = link;
    }

    private void setZoneCodClicked(String cod) {
        this.cod = cod;
    }

    public String getZoneCodClicked() {
        return cod;
    }

    public String getZoneLinkURLClicked() {
        return linkClicked;
    }

    /**
     * Returns the same field as getZoneCodClicked.
     */
    public String getZoneID() {
        return cod;
    }

}

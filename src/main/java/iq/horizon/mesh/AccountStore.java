/*
 * Keeps account rows in an SQLite table and one encrypted session string in private shared
 * preferences, all callable from WebView JavaScript through the annotated methods. Those methods
 * are synchronized, so calls on one instance run one at a time. The session is sealed with an
 * AES-GCM key held in the Android Keystore, which is created on first use. Each account row
 * carries a revision number: write succeeds only against the revision the caller last saw, and
 * read reassembles large envelopes in pieces.
 */
package iq.horizon.mesh;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class AccountStore extends SQLiteOpenHelper {
    /**
     * Keystore alias for the session key; under a different alias a fresh key is made, and earlier
     * sealed sessions no longer decrypt, so loadSession returns "".
     */
    private static final String KEY = "horizon.session.v1";
    private final Context ctx;

    public AccountStore(Context context) {
        // Raising the version past 1 makes opening the database call onUpgrade, which throws.
        super(context.getApplicationContext(), "horizon.db", null, 1);
        ctx = context.getApplicationContext();
    }

    /**
     * Both saveSession and loadSession go through here, so the key is generated lazily on
     * whichever call comes first.
     */
    private SecretKey sessionKey() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (!keys.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keys.getKey(KEY, null);
    }

    @JavascriptInterface
    public synchronized boolean saveSession(String account) {
        if (account == null || account.length() > 2048) return false;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey());
            // Stored as "ivBase64:ciphertextBase64"; the IV is chosen by the cipher during init,
            // and doFinal appends the GCM tag to the ciphertext.
            String sealed = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ':' +
                    Base64.encodeToString(cipher.doFinal(account.getBytes(StandardCharsets.UTF_8)),
                            Base64.NO_WRAP);
            // commit writes synchronously and reports failure as false.
            return ctx.getSharedPreferences("hz_session", Context.MODE_PRIVATE)
                    .edit().putString("sealed", sealed).commit();
        } catch (Exception error) {
            return false;
        }
    }

    @JavascriptInterface
    public synchronized String loadSession() {
        try {
            String sealed = ctx.getSharedPreferences("hz_session", Context.MODE_PRIVATE)
                    .getString("sealed", "");
            // Base64 never contains ':', so a well-formed value splits into exactly two parts; the
            // empty default splits into one part and yields "".
            String[] parts = sealed.split(":");
            if (parts.length != 2) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length must match the 128 bits used when sealing; a tampered value or
            // changed key makes doFinal throw, which also returns "".
            cipher.init(Cipher.DECRYPT_MODE, sessionKey(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception error) { return ""; }
    }

    @JavascriptInterface
    public synchronized boolean clearSession() {
        return ctx.getSharedPreferences("hz_session", Context.MODE_PRIVATE)
                .edit().remove("sealed").commit();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE accounts (identity TEXT PRIMARY KEY NOT NULL, revision INTEGER NOT NULL, envelope TEXT NOT NULL, updated_ms INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Database migration required");
    }

    @JavascriptInterface
    public synchronized String read(String identity) {
        // Bad identities return "", the same as a missing row.
        if (identity == null || identity.length() > 600) return "";
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder value = new StringBuilder();
        // Must equal the length literal in the query below.
        final int chunk = 250000;
        // The envelope is read piecewise; a short piece marks its end.
        for (int offset = 1; offset <= 12000001; offset += chunk) {
            try (Cursor cursor = db.rawQuery("SELECT substr(envelope,?,250000) FROM accounts WHERE identity=?",
                    new String[]{String.valueOf(offset), identity})) {
                if (!cursor.moveToFirst()) return "";
                String part = cursor.getString(0);
                value.append(part);
                if (part.length() < chunk) return value.toString();
            }
        }
        throw new IllegalStateException("Envelope too large");
    }

    // Inserts when expected is 0, otherwise updates only the row still at the expected revision.
    @JavascriptInterface
    public synchronized int write(String identity, int expected, String envelope) {
        // Returns -1 for rejected input or an exception, 0 for a lost race or an existing
        // identity, and 1 for success.
        if (identity == null || identity.length() > 600 || expected < 0 || envelope == null ||
                envelope.length() > 12000000) return -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("identity", identity);
            // A first insert stores revision 1. If two callers both hold revision 3, the first
            // write moves the row to 4, and the second then matches no row and gets 0.
            values.put("revision", expected + 1);
            values.put("envelope", envelope);
            values.put("updated_ms", System.currentTimeMillis());
            if (expected == 0) {
                // CONFLICT_IGNORE yields -1 when the identity already exists, which is reported as
                // 0.
                return db.insertWithOnConflict("accounts", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1 ? 1 : 0;
            }
            return db.update("accounts", values, "identity=? AND revision=?",
                    new String[]{identity, String.valueOf(expected)});
        } catch (Exception error) { return -1; }
    }
}

/*
 * Keeps the inventory as a single JSON file written atomically, and checks every write against the
 * backup format's rules. read and write lock on the class, so a read never sees a half-written
 * file; write calls validate first and writes nothing when validation fails. read returns an empty
 * string only when no file exists yet, and throws when an existing file cannot be read.
 */
package it.dispensa.casa;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;

public final class Store {
  public static synchronized String read(Context context) {
    AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "inventory.json"));
    // Returns empty only when neither the file nor the backup copy AtomicFile keeps exists; if
    // only the backup remains, readFully restores it.
    if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return "";
    try {
      return new String(file.readFully(), "UTF-8");
    } catch (Exception error) {
      // A read failure is thrown instead of returning empty, so callers cannot mistake existing
      // data for a fresh install and write over it.
      throw new IllegalStateException("Impossibile leggere l'inventario. I dati non sono stati sovrascritti.", error);
    }
  }

  public static org.json.JSONObject validate(String content) throws Exception {
    // The limit counts characters of the JSON text before it is parsed.
    if (content.length() > 8_000_000) throw new Exception("Inventario troppo grande");
    org.json.JSONObject state = new org.json.JSONObject(content);
    if (state.optInt("version") != 1) throw new Exception("Formato backup non compatibile");
    org.json.JSONArray items = state.getJSONArray("items");
    if (items.length() > 10_000) throw new Exception("Troppi alimenti");
    java.util.HashSet<String> ids = new java.util.HashSet<>();
    for (int i = 0; i < items.length(); i++) {
      org.json.JSONObject item = items.getJSONObject(i);
      double quantity = item.getDouble("quantity");
      // Item ids must be unique only among the inventory items; shopping and trash ids are not
      // checked against them.
      String id = item.getString("id");
      item.getString("unit");
      String place = item.getString("location");
      if (place.trim().isEmpty() || place.length() > 80) throw new Exception("Posizione alimento non valida");
      if (quantity <= 0 || quantity > 1_000_000 || Double.isNaN(quantity) || Double.isInfinite(quantity)
          || item.getString("name").trim().isEmpty() || item.getString("name").length() > 200
          || id.length() > 100 || !ids.add(id)) throw new Exception("Alimento non valido nel backup");
      String expiry = item.optString("expiry", "");
      // Expiry may be absent or empty, but if present it must parse to a day number.
      if (!expiry.isEmpty() && NotificationRules.dayNumber(expiry) == Long.MIN_VALUE)
        throw new Exception("Scadenza non valida");
    }
    org.json.JSONArray shopping = state.getJSONArray("shopping");
    org.json.JSONArray receipts = state.getJSONArray("receipts");
    org.json.JSONArray trash = state.getJSONArray("trash");
    org.json.JSONArray savedPlaces = state.getJSONArray("places");
    if (shopping.length() > 10_000 || receipts.length() > 1_500 || trash.length() > 20_000
        || savedPlaces.length() > 1_000) throw new Exception("Backup troppo grande");
    for (int i = 0; i < shopping.length(); i++) {
      org.json.JSONObject shopItem = shopping.getJSONObject(i);
      double quantity = shopItem.getDouble("quantity");
      if (shopItem.getString("id").length() > 100 || shopItem.getString("name").trim().isEmpty()
          || shopItem.getString("name").length() > 200 || quantity <= 0 || quantity > 1_000_000
          || Double.isInfinite(quantity) || Double.isNaN(quantity)) throw new Exception("Lista spesa non valida");
      shopItem.getString("unit");
    }
    for (int i = 0; i < receipts.length(); i++) {
      org.json.JSONObject receipt = receipts.getJSONObject(i);
      receipt.getString("id");
      String fileName = receipt.getString("file");
      // A receipt file name is either empty or r_ followed by lowercase hex digits and dashes,
      // ending in .jpg.
      if (!fileName.isEmpty() && !fileName.matches("r_[a-f0-9-]+\\.jpg"))
        throw new Exception("Nome foto non valido");
      if (receipt.optString("text").length() > 100_000) throw new Exception("Testo scontrino troppo grande");
    }
    for (int i = 0; i < trash.length(); i++) {
      org.json.JSONObject item = trash.getJSONObject(i).getJSONObject("item");
      double quantity = item.getDouble("quantity");
      if (item.getString("name").trim().isEmpty() || item.getString("name").length() > 200
          || quantity <= 0 || quantity > 1_000_000 || Double.isInfinite(quantity)
          || Double.isNaN(quantity)) throw new Exception("Cestino non valido");
      item.getString("id");
      item.getString("unit");
      item.getString("location");
    }
    for (int i = 0; i < savedPlaces.length(); i++) {
      String name = savedPlaces.getString(i);
      if (name.trim().isEmpty() || name.length() > 80) throw new Exception("Posizione non valida");
    }
    org.json.JSONObject settings = state.getJSONObject("settings");
    // Missing values default to -1 and fail, so days 0 to 365, hour 0 to 23 and minute 0 to 59
    // must all be present.
    if (settings.optInt("days", -1) < 0 || settings.optInt("days") > 365
        || settings.optInt("hour", -1) < 0 || settings.optInt("hour") > 23
        || settings.optInt("minute", -1) < 0 || settings.optInt("minute") > 59)
      throw new Exception("Impostazioni promemoria non valide");
    return state;
  }

  public static synchronized void write(Context context, String content) throws Exception {
    // Validation runs before the file is opened, so invalid content leaves the current inventory
    // untouched.
    validate(content);
    AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "inventory.json"));
    FileOutputStream stream = null;
    try {
      stream = file.startWrite();
      stream.write(content.getBytes("UTF-8"));
      file.finishWrite(stream);
    } catch (Exception error) {
      // failWrite discards the partial write and keeps the previous file, then the error reaches
      // the caller.
      if (stream != null) file.failWrite(stream);
      throw error;
    }
  }
}

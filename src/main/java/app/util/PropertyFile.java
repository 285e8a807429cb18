package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Jednoduchý kontejner nastavení programu.
 * Implementace zachovává pořadí zapsaných položek.
 */
public final class PropertyFile {
    /**
     * Systémový konec řádku.
     */
    private final static String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Kontejner s uloženmými parametry konfigurace.
     */
    private final List<ConfigEntry> entries = new LinkedList<ConfigEntry>();

    /**
     * Vytvoří prázdnou konfiguraci.
     */
    public PropertyFile() {
        /* EMPTY */
    }

    /**
     * Načte konfigurační soubor.
     *
     * @param filename konfigurační soubor
     * @throws IOException chyba při čtení souboru
     */
    public PropertyFile(final String filename) throws IOException {
        // Each line is split at the first '=', so values may contain '='. Lines without '=' are
        // skipped. The key is trimmed of spaces, but the value is kept exactly as written.
        // Duplicate keys are kept in file order.
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(filename));
            String tmp;
            int index;
            while (true) {
                tmp = in.readLine();
                if (tmp == null) {
                    break;
                }
                index = tmp.indexOf('=');
                if (index != -1) {
                    this.entries.add(new ConfigEntry(trim(tmp.substring(0, index)), tmp.substring(index + 1)));
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Přidá novou položku konfigurace.
     *
     * @param key   jméno
     * @param value hodnota
     */
    public final void put(final String key, final String value) {
        // This appends and never replaces, so an existing key gains a second entry. Lookups only
        // see the first one.
        this.entries.add(new ConfigEntry(key, value));
    }

    /**
     * Vrací 'true', pokud zadaný klíč existuje.
     *
     * @param key klíč
     * @return 'true', pokud klíč existuje
     */
    public final boolean containsKey(final String key) {
        ConfigEntry entry;
        for (Iterator<ConfigEntry> i = this.entries.iterator(); i.hasNext(); ) {
            entry = i.next();
            if (entry.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vrací celočíselnou hodnotu zadaného klíče.
     *
     * @param key klíč
     * @return hodnota klíče
     * @throws IOException klíč neexistuje nebo jeho hodnota není číslo
     */
    public final int getInt(final String key) throws IOException {
        try {
            ConfigEntry entry;
            String value = null;
            for (Iterator<ConfigEntry> i = this.entries.iterator(); i.hasNext(); ) {
                entry = i.next();
                // The first matching entry wins, in insertion or file order.
                if (entry.key.equals(key)) {
                    value = entry.value;
                    break;
                }
            }
            if (value == null) {
                throw new IOException("Parameter '" + key + "' not found");
            }
            // The value is parsed untrimmed. "port= 80" yields " 80", which parseInt rejects, and
            // this is reported as IOException.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new IOException("Invalid value of the parameter '" + key + "'");
        }
    }

    /**
     * Ukládá obsah kontejneru do zadaného souboru.
     * Při ukládání do existujícího souboru se nejdříve zapisuje do dočasného souboru, který původní soubor
     * nahradí jen tehdy, pokud se jejich obsah liší.
     *
     * @param filename konfigurační soubor
     * @throws IOException chyba při zápisu, mazání nebo přejmenování souboru
     */
    public final void save(final String filename) throws IOException {
        File remFile = new File(filename);
        final String tmpFileName;
        // An existing readable file is first written to "$TEMP_" plus the current milliseconds, in
        // the target's own folder, so the rename below stays on one file system. Otherwise the
        // target is written directly.
        if (remFile.exists() && remFile.isFile() && remFile.canRead()) {
            tmpFileName = new File(remFile.getAbsoluteFile().getParentFile(), "$TEMP_" + System.currentTimeMillis()).getPath();
        } else {
            tmpFileName = filename;
        }

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(tmpFileName));
            for (final Iterator<ConfigEntry> i = this.entries.iterator(); i.hasNext(); ) {
                out.write(i.next().toString());
                out.newLine();
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }

        /* pokud nedochází k zapisování do již existujícího souboru, končím - není co dělat */
        if (tmpFileName.equals(filename)) {
            return;
        }

        // If nothing changed, the temporary file is deleted and the original is left untouched. If
        // something changed, the original is deleted before the rename, so for a moment neither
        // file has the target name.
        if (filesEqual(filename, tmpFileName)) {
            remFile = new File(tmpFileName);
            if (!remFile.delete()) {
                throw new IOException("Cannot delete file '" + tmpFileName + "'");
            }
        } else {
            remFile = new File(filename);
            if (!remFile.delete()) {
                throw new IOException("Cannot delete file '" + filename + "'");
            }
            if (!new File(tmpFileName).renameTo(remFile)) {
                throw new IOException("Cannot rename file '" + tmpFileName + "' to '" + filename + "'");
            }
        }
    }

    /**
     * Porovná obsah dvou souborů byte po bytu.
     */
    private static boolean filesEqual(final String filename, final String tmpfilename) throws IOException {
        long flen;
        // A length mismatch settles the comparison without reading either file.
        if ((flen = new File(filename).length()) != new File(tmpfilename).length()) {
            return false;
        }

        BufferedInputStream reader1 = null;
        BufferedInputStream reader2 = null;

        try {
            reader1 = new BufferedInputStream(new FileInputStream(filename));
            reader2 = new BufferedInputStream(new FileInputStream(tmpfilename));

            // Equal lengths mean both streams reach end of file together, so the loop reads
            // exactly flen bytes from each.
            for (long position = 0L; position < flen; position++) {
                if (reader1.read() != reader2.read()) {
                    reader1.close();
                    reader2.close();
                    return false;
                }
            }

            reader1.close();
            reader2.close();

            return true;
        } catch (final Throwable ex) {
            if (reader1 != null) {
                reader1.close();
            }
            if (reader2 != null) {
                reader2.close();
            }
            throw ex;
        }
    }

    /**
     * Oseká množství mezer před a za textem.
     *
     * @param string text k oříznutí
     * @return text bez okrajových mezer
     */
    private static String trim(final String string) {
        // Only the ' ' character is stripped, not tabs. "  a b  " becomes "a b", and a string of
        // only spaces becomes "".
        int right;
        for (right = string.length(); right > 0; right--) {
            if (string.charAt(right - 1) != ' ') {
                break;
            }
        }
        final String rightTrimmed = string.substring(0, right);

        int left;
        for (left = 0; left < (rightTrimmed.length() - 1); left++) {
            if (rightTrimmed.charAt(left) != ' ') {
                break;
            }
        }
        return rightTrimmed.substring(left);
    }

    /**
     * Uchovává informaci o jednom parametru konfigurace.
     */
    private final class ConfigEntry {
        /**
         * ConfigEntry is an inner class, so each entry keeps a reference to its PropertyFile.
         */
        public String key;
        public String value;

        public ConfigEntry(final String key, final String value) {
            super();

            this.key = key;
            this.value = value;
        }

        public String toString() {
            // Writing "key=value" with no added spaces lets the constructor read the same key and
            // value back.
            return this.key + '=' + this.value;
        }
    }
}

package app.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Jednoduchá kruhová fronta na byty.
 */
public class ByteQueue {
    /**
     * Maximální kapacita fronty.
     */
    private final int maxSize = 8192;
    /**
     * Obsah fronty.
     */
    private final byte[] queue = new byte[maxSize];
    /**
     * Počet bytů ve frontě.
     */
    private int count = 0;
    /**
     * Index, kam se vloží další přečtený byte ze vstupního streamu.
     */
    private int head = 0;
    /**
     * Index prvního bytu ve frontě.
     */
    private int tail = 0;

    /**
     * Vytvoří prázdnou frontu. Zadaná kapacita se nepoužívá, fronta má vždy 8192 bytů.
     *
     * @param capacity nepoužitá kapacita
     */
    public ByteQueue(final int capacity) {
    }

    /**
     * Načte bytes ze vstupního streamu, na konci streamu méně než len.
     *
     * @param in  vstupní stream
     * @param len počet bytů ke čtení
     * @throws IOException chyba při čtení ze streamu
     */
    public final synchronized void readFrom(final InputStream in, final int len)
            throws IOException {

        /* Pokud se bytes do fronty nevejdou, vyhodí se výjimka */
        if (this.count + len > this.maxSize) {
            // A read is rejected whole if it would overwrite unread bytes, so count never exceeds
            // 8192.
            throw new RuntimeException("Cannot read " + len + " bytes from input stream - queue is full");
        }

        // If the data runs past the end of the array, it is split in two parts. For example, head
        // 8000 and len 500 give 192 bytes at 8000..8191, then 308 bytes at 0..307, and head
        // becomes 308. Fewer bytes than len are stored when the stream ends first.
        int done;
        if (this.head + len > this.maxSize) {

            /* Pokud není ve frontě momentálně dost místa pro najednou vložené všechny bytes, je nutné je uložit postupně,
            tj. v první fázi zakopírovat dostupné místo poslední části fronty
            */

            /* Výpočet dostupného místa poslední části fronty */
            final int lastPartOfQueue = this.maxSize - this.head;

            /* Kopírování */
            done = in.readNBytes(this.queue, this.head, lastPartOfQueue);

            /* Výpočet zbylého místa k dopsání */
            int remaining = len - lastPartOfQueue;

            /* Zbývající věci se ukládají na "nultou" pozici, jen pokud první část byla přečtena celá */
            if (done == lastPartOfQueue) {
                done += in.readNBytes(this.queue, 0, remaining);
            }
            this.head = (this.head + done) % this.maxSize;
        } else {
            /* Bytes se vejdou za aktuální pozici fronty, je možné je uložit najednou */
            done = in.readNBytes(this.queue, this.head, len);
            this.head += done;
            // Landing exactly on the end moves head back to 0, so head always stays within
            // 0..8191.
            if (this.head == this.maxSize) {
                this.head = 0;
            }
        }

        // count grows by the bytes actually read, at most the len that the check above tested.
        this.count += done;
    }

    /**
     * Vrací volné místo ve frontě.
     *
     * @return počet volných bytů
     */
    public final synchronized int freeSpace() {
        // This is the most that a single readFrom call will accept without throwing.
        return this.maxSize - this.count;
    }

    /**
     * Vrací velikost fronty.
     *
     * @return počet bytů ve frontě
     */
    public final synchronized int size() {
        return this.count;
    }

    /**
     * Vrací jeden byte z fronty, ale nezmenší její obsebe.
     *
     * @return první byte ve frontě
     */
    public final synchronized byte peek() {
        if (this.count == 0) {
            throw new RuntimeException("Queue is empty");
        }
        // tail points at the oldest byte, which only holds data while count > 0.
        return this.queue[this.tail];
    }

    /**
     * Vyhodí jeden byte z fronty - zmenší její obsah.
     */
    public final synchronized void discard() {
        if (this.count == 0) {
            throw new RuntimeException("Queue is empty");
        }
        // tail wraps at the end of the array the same way head does.
        this.tail++;
        if (this.tail == this.maxSize) {
            this.tail = 0;
        }
        this.count--;
    }
}

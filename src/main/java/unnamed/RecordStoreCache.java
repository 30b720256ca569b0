/*
 * Keeps application data in three parallel arrays (keys, values, timestamps), of which the first
 * recordCount slots are live. A slot with a non-null value holds that value in memory. A slot with
 * a null value names an RMS record store whose record 1 holds the bytes. Data of maxRecordSize
 * bytes or more is split across stores named key, "2" + key, "3" + key and so on; load joins the
 * chunks back together, and put, save and deleteRecords remove them along with the first key. A
 * separate entry table maps names to IndexedValue positions, and the static parseConfig and
 * parseList turn comma-separated text into put and deleteKey calls on the MIDPMoblet resource
 * store.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStoreCache {
  /**
   * Number of live slots at the front of keys, values and timestamps; indexOf ignores slots at or
   * past it.
   */
  private int recordCount = 0;
  public String keys[] = new String[20];
  private Object values[] = new Object[20];
  private long[] timestamps = new long[20];

  /**
   * Record store names starting with "mil.", except index stores and "mil.manifest"; only the
   * first moduleCount elements are set.
   */
  public String modules[] = null;
  public int moduleCount = 0;

  /**
   * Data shorter than this many bytes goes into one record; data of this size or more is cut into
   * chunks of this size.
   */
  public int maxRecordSize = 5120;

  /**
   * entryKeys[i] names entries[i], and the first entryCount pairs are live.
   */
  public IndexedValue entries[] = new IndexedValue[50];
  public String entryKeys[] = new String[50];
  public int entryCount = 0;

  public RecordStoreCache() {
    try {
      // Each existing record store becomes a slot with a null value, so load reads its bytes from
      // RMS.
      String names[] = RecordStore.listRecordStores();
      if (names != null) {
        int length = names.length;
        ensureCapacity(length);
        System.arraycopy(names, 0, keys, 0, length);
        recordCount = length;
      }

      // When the uid store exists, its bytes are cached in memory as a String under "uid"; when it
      // does not, load returns null and nothing is put.
      byte uid[] = (byte[]) this.load("uid.bytes");
      if (uid != null) this.put("uid", new String(uid));

      modules = new String[MIDPMoblet.getInstance().moduleCount];
      moduleCount = 0;
      if (MIDPMoblet.getInstance().moduleCount != 0) {
        for (int i = 0; i < recordCount; i++)
          if (keys[i] != null
                  && keys[i].startsWith("mil.")
                  && keys[i].indexOf(".indexes") == -1
                  && !keys[i].equals("mil.manifest"))
            modules[moduleCount++] = keys[i];
      }
      return;
    } catch (Exception e) {
      // Any exception during setup is printed, and the cache keeps whatever state it reached.
      e.printStackTrace();
    }
  }

  public final Object load(String key) {
    synchronized (this) {
      int i = 0;
      RecordStore store = null;

      // A non-null value in the slot is returned as is; otherwise the bytes are read from RMS
      // again on every call and are not kept in memory.
      if ((i = indexOf(key)) != -1) {
        Object object = values[i];
        if (object != null) return object;
        try {
          byte[] data = null;
          String keyname = key;

          // Continuation records are stored under "2" + key, "3" + key, ...
          for (int id = 1; ; id++) {
            // Continuation stores are read only while "id" + key has a slot, so the first missing
            // one ends the loop and returns the bytes joined so far.
            if (id != 1) {
              keyname = id + key;
              if (indexOf(keyname) == -1) return data;
            }
            // Opening without create throws a RecordStoreException for a missing store, and load
            // then returns null.
            store = RecordStore.openRecordStore(keyname, false);
            if (id == 1) data = store.getRecord(1);
            else {
              byte[] record = store.getRecord(1);
              byte[] joined = new byte[data.length + record.length];
              System.arraycopy(data, 0, joined, 0, data.length);
              System.arraycopy(record, 0, joined, data.length, record.length);
              data = joined;
            }

            // Only the first store's last-modified time becomes the slot's timestamp.
            if (id == 1) timestamps[i] = store.getLastModified();

            store.closeRecordStore();
            store = null;
          }
        } catch (RecordStoreException rse) {
        } finally {
          try {
            if (store != null) store.closeRecordStore();
          } catch (RecordStoreException rse) {
          }
        }
      }
      return null;
    }
  }

  public final void save(String key, byte[] data, boolean removeFromMemory)
          throws RecordStoreException {
    if (key == null || data == null) return;
    // With removeFromMemory false, the data is only cached in memory and no record store is
    // written.
    if (!removeFromMemory) {
      // Save data to in-memory cache
      this.put(key, data);
      return;
    } // Save data to record store
    synchronized (this) {
      int index = indexOf(key);

      if (index != -1) {
        // We need to replace the value(s)
        if (values[index] != null) {
          // If it is in memory, just null the actual value
          values[index] = null;
        } else {
          // Else, delete the stored record(s)
          try {
            RecordStore.deleteRecordStore(key);

            // Each "i" + key that has a slot is deleted; i stops at the first number without one,
            // which bounds removeContinuationKeys.
            int i = 2, count = 0;
            while (indexOf(i + key) != -1) {
              count++;
              RecordStore.deleteRecordStore(i + key);
              i++;
            }

            // Clean up: each continuation key leaves its slot, wherever it stands
            if (count > 0) {
              removeContinuationKeys(key, i);
              // Removing continuation slots that stood before key shifts its slot, so its index is
              // looked up again.
              index = indexOf(key);
            }
          } catch (RecordStoreException rse) {
          }
        }
      } else {
        // A new key takes the slot just past the old end.
        index = recordCount++;
        ensureCapacity(recordCount);
      }

      // We need to add a new value
      keys[index] = key;
      // From here on, a null value marks the slot as held in RMS.
      values[index] = null;
      RecordStore store = null;

      try {
        // Example: 5119 bytes go into one record, while exactly 5120 take the chunk path with
        // count 1 and remainder 0.
        if (data.length < maxRecordSize) {
          int space = 0;
          try {
            store = RecordStore.openRecordStore(key, true);
            // Space is read before addRecord so the RuntimeException can report it; the finally
            // block closes this store.
            space = store.getSizeAvailable();
            store.addRecord(data, 0, data.length);
            timestamps[index] = store.getLastModified();
          } catch (RecordStoreFullException rsfe) {
            throw new RuntimeException("Record Store Full : Space available: " + space);
          }
        } else {
          byte[] buf = new byte[maxRecordSize];

          // Example with 12000 bytes and maxRecordSize 5120: count is 2, remainder is 12000 - 10240
          // = 1760, and count becomes 3. The chunks are 5120, 5120 and 1760 bytes, stored under
          // key, "2" + key and "3" + key.
          int count = data.length / maxRecordSize;
          int remainder = data.length - (count * maxRecordSize);
          if (remainder > 0) count++; // Handle leftover bytes
          // Continuation keys take the slots directly after index; the keys after it move up.
          ensureCapacity(recordCount + count - 1);
          // Moving recordCount - index - 1 slots opens count - 1 free slots after index; for a new
          // key at the end, nothing moves.
          System.arraycopy(keys, index + 1, keys, index + count, recordCount - index - 1);
          System.arraycopy(values, index + 1, values, index + count, recordCount - index - 1);
          System.arraycopy(timestamps, index + 1, timestamps, index + count, recordCount - index - 1);

          // Break data into multiple records
          for (int i = 0, length = maxRecordSize; i < count; i++) {
            // Each chunk copies from offset i * maxRecordSize; buf is reused, so addRecord is
            // given only length bytes.
            if (i == count - 1 && remainder > 0) length = remainder; // Handle leftover bytes
            System.arraycopy(data, (i * maxRecordSize), buf, 0, length);
            String keyname = key;
            if (i > 0) keyname = Integer.toString(i + 1) + key;
            store = RecordStore.openRecordStore(keyname, true);
            store.addRecord(buf, 0, length);

            // Tag this position
            if (i == 0) timestamps[index] = store.getLastModified();
            else {
              // Each continuation fills one of the opened slots and raises recordCount, so the
              // shifted slots are live again after the loop.
              keys[index + i] = keyname;
              values[index + i] = null;
              recordCount++;
            }
            store.closeRecordStore();
            store = null;
          }
        }
      } finally {
        if (store != null) store.closeRecordStore();
      }
    }
  }

  public final void put(String key, Object value) {
    // A null value is ignored, so put cannot clear a slot.
    if (value == null) return;

    synchronized (this) {
      int index = indexOf(key);
      // The key already exists in the cache
      if (index != -1) {
        // The value is only in the record store
        if (values[index] == null) {
          // A stored value is replaced by deleting its record stores, so afterwards the key lives
          // only in memory until save writes it.
          try {
            // Delete the previous (committed) value
            RecordStore.deleteRecordStore(key);

            int i = 2, count = 0;
            while (indexOf(i + key) != -1) {
              count++;
              RecordStore.deleteRecordStore(i + key);
              i++;
            }

            // Account for the removed continuation records: each leaves its slot, wherever it stands
            if (count > 0) {
              removeContinuationKeys(key, i);
              index = indexOf(key);
            }
          } catch (RecordStoreException rse) {
            rse.printStackTrace();
          }
        }
        // Nothing to do if the same value is already cached
        else {
          // The check is by reference: an equal but distinct object still replaces the value and
          // its timestamp.
          if (values[index] == value) return;
        }
        values[index] = value;
        // In-memory values are stamped with the put time; stored ones use the store's
        // last-modified time.
        timestamps[index] = System.currentTimeMillis();
      } else add(key, value);
    }
  }

  /**
   * Replaces the entry for an existing name in place, otherwise appends; with 50 of 50 slots used,
   * both arrays grow to 100 before the 51st entry is stored.
   */
  public final void setEntry(String key, IndexedValue entry) {
    String priorEntryName;
    for (int i = 0; i < entryCount; i++) {
      priorEntryName = entryKeys[i];
      if (priorEntryName.equals(key)) {
        entries[i] = entry;
        return;
      }
    }
    if (entries.length == entryCount) {
      IndexedValue[] entriesClone = new IndexedValue[entries.length * 2];
      String[] entryKeysClone = new String[entries.length * 2];

      System.arraycopy(entries, 0, entriesClone, 0, entries.length);
      System.arraycopy(entryKeys, 0, entryKeysClone, 0, entries.length);

      entries = entriesClone;
      entryKeys = entryKeysClone;
    }
    entries[entryCount] = entry;
    entryKeys[entryCount++] = key;
  }

  /**
   * Linear scan using equals; returns null for an unregistered name.
   */
  public final IndexedValue getEntry(String key) {
    String priorEntryName;
    for (int i = 0; i < entryCount; i++) {
      priorEntryName = entryKeys[i];
      if (priorEntryName.equals(key)) return entries[i];
    }
    return null;
  }

  /**
   * Shifts entries that point into context, compared by reference, at or after pivot. Example:
   * with pivot 10 and offset 3, an entry at 12 moves to 15, while one at 9 or one in another
   * Document stays.
   */
  public final void adjustOffsets(Document context, int pivot, int offset) {
    IndexedValue priorEntry;
    for (int i = 0; i < entryCount; i++) {
      priorEntry = entries[i];
      if ((priorEntry.index >= pivot) && (priorEntry.value == context)) priorEntry.index += offset;
    }
  }

  /**
   * Keeps the array length, drops every slot and deletes every record store of the suite; a store
   * that fails to delete is printed and skipped. The entry table and modules are untouched.
   */
  public final void clear() {
    synchronized (this) {
      String[] names;
      int length = keys.length;
      keys = new String[length];
      values = new Object[length];
      timestamps = new long[length];
      String name = null;
      recordCount = 0;
      names = RecordStore.listRecordStores();

      if (names != null) {
        for (int i = 0; i < names.length; i++) {
          name = names[i];
          try {
            RecordStore.deleteRecordStore(name);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Also removes key + ".obj", key + ".indexes" and every continuation slot of these.
   */
  public final void deleteKey(String key) {
    deleteRecords(key, true);
  }

  public final void deleteRecords(String key, boolean deleteMultiRecords) {
    try {
      int removeCount = 0;

      if (key == null) return;

      // New arrays are built and swapped in only when something was removed, so indexOf below
      // still searches the old slots.
      synchronized (this) {
        // Defragment
        String newKeys[] = new String[keys.length];
        Object newValues[] = new Object[newKeys.length];
        long newTimestamps[] = new long[newKeys.length];

        for (int i = 0; i < recordCount; i++) {
          String keyName = keys[i];
          // A continuation key, "2" + name and on, is dropped with its first key wherever it stands.
          String base = keyName;
          while (base.length() > 1 && Character.isDigit(base.charAt(0))) base = base.substring(1);
          boolean matches = base.equals(key)
                  || (deleteMultiRecords
                          && (base.equals(key + ".obj") || base.equals(key + ".indexes")));
          // base differs by reference only when leading digits were stripped, so a matching
          // continuation slot is dropped without deleting its store; that store is deleted with
          // its first key.
          if (matches && base != keyName) {
            removeCount++;
          } else if (matches) {
            // Get the index of the key name
            int index = indexOf(keyName);
            // Only a slot held in RMS has stores to delete; an in-memory value is dropped with its
            // slot.
            if (values[index] == null) {
              // Delete the committed record(s)
              try {
                RecordStore.deleteRecordStore(keyName);

                int m = 2;
                String newKeyName = m + keyName;
                while (indexOf(newKeyName) != -1) {
                  RecordStore.deleteRecordStore(newKeyName);
                  newKeyName = ++m + keyName;
                }
              } catch (RecordStoreException rse) {
                rse.printStackTrace();
              }
            }
            removeCount++;
          }
          // Add all other key name values from old location to new location
          else {
            // Example: for keys a, x, 2x, b and key x, removeCount reaches 2, b moves from 3 to 1
            // and recordCount goes from 4 to 2.
            int adjustedIndex = i - removeCount;
            newKeys[adjustedIndex] = keyName;
            newValues[adjustedIndex] = values[i];
            newTimestamps[adjustedIndex] = timestamps[i];
          }
        }

        if (removeCount > 0) {
          keys = newKeys;
          values = newValues;
          timestamps = newTimestamps;
          recordCount -= removeCount;
        }
      }
    } catch (Exception e) {
      // Exceptions are printed and swallowed; the arrays stay as they were when the exception came
      // before the swap.
      e.printStackTrace();
    }
  }

  // Grows the key, value and timestamp arrays to hold at least length entries
  private void ensureCapacity(int length) {
    int size = keys.length;
    if (size < length) {
      // Example: 20 slots asked to hold 21 become 26.
      int increment = length + 5;
      String newKeys[] = new String[increment];
      Object newValues[] = new Object[increment];
      long newTimestamps[] = new long[increment];
      System.arraycopy(keys, 0, newKeys, 0, size);
      System.arraycopy(values, 0, newValues, 0, size);
      System.arraycopy(timestamps, 0, newTimestamps, 0, size);
      keys = newKeys;
      values = newValues;
      timestamps = newTimestamps;
    }
  }

  // Removes the slots of the continuation keys "2" + key up to (last - 1) + key, wherever they
  // stand
  private void removeContinuationKeys(String key, int last) {
    // Each removal shifts the later slots down by one and lowers recordCount; callers pass a bound
    // only past keys they found.
    for (int j = 2; j < last; j++) {
      int at = indexOf(j + key);
      System.arraycopy(keys, at + 1, keys, at, recordCount - at - 1);
      System.arraycopy(values, at + 1, values, at, recordCount - at - 1);
      System.arraycopy(timestamps, at + 1, timestamps, at, recordCount - at - 1);
      recordCount--;
    }
  }

  // Returns the position of key, or -1 if it is not cached
  private int indexOf(String key) {
    String priorKey = null;
    for (int i = 0; i < recordCount; i++) {
      priorKey = keys[i];
      // A null key never matches, so it yields -1.
      if (priorKey.equals(key)) return i;
    }
    return -1;
  }

  // Appends a new in-memory entry
  private void add(String key, Object value) {
    // recordCount is raised first so ensureCapacity makes room for the new last slot.
    recordCount++;
    ensureCapacity(recordCount);
    keys[recordCount - 1] = key;
    values[recordCount - 1] = value;
    timestamps[recordCount - 1] = System.currentTimeMillis();
  }

  /**
   * Splits "key=value" pairs at commas and puts each into the MIDPMoblet resource store. Spaces
   * are dropped outside a value and kept inside one, and a second '=' becomes part of the value.
   * Example: "a = 1,b=x y" puts "a" with " 1" and "b" with "x y".
   */
  public static void parseConfig(String config) {
    if (config == null) return;

    int parsingValue = 0;
    int parsingWidget = 0;
    StringBuffer key = new StringBuffer();
    StringBuffer val = new StringBuffer();

    for (int i = 0; i < config.length(); i++) {
      char ch = config.charAt(i);
      switch (ch) {
        case '=':
          if (parsingValue == 0) parsingValue = 1;
          else val.append(ch);
          break;
        // Only a top-level comma resets parsingWidget, so after a '{' every comma is kept and the
        // rest of the string joins this value.
        case '{':
          val.append(ch);
          parsingWidget = 1;
          break;
        case ' ':
          if (parsingValue == 1 || parsingWidget == 1) val.append(ch);
          break;
        case ',':
          if (parsingWidget == 1) val.append(ch);
          else {
            MIDPMoblet.getInstance()
                    .getResourceStore()
                    .put(key.toString(), val.toString());
            parsingValue = 0;
            parsingWidget = 0;
            key.delete(0, key.length());
            val.delete(0, val.length());
          }
          break;
        default:
          if (parsingValue == 1) val.append(ch);
          else key.append(ch);
          break;
      }
    }
    // The pair after the last comma is always put, so empty input or a trailing comma stores an
    // empty key with an empty value.
    MIDPMoblet.getInstance().getResourceStore().put(key.toString(), val.toString());
  }

  /**
   * Names are not trimmed, so "a, b" deletes "a" and " b".
   */
  public static void parseList(String list) {
    if (list == null) return;
    int found = 0;

    for (int i = 0; i < list.length(); i++) {
      found = list.indexOf(',', i);
      if (found == -1) found = list.length();
      if (i == -1) break;
      MIDPMoblet.getInstance()
              .getResourceStore()
              .deleteKey(list.substring(i, found));
      // i jumps to the comma and the loop's i++ steps past it; for "a,b", "a" is deleted at i 0,
      // "b" at i 2, and the loop ends at 4.
      i = found;
    }
  }
}

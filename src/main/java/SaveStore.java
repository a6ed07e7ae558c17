/*
 * Wraps a named RMS record store that holds at most one record. save replaces the first enumerated
 * record with the given bytes, and load returns that record. load returns null when the store is
 * empty or any call fails, and every exception is swallowed.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveStore {
        RecordStore store;
        String name = "";

        /**
         * Store constructor
         */
        public SaveStore(String storeName) {
           try {
                // An empty name selects the default store name "HiScore"; the store is created on
                // first open.
                if(storeName.length() == 0)
                    name = "HiScore";
                else
                    name = storeName;
                store = RecordStore.openRecordStore(name, true);
           } catch(RecordStoreException e) {
           }
        }


		/**
		 * saves data
		 */
		public void save(byte[] data) {
			try {
				if(store.getNumRecords() != 0) {
					RecordEnumeration re = store.enumerateRecords(null,null,false);
					int id = re.nextRecordId();
					re.destroy();
					store.deleteRecord(id);
				}
				store.addRecord(data,0,data.length);
			} catch(Exception e) {
			}
		}

		/**
		 * loads data from the record store
		 */
		public byte[] load() {
			byte[] data = null;
			try {
                            
				if(store.getNumRecords() != 0) {
					RecordEnumeration re = store.enumerateRecords(null,null,false);
					int id = re.nextRecordId();
					re.destroy();
					data = store.getRecord(id);
				}
			} catch(Exception e) {

			}
			return data;
		}
    }

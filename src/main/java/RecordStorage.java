/*
 * Keeps strings in an RMS record store as two bytes per character, low byte first. readRecords
 * decodes the live records in id order and appends each id to recordIds at the same index as its
 * string, which Leaderboard relies on to pair them. Failures are swallowed: the constructor leaves
 * recordStore null on error and appendRecord returns -1.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**  Хранилище  */
public final class RecordStorage {
	/** Хранилище рекордов  */
	RecordStore recordStore;
	/** Имя хранилища */
	String storeName;
	/** Номера прочитанных записей */
	Vector recordIds = new Vector();

	/** Открывает (или создаёт) хранилище */
	public RecordStorage(String name){

		storeName = name;
		//Открываем хранилище
		try{recordStore = RecordStore.openRecordStore(name, true);}
		catch(Exception ex){}
	}

	/** Читает все записи как строки из двухбайтовых символов */
	public final Vector readRecords(){
		Vector records = new Vector();
		int numRecords = 0;
		int recordId = 1;
		//Читаем записи
		try{
			//Если записи есть
			if(recordStore.getNumRecords() != 0){
				// Walks ids upward from 1, skipping deleted ids that throw, and stops once as many
				// records as getNumRecords have been read; with ids 1 and 3 live, id 2 is skipped
				// and reading ends after id 3.
				while(numRecords <= recordStore.getNumRecords()){
					try{
						byte[] data = recordStore.getRecord(recordId);
						StringBuffer record = new StringBuffer();
						for(int i = 0; i < data.length / 2; i++){
							// The low byte is masked to stop sign extension; bytes 0x1A and 0x04
							// give the character 0x041A.
							record.append((char) ((data[i * 2] & 0xFF) | data[i * 2 + 1] << 8));
						}
						records.addElement(new String(record));
						recordIds.addElement(new Integer(recordId));
						numRecords++;
						if(numRecords == recordStore.getNumRecords()){
							break;
						}
						recordId++;
					}
					catch(RecordStoreFullException en){
					}
					catch(NullPointerException en){
						break;
					}
					catch(RecordStoreException en){
						//Удалённую запись пропускаем
						recordId++;
					}
				}
			}
		}
		catch(RecordStoreNotOpenException ex){
		}
		return records;
	}

	/** Удаляет хранилище */
	public final void deleteStore(){
		try{
			recordStore.closeRecordStore();
			// The store is closed first because RMS will not delete a store that is still open.
			recordStore = null;
			RecordStore.deleteRecordStore(storeName);
		}catch(Exception ex){}
	}

	/** Записывает запись  */
	public final int appendRecord(String record){
		int recId = -1;
		byte[] data = new byte[record.length() * 2];
		try{
			for(int i = 0; i < record.length(); i++){
				data[i * 2] = (byte) record.charAt(i);
				data[i * 2 + 1] = (byte) (record.charAt(i) >> 8);
			}
			recId = recordStore.addRecord(data, 0, data.length);
		}

		catch(Exception ex){}
		return recId;
	}

}

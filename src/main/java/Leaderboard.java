import java.util.Vector;

/** Таблица рекордов */
public final class Leaderboard {
	/** Имя хранилища */
	public String storeName;
	/** Записи */
	public Vector entries = new Vector();

	/** Хранилище */
	private RecordStorage store;

	/** Конструирует таблицу, читая записи из хранилища */
	public Leaderboard(String storeName){
		// The name is kept so reset and rewriteStore can reopen the same store.
		this.storeName = storeName;

		//Открываем хранилище
		store = new RecordStorage(storeName);

		//Читаем записи
		Vector lines = store.readRecords();

		//Заносим в массив записей
		for(int i = 0; i < lines.size(); i++){
			// Line i and recordIds element i come from the same fresh RecordStorage, so the
			// indices match.
			ScoreEntry entry = new ScoreEntry((String) lines.elementAt(i));
			// The record id serves as the tie-break in sort.
			entry.recordId = ((Integer) store.recordIds.elementAt(i)).intValue();
			entries.addElement(entry);
		}

		// Records come back in id order, not score order.
		sort();
	}

	/** Сброс: удаляет хранилище и перечитывает записи заново */
	public final void reset(){
		//Удаляем хранилище
		store.deleteStore();
		System.gc();
		//Создаём новое
		store = new RecordStorage(storeName);

		//Читаем записи
		Vector lines = store.readRecords();

		//Заносим в массив записей
		entries = new Vector();
		// When deletion succeeds the reopened store is empty, so the table is left empty.
		for(int i = 0; i < lines.size(); i++){
			ScoreEntry entry = new ScoreEntry((String) lines.elementAt(i));
			entry.recordId = ((Integer) store.recordIds.elementAt(i)).intValue();
			entries.addElement(entry);
		}

		sort();
	}

	/** Сортировка по убыванию очков, при равенстве - по номеру записи */
	public final void sort(){
		// Bubble sort: higher score first, and on equal scores the higher record id first. For
		// example, 5(id 1) and 5(id 2) end as id 2, id 1.
		for(int n = 0; n <= entries.size(); n++){
			for(int i = 0; i < entries.size() - 1; i++){
				ScoreEntry se1 = (ScoreEntry) entries.elementAt(i);
				ScoreEntry se2 = (ScoreEntry) entries.elementAt(i + 1);
				if(se2.score > se1.score || (se2.score == se1.score && se2.recordId > se1.recordId)){
					entries.setElementAt(se2, i);
					entries.setElementAt(se1, i + 1);
				}
			}
		}
	}

	/** Вставка результата в таблицу (не более 10 записей) */
	public final int insert(ScoreEntry newEntry){
		// Entries must already be sorted. A new score goes before the first entry with an equal or
		// lower score, so it ranks above older equal scores.
		for(int i = 0; i < entries.size(); i++){
			ScoreEntry se = (ScoreEntry) entries.elementAt(i);
			if(se.score <= newEntry.score){

				entries.insertElementAt(newEntry, i);
				// Keeps at most 10 entries by dropping the lowest.
				if(entries.size() > 10){
					entries.removeElementAt(entries.size() - 1);
				}
				// Positions shifted, so the whole store is rewritten and every recordId is
				// reassigned.
				rewriteStore(entries);

				// Returns the 0-based position.
				return i;
			}
		}

		//Места ещё есть - дописываем в конец
		if(entries.size() < 10){
			// Reached only when every stored score is higher. Appending needs no rewrite.
			entries.addElement(newEntry);
			newEntry.recordId = store.appendRecord(newEntry.toString());
			return entries.size() - 1;
		}

		// The table is full and the score is below all entries.
		return -1;
	}

	/** Перезапись хранилища */
	private void rewriteStore(Vector entries){
		//Удаляем хранилище
		store.deleteStore();
		// The store is recreated, so record ids restart and each entry's recordId is refreshed.
		store = new RecordStorage(storeName);

		//Пишем все записи с конца, чтобы при равных очках старший номер оставался выше, как в sort
		for(int i = entries.size() - 1; i >= 0; i--){
			ScoreEntry se = (ScoreEntry) entries.elementAt(i);
			se.recordId = store.appendRecord(se.toString());
		}
	}


}

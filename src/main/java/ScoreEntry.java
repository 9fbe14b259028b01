import javax.microedition.lcdui.Graphics;

/** Результат игрока  */
public final class ScoreEntry {
	/** Количество очков  */
	public long score;
	/** Текст  */
	public String name;
	/** Номер записи  */
	public int recordId = 0;

	/** Конструктор   */
	public ScoreEntry(long score, String name){
		this.score = score;
		this.name = name;
	}

	/** Разбор строки вида "имя;очки;" */
	public ScoreEntry(String str){
		score = 0;
		int i = str.indexOf(";");
		// The string must contain ';', or substring throws.
		name = str.substring(0, i);
		//Чтение записи
		str = str.substring(i + 1);
		// A non-numeric score leaves 0. A missing second ';' throws.
		try{score = Long.parseLong(str.substring(0, str.indexOf(";")));}
		catch(NumberFormatException ex){}
	}

	/**  Перевод в текст  */
	public final String toString(){
		// The name must not contain ';' to be read back by the parsing constructor.
		return name + ";" + score + ";";
	}

	/**  Вывод строки таблицы рекордов  */
	public final void draw(Graphics g, int y, int i){
		// Row numbers are shown from 1.
		GameMidlet.drawText(g, (i + 1) + "." + name + "(" + score + ")", 0, y + 4, 0, 0x784029);
	}
}

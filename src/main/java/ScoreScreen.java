import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** Ввод имени игрока после победы */
public final class ScoreScreen extends TextBox implements CommandListener {
	/** Очки */
	int score;

	/** Конструктор */
	public ScoreScreen(int score){
		super("ВАШЕ ИМЯ", "", 10, TextField.ANY);
		this.score = score;
		addCommand(new Command("OK", Command.OK, 1));
		setCommandListener(this);
	}

	/** OK: сохраняет результат и показывает рекорды */
	public final void commandAction(Command c, Displayable d){
		// The fonts hold capitals only, and ';' separates the fields of a stored entry.
		String name = getString().toUpperCase().replace(';', ',');
		GameMidlet.leaderboard.insert(new ScoreEntry(score, name));
		GameMidlet.display.setCurrent(new ResultsCanvas(GameMidlet.leaderboard));
	}
}

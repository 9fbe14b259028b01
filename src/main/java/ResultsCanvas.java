/*
 * Lists the leaderboard's entries under a heading, with scroll arrows and OK and reset labels.
 * paint sets hasPrevious and hasMore from scrollOffset and from how many rows fit, and keyPressed
 * only scrolls when those flags allow, so each scroll step depends on the last paint. The reset
 * key clears the stored records through Leaderboard.reset and returns to the menu canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**  Страница рекордов */
public final class ResultsCanvas extends Canvas {
	Leaderboard leaderboard;
	/** Высота строки */
	int lineHeight;
	/** Первая показываемая запись */
	int scrollOffset = 0;
	/** true, если ниже есть ещё записи */
	boolean hasMore = false;
	/** true, если выше есть записи */
	boolean hasPrevious = false;


	/**Конструктор    */
	public ResultsCanvas(Leaderboard leaderboard){
		this.leaderboard = leaderboard;
		lineHeight = GameMidlet.fontHeight;

		setFullScreenMode(true);
	}

	/**  Перерисовать  */
	protected final void paint(Graphics g){
		g.setColor(0x784029);

		g.fillRect(0, 0, getWidth(), getHeight());
		GameMidlet.drawText(g, "РЕКОРДЫ", g.getClipWidth() / 2 + 1, 5, 1, -1);
		g.setClip(0, 0, getWidth(), getHeight());

		g.setColor(0xFFFF00);
		g.drawRoundRect(8, -2, getWidth() - 16, 20, 10, 5);
		int y = 20;
		// Перемотка
		int start = scrollOffset;
		int end = scrollOffset;
		for(int i = start; i < leaderboard.entries.size(); i++){
			ScoreEntry se = (ScoreEntry) leaderboard.entries.elementAt(i);
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0x0, 0x0, 0x0);
			// The index is passed so draw numbers the row as i + 1.
			se.draw(g, y - 2, i);
			end = i;
			y += lineHeight;
			// Stops once the next row would enter the two line-heights kept at the bottom for
			// arrows and labels; with a height of 208 and lineHeight 16 drawing ends when y passes
			// 174.
			if(y > getHeight() - lineHeight - 2 - lineHeight){
				break;
			}
		}
		g.setClip(0, 0, getWidth(), getHeight());

		hasPrevious = scrollOffset > 0;
		// More lies below when any entry follows the last one drawn.
		hasMore = leaderboard.entries.size() > end + 1;
		if(hasPrevious){
			g.setClip(getWidth() / 2, getHeight() - 10, 8, 8);
			g.drawImage(MenuCanvas.arrowImage, (getWidth() / 2) - 7, getHeight() - 10, Graphics.TOP | Graphics.LEFT);
		}

		if(hasMore){
			g.setClip(getWidth() / 2 - 8, getHeight() - 10, 8, 8);
			g.drawImage(MenuCanvas.arrowImage, (getWidth() / 2) - 7, getHeight() - 10, Graphics.TOP | Graphics.LEFT);
		}


		GameMidlet.drawText(g, "OK", 0, getHeight() - GameMidlet.fontHeight, 0, -1);
		GameMidlet.drawText(g, "СБРОС", getWidth(), getHeight() - GameMidlet.fontHeight, 2, -1);
	}

	public final void keyPressed(int key){
		switch(GameMidlet.mapKey(key)){
			case -115:
				GameMidlet.display.setCurrent(GameMidlet.menuCanvas);
				break;
			case -114:
				//Сброс рекордов
				leaderboard.reset();
				GameMidlet.display.setCurrent(GameMidlet.menuCanvas);
				break;
			case -1:
				if(hasPrevious && scrollOffset > 0){
					scrollOffset--;
					repaint();
				}
				break;
			case -2:
				if(hasMore && scrollOffset < leaderboard.entries.size()){
					scrollOffset++;
					repaint();
				}
				break;
		}
	}
}

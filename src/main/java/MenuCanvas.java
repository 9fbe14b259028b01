/*
 * Shows the main menu and a scrolling help screen on one full-screen canvas, with inHelp choosing
 * which one paint draws and how keyPressed reacts. The constructor loads the title and arrow
 * images into static fields, which ResultsCanvas also draws, and wraps the help text into lines.
 * Entering help loads the sub font and leaving it loads the main font, so text is drawn in the
 * font of the screen being shown. The menu items open a new game, the results canvas or help, or
 * exit.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Холст с меню программы */
public final class MenuCanvas extends Canvas {
	/** Стрелка */
	static Image arrowImage;
	/** Заголовок */
	static Image titleImage;
	/** Пункты меню */
	String[] menuItems = {"НОВАЯ ИГРА", "РЕКОРДЫ", "ПОМОЩЬ", "ВЫХОД"};
	/** true, если показана помощь */
	boolean inHelp = false;
	/** Горизонтальная позиция текста */
	int menuX = getWidth() / 4;
	/** Текущий пункт меню */
	int selectedItem = 1;
	/** Перемотка текста помощи */
	int helpScroll = 0;
	/**  Строки помощи  */
	Vector helpLines;

	MenuCanvas(){
		setFullScreenMode(true);

		//Загружаем изображения
		try{
			titleImage = Image.createImage("/t.png");
			arrowImage = Image.createImage("/updn");
		}catch(IOException ex){}

		helpLines = new Vector(20, 10);
		GameMidlet.loadFont("/subfont.png");
		String helpText =
				"ЦЕЛЬ ИГРЫ - ОТКРЫТЬ ВСЕ КВАДРАТЫ. КЛАВИШАМИ 1-9 УСПЕВАЙТЕ НАЖАТЬ НА ТУ ЧАСТЬ ПОЛЯ, В КОТОРОЙ ПОЯВЛЯЕТСЯ ЖЕНСКАЯ ГРУДЬ С КОЛИЧЕСТВОМ ОЧКОВ. ЕСЛИ ВЫ УСПЕВАЕТЕ, ЭТА ЧАСТЬ ПОЛЯ ОТКРЫВАЕТ КАРТИНКУ, КОТОРАЯ НАХОДИТСЯ ЗА НЕЙ, А ОЧКИ ДОСТАЮТСЯ ВАМ. КОГДА ВСЕ 9 ЧАСТЕЙ ОТКРЫТЫ, ВЫ ПЕРЕХОДИТЕ НА НОВЫЙ УРОВЕНЬ. ВРЕМЯ ОГРАНИЧЕНО. С КАЖДЫМ НОВЫМ УРОВНЕМ ВРЕМЯ УМЕНЬШАЕТСЯ. ДЛЯ ПРОДОЛЖЕНИЯ НАЖМИТЕ 5. ";
		// Line width in characters, measured with the sub font just loaded, the same font help is
		// drawn with; for example a width of 176 and a charWidth of 8 give 22.
		int lineLength = getWidth() / GameMidlet.charWidth;
		int offset = 0;
		//Разбиваем текст помощи на строки по целым словам
		for(; ; ){
			// Each pass scans at most lineLength characters from offset but keeps only whole
			// words: buffer is moved into line at every space, and offset advances only by what
			// was kept, so a word cut at the window edge is read again at the start of the next
			// line.
			StringBuffer line = new StringBuffer();
			boolean isHelpOver = false;
			StringBuffer buffer = new StringBuffer();
			int pos = offset;
			for(int i = 0; i < lineLength; i++, pos++){
				if(pos >= helpText.length()){
					isHelpOver = true;
					break;
				}
				buffer.append(helpText.charAt(pos));
				if(helpText.charAt(pos) == ' '){
					line.append(buffer);
					offset += buffer.length();
					buffer = new StringBuffer();
				}
			}
			helpLines.addElement(line);
			// The last line is added before leaving; the help text ends with a space so its final
			// word is kept.
			if(isHelpOver){
				break;
			}
		}

		// Restores the main font, which the menu items are drawn with.
		GameMidlet.loadFont("/font.png");
	}

	protected final void paint(Graphics g){
		if(!inHelp){

			g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			for(int i = 1; i <= menuItems.length; i++){
				if(selectedItem == i){
					g.setColor(0xB95904);
					// Rows are 1-based like selectedItem and spaced fontHeight + 10 apart from y
					// 96; with fontHeight 12, item 3 sits at 96 + 2 * 22 = 140.
					int y = 96 + ((i - 1) * (GameMidlet.fontHeight + 10));
					g.fillRoundRect(15, y, getWidth() - 30 - 1, GameMidlet.fontHeight + 3, 10, 5);

					g.setColor(0x550000);
					g.drawRoundRect(15, y, getWidth() - 30 - 2, GameMidlet.fontHeight + 2, 10, 5);
				}
				GameMidlet.drawText(g, menuItems[i - 1].toUpperCase(), menuX << 1, 96 + ((i - 1) * (GameMidlet.fontHeight + 10)) + 2, 1, -1);
				// The full-screen clip is restored before the next row is drawn.
				g.setClip(0, 0, getWidth(), getHeight());
			}
		}
		if(inHelp){
			g.setColor(0x784029);
			g.fillRect(0, 0, getWidth(), getHeight());
			// One row short of what fits, leaving the bottom strip for the arrows; a height of 208
			// with fontHeight 16 gives 12 lines.
			int helpSize = (getHeight() / GameMidlet.fontHeight) - 1;
			for(int i = helpScroll; i < helpSize + helpScroll; i++){
				if(i < helpLines.size()){
					g.setColor(0, 0, 0);
					GameMidlet.drawText(g, helpLines.elementAt(i).toString(), ((menuX + 1) << 1), (i - helpScroll) * GameMidlet.fontHeight, 1, -1);
					g.setClip(0, 0, getWidth(), getHeight());
				}
			}
			if(helpScroll > 0){
				// Both arrows draw the same image at the same spot but clip to adjacent 8-pixel
				// strips, so each shows only its own half of the image.
				g.setClip(getWidth() / 2, getHeight() - 5, 8, 8);
				g.drawImage(arrowImage, (getWidth() / 2) - 7, getHeight() - 5, Graphics.TOP | Graphics.LEFT);
			}
			if(helpScroll + ((getHeight() / GameMidlet.fontHeight) - 1) < helpLines.size()){
				g.setClip(getWidth() / 2 - 8, getHeight() - 5, 8, 8);
				g.drawImage(arrowImage, (getWidth() / 2) - 7, getHeight() - 5, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void keyPressed(int keyCode){
		int key = GameMidlet.mapKey(keyCode);
		if(!inHelp){
			switch(key){
				case -115:
					switch(selectedItem){
						case 1:
							GameMidlet.gameCanvas = new GameCanvas();
							GameMidlet.display.setCurrent(GameMidlet.gameCanvas);
							serviceRepaints();
							repaint();
							break;
						case 2:
							GameMidlet.display.setCurrent(new ResultsCanvas(GameMidlet.leaderboard));
							serviceRepaints();
							repaint();
							break;
						case 3:
							inHelp = true;
							helpScroll = 0;
							GameMidlet.loadFont("/subfont.png");
							serviceRepaints();
							repaint();
							break;
						case 4:
							GameMidlet.exitApp();
							break;
						default:
							serviceRepaints();
							repaint();
					}
					break;
				case -2:
					if(selectedItem < menuItems.length){
						selectedItem++;
					}
					serviceRepaints();
					repaint();
					break;
				case -1:
					if(selectedItem > 1){
						selectedItem--;
					}
					serviceRepaints();
					repaint();
			}
		}else{
			switch(key){
				case -2:
					// Same test paint uses for the down arrow, so scrolling stops once the last
					// line is in view.
					if(helpScroll + ((getHeight() / GameMidlet.fontHeight) - 1) < helpLines.size()){
						helpScroll++;
					}
					serviceRepaints();
					repaint();
					break;
				case -1:
					if(helpScroll > 0){
						helpScroll--;
					}
					serviceRepaints();
					repaint();
					break;
				default:
					// Any other key leaves help.
					inHelp = false;
					GameMidlet.loadFont("/font.png");
					serviceRepaints();
					repaint();
			}
		}
	}
}

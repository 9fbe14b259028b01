import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Мидлет игры: общие картинки, шрифт, параметры уровней */
public final class GameMidlet extends MIDlet {
	/** Запущенный мидлет */
	static GameMidlet midlet;
	/** Дисплей */
	static Display display;
	/** Меню */
	static MenuCanvas menuCanvas;
	/** Текущая игра */
	static GameCanvas gameCanvas;
	/** Таблица рекордов */
	static Leaderboard leaderboard;
	/** Картинка уровня, нижний блок, элементы 1..3, нажатая ячейка */
	static Image backgroundImage, footerImage, tileImage1, tileImage2, tileImage3, blockedImage;

	/** Время на уровень в мс, по уровням 1-7 */
	static int[] timeLimits = {90000, 80000, 70000, 65000, 60000, 50000, 45000};
	/** Задержка между перемещениями в мс */
	static int[] moveDelays = {1500, 1400, 1300, 1200, 1100, 1000, 900};
	/** Цвет фона ячеек */
	static int[] cellColors = {0x3366CC, 0x339966, 0xCC9933, 0x9966CC, 0xCC6666, 0x66AAAA, 0x888888};

	/** Символы шрифта в порядке картинки */
	static final String FONT_CHARS = " 0123456789.,-()АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/** Картинка шрифта */
	static Image fontImage;
	/** Высота и ширина символа */
	static int fontHeight, charWidth;

	/** Запуск (и продолжение после паузы) */
	protected void startApp(){
		// Only the first call starts the game; later calls resume after pauseApp.
		if(midlet == this){
			return;
		}
		midlet = this;
		display = Display.getDisplay(this);
		try{
			footerImage = Image.createImage("/f.png");
			tileImage1 = Image.createImage("/e1.png");
			tileImage2 = Image.createImage("/e2.png");
			tileImage3 = Image.createImage("/e3.png");
			blockedImage = Image.createImage("/b.png");
		}catch(IOException ex){}
		leaderboard = new Leaderboard("bg-s4");
		menuCanvas = new MenuCanvas();
		display.setCurrent(menuCanvas);
	}

	protected void pauseApp(){
	}

	protected void destroyApp(boolean unconditional){
	}

	/** Выход из программы */
	static void exitApp(){
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/** Загрузка растрового шрифта: одна строка одинаковых символов */
	static void loadFont(String name){
		try{
			fontImage = Image.createImage(name);
		}catch(IOException ex){}
		fontHeight = fontImage.getHeight();
		charWidth = fontImage.getWidth() / FONT_CHARS.length();
	}

	/** Вывод текста шрифтом; align: 0 - от x вправо, 1 - по центру x, 2 - до x; color - фон или -1 */
	static void drawText(Graphics g, String text, int x, int y, int align, int color){
		int width = text.length() * charWidth;
		x -= width * align / 2;
		if(color != -1){
			g.setColor(color);
			g.fillRect(x, y, width, fontHeight);
		}
		for(int i = 0; i < text.length(); i++, x += charWidth){
			int n = FONT_CHARS.indexOf(text.charAt(i));
			if(n >= 0){
				// Each glyph is shown through a clip window over the font image.
				g.setClip(x, y, charWidth, fontHeight);
				g.drawImage(fontImage, x - n * charWidth, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** Коды клавиш: -115 - подтверждение (5, выбор, левая софт-клавиша), -114 - правая софт-клавиша */
	static int mapKey(int keyCode){
		switch(keyCode){
			case '5':
			case -5:
			case -6:
				return -115;
			case -7:
				return -114;
		}
		return keyCode;
	}
}

/*
 * Drives the whole game inside a windowless MicroEmulator and checks its screens, grid, levels and
 * score table. The class starts the phone once, and each test then puts the menu back with its
 * first item selected and an empty leaderboard. Key codes go through the emulator's display
 * access, and sync runs after each key so the event thread has finished it before the test
 * asserts. Screens are painted into off-screen images and read pixel by pixel, while timed
 * behaviour is polled with waitFor. The last test ends the MIDlet and calls start again, so start
 * must handle an earlier midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Игра в MicroEmulator без окна, на файловом RMS во временной папке; клавиши - коды телефона */
public class GameMidletTest {
	/**
	 * Raw phone codes: GameMidlet.mapKey turns SELECT (-5) and LEFT_SOFT (-6) into its confirm
	 * code -115 and RIGHT_SOFT (-7) into -114.
	 */
	static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void startPhone() throws Exception {
		// This is set before the emulator starts, so the file record store named in the class
		// comment writes into a new temporary folder and every run begins with no saved scores.
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		start();
	}

	static void start() throws Exception {
		// The running midlet is captured first so the wait below can tell when startApp has run on
		// a new instance. On the first start this is null.
		GameMidlet old = GameMidlet.midlet;
		// The system class loader makes the test and the MIDlet share the same GameMidlet class,
		// so the statics the test reads are the ones startApp sets.
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMidlet"});
		// Polls for up to 100 × 50 ms = 5 s until a new midlet exists and a screen is shown.
		for(int i = 0; i < 100 && (GameMidlet.midlet == old || GameMidlet.display.getCurrent() == null); i++){
			Thread.sleep(50);
		}
		sync();
	}

	@Before
	public void backToMenu(){
		// Putting the menu back, selecting item 1 and emptying the leaderboard undoes whatever the
		// previous test left behind. The sync lets the screen change take effect before any key
		// arrives.
		GameMidlet.display.setCurrent(GameMidlet.menuCanvas);
		GameMidlet.menuCanvas.selectedItem = 1;
		GameMidlet.leaderboard.reset();
		sync();
	}

	/** Ждёт, пока поток событий телефона обработает всё, что уже в очереди */
	static void sync(){
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after every event already in the queue, so the latch opens only once
		// those events are handled. The 10-second limit fails the test instead of letting it hang.
		GameMidlet.display.callSerially(done::countDown);
		try{
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}catch(InterruptedException e){
			throw new RuntimeException(e);
		}
	}

	/** Клавиатура телефона: события идут в очередь, как от кнопок */
	static DisplayAccess keys(){
		return MIDletBridge.getMIDletAccess(GameMidlet.midlet).getDisplayAccess();
	}

	static void down(int key){
		keys().keyPressed(key);
		sync();
	}

	static void up(int key){
		keys().keyReleased(key);
		sync();
	}

	/**
	 * Each key goes down and then up, with a sync after each step, so one key is fully handled
	 * before the next one starts.
	 */
	static void press(int... keys){
		for(int key : keys){
			down(key);
			up(key);
		}
	}

	static Image paint(Canvas canvas){
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		// paint is protected in Canvas, so the test calls it through this package's own canvas
		// classes. Any canvas that is not a results or menu screen is treated as a GameCanvas.
		if(canvas instanceof ResultsCanvas){
			((ResultsCanvas) canvas).paint(image.getGraphics());
		}else if(canvas instanceof MenuCanvas){
			((MenuCanvas) canvas).paint(image.getGraphics());
		}else{
			((GameCanvas) canvas).paint(image.getGraphics());
		}
		return image;
	}

	static int pixel(Image image, int x, int y){
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB returns ARGB, and the mask drops the alpha byte so pixels compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
		// Checks every 20 ms for up to 200 tries (about 4 s), then asserts once more with the
		// given message.
		for(int i = 0; i < 200 && !done.getAsBoolean(); i++){
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** Новая игра с остановленным появлением элементов */
	static GameCanvas newGame(){
		press(SELECT);
		GameCanvas game = GameMidlet.gameCanvas;
		assertSame(game, GameMidlet.display.getCurrent());
		// A huge move delay stops elements from appearing, so the grid holds only what the test
		// puts there.
		game.moveDelay = Integer.MAX_VALUE;
		return game;
	}

	/** Очищает все девять ячеек клавишами 1-9 */
	static void clearAll(GameCanvas game){
		for(int n = 0; n < 9; n++){
			assertEquals(0, game.state);
			// Cell n sits at row n / 3 and column n % 3 and answers key '1' + n. For example, n =
			// 5 is grid[1][2] and key '6'. An element is placed before each press so that every
			// press is a hit.
			game.grid[n / 3][n % 3] = 1;
			press('1' + n);
		}
	}

	/** Записи хранилища, прочитанные заново */
	static Vector stored() throws Exception {
		RecordStorage storage = new RecordStorage("bg-s4");
		Vector records = storage.readRecords();
		// The copy read here closes its store again once it has read the records.
		storage.recordStore.closeRecordStore();
		return records;
	}

	static ScoreEntry entry(int i){
		return (ScoreEntry) GameMidlet.leaderboard.entries.elementAt(i);
	}

	@Test
	public void startShowsMenuWithFirstItemAndLoadedResources(){
		MenuCanvas menu = GameMidlet.menuCanvas;
		assertSame(menu, GameMidlet.display.getCurrent());
		assertEquals("bg-s4", GameMidlet.leaderboard.storeName);
		assertEquals(14, GameMidlet.fontHeight);
		Image screen = paint(menu);
		assertEquals(0xB95904, pixel(screen, 20, 100));   // highlight behind НОВАЯ ИГРА
		// One font height plus 10 pixels lower, on the second item, the highlight colour is
		// expected to be gone.
		assertEquals(0x1E2A44, pixel(screen, 20, 100 + GameMidlet.fontHeight + 10));
	}

	@Test
	public void menuHighlightStaysWithinTheFourItems(){
		press(DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(4, GameMidlet.menuCanvas.selectedItem);
		press(UP, UP, UP, UP, UP);
		assertEquals(1, GameMidlet.menuCanvas.selectedItem);
	}

	@Test
	public void hitsScoreAndClearCellsEmptyCellsShowPressedTileUntilReleased(){
		GameCanvas game = newGame();
		game.grid[0][1] = 3;
		game.grid[1][1] = 1;
		// Hitting a 3 on key 2 and a 1 on key 5 is expected to give 40 points and leave cell 2 at
		// 4, the cleared value.
		press('2', '5');
		assertEquals(40, game.score);
		assertEquals(4, game.grid[0][1]);
		// While a key is held, the test expects an empty cell to show 5 and a cleared cell to show
		// 6, and each to go back to its old value on release.
		down('1');
		assertEquals(5, game.grid[0][0]);
		up('1');
		assertEquals(0, game.grid[0][0]);
		down('2');
		assertEquals(6, game.grid[0][1]);
		up('2');
		assertEquals(4, game.grid[0][1]);
		Image screen = paint(game);
		assertEquals(0x3A6EA5, pixel(screen, 59 + 29, 28));   // cleared: the picture shows through
		assertEquals(GameMidlet.cellColors[0], pixel(screen, 3, 50));
	}

	@Test
	public void elementsPopUpOnUnclearedCellsAndVanishAfterTheMoveDelay() throws Exception {
		GameCanvas game = newGame();
		// The first eight cells are set to cleared, so only grid[2][2] can receive an element.
		for(int n = 0; n < 8; n++){
			game.grid[n / 3][n % 3] = 4;
		}
		Random saved = GameCanvas.random;
		try{
			GameCanvas.random = new Random(7);
			// A seeded generator and a 20 ms delay make an element appear quickly and always in
			// the same way.
			game.moveDelay = 20;
			waitFor("an element on the last cell", () -> game.grid[2][2] >= 1 && game.grid[2][2] <= 3);
			// random is a static shared by every game, so it is swapped only inside the try block
			// and restored in the finally block.
			GameCanvas.random = new Random(){
				public int nextInt(){
					return 15;   // no new element
				}
			};
			waitFor("the element vanishes", () -> game.grid[2][2] == 0);
			for(int n = 0; n < 8; n++){
				assertEquals(4, game.grid[n / 3][n % 3]);
			}
		}finally{
			GameCanvas.random = saved;
		}
	}

	@Test
	public void nineClearedCellsLeadToTheNextLevel(){
		GameCanvas game = newGame();
		Image first = GameMidlet.backgroundImage;
		clearAll(game);
		assertEquals(1, game.state);
		press('5');
		assertEquals(1, game.level);
		assertEquals(0, game.state);
		assertEquals(GameMidlet.timeLimits[1], game.timeLimit);
		assertTrue(game.timeLimit < GameMidlet.timeLimits[0]);
		assertEquals(GameMidlet.cellColors[1], game.cellColor);
		assertNotSame(first, GameMidlet.backgroundImage);
		assertEquals(0x5A8F3C, pixel(GameMidlet.backgroundImage, 0, 0));
		// This is the state that leaving a game produces, as rightSoftKeyLeavesTheGame shows, so
		// this game ends up marked as left.
		game.state = 3;
	}

	@Test
	public void timeOutEndsTheGameAndFiveReturnsToMenu() throws Exception {
		GameCanvas game = newGame();
		// With no time left and no delay, the next tick is expected to end the game with state 2.
		// After that, key 1 does nothing and key 5 returns to the menu.
		game.timeLimit = 0;
		game.moveDelay = 0;
		waitFor("game over", () -> game.state == 2);
		press('1');
		assertSame(game, GameMidlet.display.getCurrent());
		press('5');
		assertSame(GameMidlet.menuCanvas, GameMidlet.display.getCurrent());
	}

	@Test
	public void rightSoftKeyLeavesTheGame(){
		GameCanvas game = newGame();
		press(RIGHT_SOFT);
		assertSame(GameMidlet.menuCanvas, GameMidlet.display.getCurrent());
		assertEquals(3, game.state);
	}

	@Test
	public void winningLevelSevenSavesTheTypedName() throws Exception {
		GameCanvas game = newGame();
		game.score = 500;
		// loadLevel runs on the event thread so it does not race the game's own handling. Index 6
		// is the seventh and last entry of the level tables.
		GameMidlet.display.callSerially(() -> game.loadLevel(6));
		sync();
		game.moveDelay = Integer.MAX_VALUE;
		clearAll(game);
		// LEFT_SOFT counts as confirm after the last level is cleared and is expected to open the
		// name screen.
		press(LEFT_SOFT);
		ScoreScreen screen = (ScoreScreen) GameMidlet.display.getCurrent();
		// commandAction upper-cases the name and turns ';' into ',', so "ив;an" becomes "ИВ,AN".
		// The expected 590 is 90 above the preset 500, earned by the nine hits.
		screen.setString("ив;an");
		screen.commandAction(null, screen);
		sync();
		assertTrue(GameMidlet.display.getCurrent() instanceof ResultsCanvas);
		assertEquals("ИВ,AN;590;", entry(0).toString());
		assertEquals("ИВ,AN;590;", stored().elementAt(0));
	}

	@Test
	public void topTenKeepsTheHighestScoresHighestFirst(){
		Leaderboard table = GameMidlet.leaderboard;
		// There are twelve scores from 10 to 120. Ten are kept, so 10 and 20 drop out.
		int[] scores = {50, 120, 10, 70, 90, 30, 110, 60, 20, 100, 80, 40};
		assertEquals(0, table.insert(new ScoreEntry(scores[0], "P0")));
		for(int i = 1; i < scores.length; i++){
			table.insert(new ScoreEntry(scores[i], "P" + i));
		}
		// A score below the lowest kept one returns -1. An equal top score goes in at index 0,
		// ahead of the older 120, which leaves 30 to drop.
		assertEquals(-1, table.insert(new ScoreEntry(5, "LOW")));
		assertEquals(0, table.insert(new ScoreEntry(120, "NEW")));
		assertEquals(10, table.entries.size());
		assertEquals("NEW", entry(0).name);
		assertEquals("P1", entry(1).name);
		for(int i = 2; i < 10; i++){
			assertEquals(130 - 10 * i, entry(i).score);
		}
	}

	@Test
	public void recordsScrollWhileRowsDoNotFitAndOkReturnsToMenu() throws Exception {
		// A store with more rows than the screen holds, read at start as startApp does.
		RecordStorage storage = new RecordStorage("bg-s4");
		// Fifteen stored rows are more than fit on the screen. The leaderboard is built again so
		// it reads them the way startApp does.
		for(int i = 1; i <= 15; i++){
			storage.appendRecord("P" + i + ";" + i + ";");
		}
		storage.recordStore.closeRecordStore();
		GameMidlet.leaderboard = new Leaderboard("bg-s4");
		press(DOWN, SELECT);
		ResultsCanvas results = (ResultsCanvas) GameMidlet.display.getCurrent();
		paint(results);
		assertFalse(results.hasPrevious);
		assertTrue(results.hasMore);
		int steps = 0;
		while(results.hasMore){
			press(DOWN);
			paint(results);
			steps++;
		}
		press(DOWN);
		// Two DOWN presses reach the end, and the extra DOWN at 434 does not move past offset 2.
		// Three UP presses then stop at 0.
		assertEquals(2, steps);
		assertEquals(2, results.scrollOffset);
		assertTrue(results.hasPrevious);
		press(UP, UP, UP);
		assertEquals(0, results.scrollOffset);
		press('5');
		assertSame(GameMidlet.menuCanvas, GameMidlet.display.getCurrent());
	}

	@Test
	public void resetEmptiesTheStoreAndLaterScoresAreStoredOnce() throws Exception {
		GameMidlet.leaderboard.insert(new ScoreEntry(30, "A"));
		// Item 2 opens the records, and RIGHT_SOFT there empties them and goes back to the menu.
		// The store then holds only the two later scores, in the order they were inserted.
		press(DOWN, SELECT, RIGHT_SOFT);
		assertSame(GameMidlet.menuCanvas, GameMidlet.display.getCurrent());
		assertEquals(0, GameMidlet.leaderboard.entries.size());
		GameMidlet.leaderboard.insert(new ScoreEntry(50, "C"));
		GameMidlet.leaderboard.insert(new ScoreEntry(100, "D"));
		assertEquals("[C;50;, D;100;]", stored().toString());
	}

	@Test
	public void helpWrapsWithinTheLineScrollsAndAnyKeyRestoresTheMenuFont(){
		MenuCanvas menu = GameMidlet.menuCanvas;
		// Every help line must fit in the canvas width divided by 7 characters.
		int lineLength = menu.getWidth() / 7;
		StringBuffer words = new StringBuffer();
		for(int i = 0; i < menu.helpLines.size(); i++){
			String line = menu.helpLines.elementAt(i).toString();
			assertTrue(line, line.length() <= lineLength);
			words.append(line);
		}
		assertTrue(words.toString().endsWith("НАЖМИТЕ 5. "));
		press(DOWN, DOWN, SELECT);
		assertTrue(menu.inHelp);
		assertEquals(13, GameMidlet.fontHeight);
		// Help uses the 13-pixel font and one row fewer than fit on the screen, so scrolling stops
		// at size - visible.
		int visible = menu.getHeight() / 13 - 1;
		for(int i = 0; i < menu.helpLines.size(); i++){
			press(DOWN);
		}
		assertEquals(menu.helpLines.size() - visible, menu.helpScroll);
		paint(menu);
		for(int i = 0; i < menu.helpLines.size(); i++){
			press(UP);
		}
		assertEquals(0, menu.helpScroll);
		press('0');
		assertFalse(menu.inHelp);
		assertEquals(14, GameMidlet.fontHeight);
	}

	@Test
	public void exitEndsTheMidletAndRecordsAreReadBackOnRestart() throws Exception {
		GameMidlet.leaderboard.insert(new ScoreEntry(20, "B"));
		GameMidlet.leaderboard.insert(new ScoreEntry(40, "A"));
		GameMidlet.leaderboard.insert(new ScoreEntry(10, "C"));
		GameMidlet game = GameMidlet.midlet;
		// Item 4 is Exit. The three scores were inserted out of order and are expected to come
		// back sorted after the restart.
		press(DOWN, DOWN, DOWN);
		// The ended MIDlet's display serves no more events, so there is nothing to sync with.
		keys().keyPressed(SELECT);
		waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != game);
		start();
		assertNotSame(game, GameMidlet.midlet);
		assertSame(GameMidlet.menuCanvas, GameMidlet.display.getCurrent());
		assertEquals("A;40;", entry(0).toString());
		assertEquals("B;20;", entry(1).toString());
		assertEquals("C;10;", entry(2).toString());
	}
}

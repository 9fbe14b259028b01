import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cell codes in grid: 0 empty (shows its key digit), 1..3 a live element, 4 cleared, 5 a pressed
 * empty cell, 6 a pressed cleared cell. Releasing a selection always turns 5 back into 0 and 6
 * back into 4.
 */
final class GameCanvas extends Canvas implements Runnable {

    int level; // номер уровня (0-6)
    int score; // очки
    int moveDelay; // задержка между перемещениями в мс
    int cellColor; // цвет фона ячейки
    long timeLimit; // в мс
    int width;  // ширина игрового поля (канваса)
    int footerHeight; //высота нижнего блока
    long levelStartTime, // метки времени
         lastMoveTime;
    int grid[][]; // игровое поле (сетка)
    int selRow, selCol; // координаты нажатой ячейки
    int newRow, newCol; // координаты ячейки с новым элементом
    boolean selected;  // ячейка выбрана пользователем?
    boolean spawned;  // новый элемент только что появился?
    int state; // 0-игровой процесс, 1-переход на след. уровень, 2-конец игры, 3-ждем возврата в меню
    static Random random = new Random();

    /** Конструктор */
    GameCanvas() {
        setFullScreenMode(true);
        width=getWidth();

        footerHeight = GameMidlet.footerImage.getHeight();  // высота нижнего блока по картинке

        score = 0;
        loadLevel(0);  // Установка уровня игры
    }

    /** Установка параметров и начала уровня level */
    final void loadLevel( int level ) {
        this.level = level;

        // Освобождение памяти от предыд. картинки фона
        if ( GameMidlet.backgroundImage != null ) {
            // The old image is dropped and collected before the next one loads, so both are never
            // held at once.
            GameMidlet.backgroundImage = null;
            System.gc(); // сборщик мусора
            try {
                Thread.sleep(500);
            } catch( Exception e ) {}
        }
        // Установка новой картинки фона
        try {
            GameMidlet.backgroundImage =
                Image.createImage("/bg" + (level+1) + ".png");
        } catch( IOException e ) {}

        // These tables are indexed by level 0..6. keyPressed ends the game after level 6.
        timeLimit = GameMidlet.timeLimits[level];
        moveDelay = GameMidlet.moveDelays[level];
        cellColor = GameMidlet.cellColors[level];
        grid = new int[3][3];  // создание нового поля размером 3х3
        selected = false; // элемент пока что не выбран
        spawned = false; // новых элементов пока что нет
        state = 0;
        // This starts the run() loop. run() reschedules itself only while state is 0, so any other
        // state stops the loop until loadLevel is called again.
        GameMidlet.display.callSerially(this);
        levelStartTime = System.currentTimeMillis();
        lastMoveTime = levelStartTime;
    }

    /** запускается когда Display высвобождается для возможности перерисовки экрана */
    public final void run() {

        if ( state == 0 ) {

            // Если задержка между перемещениями прошла
            if ( System.currentTimeMillis() - lastMoveTime > moveDelay ) {

                // Если время на уровень вышло
                if ( System.currentTimeMillis() - levelStartTime > timeLimit ) {
                    state = 2;
                    repaint();
                    return;
                }

                // Если новые элементы только что появились - скрываем их
                if ( spawned ) {
                    spawned = false;
                    // An element not hit within one moveDelay disappears, so at most one element
                    // is on the field at a time.
                    grid[newRow][newCol] = 0;
                }

                // Если ячейка выделена пользователем - сбрасываем ее
                if ( selected ) {
                    selected = false;
                    switch ( grid[selRow][selCol] ) {
                    case 5: grid[selRow][selCol] = 0; break;
                    case 6: grid[selRow][selCol] = 4; break;
                    }
                }

                // новый элемент появляется случайным образом с частотой 6/16
                int nr, nc;
                // The low four bits give 0..15, so values 0..5 spawn: 6 chances in 16.
                if ( (random.nextInt() & 15) < 6 ) {
                    // выбор неочищенной ячейки (наугад)
                    do {
                        // The unsigned shift drops the sign bit so the index is 0..2. A plain
                        // nextInt() % 3 could be negative.
                        nr = ( random.nextInt() >>> 1 ) % 3;
                        nc = ( random.nextInt() >>> 1 ) % 3;
                    } while ( grid[nr][nc] == 4 );

                    // заполнение ячейки новым элементом 1..3
                    grid[nr][nc] = ( ( random.nextInt() >>> 1 ) % 3 ) + 1;
                    spawned = true; // новые элементы на главном поле
                    newRow = nr;
                    newCol = nc;
                }
                lastMoveTime = System.currentTimeMillis();
                repaint();
            }
            // повторный запуск после обработки событий дисплея
            GameMidlet.display.callSerially(this);
        }
    }

    /** (Отрисовка) */
    public final void paint( Graphics g ) {
        int i, j;
        switch ( state ) {
        // рисует экран уровня
        case 0: {
            g.drawImage( GameMidlet.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP );

            g.setColor( 0x666666 );
            g.drawRect(0, 0, width-1, getHeight()-footerHeight-1);

            int dx = 1, dy = 1, n = 0;
            for ( i = 0; i < 3; i++ ) {
                for ( j = 0; j < 3; j++ ) {
                    // n counts 1..9 in the same row-major order as the key mapping, so each empty
                    // cell shows the key that hits it.
                    n++;
                    switch ( grid[i][j] ) {
                    case 1:
                        g.drawImage( GameMidlet.tileImage1, dx + 1, dy + 1, Graphics.LEFT | Graphics.TOP );
                        break;
                    case 2:
                        g.drawImage( GameMidlet.tileImage2, dx + 1, dy + 1, Graphics.LEFT | Graphics.TOP );
                        break;
                    case 3:
                        g.drawImage( GameMidlet.tileImage3, dx + 1, dy + 1, Graphics.LEFT | Graphics.TOP );
                        break;
                    case 5:
                    case 6:
                        g.drawImage( GameMidlet.blockedImage, dx + 1, dy + 1, Graphics.LEFT | Graphics.TOP );
                        break;
                    case 0:
                        g.setColor( cellColor );
                        // Each cell is 58x56 px, starting at (1,1) inside the frame. Images are
                        // drawn 1 px in, past the top and left highlight lines.
                        g.fillRect( dx, dy, 58, 56);
                        g.setColor( 0 );
                        g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE ));
                        g.drawString( Integer.toString( n ), dx + 29, dy + 8, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 4:
                    }
                    // "обводка" блоков по периметру (очищенные ячейки без обводки)
                    if ( grid[i][j] != 4 ) {
                        g.setColor( 0xAAAAAA );  // симулируем свет сверху и слева
                        g.drawLine( dx, dy, dx + 58 - 1, dy );
                        g.drawLine( dx, dy, dx, dy + 56 - 1 );
                        g.setColor( 0x222222 );  // и тень снизу и справа
                        g.drawLine( dx + 58 - 1, dy + 1, dx + 58 - 1, dy + 56 - 1 );
                        g.drawLine( dx + 1, dy + 56 - 1, dx + 58 - 1, dy + 56 - 1 );
                    }
                    dx += 58;
                }
                dx = 1;
                dy += 56;
            }

            // Нижняя часть экрана; белый цвет для текста
            g.setColor( 0xFFFFFF );
            g.drawImage( GameMidlet.footerImage, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM );

            // Оставшееся время
            g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
            // Remaining whole seconds, clamped at 0 below. For example, 125 s shows as "2:05".
            int remaining = (int) (( timeLimit  -  (System.currentTimeMillis()-levelStartTime) ) / 1000L);
            if ( remaining < 0 ) remaining = 0;
            int seconds = remaining % 60;
            g.drawString( String.valueOf(score), width-1, getHeight() + 3, Graphics.RIGHT | Graphics.BOTTOM );
            g.drawString( (remaining/60) + ( (seconds>=10) ? ":" : ":0") + seconds, 15, getHeight() + 3, Graphics.LEFT | Graphics.BOTTOM );
            break;
        }

        // рисует заголовок в верхней части экрана при переходе на новый уровень
        case 1:
            g.setColor( 0 );
            g.fillRect( 0, 0, getWidth(), getHeight() );
            g.drawImage( GameMidlet.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP );
            GameMidlet.drawText( g, "НАЖМИТЕ 5",getWidth()/2, 2, Graphics.HCENTER , -1);
            break;

        // рисует текст в центре при конце игры и заголовок вверху "нажмите 5"
        case 2:
            g.setColor( 0 );
            g.fillRect( 0, 0, getWidth(), getHeight() );
            GameMidlet.drawText( g, "КОНЕЦ ИГРЫ", getWidth()/2, getHeight()/2, Graphics.HCENTER , -1);
            GameMidlet.drawText( g, "НАЖМИТЕ 5", getWidth()/2, 2, Graphics.HCENTER , -1);
        // State 2 falls through into 3, which draws nothing more.
        case 3:
        }
    }

    /** (Ввод с клавиатуры) */
    public final void keyPressed( int keyCode ) {
        int i, j, row, col;

        switch ( state ) {

        // Игровой процесс
        case 0:
            if (GameMidlet.mapKey(keyCode) == -114) {
                // State 3 ends the run() loop, and all input and painting are ignored from then
                // on.
                state = 3;
                GameMidlet.display.setCurrent(GameMidlet.menuCanvas);
                return;
            }
            if ( keyCode < '1' || keyCode > '9' ) return;

            // Если что-то выбрано
            if ( selected ) {
                selected = false;
                switch ( grid[selRow][selCol] ) {
                case 5: grid[selRow][selCol] = 0; break;
                case 6: grid[selRow][selCol] = 4; break;
                }
            }

            // координаты нажатой ячейки
            row = ( keyCode - '1' ) / 3;
            col = ( keyCode - '1' ) % 3;

            // реакция на нажатие по типу содержимого
            switch ( grid[row][col] ) {
            case 0: grid[row][col] = 5; selRow = row; selCol = col; selected = true; break; //выбрана пустая ячейка
            case 1: // выбрана ячейка с элементом (получим очки)
            case 2:
            // Clearing gives 10 points per element value, so element 3 gives 30. Resetting spawned
            // stops run() from turning the new 4 back into 0.
            case 3: score += grid[row][col] * 10; grid[row][col] = 4; spawned = false; break;
            case 4: grid[row][col] = 6; selRow = row; selCol = col; selected = true; break; // выбрана уже очищенная ячейка
            }
            repaint();

            // если все ячейки очищены
            for ( i = 0; i < 3; i++ )
                for ( j = 0; j < 3; j++ )
                    if ( grid[i][j] != 4 ) return;
            state = 1; //"переход" на новый уровень
            return;

        // подтверждение при переходе на новый уровень
        case 1:
            if ( GameMidlet.mapKey(keyCode) == -115 ) {
                if ( level+1 == 7 ) {
                    GameMidlet.display.setCurrent(new ScoreScreen(score));
                } else {
                    loadLevel(level+1);
                }
            }
            break;

        // подтверждение после того как закончилась игра
        case 2:
            if ( GameMidlet.mapKey(keyCode) == -115 ) {
                GameMidlet.display.setCurrent(GameMidlet.menuCanvas);
            }
            break;

        case 3:
        }
    }

    /** (Ввод: поднятие клавиши) */
    public final void keyReleased( int keyCode ) {
        // если нажатая ранее ячейка отпущена
        if ( selected && keyCode >= '1' && keyCode <= '9' ) {
            selected = false;
            switch ( grid[selRow][selCol] ) {
            case 5: grid[selRow][selCol] = 0; break;
            case 6: grid[selRow][selCol] = 4; break;
            }
        }
    }
}

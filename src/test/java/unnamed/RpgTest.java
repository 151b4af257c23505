/*
 * Drives the game end to end through its JavaFX windows. The toolkit starts once for the class,
 * and each test gets a fresh game whose start builds the main, selection and status windows.
 * Helpers run every action on the FX thread and wait for it to finish, find windows by title and
 * controls by id, and read results from the message label, the status window's labels and the
 * captured console. A battle needs confirm to register a player and menu to pick a monster, in
 * either order, before the commands do anything.
 */
package unnamed;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Plays the game through the windows that Rpg.start builds: controls are found by id and fired on
 * the FX thread; results are read from the labels, the status window and the console. Only HP, MP
 * and the 1 s command lock are set directly, to reach a state without playing dozens of turns.
 */
class RpgTest {
    /**
     * Window titles matched exactly with equals by window and root, so they must equal what start
     * sets.
     */
    static final String MAIN = "モンスター討伐（仮）", SELECT = "キャラクター選択", STATUS = "キャラクターステータス";
    /**
     * One buffer captures System.out for the whole class, because startToolkit redirects output
     * only once; startGame resets it so out() shows only the current game's printing.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    Rpg game;

    /**
     * Like Runnable but allowed to throw checked exceptions, which fx passes back to the test
     * thread.
     */
    interface FxAction { void run() throws Exception; }

    @BeforeAll
    static void startToolkit() throws Exception {
        // Autoflush is on so each println reaches the buffer before a test reads out().
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        CountDownLatch started = new CountDownLatch(1);
        // Platform.startup may run only once per JVM, hence BeforeAll; the latch blocks until the
        // toolkit is up.
        Platform.startup(started::countDown);
        started.await();
        // Without this, hiding every window in closeWindows would end the FX runtime, and the next
        // test could not show its stages.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void startGame() throws Exception {
        console.reset();
        game = new Rpg();
        // start creates and shows stages, so it must run on the FX thread.
        fx(() -> game.start(new Stage()));
    }

    @AfterEach
    void closeWindows() throws Exception {
        // The list is copied first because hiding a window removes it from Window.getWindows while
        // forEach is iterating.
        fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    /**
     * An exception thrown by the action completes the future exceptionally, so get rethrows it
     * wrapped in ExecutionException; quitEndsWithStatusZero relies on this to see the exit. A hang
     * fails with TimeoutException after 5 s.
     */
    static void fx(FxAction action) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(5, TimeUnit.SECONDS);
    }

    /**
     * Returns null when no showing stage has the title, which tests use to check that the status
     * window has closed.
     */
    static Stage window(String title) {
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle()))
                .findFirst().orElse(null);
    }

    static Parent root(String title) {
        return window(title).getScene().getRoot();
    }

    /**
     * fire runs the control's action as a click would, so radio buttons get selected and buttons
     * act; the id must name a ButtonBase or the cast throws.
     */
    static void press(String title, String id) throws Exception {
        fx(() -> ((ButtonBase) root(title).lookup("#" + id)).fire());
    }

    /** A turn with the 1 s lock of the last turn lifted once its thread has set it. */
    void turn(String id) throws Exception {
        // The pause lets the previous turn's thread set its lock before the lock is cleared;
        // clearing it any earlier could let that later write block this press.
        Thread.sleep(50);
        set("Zzz", 0);
        press(MAIN, id);
    }

    /**
     * The menu bar is taken as the main root's first child; in these tests items 0 to 2 pick
     * バハムート, ヴァンパイア and 死神, and item 3 quits.
     */
    static void menu(int item) throws Exception {
        MenuBar bar = (MenuBar) root(MAIN).getChildrenUnmodifiable().get(0);
        fx(() -> bar.getMenus().get(0).getItems().get(item).fire());
    }

    /**
     * The message label is the main root's third child, after the menu bar and the canvas.
     */
    static String message() {
        return ((Label) root(MAIN).getChildrenUnmodifiable().get(2)).getText();
    }

    /** The status window's labels as "monster | player" rows, name first. */
    static String status() {
        StringBuilder rows = new StringBuilder();
        var labels = root(STATUS).getChildrenUnmodifiable();
        // Labels alternate monster then player, so each pair i and i+1 forms one row; an odd count
        // would throw IndexOutOfBoundsException.
        for (int i = 0; i < labels.size(); i += 2) {
            rows.append(((Label) labels.get(i)).getText()).append(" | ").append(((Label) labels.get(i + 1)).getText()).append('\n');
        }
        return rows.toString();
    }

    /**
     * bt1 is the special command; its text ends with the current MP in brackets, for example
     * MP[0].
     */
    static String specialButton() {
        return ((ButtonBase) root(MAIN).lookup("#bt1")).getText();
    }

    static String out() {
        return console.toString(StandardCharsets.UTF_8);
    }

    /**
     * The ENTER key press on the field is what registers the name; an empty name leaves a refusal
     * in the message label instead.
     */
    static void typeName(String name) throws Exception {
        TextField field = (TextField) root(SELECT).lookup("#プレイヤー名");
        fx(() -> {
            field.setText(name);
            field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    /**
     * Sets the name directly without ENTER, then picks role rb0 to rb2 and presses decide; every
     * message checked after it names the player 勇者.
     */
    static void confirm(int role) throws Exception {
        fx(() -> ((TextField) root(SELECT).lookup("#プレイヤー名")).setText("勇者"));
        press(SELECT, "rb" + role);
        press(SELECT, "button2");
    }

    static void battle(int role, int monster) throws Exception {
        confirm(role);
        menu(monster);
    }

    /**
     * getDeclaredField finds only fields declared on Rpg itself, and setAccessible lets the test
     * write private ones.
     */
    Field field(String name) throws Exception {
        Field f = Rpg.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    void set(String name, int value) throws Exception {
        field(name).setInt(game, value);
    }

    /** Sets HP: row 0 is the monster, row 1 the player. */
    void hp(int row, int value) throws Exception {
        ((int[][]) field("Battles").get(game))[row][0] = value;
    }

    void restart() throws Exception {
        closeWindows();
        startGame();
    }

    @Test
    void startShowsBothWindowsAndPrintsTheBaseStats() {
        assertNotNull(window(MAIN));
        assertNotNull(window(SELECT));
        for (int i = 0; i < 4; i++) assertNotNull(root(MAIN).lookup("#bt" + i));
        assertTrue(specialButton().endsWith("MP[0]"));
        assertEquals("戦士", ((ButtonBase) root(SELECT).lookup("#rb0")).getText());
        assertEquals("決定", ((ButtonBase) root(SELECT).lookup("#button2")).getText());
        // Rows give HP, attack, defence, magic and speed; 死神's 2150 37 28 51 25 and パラディン's 750 37
        // 55 35 1 reappear in the status window in menuDrawsTheOpponent.
        assertTrue(out().contains("2500 60 14 15 2 \n1700 35 26 46 18 \n2150 37 28 51 25 \n"));
        assertTrue(out().contains("550 45 40 5 3 \n750 37 55 35 1 \n330 50 20 1 30 \n"));
    }

    @Test
    void enterRegistersTheNameAndRefusesAnEmptyOne() throws Exception {
        typeName("");
        assertEquals("プレイヤー名は一文字以上入力してください。", message());
        typeName("アーサー");
        assertTrue(out().contains("プレイヤー名をアーサーで登録しました。"));
        press(SELECT, "rb0");
        press(SELECT, "button2");
        assertTrue(message().startsWith("名前と職業が登録されました。\nアーサーさん"));
    }

    @Test
    void radioButtonChoosesTheRole() throws Exception {
        press(SELECT, "rb1");
        assertTrue(out().contains("11ラジオボタンを押しました。rb1"));
    }

    @Test
    void decideNeedsARoleAndOpensTheBattleOnceAnOpponentIsChosen() throws Exception {
        // Decide with no role is refused, but the menu still records the opponent; the later
        // confirm opens the status window against バハムート, chosen as item 0 before it.
        press(SELECT, "button2");
        assertTrue(message().startsWith("名前を登録できていないか職業が選ばれていません。"));
        menu(0);
        assertTrue(message().startsWith("対戦相手が決定しました。"));
        assertNull(window(STATUS));
        confirm(2);
        assertTrue(status().startsWith("バハムート | 武道家\n体力/2500 | 体力/330\n"));
        assertTrue(message().startsWith("戦闘が開始されました!"));
    }

    @Test
    void menuDrawsTheOpponentAndOpensTheBattleForAConfirmedPlayer() throws Exception {
        confirm(1);
        menu(2);
        // The canvas is the main root's second child; one pixel is read near a corner and one near
        // the centre.
        Canvas canvas = (Canvas) root(MAIN).getChildrenUnmodifiable().get(1);
        CompletableFuture<Color[]> pixels = new CompletableFuture<>();
        fx(() -> {
            var image = canvas.snapshot(null, null).getPixelReader();
            pixels.complete(new Color[]{image.getColor(10, 10), image.getColor(320, 150)});
        });
        assertEquals(Color.web("#3a3a3a"), pixels.get()[0]);
        assertEquals(Color.web("#8a8a8a"), pixels.get()[1]);
        assertEquals("死神 | パラディン\n体力/2150 | 体力/750\n攻撃力/37 | 攻撃力/37\n防御力/28 | 防御力/55\n"
                + "魔法力/51 | 魔法力/35\n素早さ /25 | 素早さ /1\n", status());
        assertTrue(message().startsWith("戦闘が開始されました!"));
    }

    @Test
    void attackHitsFirstWhenFasterAndLocksTheCommandsForASecond() throws Exception {
        // Worked numbers: バハムート 2500 − 62 = 2438 and the warrior 550 − 40 = 510. The second press
        // comes within 100 ms, hits the lock, and leaves both values unchanged.
        battle(0, 0);
        press(MAIN, "bt0");
        assertEquals("勇者の攻撃！バハムートに62のダメージ！\nバハムートの攻撃！勇者に40のダメージ！", message());
        assertTrue(status().contains("体力/2438 | 体力/510"));
        Thread.sleep(100);
        press(MAIN, "bt0");
        assertTrue(status().contains("体力/2438 | 体力/510"));
    }

    @Test
    void specialNeedsMpThatComesEveryThirdTurn() throws Exception {
        // MP stays 0 after the failed special and after the second turn, then reaches 1 after the
        // third turn; spending it on the special sets it back to 0.
        battle(0, 0);
        turn("bt1");
        assertTrue(message().startsWith("勇者は必殺技を使えなかった！\n"));
        turn("bt0");
        assertTrue(specialButton().endsWith("MP[0]"));
        turn("bt0");
        assertTrue(specialButton().endsWith("MP[1]"));
        turn("bt1");
        assertTrue(message().startsWith("勇者の狂斬り！バハムートに242のダメージ!!\n"));
        assertTrue(specialButton().endsWith("MP[0]"));
    }

    @Test
    void paladinHealsAtMost75AndMonkLosesDefenceForOneTurn() throws Exception {
        // From 700 the paladin takes 10 and then heals 60, reaching its base HP of 750. From 100:
        // 100 − 10 + 75 = 165. バハムート: 2500 − 116 − 116 = 2268.
        battle(1, 0);
        set("mp", 2);
        hp(1, 700);
        turn("bt1");
        assertEquals("バハムートの攻撃！勇者に10のダメージ！\n勇者の聖者の威光！バハムートに116のダメージ!!\n60の体力を回復した！", message());
        hp(1, 100);
        turn("bt1");
        assertTrue(message().endsWith("\n75の体力を回復した！"));
        assertTrue(status().contains("体力/2268 | 体力/165"));

        restart();
        // The monk acts before バハムート; after the turn its defence reads 20 again, though 100 damage
        // was taken while it was lowered.
        battle(2, 0);
        set("mp", 1);
        turn("bt1");
        assertEquals("勇者の突進突き！バハムートに472のダメージ!!\n防御力が10下がった！\nバハムートの攻撃！勇者に100のダメージ！", message());
        assertTrue(status().contains("防御力/14 | 防御力/20"));
    }

    @Test
    void defendDoublesDefenceUntilTheTurnEnds() throws Exception {
        // The console shows +40 defence and +20 magic during the turn, yet the status window then
        // shows the warrior's base 40 and 5 again, with only 1 damage taken.
        battle(0, 0);
        press(MAIN, "bt2");
        assertEquals("勇者は身を守っている。\nバハムートの攻撃！勇者に1のダメージ！", message());
        assertTrue(out().contains("勇者の防御力を40アップ\n魔法力を20アップ"));
        assertTrue(status().contains("防御力/14 | 防御力/40\n魔法力/15 | 魔法力/5\n"));
    }

    @Test
    void healGivesUpTo100AndNeverPassesBaseHp() throws Exception {
        // After one attack the warrior has 510 and heals only 40, up to its base 550. From 300 it
        // heals 100 and then takes 40: 300 + 100 − 40 = 360.
        battle(0, 0);
        turn("bt0");
        turn("bt3");
        assertTrue(message().startsWith("勇者は薬草を使った！\n40の体力を回復した！\n"));
        hp(1, 300);
        turn("bt3");
        assertTrue(message().startsWith("勇者は薬草を使った！\n100の体力を回復した！\n"));
        assertTrue(status().contains("体力/360"));
    }

    @Test
    void winningClosesTheBattleAndLetsTheMenuTakeANewOpponent() throws Exception {
        // 50 HP falls to the 62-damage attack; MP returns to 0 even though it was set to 2.
        battle(0, 0);
        set("mp", 2);
        hp(0, 50);
        press(MAIN, "bt0");
        assertTrue(message().startsWith("バハムートを倒した！"));
        assertNull(window(STATUS));
        assertTrue(specialButton().endsWith("MP[0]"));
        menu(1);
        assertTrue(message().startsWith("対戦相手が決定しました。"));
        press(SELECT, "button2");
        assertTrue(status().startsWith("ヴァンパイア | 戦士\n"));
    }

    @Test
    void losingToAFasterMonsterEndsTheTurnAndLocksTheCommandsUntilTheNextBattle() throws Exception {
        // ヴァンパイア (speed 18) acts before the warrior (speed 2), so 50 HP is lost before the herb is
        // used.
        battle(0, 1);
        hp(0, 800);
        hp(1, 50);
        press(MAIN, "bt3");
        assertTrue(message().startsWith("勇者は死んでしまった…\n\n"));
        assertNull(window(STATUS));
        menu(2);
        // Waiting past the 1 s lock shows that bt0 stays dead because of the lost battle, not the
        // lock: the console gets no new output.
        Thread.sleep(1200);
        String before = out();
        press(MAIN, "bt0");
        assertTrue(message().startsWith("対戦相手が決定しました。"));
        assertEquals(before, out());
    }

    @Test
    void quitEndsWithStatusZeroOnlyOutsideABattle() throws Exception {
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so only System.exit is intercepted, and it turns into
        // an exception carrying the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            battle(0, 0);
            menu(3);
            assertNotNull(window(STATUS));
            hp(0, 1);
            press(MAIN, "bt0");
            // The exit happens on the FX thread, so fx rethrows it as an ExecutionException whose
            // cause holds the status.
            ExecutionException exit = assertThrows(ExecutionException.class, () -> menu(3));
            assertEquals("exit 0", exit.getCause().getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    void monstersChangeTheirMoveByHpBand() throws Exception {
        // Each pair is a monster HP and a fragment of the move expected at that HP, from high to
        // low; the player gets 5000 HP so it survives every band.
        String[][] moves = {
                {"1000", "強攻撃！", "1000", "の攻撃！", "500", "は身を守っている。", "200", "狂攻撃！"},
                {"800", "魔法攻撃！", "400", "魔導攻撃！", "100", "狂魔導攻撃！"},
                {"1000", "鎌で薙ぎ払った！", "500", "鎌で薙ぎ払った！", "100", "鎌を振り下ろした！"}};
        for (int monster = 0; monster < 3; monster++) {
            restart();
            battle(2, monster);
            for (int i = 0; i < moves[monster].length; i += 2) {
                hp(0, Integer.parseInt(moves[monster][i]));
                hp(1, 5000);
                turn("bt2");
                // The monk defends before any of the three monsters acts (speed 30 beats 2, 18 and
                // 25), so the monster's move is on the second line.
                String monsterLine = message().substring(message().indexOf('\n') + 1);
                assertTrue(monsterLine.contains(moves[monster][i + 1]), monster + ": " + monsterLine);
            }
        }
        // Kills 死神 and starts a new battle against it; with HP reset to 1000 the move it chooses
        // deals 5000 − 4774 = 226.
        hp(0, 1);
        turn("bt0");
        battle(2, 2);
        hp(0, 1000);
        hp(1, 5000);
        turn("bt2");
        assertTrue(status().contains("| 体力/4774"), "a new battle starts the bands again");
    }
}

/*
 * Runs a turn-based JavaFX battle game across three windows. The main window shows the monster, a
 * message label and four action buttons, a second window takes a name and a class, and a third,
 * opened for each battle, lists both fighters' stats. The ready flags gate setup, and a battle
 * starts once a class is confirmed and an opponent is picked, in either order. Each button press
 * runs one turn: the faster side acts first, actions change the Battles array, DeathCheck ends the
 * battle at zero HP, and turnEnd restores every stat but HP. Damage numbers rise and fade, drawn
 * by a thread that posts frames to the JavaFX thread.
 */
package unnamed;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class Rpg extends Application {

    //描画系
    private Canvas mobcanvas;
    /**
     * Indexed by monster code minus 10, so slots 0 to 2 follow the menu order and the mobn names.
     */
    private Image[] mobimage = new Image[3];
    private Label lb;
    private Button[] bt = new Button[4];
    /**
     * Starts with non-empty text, so pressing Enter or the confirm button without editing
     * registers that text as the name.
     */
    private TextField tf = new TextField("名前を入力（変更不可）");
    private RadioButton[] rb = new RadioButton[3];
    private Button bt2;
    private GraphicsContext gc;
    private GraphicsContext gcd;
    private Image backimage;
    private Font ft;

    //ウィンドウ系
    private Stage stage1;


    //変数系
    private int index;
    /**
     * Setup flags, each 0 or 1: [0] a name was accepted, [1] a class was picked, [2] the confirm
     * button accepted the choice, [3] an opponent was picked, which locks the menu until the
     * battle ends. The battle buttons act only when all four are 1.
     */
    private int[] ready = new int[4] ;
    private String pname;   //プレイヤー名
    private String mobname;   //モンスター名

    @Override
    public void start(Stage MyStage) throws Exception {
        // index is one loop counter shared by several methods, so each loop sets it back to 0
        // first.
        index = 0;

        //イベント関連変数の初期化
        while (index < 4) {
            ready[index] = 0;
            index++;
        }

        //メインウィンドウ
        // メニューバー設定
        MenuBar menubar = new MenuBar();
        menubar.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));
        Menu menu = new Menu("メニュー");
        MenuItem[] mi = new MenuItem[4];
        mi[0] = new MenuItem("バハムートと対戦");
        mi[1] = new MenuItem("ヴァンパイアと対戦");
        mi[2] = new MenuItem("死神と対戦");
        mi[3] = new MenuItem("ゲームを終了する");
        // The menu handler maps ids "0" to "2" to the three opponents and "3" to quitting.
        for (int i = 0; i < 4; i++) mi[i].setId("" + i);  //IDに番号を設定
        menubar.getMenus().add(menu);
        ObservableList<MenuItem> miL = menu.getItems();
        for(int i=0; i<4; i++)miL.add(mi[i]);
        MyEventHandlermenu myeventhmenu = new MyEventHandlermenu();
        index = 0;
        while (index < 4) {
        mi[index].addEventHandler(ActionEvent.ANY, myeventhmenu);
            index++;
        }

        //画像読込
        mobimage[0] = new Image("baha.png");
        mobimage[1] = new Image("vanp.png");
        mobimage[2] = new Image("desu.png");
        backimage = new Image("doukutsu.png");
        //Canvas作成
        mobcanvas = new Canvas(640, 300);
        gc = mobcanvas.getGraphicsContext2D();
        // Size used for the rising damage numbers in drawDmagesub.
        ft = new Font(52);

        //Label作成
        lb = new Label("別ウィンドウでプレイヤー名を入力し、\nメニューから対戦するキャラを選んでください");
        lb.setPrefSize(640, 120);

        //Button作成
        for (int i = 0; i < 4; i++) {
            bt[i] = new Button("");
            bt[i].setId("bt" + i);
            bt[i].setPrefSize(320, 60);
        }
        bt[0].setText("攻撃 [通常攻撃]");
        // mp is a field with initializer 0, already applied when start runs, so the button first
        // shows MP[0].
        bt[1].setText("必殺技 [MPを消費してキャラに応じた必殺技]" + "\nMP[" + mp + "]");
        bt[2].setText("防御 [そのターン中防御力と魔法力アップ]");
        bt[3].setText("回復 [HPを100回復]");
        GridPane gp = new GridPane();
        // gp.add takes column then row, so column 0 holds attack and special, and column 1 holds
        // defend and heal.
        for (int i = 0; i < 2; i++) {
            gp.add(bt[i], 0, i);
            gp.add(bt[i + 2], 1, i);
        }
        // One handler serves all four buttons and tells them apart by the ids bt0 to bt3.
        MyEventHandlerbt myeventhB = new MyEventHandlerbt();
        index = 0;
        while (index < 4) {
            bt[index].addEventHandler(ActionEvent.ANY, myeventhB);
            index++;
        }

        //サブウィンドウ
        // ラジオボタン作成・設定
        rb[0] = new RadioButton("戦士");
        rb[1] = new RadioButton("パラディン");
        rb[2] = new RadioButton("武道家");
        // The shared ToggleGroup lets only one class be selected at a time.
        ToggleGroup tg = new ToggleGroup();
        index = 0;
        while (index < 3) {
            rb[index].setToggleGroup(tg);
            index++;
        }
        index = 0;
        while (index < 3) {
            rb[index].setId("rb" + index);
            index++;
        }
        MyEventHandlerrb myeventhRB = new MyEventHandlerrb();
        index = 0;
        while (index < 3) {
            rb[index].addEventHandler(ActionEvent.ANY, myeventhRB);
            index++;
        }
        // ボタン作成
        bt2 = new Button("決定");
        bt2.setId("button2");
        MyEventHandlerbt2 myeventhbt2 = new MyEventHandlerbt2();
        bt2.addEventHandler(ActionEvent.ANY, myeventhbt2);
        tf.setId("プレイヤー名");
        tf.setPromptText("名前を入力");
        // Fires when Enter is pressed in the field.
        MyEventHandlertf myeventhtf = new MyEventHandlertf();
        tf.addEventHandler(ActionEvent.ANY, myeventhtf);
        //レイアウト設計・配置
        VBox vb = new VBox();
        ObservableList<Node> vL = vb.getChildren();
        vL.add(menubar);
        vL.add(mobcanvas);
        vL.add(lb);
        vL.add(gp);
        VBox vb2 = new VBox();
        ObservableList<Node> vL2 = vb2.getChildren();
        vL2.add(tf);
        vL2.addAll(rb);
        vL2.add(bt2);
        //Scene（画面）作成
        Scene sc1 = new Scene(vb);
        Scene sc2 = new Scene(vb2);
        //ステージ生成
        stage1 = new Stage();
        Stage stage2 = new Stage();
        //ステージとシーンの関連付け
        stage1.setScene(sc1);
        stage1.setTitle("モンスター討伐（仮）");
        stage1.setX(360);
        stage1.setY(240);
        stage1.setWidth(640);
        stage1.setHeight(540);
        stage2.setScene(sc2);
        stage2.setTitle("キャラクター選択");
        stage2.setX(120);
        stage2.setY(240);
        stage2.setWidth(240);
        stage2.setHeight(140);
        //親ウィンドウ設定
        stage2.initOwner(stage1);
        stage1.show();
        stage2.show();

        //バトル記録配列確認用
        for (int i=0; i<3; i++){
            for (int j=0; j<5; j++){
                System.out.print(mobs[i][j] + " ");
            }
            System.out.println("");
        }
        for (int i=0; i<3; i++){
            for (int j=0; j<5; j++){
                System.out.print(chas[i][j] + " ");
            }
            System.out.println("");
        }

    }
    //クラス変数・インスタンス変数
    //変数系
    private int chara = 0;
    /**
     * mob is 0 when no opponent is chosen and 10 to 12 otherwise. chara is 10 to 12 after a radio
     * pick and 110 to 112 once confirmed, so subtracting 10 or 110 gives the table row.
     */
    private int mob = 0;
    /**
     * Action index 0 to 3, taken from the pressed button's id.
     */
    private int command = 0;
    /**
     * Special-move charges: one is gained every third turn in turnEnd, one is spent per special,
     * and the count resets to 0 when a battle ends.
     */
    private int mp = 0;
    /**
     * Scratch value reused as the attacking side in mathDamage, the heal amount in Heal and the
     * stat index in turnEnd.
     */
    private int ob = 0;
    /**
     * Last damage dealt by mathDamage or CharaSpecial. drawDmage places the number by it and
     * animates only when it is nonzero.
     */
    private int damage = 0;
    private int textLine = 0;

    private String[] mobn = {"バハムート","ヴァンパイア","死神"};
    private String[] chan = {"戦士","パラディン","武道家"};
    /**
     * Stat names in the column order of mobs, chas and Battles: HP, attack, defense, magic, speed.
     */
    private String[] stan = {"体力","攻撃力","防御力","魔法力", "素早さ "};
    /**
     * Two-line message buffer filled by drawTextDmageLabel.
     */
    private String st[] = {"",""};

    /**
     * Row 0 holds the name, and rows 1 to 5 show stan[row-1] with its current value.
     */
    private Label moblb[] = new Label[6];
    private Label chalb[] = new Label[6];

    /**
     * Base stats per monster, indexed by mob minus 10. Nothing here assigns to it, so turnEnd
     * reads it as the unboosted values.
     */
    private int[][] mobs = {{2500,60,14,15,2},{1700,35,26,46,18},{2150,37,28,51,25}};
    /**
     * Base stats per class, indexed by chara minus 110. Heal and the paladin special use column 0
     * as the maximum HP.
     */
    private int[][] chas = {{550,45,40,5,3},{750,37,55,35,1},{330,50,20,1,30}};
    //          体力      攻　防　魔　 速
    private int mobDamage = 0;
    /**
     * mobDamage and chaDamage hold the last hit on each side and are only printed to the console.
     */
    private int chaDamage = 0;

    //{mobA,cha},
    private int[][] Battles = {{0,0,0,0,0},{0,0,0,0,0}};
    private double rand;
    /**
     * Stats grid of the current battle window, rebuilt by drawWindowReload. It is separate from
     * the local button grid in start.
     */
    private GridPane gp;
    //alpha参照変数
    private double alpha;
    /**
     * Turns since the battle began. mp rises each time this reaches a multiple of 3.
     */
    private int turn;
    /**
     * phase1 to phase3 mark which HP-band moves a monster has used, so most band moves fire once
     * per battle. drawWindowReload clears them.
     */
    private int phase1 = 0;
    private int phase2 = 0;
    private int phase3 = 0;
    private Stage stage3;

    /**
     * Repaints the cave background shifted up 100 pixels and, unless the monster has just been
     * killed, its picture, then sets mobname for the current opponent. DeathCheck calls this after
     * setting mob to 0 with deathState 1, so the lookup that would use index -10 is skipped.
     */
    private void drawCanvas(){
        //Canvas初期描画
        gc.setGlobalAlpha(1);
        gc.drawImage(backimage, 0, -100);
        if (deathState != 1){
            gc.drawImage(mobimage[mob-10], 0, 0);
        }
        if (mob != 0) mobname = mobn[mob-10];
    }

    /**
     * Takes 0-based indices (mob minus 10, chara minus 110), loads both base rows into Battles and
     * clears the phase flags and turn count. It then builds a two-column grid, monster on the left
     * and character on the right, with the name in row 0 and one stat per row below. The grid is
     * both returned and kept in the gp field, which drawWindow uses.
     */
    public GridPane drawWindowReload(int mob,int cha) {
        //配列初期化
        for (int i=0; i<5;i++)Battles[0][i] = mobs[mob][i];
        for (int i=0; i<5;i++)Battles[1][i] = chas[cha][i];
        phase1 = 0; phase2 = 0; phase3 = 0; turn = 0;

        Font f = new Font(20);
        moblb[0] = new Label(mobn[mob]);
        chalb[0] = new Label(chan[cha]);
        moblb[0].setPrefSize(150, 40);
        chalb[0].setPrefSize(150, 40);
        moblb[0].setFont(f);
        chalb[0].setFont(f);
        index = 1;
        while (index<6) {
            moblb[index] = new Label(stan[index-1] + "/" + Battles[0][index-1]);
            chalb[index] = new Label(stan[index-1] + "/" + Battles[1][index-1]);
            moblb[index].setPrefSize(150, 40);
            chalb[index].setPrefSize(150, 40);
            moblb[index].setFont(f);
            chalb[index].setFont(f);
            index++;
        }

        //GridPane作成
        gp = new GridPane();
        index = 0;
        while(index<6){
            gp.add(moblb[index], 0, index);
            gp.add(chalb[index], 1, index);
            index++;
        }
        return gp;
    }
    /**
     * Each call makes a new stage3 for the battle, and DeathCheck closes it when the battle ends.
     */
    public void drawWindow(int mob, int cha) {
        drawWindowReload(mob, cha);
        Scene sc3 = new Scene(gp);
        //ステージ生成
        stage3 = new Stage();
        stage3.setTitle("キャラクターステータス");
        //ステージとシーンの関連付け
        stage3.setScene(sc3);
        stage3.setX(1000);
        stage3.setY(240);
        stage3.setWidth(300);
        stage3.setHeight(240);
        //親ウィンドウ設定
        stage3.initOwner(stage1);
        stage3.show();
        drawTextLabel("戦闘が開始されました!\n下の４つのボタンから行動を選択してください!");
    }

    /**
     * Replaces the whole message label. Every caller here ignores the returned empty string.
     */
    public String drawTextLabel(String w) {
        //Labelに文字表示
        lb.setText(w);
        return "";
    }

    /**
     * j is the grid row. Rows 1 to 5 are stats, and row 0 is the name, so a request to rewrite it
     * ends the process. Callers here pass 1 for HP, or 2 to 5 from turnEnd and Defence.
     */
    private void drawMobLabel(String mobA, int j){
        //mob体力・攻撃・防御表示
        if (j!=0) {
            moblb[j].setText(stan[j-1] + "/" + mobA);
        }else{
            System.out.println("名前を変更しようとしたため、強制終了しました。");
            System.exit(0);
        }
    }

    /**
     * Same row rules as drawMobLabel, applied to the character column.
     */
    private void drawCharaLabel(String chaA, int j){
        //chara体力・攻撃・防御表示
        if(j!=0) {
            chalb[j].setText(stan[j-1] + "/" + chaA);
        }else{
            System.out.println("名前を変更しようとしたため、強制終了しました。");
            System.exit(0);
        }
    }

    //数字描画系変数
    int dX = 294;
    int mA = 0;
    //0: 戦闘中 1: モンスター撃破 2: プレイヤー死亡
    int deathState;



    /**
     * Draws frame t of the damage animation. The number's alpha falls from 1.0 at t 0 to 0.01 at t
     * 99, and its baseline rises from y 300 to 201. gc and gcd come from the same canvas, so the
     * scene is first repainted at full alpha. After a kill, the monster is drawn only after the
     * alpha is lowered, so it fades out with the number.
     */
    public void drawDmagesub(int t){
        alpha = 1.0 - t / 100.0;
        gc.setGlobalAlpha(1);
        gc.drawImage(backimage, 0, -100);
        if (deathState != 1){
            gc.drawImage(mobimage[mA-10], 0, 0);
        }
        gcd.setFill(Color.RED);
        gcd.setGlobalAlpha(alpha);
        gcd.setFont(ft);
        if (deathState == 1){
            gc.drawImage(mobimage[mA-10], 0, 0);
        }
        gcd.fillText(disp, dX, 300 - t);
    }





    /**
     * Text of the number being animated. setdmage sets it before the thread starts, and every
     * frame reads it.
     */
    String disp;
    /**
     * Animates only while chara, mob and damage are all nonzero. The callers pass the damage field
     * itself, so the text and the position agree.
     */
    public void drawDmage(int dn){
        //数値描画
        // mA keeps the monster code from the start of the animation, so the fade frames still
        // find the right image after DeathCheck sets mob to 0.
        mA = 0;
        //発動条件: 自分の&相手のキャラが指定されているか　数値が無いときは描画不要
        if (mob != 0) mA = mob;

        // Wider numbers start further left: 242 gives x 281, 62 gives 294 and 5 gives 307.
        if (damage > 99){
            dX = 281;
        }else if (damage < 10){
            dX = 307;
        }else {
            dX = 294;
        }


        // A new thread is made for each animation, since a Thread can be started only once.
        Draw_damage d = new Draw_damage();
        if (chara != 0 && mob != 0 && damage != 0) {
                d.setdmage(dn);
                gcd = mobcanvas.getGraphicsContext2D();
                d.start();
            }
        }

    /**
     * Drives 100 frames about 10 ms apart, roughly one second, which matches the input lock from
     * Sleep1s.
     */
    class Draw_damage extends Thread {
        int dmage;

        public void setdmage(int dm) {
                dmage = dm;
                disp = String.valueOf(dmage);
        }
        /**
         * run is synchronized because wait may only be called while holding the thread's own
         * monitor. wait(10) serves as the frame delay.
         */
        @Override
        public synchronized void run() {
            for (int i = 0; i < 100; i++) {
                final int t = i;
                // Canvas drawing must happen on the JavaFX thread, so each frame is queued there.
                // t copies i because a lambda can only capture effectively final values.
                Platform.runLater(() -> drawDmagesub(t));
                try {
                    this.wait(10);
                } catch (InterruptedException ex) {
                }

            }
        }
    }
    /**
     * Collects battle messages in pairs. The first goes into st[0] without being shown, the second
     * goes into st[1] and both lines are shown, and the call after that clears the buffer and
     * starts over. A turn in which each side posts one message shows them together. When a turn
     * posts an odd number of messages, its last one waits and appears with the next.
     */
    public void drawTextDmageLabel(String w) {
        if (textLine >= 2){
            textLine = 0;
            for (int i = 0; i < 2; i++) st[i] = "";
        }
        st[textLine] += w;
        if (textLine > 0){
            drawTextLabel(st[0] + "\n" + st[1]);
        }
        textLine++;
    }

    /**
     * Normal attack. The side is chosen by the first argument: character codes are above 100 and
     * monster codes are 10 to 12. Damage is twice attack minus defense, at least 1, and is
     * subtracted from the other side's HP. For example, the warrior's attack 45 against Bahamut's
     * defense 14 deals (45-14)*2 = 62, and Bahamut's 60 against the warrior's 40 deals 40.
     */
    private int mathDamage(int attacker, int defender){
        ob = 0;
        //第1引数がキャラ（100超）ならキャラの攻撃
        if (attacker > 100) ob = 1;

        switch (ob) {
            //mobが攻撃
            //[1]: 攻撃力 [2]: 防御力
            case 0:
                damage = (Battles[0][1]-Battles[1][2]) * 2;

                //最低1ダメージ
                if (damage <= 0){
                    damage = 1;
                }
                drawTextDmageLabel(mobname +"の攻撃！" + pname+"に" + damage + "のダメージ！");
                //被ダメージ計
                Battles[1][0] -= damage;
                drawCharaLabel(Battles[1][0]+"",1);
                break;
            //ｷｬﾗが攻撃
            case 1:
                //与ダメージ計算　攻撃力と防御力の差から計算
                damage = (Battles[1][1]-Battles[0][2]) * 2;

                if(damage <=0) damage = 1;

                drawTextDmageLabel(pname + "の攻撃！"  + mobname+"に" + damage + "のダメージ！");

                //被ダメージ計
                Battles[0][0] -= damage;
                drawMobLabel(Battles[0][0]+"",1);
                break;
            default:
                System.out.println("例外が実行されたため、アプリケーションを強制終了しました。");
                System.exit(0);
                break;
        }
        // Returns the same value left in the damage field, which drawDmage reads.
        return damage;
    }
    /**
     * Doubles the defender's defense and adds 20 magic for this turn only, since turnEnd restores
     * both. Monster codes are below 100 and character codes above. For example, the warrior's
     * defense goes from 40 to 80, so Bahamut's normal hit (60-80)*2 drops to the minimum of 1.
     */
    private void Defence(int defender){
        if (defender < 100){
            Battles[0][2] = Battles[0][2] * 2;
            Battles[0][3] += 20;
            // The doubled value halved is the original defense, which is also the amount gained.
            System.out.println(mobname + "の防御力を" + Battles[0][2]/2 + "アップ\n魔法力を20アップ");
            drawTextDmageLabel(mobname+"は身を守っている。");
            drawMobLabel(Battles[0][2]+"",3);
            drawMobLabel(Battles[0][3]+"",4);
        }else if (defender > 100){
            Battles[1][2] = Battles[1][2] * 2;
            Battles[1][3] += 20;
            System.out.println(pname + "の防御力を" + Battles[1][2]/2 + "アップ\n魔法力を20アップ");
            drawTextDmageLabel(pname+"は身を守っている。");
            drawCharaLabel(Battles[1][2]+"",3);
            drawCharaLabel(Battles[1][3]+"",4);
        }else{
            System.out.println("例外が実行されたため、アプリケーションを強制終了しました。");
            System.exit(0);
        }
    }

    /**
     * Restores up to 100 HP without passing the class's base HP. ob is the missing amount, capped
     * at 100. A warrior at 400 of 550 is missing 150 and gets 100, and at 500 gets 50.
     */
    public void Heal(int cha){
        ob = chas[cha-110][0]-Battles[1][0];
        if (ob > 100){
            Battles[1][0] += 100;
            ob = 100;
        }else {
            Battles[1][0] += ob;
        }
        drawTextDmageLabel(pname+"は薬草を使った！\n" + ob+"の体力を回復した！");
        drawCharaLabel(Battles[1][0]+"", 1);
    }

    /**
     * Special move for each class, with cha reduced to the table row. The warrior hits for
     * (3×attack − defense)×2. The paladin hits for (attack + magic − defense)×2 and heals. The
     * monk hits for (5×attack − defense)×2 but loses 10 defense until turnEnd restores it. Against
     * Bahamut's defense 14 these come to 242, 116 and 472.
     */
    private void CharaSpecial(int cha){
        cha = cha - 110;
        int healAmount = 0;      //回復量
        int mobDef = 0;      //mobの防御力
        int sPoint = 0; //paladin特別計算用
        switch (cha){
            case 0:
                damage = (Battles[1][1]*3-Battles[0][2])*2;
                if (damage <=0) damage = 1;
                drawTextDmageLabel(pname+"の狂斬り！"  + mobname+"に" + damage + "のダメージ!!");
                mobDamage = damage;
                //被ダメージ計
                Battles[0][0] -= damage;
                drawMobLabel(Battles[0][0]+"",1);
                break;
            case 1:
                //攻撃+魔法力を攻撃
                sPoint = Battles[1][1];
                mobDef = Battles[0][2];        //削らない防御力
                damage = (sPoint+Battles[1][3]-mobDef) * 2;
                if (damage <= 0) damage = 1;

                // Same rule as Heal with a cap of 75, measured against the paladin's base HP.
                healAmount = chas[cha][0]-Battles[1][0];
                if(healAmount > 75){
                    Battles[1][0] += 75;
                    healAmount = 75;
                }else{
                    Battles[1][0] += healAmount;
                }
                drawTextDmageLabel(pname+"の聖者の威光！"  + mobname+"に" + damage + "のダメージ!!\n" + healAmount + "の体力を回復した！");
                mobDamage = damage;
                //被ダメージ計
                Battles[0][0] -= damage;
                drawMobLabel(Battles[0][0]+"",1);
                drawCharaLabel(Battles[1][0]+"",1);
                break;
            case 2:
                damage = (Battles[1][1]*5-Battles[0][2])*2;
                if (damage <= 0) damage = 1;
                Battles[1][2]-=10;

                drawTextDmageLabel(pname+"の突進突き！"  + mobname+"に" + damage + "のダメージ!!\n防御力が10下がった！");
                mobDamage = damage;
                //被ダメージ計
                Battles[0][0] -= damage;
                drawMobLabel(Battles[0][0]+"",1);
                drawCharaLabel(Battles[1][2]+"",3);
                break;
        }
    }

    /**
     * Runs only while both sides are set, so it does nothing after DeathCheck clears mob. It
     * copies attack, defense, magic and speed back from the base tables, which undoes Defence and
     * the monk's penalty, and redraws grid rows 2 to 5. It also adds one MP on turns 3, 6, 9 and
     * so on.
     */
    private void turnEnd(){
        if(chara != 0 && mob !=0 ) {
            turn++;
            //キャラクター配列初期化処理
            damage = 0;
            ob = 1;

            //保存されたステータス(数値のみ変更、再描画)
            while (ob < 5) {
                Battles[0][ob] = mobs[mob-10][ob];
                Battles[1][ob] = chas[chara-110][ob];
                // ob+1 is the grid row, since row 0 holds the name.
                drawMobLabel(Battles[0][ob]+"",ob+1);
                drawCharaLabel(Battles[1][ob]+"",ob+1);
                ob++;

            }
            //mp処理
            if (turn % 3==0){
                mp++;
            }
            bt[1].setText("必殺技 [MPを消費してキャラに応じた必殺技]\nMP[" + mp + "]");
        }
    }

    /**
     * The monster is tested first. Either way HP is clamped to 0, and Zzz is left at 1 to block
     * the battle buttons. ready[3] is cleared to unlock the menu, chara drops back to its
     * unconfirmed 10-12 code so the confirm button must be pressed again, and mob and mp go to 0.
     * deathState 1 also repaints the canvas without the monster, while deathState 2 leaves the
     * picture.
     */
    public void DeathCheck(){
        if (Battles[0][0] <= 0) {
            Battles[0][0] = 0;
            drawTextLabel(mobname+"を倒した！\n\nもう一度戦う場合は名前、職業、対戦相手を登録しなおしてください。");
            Zzz = 1;
            ready[3] = 0;
            chara = savedChara - 100;
            mob = 0;
            mp = 0;
            bt[1].setText("必殺技 [MPを消費してキャラに応じた必殺技]\nMP[" + mp + "]");
            deathState = 1;
            stage3.close();

            drawCanvas();
        }else if(Battles[1][0] <= 0) {
            Battles[1][0] = 0;
            drawTextLabel(pname+"は死んでしまった…\n\nもう一度戦う場合は名前、職業、対戦相手を登録しなおしてください。");
            Zzz = 1;
            ready[3] = 0;
            chara = savedChara - 100;
            mob = 0;
            mp = 0;
            bt[1].setText("必殺技 [MPを消費してキャラに応じた必殺技]\nMP[" + mp + "]");
            deathState = 2;
            stage3.close();

        }

    }

    /**
     * Copy of the class code so DeathCheck can undo the +100 added at confirmation. It is 11 after
     * picking paladin and 111 after confirming, and chara returns to 11 when the battle ends.
     */
    int savedChara = 0;
    /**
     * Records the picked class as code 10 to 12 and sets ready[1]. Picking again before confirming
     * overwrites the choice.
     */
    private class MyEventHandlerrb implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent event) {
            //イベント対象から押されたボタンを取得する
            RadioButton rb = (RadioButton) event.getTarget();
            //ボタンのIDのみを取得して格納する
            String btnId = rb.getId();
            if (btnId.equals("rb0")) {
                chara = 10;
            } else if (btnId.equals("rb1")) {
                chara = 11;
            } else if (btnId.equals("rb2")) {
                chara = 12;
            }
            savedChara = chara;
            System.out.println(chara + "ラジオボタンを押しました。" + btnId);
            ready[1] = 1;

        }
    }
    /**
     * The loop body runs once: an empty field posts a message and leaves ready[0] as it was, while
     * any other text becomes pname and sets ready[0].
     */
    private class MyEventHandlertf implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent event) {
            while (true) {
                //イベント対象のテキストボックスを取得する
                TextField textField = (TextField) event.getTarget();
                //入力された文字をプレイヤー名として取得する
                pname = textField.getText();
                if (pname.equals("")) {
                    drawTextLabel("プレイヤー名は一文字以上入力してください。");
                    return;
                } else {
                    break;
                }
            }
            System.out.println("プレイヤー名を" + tf.getText() + "で登録しました。");
            ready[0] = 1;
        }
    }
    /**
     * Reads the field directly, so pressing Enter is not required for the name. The choice is
     * accepted only while chara is an unconfirmed 10-12 code and both flags are set. Acceptance
     * adds 100 to chara and savedChara, so a second press finds chara above 100 and skips the
     * rest. If an opponent is already chosen, the battle window opens and the lock clears;
     * otherwise the player is sent to the menu.
     */
    private class MyEventHandlerbt2 implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent event) {
            pname = tf.getText();
            if (pname.isEmpty()) {
                drawTextLabel("プレイヤー名は一文字以上入力してください。");
            } else {
                ready[0] = 1;
            }

            if (chara <= 100 && chara >= 10 && ready[1] != 0 && ready[0] != 0) {
                //イベント対象から押されたボタンを取得する
                Button btn = (Button) event.getTarget();
                //ボタンのIDのみを取得して格納する
                String btnId = btn.getId();
                //クリックされたボタンのIDを取得してログ出力する
                System.out.println("決定ボタンを押しました。" + btnId);
                if (ready[0] == 1 && ready[1] == 1) {
                    System.out.println("この入力は有効です。");
                    chara = chara + 100;
                    savedChara += 100;
                    if (mob >= 10) {
                        drawWindow(mob - 10, chara - 110);
                        Zzz = 0;
                    } else if (mob < 10 ) {
                        drawTextLabel("名前と職業が登録されました。\n" + pname + "さん、メニューから対戦する相手を選んでください。");
                    }
                }
                // Marks confirmation, the last flag the battle buttons need.
                ready[2] = 1;
            } else if (ready[0] == 0 || ready[1] == 0) {
                drawTextLabel("名前を登録できていないか職業が選ばれていません。\n名前はエンターキーを押すことで登録されます。");
            }
        }
    }

    /**
     * Ignored while ready[3] is 1, that is, from picking an opponent until DeathCheck ends that
     * battle. Once the opponent is set and drawn, a confirmed class (chara 110 or more) opens the
     * battle window and clears the lock; otherwise the player is sent to confirm.
     */
    private class MyEventHandlermenu implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent event) {
            //イベント対象から押されたメニューを取得する
            MenuItem item = (MenuItem) event.getTarget();
            //メニューのIDのみを取得して格納する
            String itemId = item.getId();
            if (ready[3] == 0) {
                // Clearing deathState lets drawCanvas and drawDmagesub show the monster again
                // after a previous win.
                if (deathState != 0) deathState = 0;
                if (itemId.equals("0")) {
                    mob = 10;
                } else if (itemId.equals("1")) {
                    mob = 11;
                } else if (itemId.equals("2")) {
                    mob = 12;
                } else if (itemId.equals("3")) {
                    System.exit(0);
                }
                System.out.println(mob + "メニューを押しました。" + itemId);
                ready[3] = 1;
                drawCanvas();
                if (chara >= 110) {
                    drawWindow(mob - 10, chara-110);
                    Zzz = 0;
                } else if (chara < 110) {
                    drawTextLabel("対戦相手が決定しました。\n別ウインドウから名前と職業を入力し、決定ボタンを押してください。");
                 }
            }
        }
    }

    /**
     * Input lock for the battle buttons, where 1 blocks them. Sleep1s holds it for one second
     * after each turn, DeathCheck leaves it at 1 after a battle, and opening a battle sets it to
     * 0.
     */
    private int Zzz = 0;
    public void Sleep1s(){
        SleepCommand s = new SleepCommand();
        s.start();
    }

    /**
     * Runs off the JavaFX thread so the one-second sleep does not freeze the windows.
     */
    public class SleepCommand extends Thread{
        @Override
        public void run() {
            Zzz = 1;
            try{
                sleep(1000);
            }catch (InterruptedException e){
            }
            Zzz = 0;
        }
    }
    /**
     * Runs one turn. A monster faster than the character moves first, and on equal speed the
     * character goes first. For example, Bahamut's speed 2 against the warrior's 3 lets the
     * warrior lead, while the vampire's 18 beats the warrior.
     */
    private class MyEventHandlerbt implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent event) {
            //登録完了済みかつ連続入力中でない場合のみ受け付ける
            if (ready[0] == 1 && ready[1] == 1 && ready[2] == 1 && ready[3] == 1 && Zzz == 0) {

                //イベント対象から押されたボタンを取得する
                Button btn = (Button) event.getTarget();
                //ボタンのIDのみを取得して格納する
                String btnId = btn.getId();

                System.out.println("ボタンを押しました。" + btnId);
                System.out.println("この入力は有効です。");
                if (btnId.equals("bt0")) {
                    command = 0;
                } else if (btnId.equals("bt1")) {
                    command = 1;
                } else if (btnId.equals("bt2")) {
                    command = 2;
                } else if (btnId.equals("bt3")) {
                    command = 3;
                }

                mobDamage = 0;
                //mobの素早さが上回る場合はmobが先に行動
                if (Battles[0][4] > Battles[1][4]){
                    switch (mob-10) {
                        case 0:
                            pattenVaha();
                            break;
                        case 1:
                            pattenVanp();
                            break;
                        case 2:
                            pattenDeath();
                            break;
                    }

                    // Monster moves only lower the character's HP, so this check can only end the
                    // battle with deathState 2.
                    DeathCheck();
                }
                //キャラの行動
                if (deathState != 2) switch (command) {
                    case 0:
                        mobDamage = mathDamage(chara, mob);
                        drawDmage(damage);
                        break;
                    case 1:
                        // Without MP the special is skipped and no number is drawn.
                        if (mp > 0){
                            mp--;
                        CharaSpecial(chara);
                        drawDmage(damage);
                        }else{
                        drawTextDmageLabel(pname+"は必殺技を使えなかった！");
                        }
                        break;
                    case 2:
                        Defence(chara);
                        break;
                    case 3:
                        Heal(chara);
                        break;
                }

                // Skipped once a battle has ended, so DeathCheck's reset runs once.
                if (deathState == 0) DeathCheck();

                //キャラの素早さが同じか上回る場合はmobが後に行動
                if (Battles[0][4] <= Battles[1][4] && deathState != 2){
                    // After a kill mob is 0, so mob-10 is -10, no case matches and the monster
                    // makes no move.
                    switch (mob-10) {
                        case 0:
                            pattenVaha();
                            break;
                        case 1:
                            pattenVanp();
                            break;
                        case 2:
                            pattenDeath();
                            break;
                    }


                    if (deathState == 0) DeathCheck();
                }


                System.out.println("DamageA" + mobDamage);
                System.out.println("DamageB" + chaDamage);
                // Does nothing once DeathCheck has cleared mob.
                turnEnd();
                // Locks input only while the battle continues, since after a death Zzz is already
                // 1.
                if (deathState == 0) Sleep1s();
            }
        }
    }
    /**
     * Bahamut's moves by HP band out of 2500: one strong hit at 1250 or below, one defend at 750
     * or below and one wild hit at 250 or below, and otherwise a normal attack. Each band also has
     * an upper bound, so a band skipped by one big hit is never used. Against the warrior's
     * defense 40, the strong hit deals (120-40)*2 = 160 and the wild hit 320.
     */
    private void pattenVaha(){
        int mHP = Battles[0][0];
        // This local hides the field, so these hits leave the damage field unchanged.
        int damage = 0; //行動パターンのダメージ値
        chaDamage = 0;
        //Hp%　次の攻撃までの流れの分岐

        //condition1
        if (mHP<=1250 && mHP>750 && phase1==0){
            //攻撃力に掛け算

            damage = (Battles[0][1]*2 - Battles[1][2]) * 2;

            if (damage <= 0){
                damage = 1;
            }
            drawTextDmageLabel(mobname +"の強攻撃！" + pname+"に" + damage + "のダメージ！");
            //被ダメージ計
            Battles[1][0] -= damage;
            drawCharaLabel(Battles[1][0]+"",1);

            phase1++;
            chaDamage = damage;
            //condition2
        }else if (mHP>250 && mHP<=750 && phase2==0){
            //defend
            Defence(mob);
            // mob is 10 to 12, below 100, so the monster is the one that defends.
            phase2++;

            //condition3
        }else if (mHP<=250 && phase3==0){
            //wild attack
            //攻撃力に掛け算
            damage = (Battles[0][1]*2 - Battles[1][2]) * 4;

            if (damage <= 0){
                damage = 1;
            }
            drawTextDmageLabel(mobname +"の狂攻撃！" + pname+"に" + damage + "のダメージ！");
            //被ダメージ計
            Battles[1][0] -= damage;
            drawCharaLabel(Battles[1][0]+"",1);

            phase3++;
            chaDamage = damage;
            //condition normal
        }else{
            chaDamage = mathDamage(mob,chara);
        }
    }

    /**
     * Vampire's moves by HP band out of 1700. In (510, 850] it casts 2×its magic minus the
     * character's magic on every turn spent in that band, since that branch has no phase check. In
     * (170, 510] and at 170 or below it casts three times that value, once per band. Against the
     * warrior's magic 5 these deal 87 and 261.
     */
    private void pattenVanp(){
        int mHP = Battles[0][0];
        int damage = 0; //行動パターンのダメージ値
        chaDamage = 0;
        rand = 0;
        //Hp%　次の攻撃までの流れの分岐

        //condition1
        if (mHP<=850 && mHP>510){
            //魔法力に掛け算
            int aM = Battles[0][3]*2;
            int B = Battles[1][3];

            damage = aM - B;

            if (damage <= 0){
                damage = 1;
            }
            drawTextDmageLabel(mobname +"の魔法攻撃！" + pname+"に" + damage + "のダメージ！");
            //被ダメージ計
            Battles[1][0] -= damage;
            drawCharaLabel(Battles[1][0]+"",1);
            phase1++;
            chaDamage = damage;
            //condition2
        }else if (mHP>170 && mHP<=510 && phase2==0){
            //魔法力に掛け算
            int aM = Battles[0][3]*2;
            int B = Battles[1][3];

            damage = (aM - B)*3;

            if (damage <= 0){
                damage = 1;
            }
            drawTextDmageLabel(mobname +"の魔導攻撃！" + pname+"に" + damage + "のダメージ！");
            //被ダメージ計
            Battles[1][0] -= damage;
            drawCharaLabel(Battles[1][0]+"",1);
            phase2++;
            chaDamage = damage;
            //condition3
        }else if (mHP<=170 && phase3==0){
            //wild attack
            //魔法力に掛け算
            int aM = Battles[0][3]*2;
            int B = Battles[1][3];

            damage = (aM - B)*3;

            if (damage <= 0){
                damage = 1;
            }
            drawTextDmageLabel(mobname +"の狂魔導攻撃！" + pname+"に" + damage + "のダメージ！");
            //被ダメージ計
            Battles[1][0] -= damage;
            drawCharaLabel(Battles[1][0]+"",1);

            phase3++;
            chaDamage = damage;
            //condition normal
        }else{
            rand = Math.random();
            // 70% of the time it attacks normally. In the other 30% it defends only if faster,
            // which holds against the warrior and paladin but not the monk, and otherwise attacks.
            if (rand < 0.7){
                //攻撃
                chaDamage = mathDamage(mob, chara);
            }else if (rand >= 0.3 && Battles[0][4] > Battles[1][4]){
                Defence(mob);
            }else{
                //攻撃
                chaDamage = mathDamage(mob, chara);
            }
        }
    }
    /**
     * Death's moves by HP band out of 2150: a sweep of (3×magic − character defense)×2, once in
     * (645, 1075] and once more in (215, 645], then a blow of (3×(attack + magic) − defense)×2
     * once at 215 or below. Against the warrior's defense 40 these deal 226 and 448.
     */
    private void pattenDeath(){
        int mHP = Battles[0][0];
        int damage = 0; //行動パターンのダメージ値
        chaDamage = 0;
        //Hp%　次の攻撃までの流れの分岐

        //condition1
        if (mHP<=1075 && mHP>645 && phase1==0){
            //魔法力に掛け算
            int aM = Battles[0][3]*3;
            int B = Battles[1][2];

            damage = (aM - B) * 2;

            if (damage <= 0){
                damage = 1;
            }
            drawTextDmageLabel(mobname +"は鎌で薙ぎ払った！" + pname+"に" + damage + "のダメージ！");
            //被ダメージ計
            Battles[1][0] -= damage;
            drawCharaLabel(Battles[1][0]+"",1);
            phase1++;
            chaDamage = damage;
            //condition2
        }else if (mHP>215 && mHP<=645 && phase2==0) {
            //魔法力に掛け算
            int aM = Battles[0][3]*3;
            int B = Battles[1][2];

            damage = (aM - B)*2;

            if (damage <= 0){
                damage = 1;
            }
            drawTextDmageLabel(mobname +"は鎌で薙ぎ払った！" + pname+"に" + damage + "のダメージ！");
            //被ダメージ計
            Battles[1][0] -= damage;
            drawCharaLabel(Battles[1][0]+"",1);
            phase2++;
            chaDamage = damage;
        }else if (mHP<=215 && phase3==0) {
            //wild attack
            //攻撃力+魔法力に掛け算
            int aM = (Battles[0][1]+Battles[0][3])*3;
            int B = Battles[1][2];

            damage = (aM - B)*2;

            if (damage <= 0){
                damage = 1;
            }
            drawTextDmageLabel(mobname +"は鎌を振り下ろした！" + pname+"に" + damage + "のダメージ！");
            //被ダメージ計
            Battles[1][0] -= damage;
            drawCharaLabel(Battles[1][0]+"",1);
            phase3++;
            chaDamage = damage;
        }else{
            //condition normal
            rand = Math.random();
            // Same normal choice as the vampire. Death's speed of 25 lets it defend against the
            // warrior and paladin but not against the monk's 30.
            if (rand < 0.7){
                //攻撃
                chaDamage = mathDamage(mob, chara);
            }else if (rand >= 0.3 && Battles[0][4] > Battles[1][4]){
                Defence(mob);
            }else{
                //攻撃
                chaDamage = mathDamage(mob, chara);
            }
        }
    }

    /**
     * launch creates the application and calls start on the JavaFX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }
}

/*
 * Loads the packed game resources, runs the frame loop and draws every screen of the game. The
 * constructor reads the index stream, string tables, frame and shape tables and data sets, then
 * starts the run thread. That thread polls keys, calls handleInput for the current screenState and
 * repaints about every 50 ms. Images are shared through reference counts: loadResource,
 * clearVector and resetCore raise or lower the counts, and updateImageRefs with bit 2 set frees
 * unreferenced images and loads missing ones from numbered PNG files. Drawing goes from a set's
 * shape ids through shapeTable parts to frameData entries, which drawImageFrame cuts out of the
 * loaded images, and key events reach the loop through keyState, guarded by keyLock.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import sms.pay.api.SmsConfig;
import zjq.d.Entity;
import game.hero.Hero;
import game.hero.Unit;
import app.pay.PayCanvas;
import zjq.stats.PlayerStats;

public final class GameCanvas extends Canvas implements Runnable, Entity {
    /**
     * 是否开启音效
     */
    public static boolean soundOn = true;
    /**
     * Read by the constructor as a data stream, not decoded as an image: it holds the packed index
     * of counts, strings, frames, shapes, animations and the optional screen size.
     */
    private String spritePath = "/res.png";
    /**
     * Packed UI sets; loadResource skips to an offset taken from resourceCounts[4] and reads that
     * set's image ids and shape ids.
     */
    private String uiDataPath = "/resUI.bin";
    /**
     * Packed tables read by loadDataSet at byte offsets taken from resourceCounts[1].
     */
    private String dataSetsPath = "/resDataSets.bin";
    /**
     * 图片数据
     */
    private Image[] images;
    /**
     * When false, paint skips the loading bar even while progress is above 0.
     */
    private boolean drawUi = true;
    /**
     * 图片数据计数
     */
    private byte[] imageRefCounts;
    /**
     * Count arrays from the index stream: [1] holds data set offsets in resDataSets.bin, [3] has
     * one entry per image so its length sizes images, [4] holds UI set offsets in resUI.bin, and
     * [5] has one entry per map file, which bounds map indexes.
     */
    private int[][] resourceCounts;
    /**
     * Two ints per frame, packed as drawImageFrame unpacks them; a frame id f uses entries 2f and
     * 2f + 1.
     */
    int[] frameData;
    /**
     * Table read from the index stream and returned entry by entry by getBoxData.
     */
    private int[] statCounts;
    private Vector[] spriteLists;
    /**
     * One int array per shape, one packed int per part: frame id in bits 20 to 30, x and y offsets
     * stored plus 512 in bits 10 to 19 and 0 to 9, and bit 31 set for parts that are skipped.
     */
    private int[][] shapeTable;
    /**
     * Per animation, one short array per frame; both counts are stored as unsigned bytes, so each
     * is at most 255.
     */
    public short[][][] followerSprites;
    /**
     * One int per animation; loadMap matches bits 4 to 9 of it against the Hero.spriteIndex slots.
     */
    public int[] animTimes;
    /**
     * String table whose entries often hold several lines separated by '\n', read line by line
     * with textAt; loadCharTable rewrites entries 0 to 4 after it is read.
     */
    public static String[] texts;
    public int[] textIndexes;
    public static String[] langLines;
    /**
     * Per priced entry: two numbers from the language file in slots 0 and 1 and their product in
     * slot 2; langResolved holds the entry's text with its $n placeholders filled from these.
     */
    public static int[][] langParams;
    public static String[] langResolved;
    public static String langVersion;
    /**
     * True when the selector read from the language file is not 0.
     */
    public static boolean langFlag;
    public static int langCount;
    private static int langSelect = 0;
    /**
     * 菜单文字
     */
    String[] menuTexts = null;
    /**
     * 菜单数据
     */
    int[] menuIds = null;
    /**
     * 屏幕宽度
     */
    public static short screenWidth = 128;
    /**
     * 屏幕高度
     */
    public static short screenHeight = 128;
    public int tickCounter = 0;
    /**
     * Shared position: the selected button on the main menu, and the first visible line of the
     * open message box.
     */
    int menuScroll;
    /**
     * Number of extra scroll positions of the message box; 0 when its text fits.
     */
    private int menuScrollMax;
    /**
     * 进度 0--100=100%   -1 不显示
     */
    public byte progress;
    private Font font = Font.getFont(0, 0, 8);
    /**
     * 行高
     */
    public byte lineHeight = (byte) (font.getHeight() + 2);
    /**
     * Screen being run: 0 logos, 110 notice, 1 sound question, 3 resource loading, 100 main menu
     * and 101 in game; handleInput and paint both switch on it.
     */
    private byte screenState;
    public Vector unitsVec = new Vector();
    public Vector uiVec = new Vector();
    public Vector menuSprites = new Vector();
    /**
     * UI sets 32 to 47; on the main menu spriteVecs[id] and spriteVecs[id + 8] animate the button
     * whose command id is id.
     */
    public Vector[] spriteVecs = new Vector[16];
    /**
     * UI set 31, the loading bar; paint draws its parts cumulatively as progress rises.
     */
    private Vector loadVec = new Vector();
    public Vector abilityVec = new Vector();
    public Vector accessoryIconVec = new Vector();
    public Vector jobPicVec = new Vector();
    public Vector skillDataVec = new Vector();
    public Vector skillSprite = new Vector();
    public Vector menuButtonVec = new Vector();
    public Vector listVec = new Vector();
    public Vector nameVec = new Vector();
    public Vector equipListVec = new Vector();
    public Vector soldierVec = new Vector();
    public Vector pairVec = new Vector();
    public Vector effectVec = new Vector();
    public Vector menuUiVec = new Vector();
    public Vector[] animSprites = new Vector[5];
    /**
     * Per row of data set 8, the numbers of its first text column split at '^'.
     */
    public static int[][] itemIds;
    private Vector idVec = new Vector();
    /**
     * Per shape of UI set 11, the image index of each part; drawing compares frame image indexes
     * with these, and typeIds[6][0] marks an image that is never loaded and frames that are never
     * drawn.
     */
    public static int[][] typeIds;
    public Vector mapSpriteVec = new Vector();
    public Vector stageVec = new Vector();
    public Vector rowIconVec = new Vector();
    public Vector hitSpark = new Vector();
    public Vector critSpark = new Vector();
    public Vector hitDigits = new Vector();
    public Vector critDigits = new Vector();
    public Vector placeholderFrame = new Vector();
    public Vector heroTable = new Vector();
    public Vector formationTable = new Vector();
    public Vector arrowSprite = new Vector();
    public Vector statusIcons = new Vector();
    public Vector targetMarker = new Vector();
    public Vector iconSprites = new Vector();
    public Vector portraitSprites = new Vector();
    public Vector markSprites = new Vector();
    public Vector boxSprites = new Vector();
    public Vector openSprites = new Vector();
    public Vector effectSprites = new Vector();
    public Vector weaponSprites = new Vector();
    public Vector armorSprites = new Vector();
    public Vector npcSprites = new Vector();
    public Vector faceSprites = new Vector();
    public Vector cursorSprites = new Vector();
    public Vector shopSprites = new Vector();
    public Vector mainTaskTexts = new Vector();
    public Vector shopTexts = new Vector();
    public GameCore core;
    /**
     * Set only when exit is confirmed on the main menu; it ends the run loop, which then calls
     * Main.finish.
     */
    private boolean running = false;
    /**
     * Set while the canvas is hidden; the loop then only polls keys and sleeps.
     */
    private boolean paused = false;
    /**
     * 闪烁计数
     */
    private int blinkCounter = 10;
    /**
     * Main-menu command waiting to run, taken from navTable[0]; -1 means none. Commands that open
     * a confirm box keep it set over several frames until the box is answered.
     */
    private int pendingAction = -1;
    /**
     * splash logo 图片
     */
    private Image logoImage;
    /**
     * Lines of texts[0], one per main-menu button, filled when the menu opens and cleared when a
     * game starts.
     */
    private static String[] menuButtonNames = null;
    /**
     * Ids parsed by loadCharTable from the first three lines of CH.txt; navTable[0][i] is the
     * command of main-menu button i.
     */
    static int[][] navTable = new int[3][];
    /**
     * Pause screen opened by hideNotify; while it is open the loop only watches key 0.
     */
    private boolean menuOpen = false;
    public boolean textOpen = false;
    public boolean textRedraw = false;
    /**
     * 音效菜单
     */
    public boolean optionsOpen = false;
    public static String[] markNames = null;
    public static String[] payCodes = new String[]{"", ""};
    public static boolean overlayVisible = true;
    public static String[] subtitleLines = new String[]{""};
    public Vector mapVec = new Vector();
    public Vector itemTable = new Vector();
    public int coinItemBase = 0;
    public int continueMode = 0;
    public Vector dataTable = new Vector();
    /**
     * Data sets 9 to 12, loaded in the constructor; dataVecs[3] also serves as mainTaskTexts.
     */
    public Vector[] dataVecs = new Vector[4];
    public Vector spareListVec = new Vector();
    public Vector itemDataVec = new Vector();
    public Vector effectDataVec = new Vector();
    public Vector stateVec = new Vector();
    private Vector colorVec = new Vector();
    /**
     * logo 编号
     */
    private byte logoIndex = 0;
    private String[] notice;
    public static int mapSpriteSet = 0;
    /**
     * Marker that toggles colour in markup text; the character after an opening marker is a colour
     * code.
     */
    private char markChar = '$';
    private String markStr = "$";
    /**
     * Scratch list for wrapText and wrapTextKeep, created, emptied and set back to null by each
     * call.
     */
    private Vector wrapBuf = null;
    /**
     * Default palette for markup colour codes; the constructor replaces it with the table from
     * data set 7.
     */
    int[] colors = new int[]{-1, 16711680, 3537664, 7191807, 15584768, 14834400, 15859696, 16773264, 58326,
            16125696, 1045248, 15732480, 16711680, 1044480, 986880, 1048560, 15793935, 16715760, 1048560, 1044720, 3840,
            15728640, 16711920, 65535};
    /**
     * Main-menu button animation: 0 none, 1 after moving with 16 or 6, 2 after moving with 15 or
     * 4; paint sets it back to 0 when GameCore.timers[3] reaches the animation length.
     */
    private int navDir = 0;
    /**
     * Wrapped lines of the open message box; while it is not null paint draws the box.
     */
    String[] textLines = null;
    private String[] spareLines = null;
    /**
     * Message box size and position, set by showMessage.
     */
    private short boxWidth;
    private short boxHeight;
    private short boxY;
    private short boxX;
    /**
     * Message box buttons: bit 1 confirm, bit 2 cancel, bit 4 close, each with a hint label from
     * texts[5]; a value of exactly 8 makes handleDialog report no choice when the box closes.
     */
    private byte boxFlags;
    /**
     * Highlighted line while the box is a choice list.
     */
    byte menuSelected;
    /**
     * Box type from showMessage: 1 narrow and centred, 2 full screen, 3 wide and centred, 4 tip
     * box at the bottom, others at the bottom; types 5 and up do not scroll on select.
     */
    private byte menuType;
    /**
     * True while a message box is open; drawMenuBox draws only the background without it.
     */
    private boolean hasMenu = false;
    /**
     * Shape ids of the animation drawn beside the box, or null for none.
     */
    public short[] boxFrames = null;
    /**
     * Places the box animation at the left edge when true, otherwise at the right.
     */
    boolean leftAlign = true;
    /**
     * Result of the last closed box: 0 none, 1 confirm, 2 cancel, 4 close.
     */
    public int selectAction = 0;
    /**
     * Set by showPrompt to the box's own lines, which then become a selectable list.
     */
    private String[] choiceLines = null;
    /**
     * When false, the loop neither repaints nor sleeps between frames.
     */
    public static boolean useFrameDelay = true;
    /**
     * Help text from texts[3], wrapped for the scrolling help screen.
     */
    public String[] helpLines;
    /**
     * Hides the image-loading progress bar while set.
     */
    boolean inTransition = false;
    /**
     * Options row with focus: 0 sound, 1 volume.
     */
    private int optionFocus = 0;
    private int textPadding = 20;
    /**
     * Part of UI shape 0 drawn as the left soft-key label, or -1 for none; paint sets both label
     * parts for each screen before drawBars runs.
     */
    private int leftKeyPart = 5;
    private int rightKeyPart = 6;
    /**
     * Bit n set hides the menu entry with id n in parseMenuLines.
     */
    public static int langMask;
    /**
     * Single music player; stopMusic closes and clears it, so every track start builds a new one.
     */
    private static Player midiPlayer;
    /**
     * Music volume step from 0 to 5; applyVolume maps steps 1 to 5 to levels 20 to 100, and step 0
     * stops playback.
     */
    private static int volumeLevel = 3;
    private static boolean musicOn = false;
    /**
     * Track number played in game as /<musicIndex>.mid; entering the main menu sets it to 3.
     */
    public static byte musicIndex = 0;
    /**
     * Guards keyState between the event thread, which calls handleKey, and the loop thread, which
     * calls pollKeys.
     */
    private Object keyLock;
    // 按键状态位: 1 按下, 2 松开, 4 已处理
    private byte[] keyState;
    /**
     * Copy of keyState taken by pollKeys at the start of each frame; isKeyDown and isKeyHeld read
     * it.
     */
    private byte[] keyStatePrev;

    /**
     * Loads every table from the packed resources in the order the streams store them, then starts
     * the loop thread. Any exception skips the rest, including the thread start, but full-screen
     * mode is still set.
     */
    public GameCanvas() {
        try {
            keyState = new byte[21];
            keyStatePrev = new byte[21];
            keyLock = new Object();
            InputStream resourceAsStream = getClass().getResourceAsStream(spritePath);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // The top byte is the number of count arrays and bit 23 says whether a screen-size
            // section ends the stream; for example 0x06800000 means six arrays and that section.
            int header = stream.readInt();
            boolean hasExtra = ((header >> 23) & 1) != 0;
            resourceCounts = new int[header >> 24][];
            for (int i = 0; i < resourceCounts.length; i++) {
                resourceCounts[i] = (int[]) readArray(stream, 0, 1);
            }
            // One image slot and one reference count per entry of resourceCounts[3], one list per
            // UI set in resourceCounts[4].
            images = new Image[resourceCounts[3].length];
            imageRefCounts = new byte[images.length];
            spriteLists = new Vector[resourceCounts[4].length];
            for (int i = 0; i < spriteLists.length; i++) {
                spriteLists[i] = new Vector();
            }
            for (int i = 0; i < imageRefCounts.length; i++) {
                imageRefCounts[i] = 0;
            }
            // A string is read here and dropped.
            stream.readUTF();

            /**
             * 读取文字
             */
            texts = (String[]) readArray(stream, 0, 0);
            // loadCharTable rewrites entries 0 to 4 of texts, so it has to run after texts is
            // read.
            loadCharTable();
            textIndexes = (int[]) readArray(stream, 0, 1);
            statCounts = (int[]) readArray(stream, 0, 1);

            // A short array is read here and dropped.
            readArray(stream, 0, 2);
            // The stored short is the frame count and each frame takes two ints, so the array is
            // read with an explicit length and no prefix.
            frameData = new int[stream.readShort() << 1];
            frameData = (int[]) readArray(stream, frameData.length, 1);

            // One length-prefixed int array per shape follows the shape count.
            short shapeCount = stream.readShort();
            shapeTable = new int[shapeCount][];
            for (int i = 0; i < shapeCount; i++) {
                shapeTable[i] = (int[]) readArray(stream, 0, 1);
            }

            // The count is stored as a byte and read as unsigned, so a stored -56 means 200
            // animations.
            int animCount = stream.readByte();
            if (animCount < 0) {
                animCount += 256;
            }
            animTimes = new int[animCount];
            followerSprites = new short[animCount][][];
            for (int i = 0; i < animCount; i++) {
                animTimes[i] = stream.readInt();
                short frameCount = stream.readByte();
                if (frameCount < 0) {
                    frameCount += 256;
                }
                followerSprites[i] = new short[frameCount][];
                for (int j = 0; j < frameCount; j++) {
                    followerSprites[i][j] = (short[]) readArray(stream, 0, 2);
                }
            }

            // The optional section replaces the default screen size; run and paint later overwrite
            // both with the real canvas size.
            if (hasExtra) {
                stream.readByte();
                screenWidth = stream.readShort();
                screenHeight = stream.readShort();
                byte remainder = stream.readByte();
                if (remainder > 0) {
                    readArray(stream, remainder << 1, 3);
                }
            }
            stream.close();
            loadLanguage();

            // Each data set row adds two vector elements after the two header elements, hence
            // (size - 2) / 2 rows.
            loadDataSet(2, itemTable);
            int count = (itemTable.size() - 2) / 2;
            for (int i = 0; i < count; i++) {
                // The first item whose type (field 1) is 9, a coin, becomes coinItemBase. If none
                // matches, coinItemBase stays 0.
                if (readField(itemTable, i, 1, 0, null, false) == 9) {
                    coinItemBase = i;
                    break;
                }
            }
            loadDataSet(3, dataTable);
            // Data sets 9 to 12 go into dataVecs[0] to dataVecs[3].
            for (int i = 0; i < dataVecs.length; i++) {
                dataVecs[i] = new Vector();
                loadDataSet(i + 9, dataVecs[i]);
            }
            // Set 6 holds the shops' item lists; set 12 (dataVecs[3]) the main task texts.
            loadDataSet(6, shopTexts);
            mainTaskTexts = dataVecs[3];
            loadDataSet(1, itemDataVec);
            loadDataSet(5, effectDataVec);

            /**
             * 加载颜色数据
             */
            loadDataSet(7, colorVec);
            // Colours are stored as hex strings. For example, "ff0000" parses to 16711680. This
            // table replaces the built-in colors, and its indexes are what the '$' colour
            // codes in drawMarkupText address.
            int colorCount = (colorVec.size() - 2) / 2;
            colors = new int[colorCount];
            String[] temp = new String[]{""};
            for (int i = 0; i < colorCount; i++) {
                readField(colorVec, i, 0, 0, temp, false);
                colors[i] = Integer.parseInt(temp[0], 16);
            }
            // The colour strings are dropped once parsed; colorVec is not used again.
            colorVec.removeAllElements();
            colorVec = null;

            // UI set 11 only supplies part image indexes for typeIds; its images are counted with
            // mask 1, never loaded, and clearVector lowers the counts again. typeIds must exist
            // before any pass with bit 2, which reads typeIds[6][0].
            loadResource(11, idVec, false);
            int typeCount = frameCount(idVec);
            typeIds = new int[typeCount][];
            for (int i = 0; i < typeCount; i++) {
                typeIds[i] = new int[getSlotCount(idVec, i)];
                for (int j = 0; j < typeIds[i].length; j++) {
                    typeIds[i][j] = getSlotType(idVec, i, j);
                }
            }
            clearVector(idVec);

            Vector skillVec = new Vector();
            loadDataSet(8, skillVec);
            // Each row's first text column is a '^'-separated list; for example "3^7^12" becomes
            // {3, 7, 12}.
            int itemCount = (skillVec.size() - 2) / 2;
            itemIds = new int[itemCount][];
            temp[0] = "";
            for (int i = 0; i < itemCount; i++) {
                readField(skillVec, i, 0, 0, temp, false);
                temp = splitString(temp[0], '^');
                itemIds[i] = new int[temp.length];
                for (int j = 0; j < temp.length; j++) {
                    itemIds[i][j] = Integer.parseInt(temp[j]);
                }
            }
            skillVec.removeAllElements();
            // The loop thread starts only after every table is read, since run and handleInput
            // read texts, typeIds and resourceCounts.
            new Thread(this).start();
        } catch (Exception e) {
        }
        setFullScreenMode(true);
    }

    /**
     * read language data
     * 语言
     */
    private void loadLanguage() {
        // Reads /ZH.SMS.lng, where every value is a UTF string with '\r' turned into '\n' and
        // numbers are parsed from those strings. A short, a byte, a short and an int are skipped
        // first.
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/ZH.SMS.lng");
            DataInputStream inputReader = new DataInputStream(resourceAsStream);
            inputReader.readShort();
            inputReader.readByte();
            inputReader.readShort();
            inputReader.readInt();
            // A line count, then that many lines.
            langLines = new String[Integer.parseInt(inputReader.readUTF().replace('\r', '\n'))];
            for (int i = 0; i < langLines.length; i++) {
                langLines[i] = inputReader.readUTF().replace('\r', '\n');
            }
            langParams = new int[Integer.parseInt(inputReader.readUTF().replace('\r', '\n'))][4];
            langResolved = new String[langParams.length];
            for (int i = 0; i < langParams.length; i++) {
                for (int param = 0; param < 2; param++) {
                    langParams[i][param] = Integer.parseInt(inputReader.readUTF().replace('\r', '\n'));
                    // After both numbers of row 0 are read, the configured price mode may replace
                    // them: mode 0 gives 2 and 2, mode 1 gives 1 and 4, other modes keep the
                    // file's values.
                    if (i == 0 && param == 1) {
                        PayCanvas.getInstance();
                        switch (SmsConfig.getPriceMode()) {
                            case 0:
                                langParams[0][0] = 2;
                                langParams[0][1] = 2;
                                break;
                            case 1:
                                langParams[0][0] = 1;
                                langParams[0][1] = 4;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Slot 2 holds the product so the text can show it as $3; slot 3 stays 0.
                langParams[i][2] = langParams[i][0] * langParams[i][1];
                // Each '$' is followed by a single digit n that inserts langParams[i][n - 1]; with
                // numbers 2 and 2, "pay $3 now" becomes "pay 4 now".
                String[] pieces = splitString(inputReader.readUTF().replace('\r', '\n'), '$');
                StringBuffer buffer = new StringBuffer();
                buffer.append(pieces[0]);
                for (int part = 1; part < pieces.length; part++) {
                    int paramNo = Integer.parseInt(pieces[part].substring(0, 1));
                    pieces[part] = pieces[part].substring(1);
                    buffer.append(langParams[i][paramNo - 1]);
                    buffer.append(pieces[part]);
                }
                langResolved[i] = buffer.toString();
            }
            // Selector, entry count, version string and a final number that is parsed and dropped.
            langFlag = (langSelect = Integer.parseInt(inputReader.readUTF().replace('\r', '\n'))) != 0;
            langCount = Integer.parseInt(inputReader.readUTF().replace('\r', '\n'));
            langVersion = inputReader.readUTF().replace('\r', '\n');
            Integer.parseInt(inputReader.readUTF().replace('\r', '\n'));
            inputReader.close();
            resourceAsStream.close();
        } catch (IOException e) {
            // Only IOException is caught here; a bad number throws NumberFormatException, which
            // reaches the constructor's catch and ends loading there.
            e.printStackTrace();
        }
    }

    private void loadCharTable() {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/CH.txt");
            InputStreamReader inputReader = new InputStreamReader(resourceAsStream, "UTF-8");
            int[] textOrder = new int[]{0, 1, 2, 4, 3};
            for (int i = 0; i < textOrder.length; i++) {
                String line = "";
                char ch = ' ';
                while (ch != '\n') {
                    // The end of the stream (-1) ends the line, so a file missing a final newline
                    // or lines still loads.
                    int read = inputReader.read();
                    ch = read == -1 ? '\n' : (char) read;
                    // Carriage returns are dropped; a newline ends the loop without being kept.
                    if (ch == '\r' || ch == '\n') {
                        continue;
                    }
                    if (ch == '|') {
                        line = new StringBuffer().append(line).append('\n').toString();
                        ch = '|';
                    } else {
                        line = new StringBuffer().append(line).append(ch).toString();
                    }
                }
                switch (i) {
                    case 0:
                    case 1:
                    case 2:
                        texts[textOrder[i]] = parseLangSection(line, navTable, i);
                        break;
                    case 3:
                    case 4:
                        StringBuffer buffer = new StringBuffer();
                        texts[textOrder[i]] = buffer.append(texts[textOrder[i]]).append(line).toString();
                        break;
                    default:
                        break;
                }
            }
            resourceAsStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits text into lines, stores each line's leading "id:" number in targetArray[index] and
     * returns the lines without ids joined by '\n'. For example "3:New\n0:Load" gives ids {3, 0}
     * and "New\nLoad". Lines without an id get their position as id, and trim removes the last
     * newline along with any outer spaces.
     */
    private String parseLangSection(String text, int[][] targetArray, int index) {
        String lines[] = splitString(text, '\n');
        targetArray[index] = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(":");
            // colon > 0 requires at least one character before ':'. A line that starts with ':'
            // keeps the colon and uses its position as id.
            if (colon > 0) {
                targetArray[index][i] = Integer.parseInt(lines[i].substring(0, colon));
                lines[i] = lines[i].substring(colon + 1);
            } else {
                targetArray[index][i] = i;
            }
        }
        String result = "";
        for (int i = 0; i < lines.length; i++) {
            result = new StringBuffer().append(result).append(lines[i]).toString();
            result = new StringBuffer().append(result).append('\n').toString();
        }
        return result.trim();
    }

    /**
     * 解析字符 数据编号 + 数据
     */
    public final void parseMenuLines(String text) {
        // Fills menuIds and menuTexts, in order, from '|'-separated "id:text" entries. An entry
        // with nothing before its ':' or with no ':' is dropped, and so is one whose id bit is set
        // in langMask; langMask 4 drops id 2.
        String menuLines[] = splitString(text, '|');
        Vector tempTexts = new Vector();
        Vector tempIds = new Vector();
        for (int i = 0; i < menuLines.length; i++) {
            int index = menuLines[i].indexOf(":");
            if (index > 0) {
                int id = Integer.parseInt(menuLines[i].substring(0, index));
                if (((langMask >> id) & 1) == 0) {
                    tempIds.addElement(new Integer(id));
                    tempTexts.addElement(menuLines[i].substring(index + 1));
                }
            }
        }
        menuIds = new int[tempTexts.size()];
        menuTexts = new String[tempIds.size()];
        for (int i = 0; i < menuTexts.length; i++) {
            menuIds[i] = ((Integer) tempIds.elementAt(i)).intValue();
            menuTexts[i] = (String) tempTexts.elementAt(i);
        }
    }

    /**
     * 重置核心数据
     */
    public final void resetCore(GameCore gameCore) {
        // Empties gameCore's map state before another map loads and resets the turn and redraw
        // flags on core. Map images lose one reference each with mask 0, so nothing is freed
        // before the next pass with bit 2; this has to happen while mapImageIds is still set,
        // before it is nulled below.
        gameCore.units.removeAllElements();
        gameCore.effects.removeAllElements();
        gameCore.items.removeAllElements();
        gameCore.mapEvents.removeAllElements();
        gameCore.mapMarks.removeAllElements();
        updateImageRefs(gameCore.mapImageIds, 0, null, false);
        core.hero.battleCounter = 0;
        core.lastTarget = 999;
        core.rowIndex = 0;
        GameCore.turnPhase = 0;
        core.busy = false;
        GameCore.locked = false;
        core.selectedUnit = -1;
        core.redrawMap = true;
        core.redrawUnits = true;
        core.redrawUi = true;
        core.redrawMap = true;
        gameCore.mapImageIds = null;
        gameCore.mapName = null;
        gameCore.mapHeader = null;
        gameCore.mapInfo = null;
        GameCore.terrain = null;
        gameCore.scriptTexts = null;
        gameCore.scripts = null;
        gameCore.tiles = null;
    }

    /**
     * Returns the number of script slots map mapIndex has, the count loadMap builds, by reading
     * the map file up to its script count and adding 1. It returns -1 for an index outside
     * resourceCounts[5] and 0 when reading throws, and it replaces gameCore.mapHeader with the
     * file's header bytes.
     */
    public final int readMapCount(int mapIndex, GameCore gameCore) {
        if (resourceCounts[5] == null || mapIndex < 0 || mapIndex >= resourceCounts[5].length) {
            return -1;
        }
        int len = 0;
        String fileName = new StringBuffer().append("/resmap").append(mapIndex).append(".bin").toString();
        InputStream resource = getClass().getResourceAsStream(fileName);
        DataInputStream stream = new DataInputStream(resource);
        try {
            stream.readUTF();
            // These reads follow loadMap's layout and only skip data.
            readArray(stream, 0, 2);
            readArray(stream, 0, 0);
            readArray(stream, 0, 1);
            gameCore.mapHeader = new byte[12];
            stream.read(gameCore.mapHeader);
            readArray(stream, 5, 1);
            short arraySize = stream.readShort();
            if (arraySize > 0) {
                readArray(stream, arraySize << 1, 2);
            }
            for (int i = 0; i < 2; i++) {
                // Each layer is a short length followed by that many bytes.
                stream.read(new byte[stream.readShort()]);
            }
            len = stream.readShort() + 1;
            stream.close();
        } catch (Exception e) {
        }
        return len;
    }

    /**
     * 读取地图文件
     */
    public final boolean loadMap(int mapIndex, GameCore gameCore) {
        // Reads /resmap<n>.bin after resetting gameCore: name and options, image ids, base script,
        // header, info, terrain, two layers, scripts and tile rows. It returns false only for an
        // index outside resourceCounts[5]; a read error keeps what was loaded and still returns
        // true. It ends by loading the map's images with the progress bar.
        resetCore(gameCore);
        if (resourceCounts[5] == null || mapIndex < 0 || mapIndex >= resourceCounts[5].length) {
            return false;
        }
        String fileName = new StringBuffer().append("/resmap").append(mapIndex).append(".bin").toString();
        InputStream resource = getClass().getResourceAsStream(fileName);
        DataInputStream in = new DataInputStream(resource);
        try {
            try {
                gameCore.mapName = in.readUTF();
                // 名称首位数字: 地图附加图片组
                try {
                    if (gameCore.mapName != null) {
                        // For example, the name "3Castle" selects set 3, which loads UI set 15
                        // below, and becomes "Castle".
                        char c = gameCore.mapName.charAt(0);
                        if (c >= '0' && c <= '9') {
                            mapSpriteSet = c - '0';
                            gameCore.mapName = gameCore.mapName.substring(1);
                        } else {
                            mapSpriteSet = -1;
                        }
                    } else {
                        mapSpriteSet = -1;
                    }
                } catch (Exception e) {
                    mapSpriteSet = -1;
                }
                // 名称末位数字: '0' 关闭选项
                try {
                    if (gameCore.mapName != null) {
                        String copy = new String(gameCore.mapName);
                        // A trailing digit is removed from the name. '0' turns autoMode off and
                        // any other digit turns it on, so "Forest0" becomes "Forest" with the
                        // option off. With no digit the option stays on.
                        char c = copy.substring(copy.length() - 1).charAt(0);
                        if (c >= '0' && c <= '9') {
                            if (c == '0') {
                                gameCore.hero.autoMode = false;
                            } else {
                                gameCore.hero.autoMode = true;
                            }
                            gameCore.mapName = gameCore.mapName.substring(0, gameCore.mapName.length() - 1);
                        } else {
                            gameCore.hero.autoMode = true;
                        }
                    } else {
                        gameCore.hero.autoMode = true;
                    }
                } catch (Exception e) {
                    gameCore.hero.autoMode = true;
                }

                gameCore.mapImageIds = (short[]) readArray(in, 0, 2);
                String[] baseTexts = (String[]) readArray(in, 0, 0);
                int[] baseData = (int[]) readArray(in, 0, 1);
                gameCore.mapHeader = new byte[12];
                in.read(gameCore.mapHeader);
                // Five ints, read without a length prefix.
                gameCore.mapInfo = (int[]) readArray(in, 5, 1);
                short terrainCount = in.readShort();
                if (terrainCount > 0) {
                    // Terrain holds terrainCount pairs of shorts; only the second short of each
                    // pair is re-encoded.
                    GameCore.terrain = (short[]) readArray(in, terrainCount << 1, 2);
                    // 重新编码地形偏移: 低4位类型, 4-7位 x 偏移, 8-11位 y 偏移, 12/13/14位标志
                    for (int i = 1; i < GameCore.terrain.length; i += 2) {
                        short v = (short) (GameCore.terrain[i] & 0xf);
                        // Source bits are type 0 to 3, x + 31 in 4 to 9 and y + 31 in 10 to 15.
                        // Type 5 with x field 33 and y field 28 gives dx 2 and dy -3, so 5 | 2 <<
                        // 4 | 3 << 8 | 0x1000 | 0x2000 = 13093. A dy of 0 keeps only the type, a y
                        // field of 0 (dy -31) adds 0x4000 to it, and a positive dy sets 0x2000
                        // without 0x1000.
                        int dy = (GameCore.terrain[i] >> 10 & 0x3f) - 31;
                        if (dy != 0) {
                            if (dy == -31) {
                                v |= dy + 32 << 14;
                            } else if (dy < 0) {
                                v = (short) (v | (GameCore.terrain[i] >> 4 & 0x3f) - 31 << 4 | Math.abs(dy) << 8 | 0x1000
                                        | 0x2000);
                            } else {
                                v = (short) (v | (GameCore.terrain[i] >> 4 & 0x3f) - 31 << 4 | Math.abs(dy) << 8 | 0x2000);
                            }
                        }
                        GameCore.terrain[i] = v;
                    }
                }
                for (int i = 0; i < 2; i++) {
                    short layerLength = in.readShort();
                    gameCore.layers[i] = new short[layerLength];
                    for (int j = 0; j < layerLength; j++) {
                        // Layer cells are unsigned bytes, from 0 to 255.
                        short value = in.readByte();
                        if (value < 0) {
                            value += 256;
                        }
                        gameCore.layers[i][j] = value;
                    }
                }
                gameCore.initMap();
                // Each Hero.spriteIndex slot i takes the first layer-1 value whose animation has i
                // + 1 in bits 4 to 9 of animTimes; slots with no match keep their old value.
                for (int i = 0; i < Hero.spriteIndex.length; i++) {
                    for (int j = 0; j < gameCore.layers[1].length; j++) {
                        if (((gameCore.canvas.animTimes[gameCore.layers[1][j]] >> 4) & 0x3f) == i + 1) {
                            Hero.spriteIndex[i] = gameCore.layers[1][j];
                            break;
                        }
                    }
                }
                gameCore.hero.attrs[Unit.rageSlot] = 0;
                short scriptCount = in.readShort();
                // Slot 0 holds the base texts and data read before the header; the file's scripts
                // follow from slot 1.
                gameCore.scriptTexts = new String[scriptCount + 1][];
                gameCore.scripts = new int[scriptCount + 1][];
                gameCore.scriptTexts[0] = baseTexts;
                gameCore.scripts[0] = baseData;
                for (int i = 0; i < scriptCount; i++) {
                    gameCore.scriptTexts[i + 1] = (String[]) readArray(in, 0, 0);
                    gameCore.scripts[i + 1] = (int[]) readArray(in, 0, 1);
                }
                byte columns = in.readByte();
                byte rows = in.readByte();
                gameCore.tiles = new int[rows][];
                for (int i = 0; i < rows; i++) {
                    gameCore.tiles[i] = (int[]) readArray(in, columns, 1);
                }
                // Pixel size of the tile grid: width columns * header[6] + rows * header[9],
                // height rows * header[8] + columns * header[7]. With 10 columns, 8 rows and
                // header bytes 16, 8, 8 and 0 for [6] to [9], that is 160 by 144.
                gameCore.mapSize[8] = (short) (columns * gameCore.mapHeader[6] + rows * gameCore.mapHeader[9]);
                gameCore.mapSize[9] = (short) (rows * gameCore.mapHeader[8] + columns * gameCore.mapHeader[7]);
                gameCore.mapSize[10] = (short) columns;
                gameCore.mapSize[11] = (short) rows;
                // A map narrower than the screen is centred: screen width 240 and map width 160
                // give a viewport from x 40, 160 wide; a wider map uses the full width from 0.
                if (gameCore.mapSize[8] < screenWidth) {
                    gameCore.viewport[0] = (short) (screenWidth - gameCore.mapSize[8] >> 1);
                    gameCore.viewport[2] = gameCore.mapSize[8];
                } else {
                    gameCore.viewport[0] = 0;
                    gameCore.viewport[2] = screenWidth;
                }
                if (gameCore.mapSize[9] < screenHeight) {
                    gameCore.viewport[1] = (short) (screenHeight - gameCore.mapSize[9] >> 1);
                    gameCore.viewport[3] = gameCore.mapSize[9];
                } else {
                    gameCore.viewport[1] = 0;
                    gameCore.viewport[3] = screenHeight;
                }
                // mapSize[12] and mapSize[13] are half the viewport size.
                gameCore.mapSize[12] = (short) (gameCore.viewport[2] >> 1);
                gameCore.mapSize[13] = (short) (gameCore.viewport[3] >> 1);
            } catch (Exception e) {
            }
            in.close();
            // The extra sprite set is replaced; a name without a leading digit leaves it empty.
            clearVector(mapSpriteVec);
            if (mapSpriteSet >= 0) {
                loadResource(12 + mapSpriteSet, mapSpriteVec, false);
            }
            // Mask 3 adds one reference per map image and loads those not yet loaded, showing the
            // progress bar.
            updateImageRefs(gameCore.mapImageIds, 3, null, true);
        } catch (Exception exception) {
        }
        return true;
    }

    /**
     * 读取数据
     */
    public static Object readArray(DataInputStream stream, int count, int type) {
        // Reads an array of type 0 String, 1 int, 2 short, 3 byte or 4 boolean; other types return
        // null. A count of 0 or less means a short count prefix is read first, and if that count
        // is 0 or less null is returned, so empty arrays come back as null. Any exception, such as
        // end of stream, is rethrown unchecked through sneakyThrow.
        try {
            if (count <= 0) {
                count = stream.readShort();
            }
            if (count <= 0) {
                return null;
            }
            switch (type) {
                case 0: {
                    String[] array = new String[count];
                    for (int i = 0; i < count; i++) {
                        array[i] = stream.readUTF();
                    }
                    return array;
                }
                case 1: {
                    int[] array = new int[count];
                    for (int i = 0; i < count; i++) {
                        array[i] = stream.readInt();
                    }
                    return array;
                }
                case 2: {
                    short[] array = new short[count];
                    for (int i = 0; i < count; i++) {
                        array[i] = stream.readShort();
                    }
                    return array;
                }
                case 3: {
                    byte[] array = new byte[count];
                    stream.read(array);
                    return array;
                }
                case 4: {
                    boolean[] array = new boolean[count];
                    for (int i = 0; i < count; i++) {
                        array[i] = stream.readBoolean();
                    }
                    return array;
                }
                default:
                    return null;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 写数据
     */
    public static void writeArray(DataOutputStream stream, Object array, int type) {
        // Writes the layout readArray reads with count 0: a short length, then the elements, or
        // length 0 for null, which reads back as null. writeShort keeps the low 16 bits, so a
        // length above 32767 reads back as a negative count and readArray returns null. Errors are
        // rethrown unchecked.
        try {
            if (array == null) {
                stream.writeShort(0);
                return;
            }
            switch (type) {
                case 0: {
                    String[] stringArray = (String[]) array;
                    stream.writeShort(stringArray.length);
                    for (int i = 0; i < stringArray.length; i++) {
                        stream.writeUTF(stringArray[i]);
                    }
                    return;
                }
                case 1: {
                    int intArray[] = (int[]) array;
                    stream.writeShort(intArray.length);
                    for (int i = 0; i < intArray.length; i++) {
                        stream.writeInt(intArray[i]);
                    }
                    return;
                }
                case 2: {
                    short[] shortArray = (short[]) array;
                    stream.writeShort(shortArray.length);
                    for (int i = 0; i < shortArray.length; i++) {
                        stream.writeShort(shortArray[i]);
                    }
                    return;
                }
                case 3: {
                    byte[] byteArray = (byte[]) array;
                    stream.writeShort(byteArray.length);
                    stream.write(byteArray);
                    return;
                }
                case 4: {
                    boolean boolArray[] = (boolean[]) array;
                    stream.writeShort(boolArray.length);
                    for (int i = 0; i < boolArray.length; i++) {
                        stream.writeBoolean(boolArray[i]);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns true when column slotIndex of a data set is a text column, which readField reads
     * from the row's String array; an index past the column table returns false.
     */
    public static boolean isColumnSkipped(Vector vector, int slotIndex) {
        int[] array = (int[]) vector.elementAt(1);
        if (slotIndex >= array.length) {
            return false;
        }
        if ((array[slotIndex] & 0xFF) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 读取数组 矢量 下标 编号
     */
    public static int readField(Vector vec, int record, int entryIndex, int bitOffset, String[] valueOut, boolean mask) {
        // Reads column entryIndex of row record from a loadDataSet vector. Element 1 packs each
        // column as bits 0 to 7 (0 for text), 8 to 15 its index in the row array, 16 to 23 a right
        // shift and 24 to 31 a width. A row sits at 2 * record + 2 for texts and + 3 for ints; a
        // negative record is taken as unsigned, so -1 reads row 255. Missing rows or columns
        // return 0; text columns fill valueOut[0] and return 0.
        if (record < 0) {
            record += 256;
        }
        int vecIndex = (record << 1) + 2;
        if (vecIndex + 1 >= vec.size()) {
            return 0;
        }
        int[] header = (int[]) vec.elementAt(1);
        if (entryIndex >= header.length) {
            return 0;
        }
        int entryInfo = header[entryIndex];
        int subIndex = (entryInfo >> 8) & 0xff;
        int bits = (entryInfo >> 16) & 0xff;
        int valueType = entryInfo >>> 24;
        if ((entryInfo & 0xff) == 0) {
            if (valueOut != null) {
                valueOut[0] = ((String[]) vec.elementAt(vecIndex))[subIndex];
            }
            return 0;
        }
        int value = ((int[]) vec.elementAt(vecIndex + 1))[subIndex] >> bits;
        // For widths 8 and 16 the mask casts to -1, so the result is the low byte or short,
        // sign-extended: a shifted 200 with width 8 returns -56. Any other width returns the
        // shifted int as it is.
        if (valueType == 8) {
            value = (byte) value & (byte) ((1 << valueType) - 1);
        } else if (valueType == 16) {
            value = (short) value & (short) ((1 << valueType) - 1);
        }
        return value;
    }

    /**
     * 更新图片引用计数, 位2时释放/加载图片
     */
    private void updateImageRefs(short[] imageIds, int updateMask, short[] imageParams, boolean showProgress) {
        // Bit 1 of updateMask adds one reference per id in imageIds, and without it each id loses
        // one; ids outside the image table are skipped. With bit 2, every image whose count is 0
        // or less is released and every counted image not yet loaded is created from /<index>.png,
        // except index typeIds[6][0].
        if (imageIds != null) {
            for (int i = 0; i < imageIds.length; i++) {
                short id = imageIds[i];
                if (id >= 0 && id < images.length) {
                    if ((updateMask & 1) != 0) {
                        imageRefCounts[id]++;
                    } else {
                        imageRefCounts[id]--;
                    }
                }
            }
        }
        if ((updateMask & 2) != 0) {
            int count = 0;
            for (int i = 0; i < imageRefCounts.length; i++) {
                if (imageRefCounts[i] <= 0) {
                    images[i] = null;
                } else if (images[i] == null) {
                    count++;
                }
            }
            if (count > 0) {
                // The bar runs from 5 above the current progress to 90; from hidden (-1) it starts
                // at 4.
                int start = this.progress + 5;
                // The progress bar is shown only after boot (screenState 3 or later), when the
                // caller asks for it with showProgress, and not during a menu transition.
                if (screenState >= 3 && showProgress && !inTransition) {
                    tickCounter = 0;
                    setProgress(start, true);
                }
                int loaded = 0;
                try {
                    int sinceLoad = 0;
                    for (int i = 0; i < imageRefCounts.length; i++) {
                        // sinceLoad counts indexes since the last load, so the bar moves right
                        // after each load and every 10 skipped indexes. Starting at 15 with 4
                        // images to load, the second load shows 15 + 75 * 2 / 4 = 52.
                        sinceLoad++;
                        if (i != typeIds[6][0]) {
                            if (imageRefCounts[i] > 0 && images[i] == null) {
                                try {
                                    images[i] = Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
                                } catch (Exception exception) {
                                }
                                // A failed load still counts toward the bar; the image stays null
                                // and is tried again on a later pass.
                                loaded++;
                                sinceLoad = 0;
                            }
                            if (screenState >= 3 && showProgress && sinceLoad % 10 == 0) {
                                setProgress(start + (90 - start) * loaded / count, true);
                            }
                        }
                    }
                    if (screenState >= 3 && showProgress && this.progress >= 0 && !inTransition) {
                        setProgress(90, true);
                        repaintNow();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * rgb修改颜色
     */
    public static Image recolorImage(Image image, int targetColor, int sourceColor) {
        // Returns a new image where every pixel equal to sourceColor, alpha included, becomes
        // fully transparent and every other pixel becomes targetColor, giving a one-colour
        // silhouette of the rest.
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != sourceColor) {
                pixels[i] = targetColor;
            } else {
                pixels[i] = 0;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * 清除矢量
     */
    public final void clearVector(Vector vector) {
        // Lowers the references of a loadResource vector's images and empties it. Element 0 must
        // be the short[] of image ids, so data set vectors are emptied with removeAllElements
        // instead. Images are released only on the next pass with bit 2, so reloading the same set
        // before then keeps them loaded.
        if (vector.size() > 0) {
            updateImageRefs((short[]) vector.elementAt(0), 0, null, false);
        }
        vector.removeAllElements();
    }

    /**
     * Replaces target with UI set index: element 0 its image ids, element 1 its shape ids. With
     * loadNow the images are counted and loaded at once without a bar; otherwise they are only
     * counted and wait for a later pass with bit 2. The file is reopened on each call, the result
     * is always true, and on a read error target stays empty or partial.
     */
    public final boolean loadResource(int index, Vector target, boolean loadNow) {
        clearVector(target);
        String fileName = this.uiDataPath;
        InputStream in = getClass().getResourceAsStream(fileName);
        DataInputStream inputStream = new DataInputStream(in);
        short[] imageIds = null;
        try {
            try {
                // The set's offset in resUI.bin comes from resourceCounts[4]. skipBytes goes on
                // until it is reached, where skip may stop short.
                inputStream.skipBytes(resourceCounts[4][index]);
                imageIds = (short[]) readArray(inputStream, 0, 2);
                short[] shapeIds = (short[]) readArray(inputStream, 0, 2);
                target.addElement(imageIds);
                target.addElement(shapeIds);
            } catch (Exception e) {
            }
            inputStream.close();
            updateImageRefs(imageIds, loadNow ? 3 : 1, null, false);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Replaces vector with data set index: element 0 the column labels, element 1 the packed
     * column info readField decodes, then per row a String array and an int array, so the set has
     * (size - 2) / 2 rows. The result is always true; a read error leaves what was read so far.
     */
    public final boolean loadDataSet(int index, Vector vector) {
        vector.removeAllElements();
        String path = this.dataSetsPath;
        InputStream stream = getClass().getResourceAsStream(path);
        DataInputStream dataStream = new DataInputStream(stream);
        try {
            try {
                dataStream.skipBytes(resourceCounts[1][index]);
                // count is the number of columns and rows the number of records; the label and
                // info arrays that follow have no length prefix.
                short count = dataStream.readShort();
                short rows = dataStream.readShort();
                String[] labels = (String[]) readArray(dataStream, count, 0);
                int[] values = (int[]) readArray(dataStream, count, 1);
                vector.addElement(labels);
                vector.addElement(values);
                short textCount = dataStream.readShort();
                short valueCount = dataStream.readShort();
                for (int i = 0; i < rows; i++) {
                    String[] subLabels = new String[textCount];
                    for (int j = 0; j < textCount; j++) {
                        subLabels[j] = dataStream.readUTF();
                    }
                    vector.addElement(subLabels);
                    int[] subValues = new int[valueCount];
                    for (int j = 0; j < valueCount; j++) {
                        subValues[j] = dataStream.readInt();
                    }
                    vector.addElement(subValues);
                }
            } catch (Exception e) {
            }
            dataStream.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Draws shape frame (wrapping) with only part subIndex, or all parts when it is negative,
     * without the selection shift.
     */
    public final void drawAnimation(Graphics graphics, short[] shapeIds, int x, int y, int frame, int subIndex, short[] clipRect, boolean equipShift) {
        drawSpriteFull(graphics, shapeIds, x, y, frame, subIndex, clipRect, false, false, equipShift);
    }

    /**
     * Draws the parts of shape spriteIndex % shapeIds.length around (x, y), skipping parts with
     * bit 31 set. Offset fields of 522 and 500 place a part 10 right and 12 up. With
     * offsetSelection, frame ids under 500 are drawn from the frame 2048 entries further on.
     */
    public final void drawSpriteFull(Graphics g, short[] shapeIds, int x, int y, int spriteIndex, int part, short[] clipRect, boolean offsetSelection, boolean flipX, boolean equipShift) {
        int mirror = 0;
        spriteIndex %= shapeIds.length;
        int[] group = shapeTable[shapeIds[spriteIndex]];
        for (int i = 0; i < group.length; i++) {
            if (part < 0 || i == part) {
                int spriteId = group[i] >> 20 & 0x7ff;
                int offsetX = (group[i] >> 10 & 0x3ff) - 512;
                int offsetY = (group[i] & 0x3ff) - 512;
                if (offsetSelection && spriteId < 500) {
                    spriteId += 2048;
                }
                if (mirror != 0) {
                    offsetX = -offsetX;
                }
                if (group[i] >> 20 >= 0) {
                    drawImageFrame(g, spriteId, x + offsetX, y + offsetY, clipRect, equipShift);
                }
            }
        }
    }

    /**
     * Draws shape frame (wrapping) of a loaded UI set, only part index or all parts when it is
     * negative; a set not loaded draws nothing.
     */
    public final void drawFrame(Graphics g, Vector vector, int x, int y, int frame, int index) {
        drawVectorSpriteEx(g, vector, x, y, frame, index, null);
    }

    public final void drawVectorSpriteEx(Graphics g, Vector vector, int x, int y, int frame, int index, short[] clipRect) {
        if (vector.size() < 2) {
            return;
        }
        drawAnimation(g, (short[]) vector.elementAt(1), x, y, frame, index, clipRect, false);
    }

    /**
     * positions[0] is filled with the screen-centred top-left x and y of every part of shape
     * index whose frame type is the hidden type typeIds[6][0]. For example, two such parts give
     * four shorts.
     */
    public final void readLayout(Vector vector, int index, short[][] positions) {
        short[] bounds = new short[]{0, 0, 0, 0};
        short[] shapeIds = (short[]) vector.elementAt(1);
        int length = shapeTable[shapeIds[index] & Integer.MAX_VALUE].length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (getSlotType(vector, index, i) == typeIds[6][0]) {
                count++;
            }
        }
        // The first pass counts matching parts so the array holds exactly two shorts per part.
        positions[0] = new short[count << 1];
        int n = 0;
        for (int i = 0; i < length; i++) {
            if (getSlotType(vector, index, i) == typeIds[6][0]) {
                getSlotBounds(screenWidth >> 1, screenHeight >> 1, vector, index, bounds, i);
                positions[0][n << 1] = bounds[0];
                positions[0][(n << 1) + 1] = bounds[1];
                n++;
            }
        }
    }

    /**
     * Number of parts in shape idx of a UI set, or -1 when the set is not loaded.
     */
    private int getSlotCount(Vector vector, int idx) {
        if (vector.size() < 2) {
            return -1;
        }
        return getFrameCount((short[]) vector.elementAt(1), idx);
    }

    public final int getFrameCount(short[] shapeIds, int shape) {
        return shapeTable[shapeIds[shape]].length;
    }

    /**
     * Number of shapes in a UI set, or 0 when it is not loaded.
     */
    public static int frameCount(Vector vector) {
        if (vector.size() < 2) {
            return 0;
        }
        return ((short[]) vector.elementAt(1)).length;
    }

    /**
     * Image index of the given part of the given shape, or -1 when the set is not loaded or part
     * is -1.
     */
    private int getSlotType(Vector vec, int shape, int part) {
        if (vec.size() >= 2 && part != -1) {
            return getSlotFlag((short[]) vec.elementAt(1), shape, part);
        }
        return -1;
    }

    /**
     * Unpacks the part's frame id and returns the image index from the top byte of that frame's
     * first int.
     */
    public final int getSlotFlag(short[] shapeIds, int shape, int part) {
        return frameData[(shapeTable[shapeIds[shape]][part] >> 20 & 0x7ff) << 1] >>> 24;
    }

    /**
     * 提取帧信息并绘制
     */
    public final void drawImageFrame(Graphics g, int index, int x, int y, short[] clipRect, boolean equipShift) {
        // A frame is two ints: the first holds the image index in bits 24 to 31 and source x and y
        // plus 2048 in bits 12 to 23 and 0 to 11; the second holds the transform in bits 24 to 31
        // and width and height in bits 12 to 23 and 0 to 11.
        index <<= 1;
        int frameId = frameData[index] >>> 24;
        if (frameId < 0) {
            return;
        }
        // Frames on image typeIds[6][0] are layout markers and are never drawn.
        if (frameId == typeIds[6][0]) {
            return;
        }
        // When equipShift is set, the image index shifts by equipment. The first equipped item's
        // level above 1 adds to frames of type typeIds[0][0]. For items 1 to 3, (attribute - 5) / 3
        // adds to their matching types, so attribute 11 adds 2.
        if (equipShift) {
            if (core != null && core.hero != null && Hero.equipped != null && Hero.equipped[0][0] > 1 && frameData[index] >>> 24 == typeIds[0][0]) {
                frameId += Hero.equipped[0][0] - 1;
            }
            if (core != null && core.hero != null && Hero.equipped != null) {
                for (int i = 1; i <= 3; i++) {
                    int bonus = (core.hero.itemInfo(Hero.equipped[i][0], 2, null) - 5) / 3;
                    if (bonus > 0) {
                        for (int j = 0; j < typeIds[i].length; j++) {
                            if (frameData[index] >>> 24 == typeIds[i][j]) {
                                frameId += bonus;
                            }
                        }
                    }
                }
            }
        }
        // Frames of image type typeIds[7][0] move forward by Unit.sharedCounter images.
        if (Unit.sharedCounter > 0 && frameData[index] >>> 24 == typeIds[7][0]) {
            frameId += Unit.sharedCounter;
        }
        Image img = images[frameId];
        int srcX = (frameData[index] >> 12 & 0xfff) - 2048;
        int srcY = (frameData[index] & 0xfff) - 2048;
        int transform = frameData[index + 1] >>> 24;
        int w = frameData[index + 1] >> 12 & 0xfff;
        int h = frameData[index + 1] & 0xfff;
        if (img == null) {
            return;
        }
        // Frames are drawn centred on (x, y).
        int drawX = x - (w >> 1);
        int drawY = y - (h >> 1);
        int logicX = drawX;
        int logicY = drawY;
        int logicRight = w + logicX;
        int logicBottom = h + logicY;
        // A negative source origin trims the region and moves the draw point by the same amount:
        // srcX -3 with width 20 draws 17 pixels starting 3 further right.
        if (srcX < 0) {
            w += srcX;
            drawX -= srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            h += srcY;
            drawY -= srcY;
            srcY = 0;
        }
        // A region past the image edge is cut to fit; nothing is drawn when it starts outside the
        // image.
        if (srcX + w > img.getWidth()) {
            w = img.getWidth() - srcX;
            if (w < 0) {
                return;
            }
        }
        if (srcY + h > img.getHeight()) {
            h = img.getHeight() - srcY;
            if (h < 0) {
                return;
            }
        }
        // clipRect is left, top, right, bottom, and it applies only when the frame is not turned
        // by 90 or 270 degrees or is square, since a turned frame's box swaps width and height.
        if ((transform != 3 && transform != 1 || w == h) && clipRect != null) {
            if (logicX < clipRect[0]) {
                logicX = clipRect[0];
            }
            if (logicY < clipRect[1]) {
                logicY = clipRect[1];
            }
            if (logicRight > clipRect[2]) {
                logicRight = clipRect[2];
            }
            if (logicBottom > clipRect[3]) {
                logicBottom = clipRect[3];
            }
        }
        if (logicRight <= logicX || logicBottom <= logicY) {
            return;
        }
        if (logicRight <= 0 || logicBottom <= 0) {
            return;
        }
        // A turned, non-square frame is clipped to the swapped box around the same centre: w 20
        // and h 10 give a clip 10 wide and 20 tall, moved 5 right and 5 up.
        if (transform == 3 && w != h) {
            g.setClip(logicX + (w - h) / 2, logicY + (h - w) / 2, h, w);
        } else if (transform == 1 && w != h) {
            g.setClip(logicX + (w - h) / 2, logicY + (h - w) / 2, h, w);
        } else {
            g.setClip(logicX, logicY, logicRight - logicX, logicBottom - logicY);
        }
        // Transform 0 draws the whole image shifted so the region lands at the draw point and lets
        // the clip cut the rest; 1 and 3 rotate by 270 and 90 degrees, 2 by 180, 4 mirrors and 5
        // mirrors and rotates by 180. Other values draw nothing.
        switch (transform) {
            case 0:
                g.drawImage(img, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_ROT270, drawX + (w - h) / 2, drawY + (h - w) / 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_ROT180, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_ROT90, drawX + (w - h) / 2, drawY + (h - w) / 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_MIRROR_ROT180, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        // The clip goes back to the full screen, which later drawing relies on.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Writes the screen box, as left, top, right, bottom, of one part or of all parts when part is
     * negative, for shape spriteIndex (wrapping) placed at (cellX, cellY).
     */
    public final void getSlotBounds(int cellX, int cellY, Vector vec, int spriteIndex, short[] outBounds, int part) {
        if (vec.size() < 2) {
            return;
        }
        short[] shapeIds = (short[]) vec.elementAt(1);
        computeUnionBounds(cellX, cellY, shapeIds[spriteIndex % shapeIds.length], outBounds, part);
    }

    /**
     * Box of a frame centred at (baseX, baseY); transforms 1 and 3 swap width and height, so a 20
     * by 10 frame with transform 1 at (50, 50) gives 45, 40, 55, 60.
     */
    private void computeBounds(int baseX, int baseY, int frameId, short[] outBounds) {
        frameId <<= 1;
        int w = frameData[frameId + 1] >> 12 & 4095;
        int h = frameData[frameId + 1] & 4095;
        int flip = frameData[frameId + 1] >>> 24;
        if (flip == 1 || flip == 3) {
            int temp = w;
            w = h;
            h = temp;
        }
        outBounds[0] = (short) (baseX - (w >> 1));
        outBounds[1] = (short) (baseY - (h >> 1));
        outBounds[2] = (short) (outBounds[0] + w);
        outBounds[3] = (short) (outBounds[1] + h);
    }

    /**
     * 计算边界
     */
    public final void computeUnionBounds(int baseX, int baseY, int shapeId, short[] outBounds, int part) {
        // Unions the boxes of the chosen parts: the first part sets outBounds and later ones widen
        // it. Parts with bit 31 set are skipped, bit 31 of shapeId is masked off, and when no part
        // qualifies outBounds is left unchanged.
        short[] partBounds = new short[]{0, 0, 0, 0};
        int state = 0;
        int[] parts = shapeTable[shapeId & Integer.MAX_VALUE];
        if (parts.length <= 0) {
            return;
        }
        for (int i = 0; i < parts.length; i++) {
            if ((part < 0 || i == part) && parts[i] >= 0) {
                int frameId = (parts[i] >> 20) & 0x7ff;
                int offX = ((parts[i] >> 10) & 0x3ff) - 512;
                int offY = (parts[i] & 0x3ff) - 512;
                if (state == 0) {
                    computeBounds(baseX + offX, baseY + offY, frameId, outBounds);
                    state = 1;
                } else {
                    computeBounds(baseX + offX, baseY + offY, frameId, partBounds);
                    if (outBounds[0] > partBounds[0]) {
                        outBounds[0] = partBounds[0];
                    }
                    if (outBounds[1] > partBounds[1]) {
                        outBounds[1] = partBounds[1];
                    }
                    if (outBounds[2] < partBounds[2]) {
                        outBounds[2] = partBounds[2];
                    }
                    if (outBounds[3] < partBounds[3]) {
                        outBounds[3] = partBounds[3];
                    }
                }
            }
        }
    }

    /**
     * 边界
     */
    public static boolean intersects(short[] first, short[] second) {
        // Strict overlap of two left, top, right, bottom boxes; boxes that only touch, such as
        // right 10 against left 10, do not intersect.
        return first[2] > second[0] && first[0] < second[2] && first[3] > second[1] && first[1] < second[3];
    }

    /**
     * 格式化输入
     */
    public static String formatPercent(String str, String[] args) {
        // Replaces "%n" for one digit n with args[n] and drops it when n is out of range or
        // args[n] is null; '%' before any other character keeps that character, so "%%" gives "%".
        // "%0 have %1" with {"you", "3"} gives "you have 3", and "%12" gives args[1] followed by
        // "2".
        String result = "";
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c != '%') {
                result = new StringBuffer().append(result).append(c).toString();
            } else {
                if ((c = str.charAt(++i)) >= '0' && c <= '9') {
                    int argIndex = c - '0';
                    if (argIndex < args.length && args[argIndex] != null) {
                        result = new StringBuffer().append(result).append(args[argIndex]).toString();
                    }
                } else {
                    result = new StringBuffer().append(result).append(c).toString();
                }
            }
        }
        return result;
    }

    /**
     * 绘制
     */
    private void repaintNow() {
        // serviceRepaints waits until paint has run, so the bar updates even while the loop thread
        // itself is busy loading.
        repaint();
        serviceRepaints();
    }

    private static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * 获取指定行数文本
     */
    public final String getText(int index, int line) {
        // Returns texts[index], or only one of its lines when line is 0 or more; an index outside
        // the table returns null.
        if (index < 0 || index >= texts.length) {
            return null;
        }
        if (line < 0) {
            return texts[index];
        }
        return textAt(texts[index], line);
    }

    public static String textAt(String text, int lineIndex) {
        int count = lineIndex;
        while (text.length() > 0) {
            String next;
            int sep = text.indexOf('\n');
            if (sep < 0) {
                next = text;
                text = "";
            } else {
                next = text.substring(0, sep);
                text = text.substring(sep + 1);
            }
            if (count <= 0) {
                return next;
            }
            count--;
        }
        return "";
    }

    /**
     * Returns the widest line's pixel width and stores each line's width in widths when it is
     * given; lines must hold at least one line.
     */
    public final int measureLines(String[] lines, int[] widths, boolean highlight) {
        if (lines == null) {
            return 0;
        }
        int maxWidth = textWidth(lines[0], false);
        if (widths != null) {
            widths[0] = maxWidth;
        }
        for (int i = 1; i < lines.length; i++) {
            int w = textWidth(lines[i], false);
            if (widths != null) {
                widths[i] = w;
            }
            if (maxWidth < w) {
                maxWidth = w;
            }
        }
        return maxWidth;
    }

    /**
     * Width in the canvas font; with hasMarkup the colour markers and their codes are removed
     * before measuring.
     */
    public final int textWidth(String src, boolean hasMarkup) {
        return this.font.stringWidth(hasMarkup ? stripMarkup(src) : src);
    }

    /**
     * 逐行分割
     */
    public final String[] splitItems(String text) {
        return splitString(text, '\n');
    }

    /**
     * Splits text at each sep. A sep at the very start of the remaining text ends the splitting,
     * so it stays in the last piece: "a||b" with '|' gives "a" and "|b". Text without sep gives a
     * single piece.
     */
    public static String[] splitString(String text, char sep) {
        Vector parts = new Vector();
        int i;
        while ((i = text.indexOf(sep)) > 0) {
            parts.addElement(text.substring(0, i));
            text = text.substring(i + 1);
        }
        parts.addElement(text);
        String[] result = new String[parts.size()];
        for (i = 0; i < parts.size(); i++) {
            result[i] = (String) parts.elementAt(i);
        }
        parts.removeAllElements();
        return result;
    }

    /**
     * 按宽度换行
     */
    public final String[] wrapByWidth(String src, int maxWidth) {
        // Breaks src where the next character would pass maxWidth and at each '\n'; with 6-pixel
        // characters and maxWidth 20, "abcd" gives "abc" and "d". Empty lines from "\n\n" are kept
        // but a trailing empty line is dropped, and '$' markup is measured as ordinary text.
        Vector result = new Vector();
        int length = src.length();
        String buffer = "";
        for (int i = 0; i < length; i++) {
            char c = src.charAt(i);
            if (c == '\n') {
                result.addElement(buffer);
                buffer = "";
            } else {
                String extended = new StringBuffer().append(buffer).append(c).toString();
                if (this.font.stringWidth(extended) > maxWidth) {
                    result.addElement(buffer);
                    buffer = new StringBuffer().append("").append(c).toString();
                } else {
                    buffer = extended;
                }
            }
        }
        if (buffer.length() > 0) {
            result.addElement(buffer);
        }
        String[] lines = new String[result.size()];
        for (int i = 0; i < result.size(); i++) {
            lines[i] = (String) result.elementAt(i);
        }
        result.removeAllElements();
        return lines;
    }

    /**
     * 按宽度和分隔符换行, 保留颜色标记
     */
    public final String[] wrapText(String text, char delimiter, int maxWidth) {
        // Splits at delimiter, at '\n' and where the width passes maxWidth, keeping '$' markup
        // balanced per line; an opening '$' and its code are copied but not measured. A width
        // break inside colour closes the line with '$' and prefixes the next with the code: with
        // 6-pixel characters and maxWidth 30, "$3abcdefg$" gives "$3abcde$" and "$3fg$". Once set,
        // that prefix stays on every later line.
        int pos = 0;
        int lineStart = 0;
        int currentWidth = 0;
        int totalLength = text.length();
        boolean highlight = false;
        String currentLine = "";
        String color = "";
        if (this.wrapBuf == null) {
            this.wrapBuf = new Vector();
        }
        this.wrapBuf.removeAllElements();
        while (true) {
            if (pos >= totalLength) {
                this.wrapBuf.addElement(new StringBuffer().append(currentLine)
                        .append(text.substring(lineStart, pos)).append(highlight ? "$" : "").toString());
                int size = this.wrapBuf.size();
                String[] result = new String[size];
                for (int i = 0; i < size; i++) {
                    result[i] = (String) this.wrapBuf.elementAt(i);
                }
                this.wrapBuf.removeAllElements();
                this.wrapBuf = null;
                return result;
            }
            char textChar = text.charAt(pos);
            if (textChar == markChar) {
                highlight = !highlight;
                pos++;
                if (!highlight) {
                    color = "";
                    continue;
                }
                // color is the '$' with its code character; the shared pos++ below then steps over
                // the code character.
                color = text.substring(pos - 1, pos - 1 + 2);
            } else {
                currentWidth += this.font.charWidth(textChar);
                if (textChar == delimiter || textChar == '\n') {
                    this.wrapBuf.addElement(new StringBuffer().append(currentLine)
                            .append(text.substring(lineStart, pos)).append(highlight ? "$" : "").toString());
                    highlight = false;
                    currentWidth = 0;
                    pos++;
                    lineStart = pos;
                    continue;
                }
                if (currentWidth > maxWidth) {
                    this.wrapBuf.addElement(new StringBuffer().append(currentLine)
                            .append(text.substring(lineStart, pos)).append(highlight ? "$" : "").toString());
                    if (highlight) {
                        currentLine = color;
                    }
                    currentWidth = this.font.charWidth(textChar);
                    lineStart = pos++;
                    continue;
                }
            }
            pos++;
        }
    }

    /**
     * 按宽度和分隔符换行, 换行时重置行首颜色
     */
    public final String[] wrapTextKeep(String text, char delimiter, int maxWidth) {
        // Same as wrapText except that a width break outside colour clears the line prefix, so a
        // colour code is carried only onto lines that continue coloured text.
        int pos = 0;
        int lineStart = 0;
        int currentWidth = 0;
        int totalLength = text.length();
        boolean highlight = false;
        String currentLine = "";
        String color = "";
        if (this.wrapBuf == null) {
            this.wrapBuf = new Vector();
        }
        this.wrapBuf.removeAllElements();
        while (true) {
            if (pos >= totalLength) {
                this.wrapBuf.addElement(new StringBuffer().append(currentLine)
                        .append(text.substring(lineStart, pos)).append(highlight ? "$" : "").toString());
                int size = this.wrapBuf.size();
                String[] result = new String[size];
                for (int i = 0; i < size; i++) {
                    result[i] = (String) this.wrapBuf.elementAt(i);
                }
                this.wrapBuf.removeAllElements();
                this.wrapBuf = null;
                return result;
            }
            char textChar = text.charAt(pos);
            if (textChar == markChar) {
                highlight = !highlight;
                pos++;
                if (!highlight) {
                    color = "";
                    continue;
                }
                color = text.substring(pos - 1, pos - 1 + 2);
            } else {
                currentWidth += this.font.charWidth(textChar);
                if (textChar == delimiter || textChar == '\n') {
                    this.wrapBuf.addElement(new StringBuffer().append(currentLine)
                            .append(text.substring(lineStart, pos)).append(highlight ? "$" : "").toString());
                    highlight = false;
                    currentWidth = 0;
                    pos++;
                    lineStart = pos;
                    continue;
                }
                if (currentWidth > maxWidth) {
                    this.wrapBuf.addElement(new StringBuffer().append(currentLine)
                            .append(text.substring(lineStart, pos)).append(highlight ? "$" : "").toString());
                    if (highlight) {
                        currentLine = color;
                    } else {
                        currentLine = "";
                    }
                    currentWidth = this.font.charWidth(textChar);
                    lineStart = pos++;
                    continue;
                }
            }
            pos++;
        }
    }

    /**
     * 去掉颜色标记
     */
    public final String stripMarkup(String src) {
        // Removes each opening '$' with its code character and each closing '$', so "$3Hi$ yo"
        // becomes "Hi yo"; null gives "".
        if (src == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        if (src.indexOf(markStr) != -1) {
            boolean skip = false;
            for (int i = 0; i < src.length(); i++) {
                char ch = src.charAt(i);
                if (ch != markChar) {
                    buffer.append(ch);
                } else {
                    skip = !skip;
                    if (skip) {
                        i++;
                    }
                }
            }
        } else {
            buffer.append(src);
        }
        return buffer.toString();
    }

    /**
     * 绘制带颜色标记的文字
     */
    public final void drawMarkupText(Graphics g, String text, int x, int y, int anchor, int color) {
        // Draws text at (x, y) in color, switching to palette entries inside '$' markup; '9' and
        // 'a' both pick entry 9, and a '$' as the last character ends drawing. Closing markup
        // returns to color from the next character on.
        boolean active = false;
        int currentX = 0;
        if (text == null) {
            return;
        }
        // Text containing '$' is drawn one character at a time so colours can change mid-line.
        // Digit codes pick colors 0 to 9, and lower-case letters pick entries from 9 onward
        // ('a' is 9). Text without '$' is drawn in one call.
        if (text.indexOf(this.markStr) != -1) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == this.markChar) {
                    active = !active;
                    if (active) {
                        i++;
                        if (i >= text.length()) {
                            return;
                        }
                        c = text.charAt(i);
                        if (c >= '0' && c <= '9') {
                            g.setColor(this.colors[c - '0']);
                        } else if (c >= 'a' && c <= 'z') {
                            g.setColor(this.colors[c - 'a' + 9]);
                        }
                    }
                } else {
                    if (!active) {
                        g.setColor(color);
                    }
                    g.drawChar(c, x + currentX, y, anchor);
                    currentX += g.getFont().charWidth(c);
                }
            }
            return;
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    private void drawMenuBox(Graphics graphics, int x, int y, int width, int height, String[] lines, int scrollPos, short[] animation, boolean centered) {
        if (menuType == 4) {
            drawFrame(graphics, uiVec, screenWidth / 2, screenHeight, 1, -1);
            graphics.setColor(-1);
            short tipX = core.layout.textOffset[0];
            int tipY = screenHeight - screenHeight / 2 + core.layout.textOffset[1];
            graphics.drawString(GameCore.tipText, tipX, tipY, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            drawPanel(graphics, x, y, width, height, 15466420);
        }
        if (!hasMenu) {
            return;
        }
        if (animation != null) {
            short[] bounds = new short[]{0, 0, 0, 0};
            computeUnionBounds(0, 0, animation[0], bounds, -1);
            if (leftAlign) {
                drawAnimation(graphics, animation, x - bounds[0], y - bounds[3], tickCounter / 6 % 2, -1, null, false);
            } else {
                drawAnimation(graphics, animation, x + width - bounds[0] - bounds[2] + 4, y - bounds[3], tickCounter / 6 % 2, -1, null, false);
            }
        }
        graphics.setClip(x, y, width, height);
        int textY = y + 2;
        // One row is kept for button labels when any of flags 1, 2 or 4 is set.
        int rows = height / this.lineHeight;
        if (textLines != null && (boxFlags & 7) != 0) {
            rows--;
        }
        if (centered && lines.length <= rows) {
            // Centred text that fits moves down by half the free rows: 3 lines in 5 rows move down
            // one line height.
            textY += (rows - lines.length) * lineHeight / 2;
        }
        if (choiceLines != null || menuType == 4) {
            textY += 4;
        }
        int line;
        for (int i = 0; i < rows && (line = i + scrollPos) < lines.length; i++) {
            // Centred lines are centred on the screen rather than the box; the selected choice is
            // drawn in 16711680 and other lines in -1.
            drawMarkupText(graphics, lines[line], centered ? screenWidth - textWidth(lines[line], true) >> 1 : x + 4 + 1, textY, 0,
                    choiceLines != null && menuSelected == line ? 16711680 : -1);
            textY += lineHeight;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (choiceLines != null && menuSelected > 0) {
            drawFrame(graphics, uiVec, screenWidth / 2, y + 4, 0, 2);
        }
        if (menuScroll + 1 < menuScrollMax) {
            drawFrame(graphics, uiVec, screenWidth / 2, y + height - 4, 0, 3);
        }
    }

    /**
     * 文字绘制
     */
    public final void drawTextStyled(Graphics g, int x, int y, String text, int align, int style, int textColor, int shadowColor) {
        // Draws text with the high nibble of align choosing the vertical anchor (16 middle, 32
        // bottom, else top) and the low nibble the horizontal one (1 centre, 2 right, else left);
        // y gets 2 pixels of padding. Style bit 8 first draws three groups of jittered copies with
        // red 255 and rising green. Style 1 adds a (+1, +1) shadow, 2 draws textColor offset with
        // shadowColor on top and stops, and 3 draws an eight-way outline.
        if (text == null) {
            return;
        }
        switch (align & 0xf0) {
            case 16:
                y -= this.lineHeight >> 1;
                break;
            case 32:
                y -= this.lineHeight;
                break;
            default:
                break;
        }
        y += 2;
        Font font = this.font;
        g.setFont(font);
        switch (align & 0xf) {
            case 1:
                x -= font.stringWidth(text) >> 1;
                break;
            case 2:
                x -= font.stringWidth(text);
                break;
            default:
                break;
        }
        if ((style & 8) == 8) {
            for (int index = 0; index < 4; index++) {
                g.setColor(255, GameCore.random(8) * 15, 0);
                g.drawString(text, x - 2 + GameCore.random(5), y - GameCore.random(8) - 4, Graphics.TOP | Graphics.LEFT);
            }
            for (int index = 0; index < 4; index++) {
                g.setColor(255, (GameCore.random(8) + 4) * 15, 0);
                g.drawString(text, x - 2 + GameCore.random(5), y - GameCore.random(6) - 2, Graphics.TOP | Graphics.LEFT);
            }
            for (int index = 0; index < 5 + GameCore.random(5); index++) {
                g.setColor(255, (GameCore.random(8) + 8) * 15, 0);
                g.drawString(text, x - 2 + GameCore.random(5), y + 2 - GameCore.random(6), Graphics.TOP | Graphics.LEFT);
            }
        }
        switch (style & 7) {
            case 1:
                g.setColor(shadowColor);
                g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setColor(textColor);
                g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(shadowColor);
                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            case 3:
                g.setColor(shadowColor);
                g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drawn width of one part, or of the widest part when part is negative, of shape spriteIndex
     * (wrapping); 0 when the set is not loaded.
     */
    public final short getSlotX(Vector vec, int spriteIndex, int part) {
        if (vec.size() < 2) {
            return 0;
        }
        short[] shapeIds = (short[]) vec.elementAt(1);
        spriteIndex %= shapeIds.length;
        short[] bounds = new short[4];
        computeShapeBounds(shapeIds[spriteIndex], bounds, part);
        return bounds[2];
    }

    /**
     * Height counterpart of getSlotX.
     */
    public final short getSlotY(Vector vec, int spriteIndex, int part) {
        if (vec.size() < 2) {
            return 0;
        }
        short[] shapeIds = (short[]) vec.elementAt(1);
        spriteIndex %= shapeIds.length;
        short[] bounds = new short[4];
        computeShapeBounds(shapeIds[spriteIndex], bounds, part);
        return bounds[3];
    }

    /**
     * Fills outSize[2] and outSize[3] with the largest drawn width and height among the chosen
     * parts; outSize[0] and outSize[1] hold the first part's offsets, lowered to 0 by any later
     * part.
     */
    private void computeShapeBounds(int shapeId, short[] outSize, int part) {
        short[] partSize = new short[]{0, 0, 0, 0};
        int state = 0;
        int[] parts = shapeTable[shapeId & Integer.MAX_VALUE];
        if (parts.length <= 0) {
            return;
        }
        for (int i = 0; i < parts.length; i++) {
            if ((part < 0 || i == part) && parts[i] >= 0) {
                int frameId = (parts[i] >> 20) & 0x7ff;
                int offX = ((parts[i] >> 10) & 0x3ff) - 512;
                int offY = (parts[i] & 0x3ff) - 512;
                if (state == 0) {
                    getTileBounds(frameId, outSize);
                    outSize[0] = (short) offX;
                    outSize[1] = (short) offY;
                    state = 1;
                } else {
                    getTileBounds(frameId, partSize);
                    if (outSize[0] > partSize[0]) {
                        outSize[0] = partSize[0];
                    }
                    if (outSize[1] > partSize[1]) {
                        outSize[1] = partSize[1];
                    }
                    if (outSize[2] < partSize[2]) {
                        outSize[2] = partSize[2];
                    }
                    if (outSize[3] < partSize[3]) {
                        outSize[3] = partSize[3];
                    }
                }
            }
        }
    }

    /**
     * 得到图片数据 大小
     */
    private void getTileBounds(int frameId, short[] outSize) {
        // Writes 0, 0 and the frame's drawn width and height, swapped for transforms 1 and 3.
        frameId <<= 1;
        int w = frameData[frameId + 1] >> 12 & 4095;
        int h = frameData[frameId + 1] & 4095;
        int flip = frameData[frameId + 1] >>> 24;
        if (flip == 1 || flip == 3) {
            int temp = w;
            w = h;
            h = temp;
        }
        outSize[0] = 0;
        outSize[1] = 0;
        outSize[2] = (short) w;
        outSize[3] = (short) h;
    }

    /**
     * 用图块拼出边框
     */
    public final void drawFrameBox(Graphics graphics, int x, int y, int width, int height, Vector iconVec, int mode) {
        // Tiles a frame from shape 2 of iconVec: part 4 along the top, 5 the bottom, 6 the left
        // side, 7 the right side and 8 inside, the last tile of each run clipped to the remainder.
        // Tile size comes from part 0, so width 100 with 16-pixel tiles leaves 68 between corners:
        // 4 full tiles and a 4-pixel piece. A box no taller than two tiles gets only top and
        // bottom edges, each clipped to half the height.
        if (width != 0 && height != 0) {
            short iconHeight = getSlotY(iconVec, 2, 0);
            short iconWidth = getSlotX(iconVec, 2, 0);
            short rightHeight = getSlotY(iconVec, 2, 4);
            int horizontalCount = (width - (iconWidth << 1)) / iconWidth;
            int horizontalRemainder = (width - (iconWidth << 1)) % iconWidth != 0 && width - (iconWidth << 1) >= 0
                    ? (width - (iconWidth << 1)) % iconWidth : 0;
            int verticalRemainder = (height - (iconHeight << 1)) % iconHeight != 0 && height - (iconHeight << 1) >= 0
                    ? (height - (iconHeight << 1)) % iconHeight : 0;
            int verticalCount = (height - (iconHeight << 1)) / iconHeight;
            if (height <= iconHeight << 1) {
                int i = -1;
                while (i < horizontalCount + 1) {
                    drawVectorSpriteEx(graphics, iconVec, x + iconWidth + i * iconWidth, y, 2, 4, new short[]{(short) (x + iconWidth + i * iconWidth), (short) y, (short) (x + iconWidth + i * iconWidth + iconWidth), (short) (y + height / 2)});
                    drawVectorSpriteEx(graphics, iconVec, x + iconWidth + i * iconWidth, y + height - rightHeight, 2, 5, new short[]{(short) (x + iconWidth + i * iconWidth), (short) (y + height / 2), (short) (x + iconWidth + i * iconWidth + iconWidth), (short) (y + height)});
                    i += 1;
                }
                if (horizontalRemainder > 0) {
                    drawVectorSpriteEx(graphics, iconVec, x + width - horizontalRemainder, y, 2, 4, new short[]{(short) (x + width - horizontalRemainder), (short) y, (short) (x + width), (short) (y + height / 2)});
                    drawVectorSpriteEx(graphics, iconVec, x + width - horizontalRemainder, y + height - rightHeight, 2, 5, new short[]{(short) (x + width - horizontalRemainder), (short) (y + height / 2), (short) (x + width), (short) (y + height)});
                }
                return;
            }
            int i = 0;
            while (i < horizontalCount) {
                drawFrame(graphics, iconVec, x + iconWidth + i * iconWidth, y, 2, 4);
                drawFrame(graphics, iconVec, x + iconWidth + i * iconWidth, y + height - rightHeight, 2, 5);
                i += 1;
            }
            drawVectorSpriteEx(graphics, iconVec, x + iconWidth + horizontalCount * iconWidth, y, 2, 4, new short[]{(short) (x + iconWidth + horizontalCount * iconWidth), (short) y, (short) (x + iconWidth + horizontalCount * iconWidth + horizontalRemainder), (short) (y + rightHeight)});
            drawVectorSpriteEx(graphics, iconVec, x + iconWidth + horizontalCount * iconWidth, y + height - rightHeight, 2, 5, new short[]{(short) (x + iconWidth + horizontalCount * iconWidth), (short) (y + height - rightHeight), (short) (x + iconWidth + horizontalCount * iconWidth + horizontalRemainder), (short) (y + height)});
            // Corners come from shape 2 of uiVec, parts 0 to 3, drawn at the four corner points.
            drawCorners(graphics, x, y, width, height, uiVec, 2);
            // From here horizontalCount also counts the two edge columns, so fill covers columns 1
            // to horizontalCount - 2 plus one clipped last column.
            horizontalCount = horizontalCount + 2;
            i = 0;
            while (i < verticalCount) {
                drawFrame(graphics, iconVec, x, y + iconHeight + i * iconHeight, 2, 6);
                drawFrame(graphics, iconVec, x + width - iconWidth, y + iconHeight + i * iconHeight, 2, 7);
                i += 1;
            }
            drawVectorSpriteEx(graphics, iconVec, x, y + iconHeight + verticalCount * iconHeight, 2, 6, new short[]{(short) x, (short) (y + iconHeight + verticalCount * iconHeight), (short) (x + iconWidth), (short) (y + iconHeight + verticalCount * iconHeight + verticalRemainder)});
            drawVectorSpriteEx(graphics, iconVec, x + width - iconWidth, y + iconHeight + verticalCount * iconHeight, 2, 7, new short[]{(short) (x + width - iconWidth), (short) (y + iconHeight + verticalCount * iconHeight), (short) (x + width), (short) (y + iconHeight + verticalCount * iconHeight + verticalRemainder)});
            i = 1;
            while (i < horizontalCount - 1) {
                int j = 0;
                while (j < verticalCount) {
                    drawFrame(graphics, iconVec, x + i * iconWidth, y + iconHeight + iconHeight * j, 2, 8);
                    j += 1;
                }
                i += 1;
            }
            i = 0;
            while (i < verticalCount) {
                drawVectorSpriteEx(graphics, iconVec, x + (horizontalCount - 1) * iconWidth, y + iconHeight + iconHeight * i, 2, 8, new short[]{(short) (x + (horizontalCount - 1) * iconWidth), (short) (y + iconHeight + iconHeight * i), (short) (x + (horizontalCount - 1) * iconWidth + horizontalRemainder), (short) (y + iconHeight + iconHeight * i + rightHeight)});
                i += 1;
            }
            i = 1;
            while (i < horizontalCount - 1) {
                drawVectorSpriteEx(graphics, iconVec, x + i * iconWidth, y + iconHeight + iconHeight * verticalCount, 2, 8, new short[]{(short) (x + i * iconWidth), (short) (y + iconHeight + iconHeight * verticalCount), (short) (x + i * iconWidth + iconWidth), (short) (y + iconHeight + iconHeight * verticalCount + verticalRemainder)});
                i += 1;
            }
            drawVectorSpriteEx(graphics, iconVec, x + (horizontalCount - 1) * iconWidth, y + iconHeight + iconHeight * verticalCount, 2, 8, new short[]{(short) (x + (horizontalCount - 1) * iconWidth), (short) (y + iconHeight + iconHeight * verticalCount), (short) (x + (horizontalCount - 1) * iconWidth + horizontalRemainder), (short) (y + iconHeight + iconHeight * verticalCount + verticalRemainder)});
        }
    }

    /**
     * Draws corner parts 0 top-left, 2 top-right, 1 bottom-left and 3 bottom-right of shape 2.
     */
    private void drawCorners(Graphics g, int x, int y, int w, int h, Vector vector, int index) {
        drawFrame(g, vector, x, y, 2, 0);
        drawFrame(g, vector, x + w, y, 2, 2);
        drawFrame(g, vector, x, y + h, 2, 1);
        drawFrame(g, vector, x + w, y + h, 2, 3);
    }

    public final void drawPanel(Graphics g, int x, int y, int width, int height, int color) {
        drawFrameBox(g, x, y, width, height, uiVec, 2);
    }

    /**
     * Draws number slotData[3] centred on part 0 of shape slotData[1], from the crit digit set
     * when slotData[2] is 10 and the hit set otherwise. Digit d uses menu part d + 72 when the
     * part's type is typeIds[4][0], else part d. Returns the drawn width, or 0 for a negative
     * number.
     */
    public final int drawFloatingText(Graphics graphics, int x, int y, short[] slotData) {
        if (slotData[3] < 0) {
            return 0;
        }
        Vector vec = slotData[2] == 10 ? core.canvas.critDigits : core.canvas.hitDigits;
        short spriteIdx = slotData[1];
        int slotType = getSlotType(vec, spriteIdx, 0);
        if (slotType == -1) {
            return 0;
        }
        short[] shapeIds = (short[]) vec.elementAt(1);
        int[] parts = shapeTable[shapeIds[spriteIdx % shapeIds.length]];
        int offX = ((parts[0] >> 10) & 0x3ff) - 512;
        int offY = (parts[0] & 0x3ff) - 512;
        int base = 72;
        if (slotType != typeIds[4][0]) {
            base = 0;
        }
        return drawNumberAt(graphics, new short[]{(short) (x + offX), (short) (y + offY), (short) (x + offX), (short) (y + offY)}, slotData[3], 1, base);
    }

    /**
     * Draws value as digits from menuSprites shape 8, digit d as part d + base, stepping by the
     * width of part base plus 1. align 1 centres in rect, 4 starts at its left and 8 ends at its
     * right; other values draw at (0, 0). For example 125 with 7-pixel steps, align 8 and rect x
     * 10 to 50 starts at 29. Returns the total width.
     */
    private int drawNumberAt(Graphics g, short[] rect, int value, int align, int base) {
        int startX = 0;
        short startY = 0;
        if (value < 0) {
            return 0;
        }
        String numStr = new StringBuffer().append("").append(value).toString();
        int digitWidth = getSlotX(menuSprites, 8, base) + 1;
        int numLen = numStr.length();
        switch (align) {
            case 1:
                startX = rect[0] + (rect[2] - rect[0] - numLen * digitWidth >> 1);
                startY = rect[1];
                break;
            case 4:
                startX = rect[0];
                startY = rect[1];
                break;
            case 8:
                startX = rect[0] + (rect[2] - rect[0] - numLen * digitWidth);
                startY = rect[1];
                break;
            default:
                break;
        }
        for (int i = 0; i < numLen; i++) {
            drawFrame(g, menuSprites, startX + i * digitWidth, startY, 8, Integer.parseInt(numStr.substring(i, i + 1)) + base);
        }
        return numLen * digitWidth;
    }

    /**
     * Like drawNumberAt but placed on centerX with steps exactly the width of part base; the start
     * moves half a step right because frames are drawn centred. 42 with 8-pixel steps and align 1
     * at 100 starts at 100 + 4 - 8 = 96.
     */
    public final int drawNumber(Graphics g, int centerX, int topY, int value, int align, int base) {
        if (value < 0) {
            return 0;
        }
        String numStr = new StringBuffer().append("").append(value).toString();
        short digitWidth = getSlotX(menuSprites, 8, base);
        int numLen = numStr.length();
        int startX = centerX + digitWidth / 2;
        switch (align) {
            case 1:
                startX -= numLen * digitWidth / 2;
                break;
            case 8:
                startX -= numLen * digitWidth;
                break;
            default:
                break;
        }
        for (int i = 0; i < numLen; i++) {
            drawFrame(g, menuSprites, startX + i * digitWidth, topY, 8, Integer.parseInt(numStr.substring(i, i + 1)) + base);
        }
        return numLen * digitWidth;
    }

    /**
     * Draws shape iconIndex of rowIconVec at (centerX, 0): every part from 2 on is a slot where
     * total is drawn right-aligned, with digits starting at part 72, 20 or 30 by the slot's type,
     * then parts 0 and 1 go on top. An index past the shape list resets core.rowIndex to 0 and
     * draws nothing.
     */
    public final void drawRowIcons(Graphics graphics, int centerX, int rowY, int total, int iconIndex) {
        Vector vec = core.canvas.rowIconVec;
        short[] shapeIds = (short[]) vec.elementAt(1);
        if (iconIndex >= shapeIds.length) {
            core.rowIndex = 0;
            return;
        }
        int[] parts = shapeTable[shapeIds[iconIndex]];
        for (int i = 2; i < parts.length; i++) {
            int slotType = getSlotType(vec, iconIndex, i);
            if (slotType == -1) {
                return;
            }
            int base = 72;
            if (slotType == typeIds[4][1]) {
                base = 20;
            }
            if (slotType == typeIds[4][2]) {
                base = 30;
            }
            short[] bounds = new short[]{0, 0, 0, 0};
            getSlotBounds(centerX, 0, vec, iconIndex, bounds, i);
            drawNumberAt(graphics, bounds, total, 8, base);
        }
        drawFrame(graphics, vec, centerX, 0, iconIndex, 0);
        drawFrame(graphics, vec, centerX, 0, iconIndex, 1);
    }

    /**
     * One-dimensional cursor: moveGridCursor with step 1 and one row per entry.
     */
    final int moveCursor(int current, int total, int key, int mode) {
        return moveGridCursor(current, total, key, mode, 1, total);
    }

    /**
     * 按方向键移动索引
     */
    final int moveGridCursor(int current, int total, int key, int mode, int step, int rows) {
        // mode bits: 1 left, 2 right, 4 up, 8 down, 16 wrap left and right, 32 wrap up and down.
        // Keys 14, 13, 16 and 15 and digits 8, 2, 6 and 4 give down, up, right and left, and key
        // forces one of them as if pressed. Up and down move by step, left and right by 1.
        if ((isKeyDown(14) || isKeyDown(8) || key == 14) && (mode & 8) != 0) {
            if (current + step < total) {
                current += step;
            } else if ((mode & 32) != 0) {
                // Wrapping down lands in the same column of the first row: step 4 and current 9 of
                // 10 give 1.
                current %= step;
            }
        }
        if ((isKeyDown(16) || isKeyDown(6) || key == 16) && (mode & 2) != 0) {
            if (current + 1 < total) {
                current += 1;
            } else if ((mode & 16) != 0) {
                current = 0;
            }
        }
        if ((isKeyDown(13) || isKeyDown(2) || key == 13) && (mode & 4) != 0) {
            if (current - step >= 0) {
                current -= step;
            } else if ((mode & 32) != 0) {
                // Wrapping up lands in the same column of the last row, one row higher when that
                // cell is past total: step 4, 3 rows and total 10 turn current 1 into 9, and
                // current 3 into 11 and then 7.
                current = step * rows - (step - current % step);
                if (current >= total) {
                    current -= step;
                }
            }
        }
        if ((isKeyDown(15) || isKeyDown(4) || key == 15) && (mode & 1) != 0) {
            if (current - 1 >= 0) {
                current--;
            } else if ((mode & 16) != 0) {
                current = total - 1;
            }
        }
        return current;
    }

    /**
     * Counts the cells of a row that are not -1.
     */
    static int rowWidth(int[] row) {
        int validCount = 0;
        for (int j = 0; j < row.length; j++) {
            if (row[j] != -1) {
                validCount++;
            }
        }
        return validCount;
    }

    /**
     * This moves through a jagged grid of ids, where -1 cells are gaps. It returns the id of the
     * new cell. Down stops at row rowCount - 1, up stops at row 0, and left and right wrap within
     * the row. Landing on a gap moves on to the next real id in the row. An id not found starts
     * from row 0, column 0.
     */
    final int moveTableCursor(int currentVal, int rowCount, int key, int mode, int[][] groups) {
        int row = 0;
        int col = 0;
        // The search does not stop after the first matching row, so a value found in several rows
        // is taken from the last one.
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < groups[i].length; j++) {
                if (currentVal == groups[i][j]) {
                    row = i;
                    col = j;
                    break;
                }
            }
        }
        if (isKeyDown(14) || isKeyDown(8) || key == 14) {
            if (row + 1 < groups.length && row + 1 < rowCount) {
                row++;
            }
            if (col >= groups[row].length) {
                col = groups[row].length - 1;
            }
            if (groups[row][col] == -1) {
                for (int i = col; i < col + groups[row].length; i++) {
                    if (groups[row][i % groups[row].length] != -1) {
                        col = i % groups[row].length;
                        break;
                    }
                }
            }
        }
        if (isKeyDown(13) || isKeyDown(2) || key == 13) {
            if (row - 1 >= 0) {
                row--;
            }
            if (col >= groups[row].length) {
                col = groups[row].length - 1;
            }
            if (groups[row][col] == -1) {
                for (int i = col; i < col + groups[row].length; i++) {
                    if (groups[row][i % groups[row].length] != -1) {
                        col = i % groups[row].length;
                        break;
                    }
                }
            }
        }
        if (isKeyDown(16) || isKeyDown(6) || key == 16) {
            if (col + 1 < groups[row].length) {
                col++;
            } else {
                col = 0;
            }
            if (groups[row][col] == -1) {
                for (int i = col; i < col + groups[row].length; i++) {
                    if (groups[row][i % groups[row].length] != -1) {
                        col = i % groups[row].length;
                        break;
                    }
                }
            }
        }
        if (isKeyDown(15) || isKeyDown(4) || key == 15) {
            if (col - 1 >= 0) {
                col--;
            } else {
                col = groups[row].length - 1;
            }
            if (groups[row][col] == -1) {
                // Moving left onto a gap searches backwards, wrapping, for the nearest id.
                for (int i = col + groups[row].length - 1; i >= col; i--) {
                    if (groups[row][i % groups[row].length] != -1) {
                        col = i % groups[row].length;
                        break;
                    }
                }
            }
        }
        return groups[row][col];
    }

    /**
     * Moves an index in a grid of columns by rows with the same keys and mode bits as
     * moveGridCursor: with 4 columns, 6 is row 1, column 2, and right gives 7. Wrapping stays in
     * the row or column rather than moving on to the next one.
     */
    final int stepCursor(int current, int navKey, int navMode, int columns, int rows) {
        int row = current / columns;
        int col = current % columns;
        if ((isKeyDown(14) || isKeyDown(8) || navKey == 14) && (navMode & 8) != 0) {
            if (row + 1 < rows) {
                row++;
            } else if ((navMode & 32) != 0) {
                row = 0;
            }
        }
        if ((isKeyDown(13) || isKeyDown(2) || navKey == 13) && (navMode & 4) != 0) {
            if (row - 1 >= 0) {
                row--;
            } else if ((navMode & 32) != 0) {
                row = rows - 1;
            }
        }
        if ((isKeyDown(16) || isKeyDown(6) || navKey == 16) && (navMode & 2) != 0) {
            if (col + 1 < columns) {
                col++;
            } else if ((navMode & 16) != 0) {
                col = 0;
            }
        }
        if ((isKeyDown(15) || isKeyDown(4) || navKey == 15) && (navMode & 1) != 0) {
            if (col - 1 >= 0) {
                col--;
            } else if ((navMode & 16) != 0) {
                col = columns - 1;
            }
        }
        return row * columns + col;
    }

    final void showItemInfo(int itemIndex, int slot, int width) {
        if (itemIndex == 0) {
            InventoryMenu.infoLines = null;
            return;
        }
        // The item description is wrapped at '|' to width pixels.
        InventoryMenu.infoLines = wrapTextKeep(core.hero.getItemDescription(itemIndex, slot), '|', width);
    }

    /**
     * 显示页框架
     */
    public final void showDialog(String str, short[] slotData, int slotIndex) {
        // Flags 8 give a box without buttons whose closing reports no choice.
        showMessage(str, slotData, slotIndex, 8);
    }

    /**
     * Box of type 5, default size at the bottom, with flags 11: confirm and cancel labels, and no
     * choice reported on close.
     */
    public final void showAlert(String str, int slotIndex) {
        showMessage(str, null, 5, 11);
    }

    /**
     * Narrow centred box whose wrapped lines become the choice list, so up and down pick a line.
     */
    public final void showPrompt(String str, int slotIndex) {
        showMessage(str, null, 1, 11);
        choiceLines = textLines;
    }

    /**
     * Opens the message box: type picks width and height range, content is wrapped at '|', and one
     * row is added for button labels when flags has bit 1, 2 or 4. With lineHeight 16, type 1
     * allows 54 to 102 pixels; 8 lines with buttons need 158, so the box is 102 tall with 4 scroll
     * steps. Types 1 and 3 are centred, others sit 4 pixels above the bottom, and
     * GameCore.dialogActive sends input to handleDialog.
     */
    public final void showMessage(String content, short[] slotData, int type, int flags) {
        menuType = (byte) type;
        int width;
        int maxHeight;
        int minHeight;
        switch (type) {
            case 0:
                width = screenWidth - 8;
                minHeight = maxHeight = 3 * lineHeight + 6;
                break;
            case 1:
                width = screenWidth >> 1;
                maxHeight = 6 * lineHeight + 6;
                minHeight = 3 * lineHeight + 6;
                break;
            case 2:
                width = screenWidth;
                minHeight = maxHeight = screenHeight;
                break;
            case 3:
                width = screenWidth - 8;
                maxHeight = 6 * lineHeight + 6;
                minHeight = 2 * lineHeight + 6;
                break;
            case 4:
                width = screenWidth - 8;
                minHeight = maxHeight = 3 * lineHeight + 4;
                break;
            default:
                width = screenWidth - 8;
                minHeight = maxHeight = 3 * lineHeight + 6;
                break;
        }
        boxWidth = (short) width;
        boxFrames = slotData;
        int textAreaWidth = boxWidth - 8;
        int baseHeight = minHeight;
        boxFlags = (byte) flags;
        if (menuType == 2) {
            // Full-screen text wraps to three quarters of the screen width.
            textLines = wrapTextKeep(content, '|', width - screenWidth / 4);
        } else {
            textLines = wrapTextKeep(content, '|', textAreaWidth);
        }
        boxHeight = (short) (textLines.length * lineHeight + 6);
        if ((boxFlags & 7) != 0) {
            boxHeight += lineHeight + 8;
        }
        if (boxHeight > maxHeight) {
            menuScrollMax = (boxHeight - maxHeight) / lineHeight;
            boxHeight = (short) maxHeight;
            menuScrollMax++;
        } else {
            boxHeight = (short) Math.min(Math.max(textLines.length * lineHeight + 6, baseHeight), maxHeight);
            menuScrollMax = 0;
        }
        selectAction = 0;
        menuScroll = 0;
        menuSelected = 0;
        int top;
        short left;
        switch (type) {
            case 1:
            case 3:
                top = (screenHeight - boxHeight) / 2;
                left = (short) ((screenWidth - boxWidth) / 2);
                break;
            default:
                top = screenHeight - boxHeight - 4;
                left = (short) ((screenWidth - boxWidth) / 2);
                break;
        }
        boxY = (short) top;
        boxX = left;
        hasMenu = true;
        GameCore.dialogActive = true;
    }

    /**
     * Runs one frame of the open box: up and down move the choice or scroll, then select keys (19,
     * 12, 5) or cancel keys (20, 17) set selectAction to 1 confirm, 2 cancel or 4 close according
     * to boxFlags, and a non-zero result closes the box.
     */
    private void handleDialog(int padding) {
        if (choiceLines != null) {
            menuSelected = (byte) moveCursor(menuSelected, choiceLines.length, -1, 12);
            if (menuScrollMax > 0) {
                // Keeps the selected choice visible: with 6 choices and 2 scroll steps, choices 4
                // and 5 scroll to 0 and 1.
                int firstHidden = choiceLines.length - menuScrollMax;
                if (menuSelected >= firstHidden) {
                    menuScroll = menuSelected - firstHidden;
                }
            }
        } else if (menuScrollMax > 0) {
            menuScroll = moveGridCursor(menuScroll, menuScrollMax, -1, 12, 1, menuScrollMax);
        }
        if (!isKeyDown(19) && !isKeyDown(12) && !isKeyDown(5)) {
            // Cancel on a box without buttons closes it and marks it cancelled on core and
            // GameCore.
            if (isKeyDown(20) || isKeyDown(17)) {
                if ((boxFlags & 7) == 0) {
                    selectAction = 4;
                    core.cancelled = true;
                    GameCore.dialogCancelled = true;
                }
                if ((boxFlags & 2) == 2) {
                    selectAction = 2;
                } else if ((boxFlags & 4) == 4) {
                    selectAction = 4;
                }
            }
        } else if (choiceLines == null && menuType < 5) {
            // Select on a plain text box scrolls one line down; at the end, a box without buttons
            // closes.
            int before = menuScroll;
            menuScroll = moveCursor(menuScroll, menuScrollMax, 14, 8);
            if (before == menuScroll && (boxFlags & 7) == 0) {
                selectAction = 4;
            }
        } else {
            // Select on a choice list or a box of type 5 or more: without buttons it closes, flag
            // 1 confirms, and flag 4 overrides both with close.
            if ((boxFlags & 7) == 0) {
                selectAction = 4;
            }
            if ((boxFlags & 1) == 1) {
                selectAction = 1;
            }
            if ((boxFlags & 4) == 4) {
                selectAction = 4;
            }
        }
        clearKeys();
        if (selectAction != 0) {
            GameCore.dialogActive = false;
            clearKeys();
            // A box opened with flags exactly 8 reports no choice.
            if (boxFlags == 8) {
                selectAction = 0;
            }
            if (choiceLines != null) {
                choiceLines = null;
                textLines = null;
            }
            if (GameCore.dialogCancelled) {
                boxFrames = null;
                textLines = null;
                spareLines = null;
            }
            // In game, closing a box while hero stat 0 is 0 or less runs one core update and ends
            // the game.
            if (core != null && core.hero != null && screenState == 101 && core.hero.getStat(0) <= 0) {
                core.update();
                GameCore.gameOver();
            }
        }
    }

    /**
     * 动作输入
     */
    private void handleInput() {
        // Handles one frame of input: the options screen and the help text come first, then the
        // current screenState, covering the logo sequence, sound question, resource loading, main
        // menu, game and notice screen.
        if (optionsOpen) {
            optionFocus = moveCursor(optionFocus, 2, -1, 12);
            if (optionFocus == 0) {
                boolean wasOn = soundOn;
                // Mode 3 lets left and right flip the setting without wrapping.
                soundOn = moveCursor(soundOn ? 1 : 0, 2, -1, 3) == 1;
                if (wasOn != soundOn) {
                    // Sound off stops the music; sound on plays it again unless the volume is 0.
                    musicOn = soundOn && volumeLevel > 0;
                    playMusicForState();
                }
            }
            if (optionFocus == 1) {
                int before = volumeLevel;
                // Volume runs 0 to 5 without wrapping; 0 stops the music, and raising it from 0
                // starts the track for the current screen when no player exists.
                volumeLevel = moveCursor(volumeLevel, 6, -1, 3);
                if (before != volumeLevel) {
                    if (volumeLevel <= 0) {
                        volumeLevel = 0;
                        musicOn = false;
                        stopMusic();
                    } else {
                        musicOn = true;
                        if (volumeLevel >= 5) {
                            volumeLevel = 5;
                        }
                        if (midiPlayer == null) {
                            playMusicForState();
                        }
                        if (midiPlayer != null) {
                            applyVolume();
                        }
                    }
                }
            }
            if (isKeyDown(20) || isKeyDown(17)) {
                optionFocus = 0;
                core.dirtyFlags = 63;
                optionsOpen = false;
            }
            clearKeys();
            return;
        }
        if (textOpen) {
            int before = core.layout.hintScroll[0];
            core.layout.hintScroll[0] = moveCursor(core.layout.hintScroll[0], helpLines.length, -1, 12);
            if (before != core.layout.hintScroll[0]) {
                textRedraw = true;
            }
            if (isKeyDown(20) || isKeyDown(17)) {
                clearKeys();
                textOpen = false;
                textRedraw = false;
                helpLines = null;
                core.dirtyFlags = 63;
            }
            return;
        }
        switch (screenState) {
            case 0:
                // Each logo shows for 20 ticks; logos load from /logo1_.png upward until one is
                // missing.
                tickCounter -= 1;
                if (tickCounter <= 0) {
                    try {
                        logoImage = Image.createImage(new StringBuffer().append("/logo").append(logoIndex).append("_.png").toString());
                        tickCounter = 20;
                        logoIndex += 1;
                    } catch (IOException e) {
                        logoImage = null;
                        tickCounter = 0;
                    }
                }
                if (tickCounter <= 0) {
                    // After the last logo the bar steps through, UI set 1 is loaded at once and
                    // the notice screen follows.
                    setProgress(5, true);
                    setProgress(20, true);
                    setProgress(30, true);
                    setProgress(40, true);
                    setProgress(50, true);
                    loadResource(1, uiVec, true);
                    clearKeys();
                    setScreenState((byte) 110);
                    setProgress(-1, true);
                    return;
                }
                break;
            case 1:
                if (!isKeyDown(19) && !isKeyDown(20)) {
                    break;
                }
                // Key 19 turns music on and starts it; key 20 turns it off and sets the volume to
                // 0.
                if (isKeyDown(19)) {
                    musicOn = true;
                    if (musicOn) {
                        playMusicForState();
                    }
                } else if (isKeyDown(20)) {
                    musicOn = false;
                    volumeLevel = 0;
                }
                setScreenState((byte) 3);
                return;
            case 3:
                setProgress(5, true);
                // UI sets 32 to 47, the button, skill, UI and units sets are only counted here,
                // and the single pass with mask 3 below loads all their images under one bar.
                // Reloading uiVec keeps its images, because clearing only lowers the counts.
                for (int i = 0; i < spriteVecs.length; i++) {
                    spriteVecs[i] = new Vector();
                    loadResource(i + 32, spriteVecs[i], false);
                }
                setProgress(20, true);
                loadResource(7, menuButtonVec, false);
                setProgress(25, true);
                setProgress(40, true);
                setProgress(45, true);
                loadResource(6, skillSprite, false);
                setProgress(50, true);
                loadResource(1, uiVec, false);
                loadResource(0, unitsVec, false);
                setProgress(55, true);
                updateImageRefs(null, 3, null, true);
                // GameCore receives the number of map files, 0 when there are none.
                core = new GameCore(this, resourceCounts[5] == null ? 0 : resourceCounts[5].length);
                setScreenState((byte) 100);
                setProgress(-1, true);
                return;
            case 100:
                if (GameCore.dialogActive) {
                    handleDialog(-1);
                    return;
                }
                switch (pendingAction) {
                    case -1: {
                        core.dirtyFlags = 127;
                        tickCounter += 1;
                        int old = menuScroll;
                        int count = menuButtonNames.length;
                        int current = menuScroll;
                        // Buttons are laid out right to left, so right (16 or 6) lowers the index
                        // and left (15 or 4) raises it, both wrapping.
                        if (!isKeyDown(14)) {
                            isKeyDown(8);
                        }
                        if (isKeyDown(16) || isKeyDown(6)) {
                            if (current - 1 >= 0) {
                                current--;
                            } else {
                                current = count - 1;
                            }
                        }
                        if (!isKeyDown(13)) {
                            isKeyDown(2);
                        }
                        if (isKeyDown(15) || isKeyDown(4)) {
                            if (current + 1 < count) {
                                current++;
                            } else {
                                current = 0;
                            }
                        }
                        menuScroll = current;
                        if (old != menuScroll) {
                            // A move restarts the button animation, with navDir recording its
                            // direction.
                            GameCore.timers[3] = 0;
                            if (!isKeyDown(15) && !isKeyDown(4)) {
                                navDir = 1;
                            } else {
                                navDir = 2;
                            }
                        }
                        if (!isKeyDown(19) && !isKeyDown(12) && !isKeyDown(5)) {
                            break;
                        }
                        // Select hands the button's command id from navTable[0] to the following
                        // frames.
                        pendingAction = navTable[0][menuScroll];
                        break;
                    }
                    case 0:
                        // New game with a save present: a confirm box comes first and
                        // pendingAction stays 0 until it closes; confirm (selectAction 1) starts
                        // the game, anything else returns to the menu.
                        if (selectAction == 0 && core.hasSave()) {
                            showAlert(textAt(texts[4], 7), 5);
                            break;
                        }
                        if (core.hasSave() && selectAction != 1) {
                            selectAction = 0;
                        } else {
                            // The menu sets are cleared while inTransition hides the image
                            // progress bar.
                            inTransition = true;
                            setProgress(2, true);
                            core.prepareNewGame();
                            setProgress(4, true);
                            clearVector(unitsVec);
                            for (int i = 0; i < spriteVecs.length; ++i) {
                                clearVector(spriteVecs[i]);
                            }
                            setProgress(6, true);
                            clearVector(menuButtonVec);
                            setProgress(8, true);
                            setProgress(10, true);
                            inTransition = false;
                            core.gameMode = 0;
                            core.newGame();
                            menuButtonNames = null;
                            core.showIntro = true;
                            // showIntro is set both before and after gameState(0, 0, true), so it is
                            // still true after phase reset runs.
                            core.gameState(0, 0, true);
                            core.showIntro = true;
                            setScreenState((byte) 101);
                        }
                        pendingAction = -1;
                        break;
                    case 1:
                        if (core.hasSave()) {
                            core.gameMode = 0;
                            inTransition = true;
                            setProgress(2, true);
                            clearVector(unitsVec);
                            for (int i = 0; i < spriteVecs.length; ++i) {
                                clearVector(spriteVecs[i]);
                            }
                            setProgress(4, true);
                            clearVector(menuButtonVec);
                            setProgress(8, true);
                            setProgress(12, true);
                            core.hero.savedPlayTime = 0;
                            if (core.loadGame()) {
                                menuButtonNames = null;
                                core.hero.resetTimers();
                                // PlayerStats entry 12 is lowered by the hero's savedPlayTime as
                                // left by loadGame.
                                PlayerStats.add(12, -core.hero.savedPlayTime);
                                setScreenState((byte) 101);
                            }
                        } else {
                            showMessage(textAt(texts[4], 2), null, 1, 8);
                        }
                        selectAction = 0;
                        pendingAction = -1;
                        break;
                    case 3:
                        pendingAction = -1;
                        optionsOpen = true;
                        break;
                    case 4:
                        // Commands 4 and 5 run on new threads while the loop goes on.
                        new Thread(new MenuActionTask(this)).start();
                        pendingAction = -1;
                        break;
                    case 5:
                        new Thread(new MenuExtraTask(this)).start();
                        pendingAction = -1;
                        break;
                    case 6:
                        pendingAction = -1;
                        // Help: texts[3] wrapped 10 pixels inside the screen width and shown from
                        // the top.
                        helpLines = wrapByWidth(texts[3], screenWidth - 10);
                        core.layout.hintScroll[0] = 0;
                        textOpen = true;
                        textRedraw = true;
                        break;
                    case 7:
                        // Exit: a confirm box first; confirm ends the loop, any other answer
                        // re-enters the menu.
                        if (selectAction == 0) {
                            showAlert(textAt(texts[4], 12), 5);
                            break;
                        }
                        if (selectAction == 1) {
                            running = true;
                            break;
                        }
                        selectAction = 0;
                        pendingAction = -1;
                        setScreenState((byte) 100);
                        break;
                    default:
                        break;
                }
                GameCore.timers[3] += 1;
                clearKeys();
                return;
            case 101:
                tickCounter += 1;
                if (GameCore.dialogActive) {
                    handleDialog(-1);
                    return;
                }
                // timers[4] counts frames that ignore input; when it reaches 0 the keys are
                // cleared once and it becomes -1.
                if (GameCore.timers[4] > 0) {
                    GameCore.timers[4] -= 1;
                    return;
                }
                if (GameCore.timers[4] == 0) {
                    clearKeys();
                    GameCore.timers[4] = -1;
                }
                // core.tick runs only when GameStatus.code is not 100, and a false result skips
                // core.update for this frame.
                if (GameStatus.code != 100 && !core.tick(-1)) {
                    break;
                }
                core.update();
                break;
            case 110:
                // The blink counter cycles 10 down to 0; key 0 moves on to the sound question.
                if (blinkCounter > 0) {
                    blinkCounter -= 1;
                } else {
                    blinkCounter = 10;
                }
                if (isKeyDown(0)) {
                    setScreenState((byte) 1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loop thread: reads the real canvas size, shows the first logo, loads the loading-bar set,
     * then runs frames until running is set and calls Main.finish. Each frame polls keys, handles
     * input unless the pause screen is open, repaints and sleeps to fill 50 ms, about 20 frames a
     * second.
     */
    public final void run() {
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        logoIndex = 1;
        try {
            // A missing first logo leaves tickCounter at 1, so the logo state tries once more on
            // the next tick and moves on.
            logoImage = Image.createImage(new StringBuffer().append("/logo").append(logoIndex).append("_.png").toString());
            tickCounter = 20;
            logoIndex += 1;
        } catch (IOException e) {
            tickCounter = 1;
        }
        loadResource(31, loadVec, true);
        try {
            long lastTime = System.currentTimeMillis();
            while (!running) {
                pollKeys();
                if (paused) {
                    sleepMillis(50L);
                } else {
                    if (!menuOpen) {
                        handleInput();
                    } else if (isKeyDown(0)) {
                        // On the pause screen only key 0 acts: it closes the screen, marks the
                        // game for redraw, restarts the hero timers and restarts the music.
                        menuOpen = !menuOpen;
                        if (core != null) {
                            core.dirtyFlags = 63;
                            if (core.hero != null) {
                                core.hero.startTimers();
                            }
                        }
                        if (menuOpen) {
                            stopMusic();
                        } else {
                            playMusicForState();
                        }
                    }
                    if (useFrameDelay) {
                        repaintNow();
                    }
                }
                long now;
                // Sleeps for the rest of 50 ms since the previous frame; a slower frame does not
                // sleep.
                if (useFrameDelay && (now = System.currentTimeMillis()) - lastTime < 50L) {
                    sleepMillis(50L - (now - lastTime));
                }
                lastTime = System.currentTimeMillis();
            }
            Main.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a list held in core.layout.menuState with wrapping up and down, delta passed as a
     * forced key. Returns the index on select, -1 on cancel (also setting menuState to -1) and -2
     * otherwise, including when delta is 0 or choices is null.
     */
    public final int selectOption(String[] choices, int delta) {
        int chosen = -2;
        if (choices == null) {
            return -2;
        }
        if (delta != 0) {
            core.layout.menuState = moveCursor(core.layout.menuState, choices.length, delta, 44);
            if (!isKeyDown(19) && !isKeyDown(12) && !isKeyDown(5)) {
                if (isKeyDown(20) || isKeyDown(17)) {
                    chosen = -1;
                    core.layout.menuState = -1;
                    core.dirtyFlags = 127;
                }
            } else {
                core.dirtyFlags = 127;
                chosen = core.layout.menuState;
            }
            clearKeys();
        }
        return chosen;
    }

    /**
     * Draws one frame, the first matching layer winning: pause screen, help text, options, loading
     * bar, then the screen for screenState with any message box and the soft-key bars on top. The
     * screen size is read again on every paint.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        if (menuOpen) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString(textAt(texts[19], 2), screenWidth >> 1, screenHeight - g.getFont().getHeight() * 3, Graphics.TOP | Graphics.HCENTER);
            g.drawString(textAt(texts[19], 1), screenWidth >> 1, screenHeight - (g.getFont().getHeight() << 1), Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (textOpen) {
            // The help screen redraws only when textRedraw is set.
            if (textRedraw) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawCorners(g, 0, 0, screenWidth, screenHeight, uiVec, 2);
                drawOptionList(g, 0, 0, screenWidth, screenHeight, helpLines, core.layout.hintScroll, false, 0, false);
                leftKeyPart = -1;
                rightKeyPart = 4;
                drawBars(g);
                textRedraw = false;
            }
            return;
        }
        if (optionsOpen) {
            drawFrameBox(g, 0, 0, screenWidth, screenHeight, uiVec, 2);
            drawTextStyled(g, screenWidth >> 1, (screenHeight >> 1) - 20, textAt(texts[19], soundOn ? 9 : 10), 17, 0, -1, -1);
            if (optionFocus == 0) {
                if (soundOn) {
                    drawFrame(g, uiVec, (screenWidth >> 2) + tickCounter / 4 % 2, (screenHeight >> 1) - 20, 0, 0);
                } else {
                    drawFrame(g, uiVec, screenWidth - (screenWidth >> 2) - tickCounter / 4 % 2, (screenHeight >> 1) - 20, 0, 1);
                }
            }
            ++tickCounter;
            drawTextStyled(g, screenWidth >> 1, (screenHeight >> 1) + 20, textAt(texts[19], musicOn ? 4 : 5), 17, 0, -1, -1);
            // Volume is shown in percent, 20 per step.
            drawTextStyled(g, screenWidth >> 1, (screenHeight >> 1) + 50, new StringBuffer().append(volumeLevel * 20).append("%").toString(), 17, 0, -1, -1);
            if (optionFocus == 1) {
                if (volumeLevel != 0) {
                    drawFrame(g, uiVec, (screenWidth >> 2) + tickCounter / 4 % 2, (screenHeight >> 1) + 50, 0, 0);
                }
                if (volumeLevel != 5) {
                    drawFrame(g, uiVec, screenWidth - (screenWidth >> 2) - tickCounter / 4 % 2, (screenHeight >> 1) + 50, 0, 1);
                }
            }
            leftKeyPart = -1;
            rightKeyPart = 4;
            drawBars(g);
            return;
        }
        // While progress is above 0 the loading bar replaces the screen: with 11 parts in loadVec
        // shape 0 and progress 50, parts 0 to 5 are drawn.
        if (this.progress > 0 && drawUi) {
            // 加载进度条
            leftKeyPart = -1;
            rightKeyPart = -1;
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int frames = getSlotCount(loadVec, 0);
            int shown = frames * this.progress / 100;
            if (shown <= 0) {
                shown = 1;
            }
            for (int i = 0; i < shown + 1; i++) {
                drawFrame(g, loadVec, screenWidth / 2, screenHeight, 0, i);
            }
            if (notice != null) {
                // Inverting 0 gives -1 for the notice text.
                g.setColor(~g.getColor());
                for (int i = 0; i < notice.length; i++) {
                    int width = textWidth(notice[i], false);
                    int left = (screenWidth - width) / 2;
                    drawMarkupText(g, notice[i], left, 20 + i * lineHeight, 0, g.getColor());
                }
            }
            tickCounter += 1;
            return;
        }
        switch (screenState) {
            case 0:
                // logoIndex is 2 while the first logo is shown, which gets its own background
                // colour.
                if (logoIndex == 2) {
                    g.setColor(16748800);
                } else {
                    g.setColor(16777215);
                }
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImage != null) {
                    g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 1: {
                leftKeyPart = -1;
                rightKeyPart = -1;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                String[] titleStrings = wrapText(textAt(texts[4], 6), '^', screenWidth - textPadding);
                int startY = (screenHeight >> 1) - titleStrings.length * lineHeight;
                if (startY < lineHeight / 2) {
                    startY = lineHeight / 2;
                }
                for (int i = 0; i < titleStrings.length; i++) {
                    drawTextStyled(g, screenWidth >> 1, startY + i * lineHeight, titleStrings[i], 17, 0, 16777215, 16777215);
                }
                drawTextStyled(g, 0, screenHeight, textAt(texts[5], 4), 32, 0, 16777215, 16777215);
                drawTextStyled(g, screenWidth, screenHeight, textAt(texts[5], 5), 34, 0, 16777215, 16777215);
                break;
            }
            case 100: {
                leftKeyPart = 5;
                rightKeyPart = -1;
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (unitsVec.size() > 0) {
                    int length = ((short[]) unitsVec.elementAt(1)).length;
                    tickCounter += 1;
                    drawFrame(g, unitsVec, screenWidth / 2, screenHeight / 2, tickCounter / 2 % length, -1);
                }
                short buttonWidth = getSlotX(menuButtonVec, 0, 0);
                int buttonY = screenHeight - getSlotY(menuButtonVec, 0, 0) / 2;
                // Buttons are spaced evenly, right to left, over the width less 20 pixels and two
                // button widths.
                int spacing = (screenWidth - 20 - buttonWidth * 2) / (menuButtonNames.length - 1);
                int animLength = frameCount(spriteVecs[0]);
                for (int i = 0; i < menuButtonNames.length; i++) {
                    int itemX = screenWidth - 10 - spacing / 2 - i * spacing;
                    // While navDir is set, the selected button and the one the cursor came from
                    // play sets navTable id and id + 8 for GameCore.timers[3] frames; otherwise
                    // the selected button uses part id + 8 of the button shape.
                    if (navDir == 1) {
                        if (i == menuScroll) {
                            drawFrame(g, spriteVecs[navTable[0][i]], itemX, buttonY, GameCore.timers[3] % animLength, -1);
                        } else if (i == (menuScroll + 1) % menuButtonNames.length) {
                            drawFrame(g, spriteVecs[navTable[0][i] + 8], itemX, buttonY, GameCore.timers[3] % animLength, -1);
                        } else {
                            drawFrame(g, menuButtonVec, itemX, buttonY, 0, navTable[0][i]);
                        }
                    } else if (navDir == 2) {
                        if (i == menuScroll) {
                            drawFrame(g, spriteVecs[navTable[0][i]], itemX, buttonY, GameCore.timers[3] % animLength, -1);
                        } else if (i == (menuScroll + menuButtonNames.length - 1) % menuButtonNames.length) {
                            drawFrame(g, spriteVecs[navTable[0][i] + 8], itemX, buttonY, GameCore.timers[3] % animLength, -1);
                        } else {
                            drawFrame(g, menuButtonVec, itemX, buttonY, 0, navTable[0][i]);
                        }
                    } else if (i == menuScroll) {
                        drawFrame(g, menuButtonVec, itemX, buttonY, 0, navTable[0][i] + 8);
                    } else {
                        drawFrame(g, menuButtonVec, itemX, buttonY, 0, navTable[0][i]);
                    }
                }
                if (GameCore.timers[3] >= animLength - 1) {
                    navDir = 0;
                }
                break;
            }
            case 101:
                // Each gameState(0, 0, false) result picks an overlay: 6 hides both soft keys, 8
                // and 9 draw the shop and grid screens, 10 the list of menuTexts, and 7, or 14
                // with subState 7, the status screen.
                if (core.gameState(0, 0, false) == 6) {
                    leftKeyPart = -1;
                    rightKeyPart = -1;
                }
                core.draw(g);
                if (core.gameState(0, 0, false) == 8) {
                    core.dirtyFlags = 127;
                    core.layout.paintShop(g);
                    leftKeyPart = 5;
                    rightKeyPart = 6;
                    core.messageBox.draw(g);
                    break;
                }
                if (core.gameState(0, 0, false) == 9) {
                    core.dirtyFlags = 127;
                    core.layout.paintGrid(g);
                    leftKeyPart = 5;
                    rightKeyPart = -1;
                    core.messageBox.draw(g);
                    break;
                }
                if (core.gameState(0, 0, false) != 7 && (core.gameState(0, 0, false) != 14 || core.subState != 7)) {
                    if (core.gameState(0, 0, false) == 10) {
                        leftKeyPart = 5;
                        rightKeyPart = 4;
                        drawOptionListDefault(g, 0, 0, (short) getWidth(), (short) getHeight(), menuTexts, new int[]{core.listIndex[0]}, true, 1);
                        core.messageBox.draw(g);
                        break;
                    }
                    core.messageBox.draw(g);
                    break;
                }
                core.layout.drawStatus(g);
                leftKeyPart = 5;
                rightKeyPart = 6;
                core.messageBox.draw(g);
                break;
            case 110: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                String noticeTitle = "温馨提示";
                String btn = "按0键继续";
                String[] bodyLines = wrapText("*部分性能较低的手机运行时可能不会特别流畅\n*游戏中请及时存档", '^', screenWidth - textPadding);
                int startY = (screenHeight >> 1) - bodyLines.length * lineHeight;
                if (startY < lineHeight / 2) {
                    startY = lineHeight / 2;
                }
                drawTextStyled(g, screenWidth >> 1, 10, noticeTitle, 17, 0, 13799497, 13799497);
                for (int i = 0; i < bodyLines.length; i++) {
                    drawTextStyled(g, screenWidth >> 1, startY + 2 + (i + 1) * lineHeight + 1, bodyLines[i], 17, 0, 1055732, 1055732);
                    drawTextStyled(g, screenWidth >> 1, startY + 2 + (i + 1) * lineHeight - 1, bodyLines[i], 17, 0, 1055732, 1055732);
                    drawTextStyled(g, (screenWidth >> 1) + 1, startY + 2 + (i + 1) * lineHeight, bodyLines[i], 17, 0, 1055732, 1055732);
                    drawTextStyled(g, (screenWidth >> 1) - 1, startY + 2 + (i + 1) * lineHeight, bodyLines[i], 17, 0, 16777215, 16777215);
                }
                // The prompt shows for 5 of every 11 ticks.
                if (blinkCounter >= 0 && blinkCounter <= 4) {
                    drawTextStyled(g, screenWidth >> 1, screenHeight - 10 + 1, btn, 17, 0, 16777215, 16777215);
                }
                break;
            }
            default:
                break;
        }
        if (textLines != null) {
            short left = boxX;
            short top = boxY;
            int bottom = top + boxHeight;
            if (menuType == 2) {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Full-screen text uses two thirds of the height, starting a sixth down, with one
                // line less when buttons are shown.
                int rows = (screenHeight - screenHeight / 3) / lineHeight;
                int textX = screenWidth / 8;
                int textY = screenHeight / 6;
                if (textLines != null && (boxFlags & 7) != 0) {
                    rows--;
                }
                if (textLines.length < rows) {
                    textY += (rows - textLines.length) * lineHeight / 2;
                }
                int line;
                for (int i = 0; i < rows && (line = i + menuScroll) < textLines.length; i++) {
                    drawMarkupText(g, textLines[line], textX + 1, textY + 3, 0, -1);
                    textY += lineHeight;
                }
            } else {
                drawMenuBox(g, left, top, boxWidth, boxHeight, textLines, menuScroll, boxFrames, menuType == 1);
            }
            if ((menuType == 0 || menuType == 4 || menuType == 2) && core != null && core.showIntro) {
                if (menuType != 2) {
                    Main.screen.drawFrameBox(g, 0, 30, screenWidth, Main.screen.lineHeight + 4, Main.screen.uiVec, 2);
                }
                drawMarkupText(g, textAt(texts[16], 0), screenWidth - textWidth(textAt(texts[16], 0), true) >> 1, 32, 0, -1);
            }
            if (hasMenu) {
                g.setClip(left, top, boxWidth, boxHeight);
                int hintY = bottom - 2;
                g.setClip(0, 0, screenWidth, screenHeight);
                String[] hintTexts = splitString(texts[5], '\n');
                // Without buttons, a part blinks at the bottom right, shown while tickCounter / 3
                // % 3 is not 0.
                if ((boxFlags & 7) == 0 && tickCounter / 3 % 3 != 0) {
                    drawFrame(g, uiVec, screenWidth - 1, bottom + 2, 1, 3);
                }
                if ((boxFlags & 4) == 4) {
                    drawShadowText(left + boxWidth - 2, hintY, g, hintTexts[3], true);
                }
                if ((boxFlags & 2) == 2) {
                    drawShadowText(left + boxWidth - 2, hintY, g, hintTexts[1], true);
                }
                if ((boxFlags & 1) == 1) {
                    drawShadowText(left + 2, hintY, g, hintTexts[0], false);
                }
                leftKeyPart = -1;
                rightKeyPart = -1;
            }
        }
        drawBars(g);
    }

    /**
     * 超宽文字来回滚动
     */
    public final void drawTextBlock(Graphics g, int x, int y, int width, int height, String src, int position) {
        // Text wider than width moves back and forth one pixel per 3 ticks of GameCore.timers[3],
        // up to the overflow and back. With 10 pixels of overflow, tick 42 gives an offset of 6.
        // The clip is left set to the block.
        int textWidth = g.getFont().stringWidth(src);
        int delta = 0;
        if (textWidth > width) {
            int overflow = textWidth - width;
            delta = GameCore.timers[3] / 3 % (overflow << 1);
            if (delta > overflow) {
                delta -= delta - overflow << 1;
            }
        }
        g.setClip(x, y, width, height);
        int textX = x + 2;
        drawTextStyled(g, textX - delta, y + 1, src, 0, 0, -1, -1);
    }

    /**
     * Draws lines with the same back-and-forth scroll vertically when they are taller than height;
     * anchor 1 centres, 2 right-aligns and others start 2 pixels in. The clip is left set.
     */
    public final void drawLines(Graphics g, int x, int startY, int width, int height, String[] lines, int anchor) {
        int totalHeight = lines.length * lineHeight;
        int scrollOffset = 0;
        if (totalHeight > height) {
            int overflow = totalHeight - height;
            scrollOffset = GameCore.timers[3] / 3 % (overflow << 1);
            if (scrollOffset > overflow) {
                scrollOffset -= scrollOffset - overflow << 1;
            }
        }
        g.setClip(x, startY, width, height);
        for (int i = 0; i < lines.length; i += 1) {
            int drawX;
            switch (anchor & 15) {
                case 1:
                    drawX = (width - textWidth(lines[i], true)) / 2 + x;
                    break;
                case 2:
                    drawX = x + width - 2 - textWidth(lines[i], true);
                    break;
                default:
                    drawX = x + 2;
                    break;
            }
            drawMarkupText(g, lines[i], drawX, startY + i * lineHeight - scrollOffset, 0, -1);
        }
    }

    /**
     * When options do not fit, 5-pixel margins hold arrows that bob one pixel every 4 ticks, and
     * selection[0] is the top row, pulled back to the last page and written back: 20 options with
     * 8 rows allow tops 0 to 12, so 15 becomes 12. With highlightSelection the row matching the
     * original selection[0] is red and the arrows follow it; otherwise they follow the top row.
     */
    public final void drawOptionList(Graphics g, int x, int y, int width, int height, String[] options, int[] selection, boolean highlightSelection, int align, boolean drawBackground) {
        int visibleItems;
        int startY;
        if (options.length * lineHeight > height) {
            visibleItems = (height - 10) / lineHeight;
            startY = y + 5 + (height - visibleItems * lineHeight) / 2;
        } else {
            visibleItems = height / lineHeight;
            startY = y + (height - options.length * lineHeight) / 2;
        }
        if (drawBackground) {
            drawFrameBox(g, x, y, width, height, uiVec, 2);
        }
        int scrollOffset = 0;
        int selectedIndex = selection[0];
        if (options.length > visibleItems) {
            if (selection[0] >= options.length - visibleItems) {
                scrollOffset = options.length - visibleItems;
                selection[0] = scrollOffset;
            } else if (selection[0] <= 0) {
                selection[0] = 0;
                scrollOffset = 0;
            } else {
                scrollOffset = selection[0];
            }
            if (highlightSelection) {
                if (selectedIndex < options.length - 1) {
                    drawFrame(g, uiVec, width / 2 + x, height - 5 + y - (GameCore.timers[3] % 8 / 4 == 0 ? 0 : 1), 0, 3);
                }
                if (selectedIndex > 0) {
                    drawFrame(g, uiVec, width / 2 + x, y - 5 - (GameCore.timers[3] % 8 / 4 == 0 ? 0 : 1), 0, 2);
                }
            } else {
                if (scrollOffset < options.length - visibleItems) {
                    drawFrame(g, uiVec, width / 2 + x, height + y - 5 - (GameCore.timers[3] % 8 / 4 == 0 ? 0 : 1), 0, 3);
                }
                if (scrollOffset > 0) {
                    drawFrame(g, uiVec, width / 2 + x, y + 5 - (GameCore.timers[3] % 8 / 4 == 0 ? 0 : 1), 0, 2);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = scrollOffset; i < visibleItems + scrollOffset && i < options.length; i += 1) {
            if (highlightSelection) {
                if (i == selectedIndex) {
                    g.setColor(255, 0, 0);
                } else {
                    g.setColor(-1);
                }
            } else {
                g.setColor(-1);
            }
            int drawX;
            switch (align & 15) {
                case 1:
                    // 中
                    drawX = (width - textWidth(options[i], true)) / 2 + x;
                    break;
                case 2:
                    // 右
                    drawX = x + width - 2 - textWidth(options[i], true);
                    break;
                default:
                    // 左
                    drawX = x + 4;
                    break;
            }
            int color = g.getColor();
            drawMarkupText(g, options[i], drawX, startY + (i - scrollOffset) * lineHeight, 0, color);
        }
    }

    /**
     * Always centred, with a frame-box background.
     */
    public final void drawOptionListDefault(Graphics g, int x, int y, int width, int height, String[] options, int[] selection, boolean highlightSelection, int style) {
        drawOptionList(g, x, y, width, height, options, selection, highlightSelection, 1, true);
    }

    /**
     * Draws a button label ending near x when rightAlign, else starting there, with its text top
     * lineHeight + 1 pixels above y before drawTextStyled's padding.
     */
    private void drawShadowText(int x, int y, Graphics graphics, String text, boolean rightAlign) {
        int labelWidth = this.font.stringWidth(text) + 8;
        int labelHeight = lineHeight + 4;
        if (rightAlign) {
            x -= labelWidth;
        }
        drawTextStyled(graphics, x + 4, y - labelHeight + 3, text, 0, 0, -1, -1);
    }

    /**
     * 底部左右软键图标
     */
    private void drawBars(Graphics g) {
        // leftKeyPart and rightKeyPart pick the soft-key label parts of UI shape 0, and -1 hides
        // one. Part 8 on the right alternates with part 9 every 4 ticks.
        if (leftKeyPart != -1) {
            // Parts 7 and 8 are the bar backgrounds at the bottom corners, drawn under the labels.
            drawFrame(g, uiVec, 0, screenHeight, 0, 7);
            drawFrame(g, uiVec, 0, screenHeight - getSlotY(uiVec, 0, leftKeyPart), 0, leftKeyPart);
        }
        if (rightKeyPart != -1) {
            drawFrame(g, uiVec, screenWidth, screenHeight, 0, 8);
            drawFrame(g, uiVec, screenWidth - getSlotX(uiVec, 0, rightKeyPart), screenHeight - getSlotY(uiVec, 0, rightKeyPart), 0, rightKeyPart + (rightKeyPart == 8 ? tickCounter / 4 % 2 : 0));
        }
    }

    /**
     * Forgets every press in both the live and the copied state, so a key that caused a screen
     * change is not seen again.
     */
    public final void clearKeys() {
        for (int i = 0; i < 21; i++) {
            keyState[i] = 0;
            keyStatePrev[i] = 0;
        }
    }

    /**
     * When the canvas is hidden: pauses the loop, stops the music, opens the pause screen and
     * pauses the hero timers. showNotify resumes the loop but leaves the pause screen open until
     * key 0.
     */
    public final void hideNotify() {
        paused = true;
        stopMusic();
        menuOpen = true;
        if (core != null && core.hero != null) {
            core.hero.pauseTimers();
        }
    }

    public final void showNotify() {
        paused = false;
        if (core != null) {
            core.dirtyFlags = 127;
        }
        clearKeys();
    }

    /**
     * Returns the shape's last part when its top two bits are 1 and 0 (a shift by 30 gives -2),
     * otherwise -1.
     */
    public final int getFrameInfo(int shapeIndex) {
        int last = shapeTable[shapeIndex][shapeTable[shapeIndex].length - 1];
        if (last >> 30 == -2) {
            return last;
        }
        return -1;
    }

    /**
     * Entry of the table read from the index stream, or 0 for a negative index.
     */
    public final int getBoxData(int labelIndex) {
        if (labelIndex < 0) {
            return 0;
        }
        return statCounts[labelIndex];
    }

    /**
     * Entering the main menu reloads button labels from texts[0], stops the button animation,
     * selects button 1 when a save exists and button 0 otherwise, and starts the menu music. Keys
     * are cleared on every switch.
     */
    public final void setScreenState(byte state) {
        this.screenState = state;
        if (state == 100) {
            menuButtonNames = splitString(texts[0], '\n');
            navDir = 0;
            if (core.hasSave()) {
                menuScroll = 1;
            } else {
                menuScroll = 0;
            }
            playMusicForState();
        }
        clearKeys();
    }

    public final void showNotice(int value) {
        setProgress(value, true);
    }

    /**
     * 设置加载进度, 开始时随机挑选一条提示
     */
    public final void setProgress(int amount, boolean force) {
        if (this.progress == -1 && amount != -1) {
            StringBuffer buffer = new StringBuffer().append(textAt(texts[18], 0)).append("\n");
            String text = texts[18];
            String all = getText(18, -1);
            notice = wrapByWidth(buffer.append(textAt(text, GameCore.random(splitString(all, '\n').length - 1) + 1)).toString(), screenWidth - textPadding);
        }
        this.progress = (byte) amount;
        if (amount == -1) {
            notice = null;
        }
        if (force) {
            repaintNow();
        }
    }

    /**
     * Restarts the music for the current screen when music is on: /3.mid on the main menu,
     * /<musicIndex>.mid in game, nothing elsewhere.
     */
    public final void playMusicForState() {
        stopMusic();
        if (musicOn) {
            switch (screenState) {
                case 100:
                    musicIndex = 3;
                    startMusicFile("/3.mid");
                    startMusic();
                    applyVolume();
                    return;
                case 101:
                    startMusicFile(new StringBuffer().append("/").append(musicIndex).append(".mid").toString());
                    new StringBuffer().append("/").append(musicIndex).append(".mid").toString();
                    startMusic();
                    applyVolume();
                    break;
                default:
                    break;
            }
        }
    }

    private void applyVolume() {
        // No player is left when the track could not be loaded or level 0 stopped it.
        VolumeControl volume = midiPlayer == null ? null : (VolumeControl) midiPlayer.getControl("VolumeControl");
        if (volume != null) {
            switch (volumeLevel) {
                case 0:
                    stopMusic();
                    return;
                case 1:
                    volume.setLevel(20);
                    return;
                case 2:
                    volume.setLevel(40);
                    return;
                case 3:
                    volume.setLevel(60);
                    return;
                case 4:
                    volume.setLevel(80);
                    return;
                case 5:
                    volume.setLevel(100);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates a looping MIDI player for the resource; the stopMusic before it means a new player
     * is built on each call. On failure midiPlayer stays null and later music calls do nothing.
     */
    private void startMusicFile(String resourcePath) {
        stopMusic();
        try {
            if (midiPlayer == null) {
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), "audio/midi");
                midiPlayer.setLoopCount(-1);
                midiPlayer.realize();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Sets the volume, prefetches and starts the player; musicOn becomes true whenever a player
     * exists, even when starting throws.
     */
    private void startMusic() {
        if (midiPlayer != null) {
            try {
                applyVolume();
                midiPlayer.prefetch();
                midiPlayer.start();
            } catch (Exception e) {
            }
            musicOn = true;
        }
    }

    /**
     * Closes and drops the player; static, so it can be called without the canvas.
     */
    public static void stopMusic() {
        if (midiPlayer != null) {
            midiPlayer.close();
            midiPlayer = null;
        }
    }

    /**
     * 带 0x8000000 标志时读取最新状态并标记为已松开处理
     */
    public final boolean isKeyDown(int index) {
        // A key counts as down when the copied state shows it pressed (bit 1) and not yet handled
        // (bit 4); pollKeys marks held keys handled right after copying, so a press is down for
        // one frame. With flag 0x8000000 the copy is checked first, then the live state, and a
        // live hit sets the released bit so a following poll clears the key.
        boolean live = (index & 0x8000000) != 0;
        int key = index & 0xf7ffffff;
        byte[] states = live ? keyState : keyStatePrev;
        if (live && isKeyDown(key)) {
            return true;
        }
        boolean down = (states[key] & 1) != 0 && (states[key] & 4) == 0;
        if (live && down) {
            keyState[key] |= 2;
        }
        return down;
    }

    /**
     * True when any key counts as held in the copied state.
     */
    public final boolean hasInput() {
        for (int i = 0; i < 21; i++) {
            if (isKeyHeld(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Held means pressed or already handled, except state 7, a key released after being handled: a
     * press shows 1, then 5 while held, then 7 on the frame after release.
     */
    public final boolean isKeyHeld(int index) {
        return keyStatePrev[index] != 7 && ((keyStatePrev[index] & 4) != 0 || (keyStatePrev[index] & 1) != 0);
    }

    public final void keyPressed(int code) {
        System.currentTimeMillis();
        handleKey(code, 1);
    }

    public final void keyReleased(int code) {
        handleKey(code, 2);
    }

    /**
     * Maps a key code to an index (48 to 57 to 0 to 9, 42 to 10, 35 to 11, the listed negative
     * codes to 12 to 20) and records it under keyLock. A press sets the state to 1 over any old
     * bits; a release adds bit 2 only after a recorded press, so a lone release is ignored. Other
     * codes are dropped.
     */
    private void handleKey(int code, int type) {
        int key;
        if (code >= 48 && code <= 57) {
            key = code - 48;
        } else {
            switch (code) {
                case -11:
                    key = 18;
                    break;
                case -8:
                    key = 17;
                    break;
                case -7:
                    key = 20;
                    break;
                case -6:
                    key = 19;
                    break;
                case -5:
                    key = 12;
                    break;
                case -4:
                    key = 16;
                    break;
                case -3:
                    key = 15;
                    break;
                case -2:
                    key = 14;
                    break;
                case -1:
                    key = 13;
                    break;
                case 35:
                    key = 11;
                    break;
                case 42:
                    key = 10;
                    break;
                default:
                    key = -1;
                    break;
            }
        }
        synchronized (keyLock) {
            if (key != -1) {
                if (type == 1) {
                    keyState[key] = (byte) type;
                } else if (keyState[key] != 0) {
                    keyState[key] |= type;
                }
            }
        }
    }

    /**
     * Copies the live state, then marks every pressed key handled (bit 4) and resets keys whose
     * release was seen (3 or 7) to 0. A tap within one frame is 3: the copy shows it down once and
     * the live state clears.
     */
    private void pollKeys() {
        synchronized (keyLock) {
            System.arraycopy(keyState, 0, keyStatePrev, 0, 21);
            for (int i = 0; i < 21; i++) {
                if (keyState[i] != 7 && keyState[i] != 3) {
                    if (keyState[i] != 0) {
                        keyState[i] |= 4;
                    }
                } else {
                    keyState[i] = 0;
                }
            }
        }
    }

    /**
     * Reverse of handleKey's mapping for indexes 0 to 20; 21 to 25 repeat the codes of digits 5,
     * 2, 8, 4 and 6, and other indexes give 0.
     */
    public static int keyCodeForIndex(int index) {
        switch (index) {
            case 0:
                return 48;
            case 1:
                return 49;
            case 2:
                return 50;
            case 3:
                return 51;
            case 4:
                return 52;
            case 5:
                return 53;
            case 6:
                return 54;
            case 7:
                return 55;
            case 8:
                return 56;
            case 9:
                return 57;
            case 10:
                return 42;
            case 11:
                return 35;
            case 12:
                return -5;
            case 13:
                return -1;
            case 14:
                return -2;
            case 15:
                return -3;
            case 16:
                return -4;
            case 17:
                return -8;
            case 18:
                return -11;
            case 19:
                return -6;
            case 20:
                return -7;
            case 21:
                return 53;
            case 22:
                return 50;
            case 23:
                return 56;
            case 24:
                return 52;
            case 25:
                return 54;
            default:
                return 0;
        }
    }

    /**
     * Rethrows any throwable without a checked-exception declaration: T is erased, so the cast
     * does nothing at runtime and the original object is thrown. The return type only lets callers
     * write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

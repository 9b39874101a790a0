package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import src.Main;

public final class BattleCanvas extends FullCanvas implements Runnable {
    public Main game;
    public Thread thread;
    private int frameDelay = 100;
    private boolean running;
    private int score;
    private boolean finished;
    private byte phase;
    private byte hintCount;
    private byte menuIndex;
    private byte choiceIndex;
    private byte dialogType;
    private Random random = new Random();
    private byte frameCounter;
    private byte soundState = 0;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM | Font.STYLE_PLAIN | Font.SIZE_SMALL);
    private RecordStore recordStore;
    private byte[] saveData = {1};
    private boolean paused;
    private Player player = null;
    private Image endingImage = null;
    private int counter;
    private byte elapsed;
    private byte stage;
    private boolean dialogOpen;
    private int offset;
    private byte actionType;
    private String dialogText;
    private String dialogSubtext;
    private byte cycleCount;
    private byte animFrame;
    private int money;
    private byte hitCount;
    private Image[] arrowImages = new Image[2];
    private byte keyDir;
    private int cannonY;
    private int leftX;
    private int leftY;
    private Image[] buttonImages = new Image[2];
    // Unit vectors every 10 degrees, scaled by 1000
    public static final int[][] speedTable;
    private byte[] selected = new byte[5];
    private boolean messageSent;
    private boolean registered;
    private int cooldown;
    private String serviceAddress;
    private String purchaseCode1;
    private String purchaseCode2;
    private String purchaseCode3;
    private String option1Text;
    private String option2Text;
    private String option3Text;
    private String option4Text;
    private String option5Text;
    private byte errorState;
    private byte sendState;
    public String title;
    public String message;
    private Image backgroundImage = null;
    private int[][] slotGrid = new int[4][5];
    private byte cannonX;
    private byte animFrame2 = 0;
    private byte attackDir = 2;
    private byte damageFrame = 4;
    private Image shadowImage = null;
    private short[][] tileMap;
    private short[][] objectMap;
    private int baseLeft;
    private int baseTop;
    private int baseWidth;
    private int baseHeight;
    private byte hitKind;
    private boolean[] unlocked = new boolean[3];
    private Image[] iconImages = new Image[2];
    private byte musicState;
    private byte sfxState;
    private byte modeIndex;
    private int enemyDamageNumber;
    private int attack;
    private int attack2;
    private int attack3;
    private boolean moving;
    private byte difficulty;
    private int cursorX;
    private int cursorY;
    private byte[] levelData;
    private Image cursorImage;
    private int[][] enemyStats;
    private int enemyCount;
    private int[] enemyHealth;
    private Image[] enemyImages;
    private Image[] bulletImages;
    private byte jackpotState;
    private byte jackpotType;
    private int jackpotValue;
    private byte bonusCount;
    private byte bonusLevel;
    private byte bonusState;
    private String[] skillNames;
    private byte visibleCount;
    private byte[][] levelTable;
    private byte[] itemCounts;
    private byte[] itemFlags;
    private Image boyImage;
    private Image backgroundTile;
    private Image bikeImage;
    private Image flowerImage;
    private Image baseImage;
    private Image catImage;
    private byte catTicks;
    private byte maxLevel;
    private byte defaultSpeed;
    private byte shieldLevel;
    private byte achievementLevel;
    private byte shakeFrame;
    private boolean effectActive;
    private byte effectType;
    private byte maxLevel2;
    private Image[] effectImages;
    private byte maxEffects;
    private Image[] explosionImages;
    private Image[] smokeImages;
    private byte actionTimer;
    private byte blinkTicks;
    private byte imageFlags;
    private byte cursorFrame;
    private Image panelImage;
    private Image[] bgFrames;
    private byte effectTimer;
    private byte comboIndex;
    private boolean effectEnabled;
    private byte tick;
    private Calendar calendar;
    private int[] savedYears;
    private byte[] savedMonths;
    private byte[] savedDays;
    private final String[] menuLabels;
    private final String[] helpLines;
    private byte[] shopStock;
    private final int[] itemCosts;
    private int fadeAlpha;
    private int progressBarWidth;
    private byte defaultSpeed2;
    private Vector messageQueue;
    private boolean keyPressed;
    private byte achievementState;
    private byte achievementIndex;
    private byte achievementCount;
    private byte creditsState;
    private byte creditsIndex;
    private byte hitCount2;
    private int[] scores;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemySpeedX;
    private int[] enemySpeedY;
    private int[] enemyTimers;
    private final String[] stageNames;
    private Image logoImage;
    private byte selectedIndex;
    private final int[] stagePrices;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int altPanelX;
    private int altPanelY;
    private int altPanelWidth;
    private int altPanelHeight;
    private int listOffsetY;
    private int healSpeed;
    private int battleTimer;
    private int bonusScore;
    private int bonusTimer;
    private int bonusPoints;
    private int cooldownBase;
    private int otherAttack;
    private byte selectedIndex2;
    private byte buyState;
    private final String[] itemNames;
    private byte[][] waveTable;
    private byte[][] spawnTable;
    private final String[] achievementNames;
    private final String[] achievementHints;
    private int[] towerX;
    private int[] towerY;
    private int[] towerLevel;
    private int[] towerRange;
    private int[] towerDamage;
    private int[] towerReload;
    private int[] towerTimer;
    private final String[] towerNames;
    private final String[] towerInfo;
    private int[][] slotsA;
    private int[][] slotsB;
    private byte upgradeLevel;
    private byte sellLevel;
    private boolean serviceReady;
    private byte walkSpeed;
    private int blinkCounter;
    private int blinkTimer;
    private byte flashTimer;
    private Image[] towerImages;
    private Image[] monsterImages;
    private Image[] digitImages;
    private Image[] iconFrames;
    private Image frameImage;
    private Image titleImage;
    private Image[] heartImages;
    private byte creditsState2;
    private byte creditsIndex2;
    private byte difficulty2;
    private byte bonusToggle;
    private byte elapsed2;
    private byte levelComplete;
    private byte shakeFrame2;
    private byte maxEffects2;
    private int score2;
    private byte hitFlag;
    private int burstCount;
    private int itemFlag;
    private byte pageIndex;
    private byte pageCount;
    private byte lineIndex;
    private int effectX;
    private int effectY;
    private int effectFrameIndex;
    private int dropSpeed;
    private int[][] dropPositions;
    private byte dropCount;
    private byte dropKind;
    private boolean blink;
    private boolean blink2;
    private byte waveIndex;
    private byte waveCount;
    private byte waveTimer;
    private int bossX;
    private int bossY;
    private int bossHealth;
    private int bossMaxHealth;
    private byte bossState;
    private byte bossFrame;
    private int bossTimer;
    private byte bossAttack;
    private Image bossImage;
    private byte bossPhase;
    private boolean bossActive;
    private int shakeX;
    private int shakeY;
    private byte lifeCount;
    private byte lifeMax;
    private byte lifeFrame;
    private int[] starX;
    private int[] starY;
    private byte[] starSpeed;
    private byte starCount;
    private byte starFrame;
    private Image[] starImages;
    private int[][] pathPoints;
    private Image[] pathImages;
    private Image[] gateImages;
    private byte gateState;
    private byte gateFrame;
    private boolean paused2;
    private boolean confirmPending;
    private byte jackpotFrame;
    private int rewardX;
    private int rewardY;
    private byte rewardKind;
    private int rewardAmount;
    private byte tutorialStep;
    private byte tutorialPage;
    private byte tutorialTimer;
    private byte hintIndex;
    private byte hintTimer;
    private byte promptIndex;
    private byte promptTimer;
    private boolean soundEnabled;
    private Image soundIcon;
    private int loadProgress;
    private int loadStep;
    private int loadTotal;
    private byte loadState;
    private RecordStore settingsStore;
    private boolean[] achievementsUnlocked;
    private RecordStore scoreStore;
    private RecordStore progressStore;
    private RecordStore shopStore;

    static
    {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        speedTable = (new int[][] {
            new int[] {
                1000, 0
            }, new int[] {
                985, 174
            }, new int[] {
                940, 342
            }, new int[] {
                866, 500
            }, new int[] {
                766, 643
            }, new int[] {
                643, 766
            }, new int[] {
                500, 866
            }, new int[] {
                342, 940
            }, new int[] {
                174, 985
            }, new int[] {
                0, 1000
            }, new int[] {
                -174, 985
            }, new int[] {
                -342, 940
            }, new int[] {
                -500, 866
            }, new int[] {
                -643, 766
            }, new int[] {
                -766, 643
            }, new int[] {
                -866, 500
            }, new int[] {
                -940, 342
            }, new int[] {
                -985, 174
            }, new int[] {
                -1000, 0
            }, new int[] {
                -985, -173
            }, new int[] {
                -940, -342
            }, new int[] {
                -866, -500
            }, new int[] {
                -766, -643
            }, new int[] {
                -643, -766
            }, new int[] {
                -500, -866
            }, new int[] {
                -342, -940
            }, new int[] {
                -174, -985
            }, new int[] {
                0, -1000
            }, new int[] {
                174, -985
            }, new int[] {
                342, -940
            }, new int[] {
                500, -866
            }, new int[] {
                643, -766
            }, new int[] {
                766, -643
            }, new int[] {
                866, -500
            }, new int[] {
                940, -342
            }, new int[] {
                986, -173
            }
        });
    }

    private void sendPrimarySms() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(purchaseCode1);
            messageConnection.send(textMessage);

            messageSent = true;
            phase = 2;
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void sendScoreSms() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(purchaseCode2);
            messageConnection.send(textMessage);

            phase = 2;
            if (stage == 13 || stage == 14) {
                money += 20000;
            } else {
                money += 3000;
            }
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void sendRegisterSms() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(purchaseCode3);
            messageConnection.send(textMessage);

            if (!registered) {
                registered = true;
                phase = 2;
                if (cooldownBase < 10)
                    cooldown = 10;
                else
                    cooldown = 3 + cooldownBase;
            }
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void sendOptionOneSms() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(option1Text);
            messageConnection.send(textMessage);

            selected[0] = 1;
            phase = 2;
            moving = false;
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void sendOptionTwoSms() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(option2Text);
            messageConnection.send(textMessage);

            selected[1] = 1;
            phase = 2;
            moving = false;
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void sendOptionThreeSms() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(option3Text);
            messageConnection.send(textMessage);

            selected[2] = 1;
            phase = 2;
            moving = false;
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void sendOptionFourSms() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(option4Text);
            messageConnection.send(textMessage);

            selected[3] = 1;
            phase = 2;
            moving = false;
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }

    private void sendOptionFiveSms() {
        try {
            MessageConnection messageConnection = (MessageConnection)Connector.open(serviceAddress);
            TextMessage textMessage =
                (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(serviceAddress);
            textMessage.setPayloadText(option5Text);
            messageConnection.send(textMessage);

            selected[4] = 1;
            phase = 2;
            moving = false;
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       catch (Exception e) {
            errorState = 2;
        }
    }
}

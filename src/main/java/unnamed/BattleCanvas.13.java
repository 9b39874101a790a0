/*
 * Draws every screen of a 208×208 full-screen game from one paint method that switches on phase:
 * splash logos, title and menus, scrolling story text, the field view with its overlays, save
 * slots and SMS purchase prompts. Each frame first clears to black, then the chosen case paints.
 * Field scenes always call drawBackground, drawSprites and drawForeground in that order, so panels
 * land on top. Many cases also advance counters held in fields, and some set phase themselves.
 * Paint therefore also times the wipes, text reveals and splash changes, and those fields must be
 * reset before a case is entered again.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import src.Main;


public final class BattleCanvas extends FullCanvas implements Runnable 
{

	public Main main;
	
	private int frameDelay = 100;
	private boolean paused2; 
	public Thread thread;
	private boolean running;
	/**
	 * Screen selector read by paint; negative values are the splash chain, where paint itself
	 * moves from -3 to -2 to -1.
	 */
	private byte phase ;
	private byte phase2;
	private byte level;
	private byte mode;
	private byte selectedIndex2;
	/**
	 * In phase -3 this grows by 2 per frame as the unit of the logo reveal square; paint never
	 * resets it, so re-entering -3 needs it zeroed first.
	 */
	private byte keyDir;
	/**
	 * Frames shown on the second splash; paint resets it to 0 when it moves on after 10.
	 */
	private byte frameCounter2 = 0;
	private Random random = new Random();
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private RecordStore recordStore;
	private boolean finished;
	private byte stage;
	private boolean paused;
	private int score;
	private byte choice;
	private String dialogText;
	private String dialogSubtext;
	private byte cursor;
	private byte dialogType;
	private byte hintCount;
	private Image arrowImages[] = new Image[2];
	private byte frame;
	/**
	 * Story reveal state for phase 1: counter is the revealed width of the current text row,
	 * frameCount the top of that row, and offset the height of rows already shown at full width.
	 */
	private int counter;
	private int frameCount;
	private int offset;
	public static final int[][] speedTable;
	private boolean messageSent;
	private boolean unlockedHidden;
	private byte errorState;
	private byte facing;
	public String message; 
    /**
     * Phase 5 indexes into six-point position tables; starting at 0, 2 and 4 keeps the three
     * sprites two positions apart as each advances and wraps every frame.
     */
    private byte orbIndex1 = 0;
    private byte defaultSpeed = 2;
    private byte maxLevel = 4;
	private Image background;
	private Image[] enemyImages;
	private Image[] buttonImages2;
	private byte animLoop;
	private byte animLoop2;
	private int effectType;
	private byte blockReason;
	private byte flipFlag;
	private byte[] flags;
	private Image backgroundTile;
	private Image bikeImage;
	private Image baseImage;
	private byte bonusLevel;
	private byte menuCursor;
	private Image background2;
	private byte actionType;
	private boolean dialogOpen;
	private int[] savedYears;
	private byte[] savedMonths;
	private byte[] savedDays;
	private boolean canNavigate;
	private byte encounterRate;
	private int queuedEvents;
	private int elapsed;
	private byte eventState;
	private Image comboImage;
	/**
	 * Ending-text reveal state for phase 4, used like the story fields: comboScore is the width,
	 * comboTimer the row top, comboLimit the finished-row height and comboLevel the paragraph.
	 */
	private int comboScore;
	private int comboTimer;
	private int comboLimit;
	private byte comboLevel;
	private boolean[] unlockedFlags;



    @Override
    public final void paint(Graphics g) 

	{

		// Gives access to the flipped drawImage that mirrors the dialogue frame cap in phases 17
		// and 18.
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        
     
		// Clears the whole 208×208 screen each frame, so nothing drawn under an earlier clip
		// lingers.
		g.setColor(0x0000000);
		     
		g.fillRect(0, 0, 208, 208);

		// Set once here, so every drawString in all cases uses the small system font.
		g.setFont(font);
		switch (this.phase)

		{


		case -3:
		{
			g.setColor(0xffffff);		
			g.fillRect(0, 0, 208, 208);

			   
			// The reveal square has side keyDir*10 and is centred on 104. With steps of 2 it grows
			// 20 px a frame, and once it exceeds 208 (keyDir 22, side 220) the splash moves to
			// phase -2 without drawing.
			keyDir +=2; 
			
			if (keyDir*5*2>208) 
			{
				phase =-2;
				return;
			}	

			    try {
			        
			        // The image is loaded every frame; a load failure is swallowed and only the
			        // white background shows.
			        Image logoImage = Image.createImage("/logo/logo1.png");

			        // the logo is revealed through a clip square growing from the centre
			        g.setClip(104 - keyDir * 5, 104 - keyDir * 5, keyDir*5*2, keyDir*5*2);

			        g.drawImage(logoImage, 104, 104, Graphics.VCENTER | Graphics.HCENTER);

			    } catch (IOException e) {
			    }


		}	
		break;		



		case -2:
		{	frameCounter2++;


	        g.setColor(0xffffff);
	        
	            
	            g.fillRect(0, 0, 208, 208);
	            
				try {
					Image image = Image.createImage("/logo/yidonglogo1.png");

			        
			        int x = 41;
			        int y = 70;

			        g.drawImage(image, x, y, Graphics.TOP| Graphics.LEFT);
				} catch (Exception e) {
				
				}
		   
		        
		        // After ten frames the counter is reset, so a later return to -2 starts fresh, and
		        // the next splash is phase -1.
		        if (frameCounter2 >= 10) {
		            phase = -1;
		            frameCounter2 = 0;
		            return;
		        }

	        
	    }break;
		case -1:
		{  
		    try {
		        
		        // Phase -1 never changes phase here; something outside paint must move on from
		        // this logo.
		        Image image = Image.createImage("/logo/logo_kingstar.png");

		        
		        g.setColor(0x000000); 
		        g.fillRect(0, 0, 208, 208);


		        
		        int x = 27;
		        int y = 52;
		        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);




		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    }break;	
		case 0:
		{
			paintTitle(g);
		    // The title gets the drawScroll overlay only when bonusLevel equals 5.
		    if (this.bonusLevel == 5)
	        {
				drawScroll(g,(byte)1);

	        }
		}break;
	  
		case 1:
	{				 
		String text[] = {
				"在世界之顶峰，封魔导师雷特和冰洁之圣女露娜所"
				+"创造的最强封印。",
				"将影响秩序之平衡的魔王拜庭斯，封印到了破碎的"
				+"异界！",
				"然而他们曾经共同战斗的同伴：帝鲁，却同魔王进"
				+"行了灵魂的交易！",
				"将自己封印进了异界……企图解救拜庭斯！",
				"为了阻止帝鲁的阴谋，雷特同露娜使用空间魔法，一"
				+"同进入了异界…"
				 };    
	
		// frame picks both the paragraph and the picture: frames 0–1 use the first image and 2–4
		// the second. The text array has five entries, so frame must stay within 0..4.
		if (frame==0 || frame==1)
			g.drawImage(this.arrowImages[0], 16, 5, Graphics.TOP | Graphics.LEFT);	
		else if (frame==2 || frame==3 || frame==4)	
			g.drawImage(this.arrowImages[1], 16, 5, Graphics.TOP | Graphics.LEFT);		
		
		g.setColor(0xffffff);	
		// This first pass clips to counter wide and from the top down to the current row, so rows
		// above are also cut at counter. The second pass below redraws completed rows at the full
		// 120 width.
		g.setClip(30, 110, counter, frameCount+19);
		drawWrappedText(g, text[frame], 10,30, 110,19);
			
		// Trace: counter rises 12 per frame and reaches 120 after ten frames. The next frame it is
		// 132, so it resets to 0 and frameCount moves down one 19-px row. Rows sit at 0, 19, 38
		// and 57; once frameCount reaches 57 both values freeze at their maxima and all four rows
		// show.
		if (frameCount<57)
			counter+=12;
		else {
			counter = 120;
			frameCount = 57;}
	
		if (counter>120) {
			counter = 0;
			frameCount+=19;}
			
		// counter equals exactly 120 for one frame per row before it resets, so offset gains 19
		// once per finished row. After the freeze at 57 it grows by 19 every frame, which only
		// extends the full-width clip.
		if (counter>=120 && frameCount>0)	
			offset+=19;

		if (frameCount>0) {
			g.setClip(30, 110, 120, offset+19);
			drawWrappedText(g, text[frame], 10,30, 110,19);}
		g.setClip(0, 0, 208, 208);
		    
		}break;
		
		case 2:
		{
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
			// Pause wipe: six black 30-px columns, each revealed score pixels wide, growing 3 per
			// frame. At 35 or more the ending phase 4 begins with its reveal fields zeroed, so the
			// text starts at the first row of the first paragraph.
			if (this.paused)
			{
				g.setColor(0x000000);
				for (int i = 0; i < 6; i++) {
					g.setClip(i * 30, 0, score, 208);
					g.fillRect(i * 30, 0, 30, 208);
				}
				score += 3;
				if (score >= 35) {
					phase = 4;
					comboLimit = 0;
					comboTimer = 0;
					comboScore = 0;
					comboLevel = 0;
				}
			}
		}break;

		case 3:
		{
			
			// Game-over label is drawn with an outline over the black clear.
			drawOutlinedText(g,"游 戏 结 束", 72, 95, 197, 113, 2, 0xff, 0xff, 0xff);

			drawScroll(g,(byte)1);
		}break;
	case 4:
	{
		// Same reveal scheme as the story in phase 1, but at 16 px per frame up to 160 wide, with
		// five 19-px rows (tops 0 to 76) starting at x 5.
		g.drawImage(this.comboImage, 20, 5, Graphics.TOP | Graphics.LEFT);
		String text4[] = {"魔王的希望随着帝鲁灵魂的消散而彻底破灭！祭坛也随着封印的完成而坍塌……",
				"雷特与露娜完成了他们最终的使命回到了真实然而等待他们的确是无止境的轮回……"																								 
		};
	
		g.setColor(0xffffff);
		g.setClip(5, 110, comboScore, comboTimer+19);
		drawWrappedText(g, text4[comboLevel],10, 5, 110,19);
		
		
		if (comboTimer<76)
			comboScore+=16;
		else {
			comboScore = 160;
			comboTimer = 76;	}
	
		if (comboScore>160) {
			comboScore = 0;
			comboTimer+=19;	   }
		
		if (comboScore>=160 && comboTimer>0) {
			comboLimit+=19;

			// Once the first paragraph's rows are all shown at full width, the fields reset and
			// comboLevel becomes 1. At level 1 nothing resets, so the second paragraph stays on
			// screen.
			if (comboLimit>=76) {
				if (comboLevel==0) {
					comboLimit = 0;
					comboTimer = 0;
					comboScore = 0;
					comboLevel = 1;	}    }    }	

		if (comboTimer>0) {
			g.setClip(5, 110, 160, comboLimit+19);
			drawWrappedText(g, text4[comboLevel], 10,5, 110,19);}

		g.setClip(0, 0, 208, 208);
	}

		break;
		case 5:
		{
			// Six screen positions, with x from executeTimes and y from targetMachines, visited in
			// turn by three sprites.
			int[] executeTimes = {98, 61, 63, 98, 132, 135}; 
			int[] targetMachines = {57, 72, 118, 133, 118, 72}; 

		int baseX = 89, baseY = 88, baseWidth = 32, baseHeight = 32;
    	g.setClip(baseX, baseY, baseWidth, baseHeight);
    	
    	// The clip is 32 px wide at x 89 while the image is drawn at 57, so only the strip's
    	// second 32-px frame shows.
    	g.drawImage(this.baseImage, 57, 88, Graphics.TOP | Graphics.LEFT);

    	
		int i1 = orbIndex1; 
		int i2 = defaultSpeed; 
		int i3 = maxLevel;  

		int RandomMachines = 15, RandomTimes = 15;
		
    	g.setClip(executeTimes[i1], targetMachines[i1], RandomMachines, RandomTimes);
		
    	// Each sprite is clipped to 15×15 at its position and the strip is shifted left by 15, 30
    	// or 45 px. The three sprites therefore show the strip's second, third and fourth frames.
    	g.drawImage(this.bikeImage, executeTimes[i1]-RandomMachines, targetMachines[i1], Graphics.TOP | Graphics.LEFT);
	        
    	g.setClip(executeTimes[i2], targetMachines[i2], RandomMachines, RandomTimes);
    	g.drawImage(this.bikeImage, executeTimes[i2]-RandomMachines*2, targetMachines[i2], Graphics.TOP | Graphics.LEFT);
	        

    	g.setClip(executeTimes[i3], targetMachines[i3], RandomMachines, RandomTimes);
    	g.drawImage(this.bikeImage, executeTimes[i3]-RandomMachines*3, targetMachines[i3], Graphics.TOP | Graphics.LEFT);

       
    	g.setClip(0, 0, 208, 208);


        orbIndex1++;
        defaultSpeed++;
        maxLevel++;


        // Wrapping at 6 keeps each index inside the six-entry tables.
        if (orbIndex1 >= 6) orbIndex1 = 0;
        if (defaultSpeed >= 6) defaultSpeed = 0;
        if (maxLevel >= 6) maxLevel = 0;


    }break;
		case 6:
		{
	        paintGameMenu(g);
			drawScroll(g,(byte)1);

		}break;


	    // Phases 7 and 11 share the controls text by falling through; 8/13 and 10/12 below share
	    // theirs the same way.
	    case 7:
		
		case 11: {
			g.setColor(0xffffff);
			g.drawString("游戏中上下左右键",5,25,Graphics.TOP | Graphics.LEFT);
			g.drawString("游戏中２４６８键",5,47,Graphics.TOP | Graphics.LEFT);
			g.drawString("控制人物行动",5,69,Graphics.TOP | Graphics.LEFT);
			g.drawString("游戏中#键切换某些状态",5,91,Graphics.TOP | Graphics.LEFT);
			g.drawString("游戏中5键确认",5,113,Graphics.TOP | Graphics.LEFT);
			drawScroll(g,(byte)2);
			
		} break;
		
		case 8:
		
		case 13: {
			g.setFont(font);
			g.setColor(0xffffff);
			g.drawString("示例工作室",2,42,Graphics.TOP | Graphics.LEFT);
			g.drawString("客服电话:00000000",2,64,Graphics.TOP | Graphics.LEFT);
			
			drawScroll(g,(byte)2);
		} break;

		case 9:
		
		{
			
			 drawBackground(g);
			 drawSprites(g);
			 drawForeground(g);
			 drawFieldOverlay(g);
			 
				// Two-choice name picker. The highlight x is 62 + 42*actionType, so 0 covers the
				// first name at 62 and 1 the second at 104.
				if(this.dialogOpen)
				{
					g.setColor(0x504429);
					g.drawRect(59, 89, 90, 30);
					g.drawRect(59+1, 89+1, 90-2, 30-2);
					g.drawRect(59+2, 89+2, 90-4, 30-4);
					g.setColor(0xecc57c);
					g.fillRect(59+3, 89+3, 85, 24);
					
					g.setColor(0xc68313);
					g.fillRect(59+3+42*actionType, 89+3, 43, 25);
					
					g.setColor(0x510000);
					g.drawString("雷 特", 65, 95, Graphics.TOP | Graphics.LEFT);
					g.drawString("露 娜", 109, 95, Graphics.TOP | Graphics.LEFT);
				}
			 
		}break;
		
		case 10:
		
		case 12: {
			
			g.setColor(0xffffff);
			g.drawString("游 戏 音 效:",20,30,Graphics.TOP | Graphics.LEFT);
			g.drawString("开",60,50,Graphics.TOP | Graphics.LEFT);
			g.drawString("关",100,50,Graphics.TOP | Graphics.LEFT);
			// finished marks sound on: true outlines 开 and false outlines 关, drawn over the plain
			// labels.
			if(this.finished)
			{
				drawOutlinedText(g,"开",60,50, 197, 113, 2, 0xff, 0xff, 0xff);
			}
			else
			{
				drawOutlinedText(g,"关",100,50, 197, 113, 2, 0xff, 0xff, 0xff);
			}
		
			drawScroll(g,(byte)2);
		} break;
		
		case 14:
		    // Until canNavigate is set, the scene is painted and then covered by a growing black
		    // wipe chosen by encounterRate; afterwards effects and dialogue draw instead.
		    // queuedEvents, elapsed and eventState hold wipe progress and must be zeroed before
		    // this phase starts.
		    if (!this.canNavigate)
		    {
		        drawBackground(g);
		        drawSprites(g);
		        drawForeground(g);
		        // screen wipe before the scene is shown
		        switch(encounterRate)
		        {
		            case 0:
		            {
		                g.setColor(0x0);
		            	// Seven 30-px columns (210 px in all), each revealed queuedEvents wide at
		            	// 5 px per frame; from 0 it takes seven frames to reach 35 and finish.
		            	for (int i = 0; i < 7; i++) {
		            		
		            		g.setClip(i * 30, 0, queuedEvents, 208);
		            		g.fillRect(i * 30, 0, 30, 208);

		            	}
		            	queuedEvents += 5;
		            	if (queuedEvents >= 35) {
		            		this.canNavigate = true;
		            	}
		            	
		                break;	    
		            }
		            case 1:
		            {
		            	g.setColor(0x0);
		            	// Seven 35-px rows, each revealed elapsed tall at 5 px per frame, until
		            	// 35.
		            	for (int i = 0; i < 7; i++) {
		            				
		            		g.setClip(0, i*35, 208, elapsed);
		            		g.fillRect(0, i*35, 208, 35);		            		
				
		            	}       
		            	elapsed += 5;
		            	if (elapsed >= 35) {
		            		this.canNavigate = true;
		            	}

		                break;	    
		            }
		            case 2:
		            {
		            	// A 7×7 grid of 30×35 cells, each growing in both directions; with both
		            	// counters starting at 0 they pass the finish test together after seven
		            	// frames.
		            	for (int i = 0; i < 7; i++) {
		            		for (int j = 0; j < 7; j++) {
		            			g.setClip(i * 30, j * 35, queuedEvents, elapsed);
		            			g.fillRect(i * 30, j * 35, 30, 35);
		            		}
		            		
		            	}
		            	queuedEvents += 5;
		            	elapsed += 5;
		            	
		            	
		            	if (queuedEvents >= 30 && elapsed >= 35) {
		            		this.canNavigate = true;
		            	}
		                break;
		            }
		            case 3:
		            {
						// Draws eventState random 30×35 blocks, four more each frame. The scene is
						// redrawn first, so blocks do not build up between frames. From 0 the
						// counts run 0, 4 … 24, and then 28 ends the wipe.
						for (int i = 0; i < eventState; i++) {
							int x2 = randomBelow(208);
							int y2 = randomBelow(208);
							g.setColor(0x0);
							g.fillRect(x2, y2, 30, 35);
						}
						eventState += 4 ;
						if (eventState >= 25) {
		            		this.canNavigate = true;
		            	}

		                break;	    
		            }
		            default:
		                break;
		        }
		    }
		    else 
		    {	
		        drawEffects(g);
				drawDialogue(g);
		    }
		    break;
		
		case 15:
		
		{
         	drawBackground(g);
         	drawSprites(g);
         	drawForeground(g);
         	
         	// effectType 99 suppresses the HUD; any other value is passed to drawHud with
         	// animLoop, animLoop2 and flipFlag.
         	if(this.effectType!=99)
         	{
         		this.drawHud(g, this.animLoop, this.animLoop2, this.effectType, this.flipFlag);
         	}
         
		}break;
		
		case 16:
		{
			  drawBackground(g);
			  drawSprites(g);
			  drawForeground(g);
			 
			  g.setColor(0x504429);
		      // Four nested rectangles form a 4-px border around the three-row menu.
		      g.drawRect(86, 74, 42, 62);		      
		      g.drawRect(85, 73, 44, 64);
		      g.drawRect(84, 72, 46, 66);
		      g.drawRect(83, 71, 48, 68);
		      
		      g.setColor(0xecc57c);
			  g.fillRect(87, 75, 41, 62);
			    		    
			  g.setColor(0xc68313);
			  // Rows are 20 px apart, so menuCursor 0, 1 and 2 highlights y 75, 95 and 115.
			  g.fillRect(87, 75+20*this.menuCursor, 41, 22);
			 
			  
			  g.setColor(0x0);
			  
			  g.drawString("交谈", 92, 77, Graphics.TOP | Graphics.LEFT);
			  
			  // The middle entry depends on choice; values other than 0–2 leave that row empty.
			  if(choice==0)
			  {
			     g.drawString("封印", 92, 97, Graphics.TOP | Graphics.LEFT);
			  }
			  else if(choice==1)
			  {
				  g.drawString("升级", 92, 97, Graphics.TOP | Graphics.LEFT);
			  }
			  else if(choice==2)
			  {
				  g.drawString("交换", 92, 97, Graphics.TOP | Graphics.LEFT);
			  }
			  
			  
			  g.drawString("离开", 92, 117, Graphics.TOP | Graphics.LEFT);
			 
		}break;
		
		case 17:
		{
            String dialogText[] = {
            		"雷特：还有事情没有办完，先不要离开吧！",
    		        "雷特：先找下库玛吧！",
    		        "雷特：坎普村的事情还没有处理完，先不要着急离开吧！",
    		        "雷特：我们还是继续打探消息吧！",
    		        "雷特：还是先找到约瑟再说吧！",
    		        "雷特：卫兵好象把守南门不让人通过的样子！",
    		        "雷特：前面泥石流把道路堵上了！",
    		        "雷特：前面死亡的气息太浓，是死亡结界！看来要靠光明之印才能通过！"
    		    };
			
              String talkText;

		     // blockReason must be 0..7, one of the eight block messages; any other value throws
		     // ArrayIndexOutOfBoundsException.
		     talkText = dialogText[blockReason];

		     drawBackground(g);
		     drawSprites(g);
		     drawForeground(g);
		     
		     // Dialogue frame: a left cap at x 1, the same image mirrored at x 146, and seven
		     // 18-px middle tiles filling x 20 to 146.
		     g.drawImage(buttonImages2[1], 1, 20, Graphics.TOP | Graphics.LEFT);
		     dg.drawImage(buttonImages2[1], 146, 20, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

		     
		     for (int i = 0; i < 7; i++)
		     {
		         g.drawImage(buttonImages2[2],20 + i * 18, 20, Graphics.TOP | Graphics.LEFT);
		     }
		     
		     // animLoop selects the portrait from enemyImages, so it must be a valid index into
		     // that array.
		     g.drawImage(enemyImages[animLoop], 100, 122, Graphics.TOP | Graphics.LEFT);
		     
		     g.drawImage(buttonImages2[0], 90, 99, Graphics.TOP | Graphics.LEFT);
              
		     
		     g.setColor(0x510000);
		     
		     drawWrappedText(g,talkText, 11,24, 25,19);

				drawScroll(g,(byte)1);
		     
		}break;
        
		case 18:
		{
	        String dialogText2[] = {
	               "看着面露微笑沉醉于回忆中的露娜，雷特一脸迷茫。",
	                "得到帝鲁和失踪人口的消息！",
	                "得到帝鲁在准备仪式的消息！",
	                "得到关于约瑟的消息！",
	                "露娜坐在山脚下，一副死猪样不走了～",
	                "露娜摆出一副可怜的样子，眼睛一闪一闪的～楚楚动人～",
	                "露娜往雷特身上一趴，满脸的幸福～",
	                "雷特看着的熟睡中的露娜，露娜那还挂着甜蜜微笑的脸上，露出了纯真的笑容，这",
	                "样温馨的场景让雷特感觉似曾相识！",
	                "说着雷特轻轻的站到了露娜身前！",
	                "露娜面带微笑，一副很高兴的样子！",
	                "雷特看着露娜的眼睛，轻轻的说！",
	                "露娜深情的看着雷特！",
	                "雷特注视着远方的祭坛，却没发现露娜正深情的注视着雷特！",
	                "迷之音：快～帝鲁～我等不急了！该死的封魔师，我要他们今生坠入亡灵的深渊！",
	                "露娜轻轻的走到帝鲁身边，用细微的声音祷告。",
	                "露娜默默的看着帝鲁的尸体，轻轻将一个月型耳环放到了他的尸体上！",
	                "此时雷特抱着头蹲在地上表现的很痛苦！",
	                "德克抓过信来根本没看，几下撕的粉碎。",
	                "露娜把德克的话转告给了菲尔。"
	        };

		    
		     String talkText2;

	        // Index 0 is the fallback when no stage or flag branch matches, e.g. stage 17 with
	        // flags[13] at 3.
	        int dialogIndex = 0;

	        drawBackground(g);
	        drawSprites(g);
	        drawForeground(g);
		     
		     g.drawImage(buttonImages2[1], 1, 20, Graphics.TOP | Graphics.LEFT);
		     dg.drawImage(buttonImages2[1], 146, 20, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		     
		     for (int i = 0; i < 7; i++)
		     {
		         g.drawImage(buttonImages2[2],20 + i * 18, 20, Graphics.TOP | Graphics.LEFT);
		     }
		     
		     g.setColor(0x0);
	        // Stage 10 shows entry 19 once flags[29] reaches 3; below that it shows entry 0.
	        if (stage == 10) 
	        {
	        	if(flags[29]<3)
	            {
	            	dialogIndex =0;
	            } 
	            else 
	            	{
	                dialogIndex = 19;
	            }
	        
	        }
	        else if (stage== 11)
            {
                dialogIndex = 1;
                
            }
	        else if (stage == 13) 
	        {
	            dialogIndex = 2;
	        }
		    else if (stage== 16)
	        {
	            
	            dialogIndex = 3;
	            
	        }

	        else if(stage==17)
	        {
                
	            if(flags[13]==0)
	            {
	                dialogIndex = 4;
	            }
	            else if(flags[13]==1)
	            {
	                dialogIndex = 5;
	            }
	            else if(flags[13]==2)
	            {
	                dialogIndex = 6;
	            }
	        	
	        }
			
	        else if(stage== 19)
	        {
	            
	            // Entries 7 and 8 are one sentence split in two: flags[14] of 1 shows the first
	            // half and 2 shows the second.
	            if(flags[14]==1)
	            {
	                
	            	dialogIndex = 7;
	            }
	            else if(flags[14]==2)
	            {
	       
	            	dialogIndex = 8;
	            }
	        }
	        else if(stage== 20)
	        {
	        	
	            dialogIndex = 9;
	        }
	        else if(stage == 21)
	        {
	        	
                dialogIndex = 10;
	        }
			
			else if (stage == 26)
			{
	        	// Example: stage 26 with flags[25] 1 and flags[26] 2 gives entry 12, while
	        	// flags[25] 0 gives 13 whatever flags[26] holds.
	        	if(flags[25]==1)
	            {
	                if(flags[26]==1)
	                {
	                  
	                	dialogIndex = 11;
	                }
                
	                else if(flags[26]==2)
	                {
	                    dialogIndex = 12;
	                }
	            
	            }
	        	
	        	else if(flags[25]==0)
	            {
	                
	                dialogIndex = 13;
	                
	        	}
	        }
	        else if( stage == 27)
	        {
	        	
                // Stage 27: flags[28] 0 gives 14; 2 gives 15 or 16 depending on flags[25]; 3 with
                // flags[25] 0 gives 17. Other combinations fall back to 0.
                if(flags[28]==0)
	            {  	
	                dialogIndex = 14;
				}             	
			
           		else if(flags[28]==2)
	            {
	                if(flags[25]==1)
	                {
	   
	                    dialogIndex = 15;
	                }
	                	
	                else if(flags[25]==0)
	                {
	                    dialogIndex = 16;
	                }
	            }
           		
           		else if(flags[28]==3)
	            {
	                if(flags[25]==0)
	                {
	   
	                    dialogIndex = 17;
	                }
   
	            }  	
			
	        }
			else if (stage == 14)
	        {
				dialogIndex = 18;
			}		
	        	
	        talkText2=dialogText2[dialogIndex];
	        drawWrappedText(g,talkText2, 11,24, 25,19);
		     
		}break;

		case 19:
		{
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);

			
			g.setColor(0x504429);
			g.drawRect(0, 84, 208 , 60);
			g.drawRect(1, 85, 206, 58);
			g.drawRect(2, 86, 204, 56);
			
			g.setColor(0xecc57c);
			g.fillRect(3, 87, 203, 55);
			
			String text5 = "获得：";
			
			g.setColor(0x510000);
			g.drawString(text5, 10, 94, Graphics.TOP | Graphics.LEFT);
			
			   // dialogType 0 shows one item line; 1 shows dialogText and dialogSubtext on two
			   // lines.
			   if (dialogType == 0)
			   {
				    g.drawString(dialogText+"", 61, 114, Graphics.TOP | Graphics.LEFT);
			   }
			   else if (dialogType == 1)
			   {
				    g.drawString(dialogText+"", 61, 94, Graphics.TOP | Graphics.LEFT);
				    g.drawString(dialogSubtext+"", 61, 114, Graphics.TOP | Graphics.LEFT);
			    	
			   } 
				   
			   
			   // The reward box stays up for 15 frames; then paint returns to phase 2 and zeroes
			   // cursor for the next time.
			   cursor++;
			   if (cursor >= 15) 
			   {
				   this.phase = 2;
				   cursor =0;
			   }
			
		}break;

		case 20:
		{
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
	       
			paintExchange(g);
		}break;

		case 21: {
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
			drawUpgradePanel(g);

		}break;
		case 22:
			{
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
		    drawSwitchPanel(g);
		    
		}break;

		case 23:
		{
			
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
			drawOverlayPanel(g);
			
		}break;

		case 24:
		{

			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
			
		    g.setColor(0xffffff);
			g.fillRect(59, 178, 90, 4);   
			g.setColor(0xff0000);
			// Progress bar 90 px wide, filled 15 px per step, so mode 6 fills it.
			g.fillRect(59, 178, mode * 15, 4);  

		}break;

		case 25:
		{

			drawBackground(g);
			drawSprites(g);
			drawForeground(g);
			
		    g.setColor(0xffffff);
			g.fillRect(59, 178, 90, 4);   
			g.setColor(0xff0000);
			// Same bar, driven by selectedIndex2.
			g.fillRect(59, 178, selectedIndex2 * 15, 4);  
		    
		}break;

		case 26:
		{
		int i1 = 0;
		// Five 52-px tiles stacked vertically cover the 208-px height (260 px).
		for (i1 = 0; i1 < 5; i1++)
        {
			g.drawImage(this.backgroundTile, 0, i1 * 52, Graphics.TOP | Graphics.LEFT);
        }
				
			g.drawImage(this.background2, 25, 25, Graphics.TOP | Graphics.LEFT);
		    		
		    g.setColor(0x787a34);
		    g.drawRect(34, 45, 140, 46);
		    
		    g.drawRect(34, 105, 140, 46);

		    
		    g.setColor(0xffffff);
			g.drawRect(35, 46, 138, 44);
		    
		    g.drawRect(35, 106, 138, 44);

		    
		    g.setColor(0x510000);  
		   
		    // Each slot shows 空 存 档 when its unlockedFlags entry is false, otherwise the saved
		    // date. The stored month gets 1 added, so 0 prints as 1.
		    if(this.unlockedFlags[0] == false)
		    {
		       g.drawString("空 存 档", 49, 60, Graphics.TOP | Graphics.LEFT); 
		    }
		    else
		    {
		       g.drawString(savedYears[0]+"年"+(savedMonths[0]+1)+"月"+savedDays[0]+"日", 49, 60, Graphics.TOP | Graphics.LEFT); 
		    }	
		    
		    if(this.unlockedFlags[1] == false)
		    {
		        g.drawString("空 存 档", 49, 120, Graphics.TOP | Graphics.LEFT); 
		    }
		    else
		    {
		        g.drawString(savedYears[1]+"年"+(savedMonths[1]+1)+"月"+savedDays[1]+"日", 49, 120, Graphics.TOP | Graphics.LEFT); 
		    }
		    

		    g.setColor(0xe89c0f);
		    
		    // hintCount 0 or 1 outlines the chosen slot in orange over its white inner border;
		    // other values mark neither slot.
		    if(hintCount==0)
		    {
		         g.drawRect(35, 46, 138, 44);
		    }
		    else if(hintCount==1)
		    {
		         g.drawRect(35, 106, 138, 44);
		    }
					
			drawScroll(g,(byte)2);
					
		}break;

		case 27:
		{
			 String talkText;
		     String text6;
		     String text6a = "３０００", text6b = "２００００", text6c = null, text6d = null;

		     text6c = "短信精灵：怪物太强了？手中武器不好么？想观赏华丽的高段技能么？仅需要支付１元即可兑换";
		     text6d = "的魂晶让您迅速富有起来哟～";
		     // Stages 13 and 14 quote the larger amount in the purchase text.
		     if(stage == 13 || stage == 14)
		     {
		        text6 = text6b;
		     }
		     else
		     {
		        text6 = text6a;
		     }
		     
		     talkText = text6c+text6+text6d;
		     drawBackground(g);
		     drawSprites(g);
		     drawForeground(g);
		
		     
		     g.drawImage(this.background2, 25, 18, Graphics.TOP | Graphics.LEFT);
		     
		     // A 16×32 clip with the strip drawn at 30-effectType*16 shows frame effectType; e.g.
		     // 2 draws the strip at x -2, exposing its third frame.
		     g.setClip(30, 28, 16, 32);
		     
		     g.drawImage(this.background, 30-effectType*16, 28, Graphics.TOP | Graphics.LEFT);
		     
		     g.setClip(0, 0, 208, 208);
		   g.setColor(0x000000);
	        
	        // facing picks the offer: 0 the escape-rate offer, 1 the currency offer, 2 the
	        // hidden-story offer. errorState 0 shows the offer and 2 a retry prompt after a failed
	        // send. messageSent and unlockedHidden switch offers 0 and 2 to a done message with
	        // only a 返回 label.
	        if(this.facing==0)
	        {
	        	if(this.errorState==0)
	            {
	                if(!this.messageSent)
	                {
	                	drawWrappedText(g,"短信精灵：当前游戏战斗中的逃跑率为２０％，为了您可以更快更"
	                        +"舒适的体验游戏，您仅仅需要支付１元就可以将逃跑率提高到１００％哟！", 8,51, 25,19);
	               
	                }
	                else
	                {
	        	       g.drawString("感谢您的支持", 51, 25, Graphics.TOP | Graphics.LEFT);
	        	       g.drawString("我们会继续努力的", 51, 45, Graphics.TOP | Graphics.LEFT);
	                }
		        
	            }
	        	else if(this.errorState==2)
	        	{
	                 g.drawString("短信发送失败", 51, 25, Graphics.TOP | Graphics.LEFT);
        	         g.drawString("是否继续发送", 51, 45, Graphics.TOP | Graphics.LEFT);
	             }
	                
	        	if(!this.messageSent)
	        	{
	                 drawOutlinedText(g,"是",5, 175, 255, 255, 255, 11, 3, 143);
	                 drawOutlinedText(g,"否",187, 175, 255, 255, 255, 11, 3, 143);
	        	}
	        	else
	        	{
	                 drawOutlinedText(g,"返回",171, 175, 255, 255, 255, 11, 3, 143);
	                
	        	}
	        		
	        }
	        else if(this.facing==1)
	        {
	        	if(this.errorState==0)
	            {
	        	    drawWrappedText(g,talkText, 8,51, 25,19);
	            }
	        	else if(this.errorState==2)
	        	{
	                 g.drawString("短信发送失败", 51, 25, Graphics.TOP | Graphics.LEFT);
        	         g.drawString("是否继续发送", 51, 45, Graphics.TOP | Graphics.LEFT);
	            }
	                
	            // Offer 1 has no completed state here, so its yes/no labels always show.
	            drawOutlinedText(g,"是",5, 175, 255, 255, 255, 11, 3, 143);
	            drawOutlinedText(g,"否",187, 175, 255, 255, 255, 11, 3, 143);
 
	        }
	        else if(this.facing==2)
	        {
              	if(this.errorState==0)
	            {
	                if(!this.unlockedHidden)
	                {
		        	    drawWrappedText(g,"短信精灵：什么？您不知道游戏有很棒的分支剧情么？啊？您没有玩出完美结局"
	                     +"么？支付1元短信费用可以开启隐藏剧情哟～", 8,51, 25,19);
		           }
	                else
	                {
		             g.drawString("已经开启", 51, 25, Graphics.TOP | Graphics.LEFT);
		             g.drawString("请继续游戏", 51, 45, Graphics.TOP | Graphics.LEFT);
	                
	                }
	            }
	        	else if(this.errorState==2)
	        	{
	                 g.drawString("短信发送失败", 51, 25, Graphics.TOP | Graphics.LEFT);
        	         g.drawString("是否继续发送", 51, 45, Graphics.TOP | Graphics.LEFT);
	            }
	                
	        	if(!this.unlockedHidden)
	        	{
	                 drawOutlinedText(g,"是",5, 175, 255, 255, 255, 11, 3, 143);
	                 drawOutlinedText(g,"否",187, 175, 255, 255, 255, 11, 3, 143);
	        	}
	        	else
	        	{
	        		drawOutlinedText(g,"返回",171, 175, 255, 255, 255, 11, 3, 143);
	        	}
	        		
	        }
		}break;

		case 28:
		{
			drawBackground(g);
			drawSprites(g);
			drawForeground(g);


		    g.drawImage(this.background2, 25, 18, Graphics.TOP | Graphics.LEFT);
		    
            String talkText;
		     String text7a;

 
		     text7a = "您好，仅仅需要支付１元短信费用就可以开通后边的地图了哦～（就算再次开始游戏也不会再收费了哦～）";
		     talkText = text7a;
		     
		      // Map-unlock offer: errorState 2 switches to the failed-send retry text, while the
		      // yes/no labels always show.
		      if(this.errorState==0)
	          {
	             drawWrappedText(g,talkText, 8,33, 34,19);
	          }
	        	
		      else if(this.errorState==2)
	        	{
	                 g.drawString("短信发送失败", 33, 34, Graphics.TOP | Graphics.LEFT);
       	         g.drawString("是否继续发送", 33, 54, Graphics.TOP | Graphics.LEFT);
	            }
	              
			
		         drawOutlinedText(g,"是",5, 175, 255, 255, 255, 11, 3, 143);
	             drawOutlinedText(g,"否",187, 175, 255, 255, 255, 11, 3, 143);

		}break;

		// An unknown phase leaves only the black clear on screen.
		default:
			break;

		}

	}

}

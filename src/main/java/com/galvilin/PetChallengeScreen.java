/*
 * Runs a pet-challenge shop screen on top of BattleMenu, where menuMode picks the page: 0 and 1
 * are option lists, 2 to 4 are item grids (2 buys, 3 sells), 5 is a priced list of challengers, 6
 * is a fight log and 7 draws only a panel. onClick turns touches into trig codes and applies them
 * to the current page, and paintIdle draws that page from the same cursor, page and scroll fields.
 * Confirming in mode 5 loads the challenger from the parsed string table and the opponent from
 * game.ally, then runs fightLoop to the end at once, storing every turn in game.floatTexts. Mode 6
 * then reveals those records by their counters. Once all are shown, a tap or back settles through
 * grantRewards or a failure message and returns to mode 5.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;
import java.util.Vector;
import com.obvator.sanguo.GameActivity;

public class PetChallengeScreen extends BattleMenu{//宠物挑战页面
	
    /**
     * The pet* fields describe the challenger picked in mode 5, parsed from fields 2 to 8 of its
     * line. onPlayerTurn lowers petHp, and petHp at or below 0 makes getBattleState return 2.
     */
    int petHp;
    int petMaxHp;
    int petAttack;
    int petDefense;
    int petSpeed;
    int petCrit;
    int petDodge;
    int petLuck;
    /**
     * The enemy* fields describe game.ally, taken from hp[1] and unitStat. onEnemyTurn lowers
     * enemyHp, and enemyHp at or below 0 makes getBattleState return 1, the failure outcome.
     */
    int enemyHp;
    int enemyMaxHp;
    int enemyAttack;
    int enemyDefense;
    /**
     * Copied from game.ally.stats[8]. fightLoop compares it with petSpeed to decide which side
     * acts first and whether either side acts twice.
     */
    int actionGauge;
    int enemySpeed;
    int enemyCrit;
    int elementFlags;
    
	boolean enemyGuarded;
    
    /**
     * Range passed to moveCursor for startRow in the quantity dialogs. It is 99 minus the held
     * count when buying and the held count when selling. The quantity used is always startRow+1.
     */
    byte purchaseLimit;
    /**
     * Pixel offset subtracted from each description line's y. scrollTimer paces its auto-scroll in
     * paintIdle, and selection changes reset both to 0.
     */
    short scrollOffset4=0;
    short scrollTimer=0;
    /**
     * Visible description lines, recomputed on every paint. The auto-scroll compares
     * descriptionLines.length against it.
     */
    int linesPerPage=0;
    String[] descriptionLines={""};
    String[] hintLines={""};
    /**
     * Set by paintIdle once the last log record of mode 6 is on screen. While it is set, any click
     * in mode 6 settles the fight instead of being hit-tested.
     */
    boolean rewardPending = false;
    /**
     * Raw lines of stringTable[13], with fields split on '|': 0 is the name, 1 the price, 2 to 8
     * the stats, 9 the reward type and 10 the reward data. The constructor fills it only when it
     * starts in mode 5, so modes 5 and 6 and grantRewards rely on that.
     */
    String[] petData;
    String[] itemNames;
    short[] itemPrices;
    boolean petGuarded;
 
    public PetChallengeScreen(GameState state){//游戏战斗构造器
        super(state);
        view=state.host;
        // gridParams holds the grid layout: [2] is the cell pitch in pixels, [1] the maximum rows
        // per page and [0] the columns. The row count and the paging in onClick and paintIdle are
        // derived from these three values.
        this.gridParams[2]=55;
        this.gridParams[1]=5;
        this.gridParams[0]=5;
        // The starting page comes from game.effectType, so the caller chooses which menu this
        // screen opens on.
        menuMode=game.effectType;
    	if(this.menuMode==5){
    		petData=GameView.splitLines(view.stringTable[13],'\n');
    		itemNames=new String[petData.length];
    		itemPrices=new short[petData.length];
    		for(int m=0;m<petData.length;m++){
    			itemNames[m]=GameView.splitLines(petData[m], '|')[0];
    			// The price field goes through Integer.parseInt, so a non-numeric field throws
    			// NumberFormatException. Values above 32767 wrap when cast to short.
    			itemPrices[m]=(short) Integer.parseInt(GameView.splitLines(petData[m], '|')[1]);
    		}    		
    	}
    }

	/**
	 * Converts a touch into a trig code by placing buttons and grid cells with setButton, hitTest
	 * and findHitCell. The trig code, whether computed here or passed in, then drives one switch
	 * per page. Touch-derived codes overwrite the passed trig. Paths that end in return skip the
	 * cursorIndex and redraw updates at the end.
	 */
	void onClick(int trig, int holdFrames, int pointer) {//点击
		// Once the log is fully revealed, any click settles the fight: state 1 means enemyHp ran
		// out and shows the failure message, and every other state grants rewards. The screen then
		// goes back to the challenger list.
		if(this.menuMode==6&&rewardPending){
			rewardPending=false;
			if(this.getBattleState() == 1){
				MessageDialog.getInstance(game).show("挑战失败，请继续努力", null, 2);
			}else{
				this.grantRewards();
			}
			this.menuMode=5;
			view.clearTouch();
			view.resetInput();
			return;
		}
		view.clearHitBoxes();
		// The pointer packs x in its high 16 bits and y in its low 16 bits, and 0 means no touch.
		// For example, 0x00C80064 gives x 200 and y 100.
		if((pointer)!=0){     
			game.host.playEffectSlot(0x42);
			int x = (pointer) >> 16;
			int y = (pointer) & 0xFFFF;
			view.clearTouch();
			short[] ret=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 0);
			short[] ret2=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 1);
			// The default buttons map to -6 (confirm) and -7 (back), positioned from the panel's
			// tile coordinates.
			view.setButton(0, ret[0],ret2[1]-40,0+40, 0+40, -6);
			view.setButton(1, ret2[0]-140,ret2[1]-70,0+140, 0+70, -7);
			trig = view.hitTest(x,y);
			if(this.menuMode>=2 && this.menuMode<=4){
				if(this.pageFlag==0){
					// The page buttons and grid cells are tested only when the first hitTest
					// returned 0.
					if(trig==0){
						ret=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 2);			
						short top =ret[1];
						ret2=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 3);				
						//上下翻页按钮
						view.setButton(0, ret2[0]+11-10,top+13-10,0+35, 0+35, 50);
						view.setButton(1, ret2[0]+11-10,top+264-10,0+35, 0+35, 56);
						trig = view.hitTest(x,y);
						ret2=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 2);
						// Ceiling division of listLength by the column count. For example, 12
						// items in 5 columns gives 2 + (2+4)/5 = 3 rows. The result is then capped
						// at gridParams[1].
						int nb_row=this.listLength/this.gridParams[0]
						+((this.listLength%this.gridParams[0])+(this.gridParams[0]-1))/this.gridParams[0];
						if(nb_row>this.gridParams[1])nb_row=this.gridParams[1];
		        		// Start index of the page holding cursorPos. With 5 rows of 5, cursorPos
		        		// 27 gives 27/25*25 = 25.
		        		int infoIndex=this.cursorPos/(nb_row*this.gridParams[0])*(nb_row*this.gridParams[0]);
		        		// The cell index returned is added to the page start. A result of -1
		        		// counts as a miss, and cells past listLength are ignored.
		        		int infoIndex1 = view.findHitCell(x, y, nb_row, this.gridParams[0], ret2[0]+15, ret2[1]+15, this.gridParams[2], this.gridParams[2],0,0);
		        		if(infoIndex1!=-1){
		        			if((infoIndex1 + infoIndex)<this.listLength){
		        				if(infoIndex1 + infoIndex==this.cursorPos){
		        					//触摸击中当前项即确认
		        					trig=53;
		        				}else{
		        					this.scrollOffset4=0;
		        				}
		        				this.cursorPos=(short) (infoIndex1 + infoIndex);
		        			}
		        		}
					}
				}
				else if(this.pageFlag==1 || this.pageFlag==2){
					// These coordinates match boxX and boxY in paintIdle's quantity dialog.
					// Buttons 52 and 54 sit over the two arrows drawn at boxX+101 and boxX+121.
					short width =200;
					int left =GameView.viewWidth/2-width/2+35;	
					int top =GameView.viewHeight/2-100+38;
		        	
					view.setButton(0, GameView.viewWidth/2-width/2,GameView.viewHeight/2+100-50,0+50, 0+50, -6);
					view.setButton(1, GameView.viewWidth/2+width/2-50,GameView.viewHeight/2+100-50,0+50, 0+50, -7);			
					
					view.setButton(2, left+101-35,top-18,0+35, 0+35, 52);
					view.setButton(3, left+121-2,top-18,0+35, 0+35, 54);
					trig = view.hitTest(x,y);						
				}
			}else{
				view.clearTouch();
				short width =200;
				short height =200;
		    	
				view.setButton(0, GameView.viewWidth/2-width/2,GameView.viewHeight/2+height/2-50,0+50, 0+50, -6);
				view.setButton(1, GameView.viewWidth/2+width/2-50,GameView.viewHeight/2+height/2-50,0+50, 0+50, -7);
				
				trig = view.hitTest(x,y);
				
		        // Three rows of 50 pixels from the top of the 200-by-200 box, one per option. Mode
		        // 6 is excluded, so taps on the log never move cursorPos.
		        int sindex=view.findHitCell(x, y, 3, 1, GameView.viewWidth/2-width/2-5, GameView.viewHeight/2-height/2, width, 50, 0, 0);
		        if(sindex!=-1&&this.menuMode!=6){
		        	if(sindex==this.cursorPos)trig=53;
		        	this.cursorPos = (short) sindex;
		        }
			}
		}
		switch(trig){
		case -7:
			// Back first closes an open quantity dialog and resets the quantity to 1, before
			// anything else happens.
			if(this.pageFlag==1){
				this.pageFlag=0;
				this.startRow=0;
			}else if(this.pageFlag==2){
				this.pageFlag=0;
				this.startRow=0;
			}else{
				switch(menuMode){
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					this.resetBattle();
					return;
				case 6://挑战界面，显示全部记录后结算
					// Adding 100000 to every record's counter puts it past the index*10 threshold
					// paintIdle checks (for logs under 10000 records). The whole log therefore
					// counts as shown before settling.
					for(int i=0; i<game.floatTexts.size()/2; i++){
						((int[]) game.floatTexts.elementAt(i*2+1))[0] += 100000;
					}
					if(this.getBattleState() == 1){
						MessageDialog.getInstance(game).show("挑战失败，请继续努力", null, 2);
					}else{
						this.grantRewards();
					}
					this.menuMode=5;
					view.resetInput();
					return;
				}
			}
			view.resetInput();
			break;
		case -6:
		case -5:	
		case 53:
        	switch(menuMode){
            	case 0:
            		switch(this.cursorPos){
    				case 0:
    					this.menuMode=2;//购买
    					this.cursorPos = 0;
    					// buildMenuList(1, 0) fills menuItems with the buy list. In buy and in
    					// mode 4 the list length is the full array length. Sell instead takes
    					// pageSize(0, 0).
    					this.buildMenuList(1, 0);
    					this.listLength=(short) this.menuItems.length;
    					break;
    				case 1:
    					this.menuMode=3;//出售
    					this.cursorPos = 0;
    					this.buildMenuList(2, 10);
    					this.listLength=this.pageSize(0, 0);
    					break;
    				case 2:
    					this.resetBattle();
    					return;
    				}
            		break;
            	case 1:
                    switch(cursorPos){
                    case 0:
                    	this.menuMode=4;
    					this.cursorPos = 0;
    					this.buildMenuList(3, 0);
    					this.listLength=(short) this.menuItems.length;
                    	break;
                    case 1:
                    	this.resetBattle();
                    	return;
                    }
            		break;
        		case 2://购买
	    			if(this.pageFlag==0){	    
		    			// With the discount card (payedForHalfPrice, the card asked about under trig
		    			// 48), prices halve, so 300 becomes 150.
		    			int price=this.getStatusValue(this.menuItems[this.cursorPos], 0)/(GameActivity.payedForHalfPrice ? 2 : 1);
						// Entries with column 3 below 9 are bought one at a time with no dialog.
						// Others open the quantity dialog, with its limit set by how many are
						// already held.
						if((this.menuItems[this.cursorPos][3])<9){//道具
			    			if(game.hero.gold>=price){
				        		// Gold is deducted only when tryUseItem reports success. A false
				        		// result changes nothing and shows no message.
				        		if(this.tryUseItem(this.menuItems[this.cursorPos], 1)){						        			
				        			game.hero.gold-=price;
				        			MessageDialog.getInstance(game).show("成功购买" + getItemLabel(this.cursorPos,0), null, 2);
			    				}
				        	}else{
								MessageDialog.getInstance(game).show(this.game.localStrings[85], null, 2);
				        	}
			    		}else{
			    			// getPrice returns the held count, so holding 40 leaves a limit of 59.
			    			// At 99 held the limit is 0 and buying is refused.
			    			this.purchaseLimit=(byte) (99-
			    					this.getPrice(menuItems[this.cursorPos][0], this.menuItems[this.cursorPos][1]));
			    			if(purchaseLimit==0){
			    				MessageDialog.getInstance(game).show(this.game.localStrings[40]+",不能购买", null, 2);
			    			}else{
			    				this.pageFlag=1;
			    			}
			    		}
	    			}else if(this.pageFlag==1){
	    				int price=this.getStatusValue(this.menuItems[this.cursorPos], 0)/(GameActivity.payedForHalfPrice ? 2 : 1);
	    				// The total is the unit price times startRow+1. At 150 each and startRow
	    				// 2, three cost 450.
	    				if(game.hero.gold>=price*(this.startRow+1)){
	    					if(this.tryUseItem(this.menuItems[this.cursorPos], this.startRow+1)){
			    				game.hero.gold-=price*(this.startRow+1);
	    						MessageDialog.getInstance(game).show("成功购买" + getItemLabel(this.cursorPos,0), null, 2);
			    				this.pageFlag=0;
				    			this.startRow=0; 
		    				}
	    				}else{
	    					MessageDialog.getInstance(game).show(this.game.localStrings[85], null, 2);
		    				this.pageFlag=0;
			    			this.startRow=0;
	    				}			    				
	    			}		    			
        			break;
        		case 3://出售
	    			if(this.pageFlag==0){
	    				// Guards against an empty or shrunken list, since menuItems is rebuilt
	    				// after each sale.
	    				if(this.menuItems!=null && this.cursorPos<this.menuItems.length){
							if(this.menuItems[this.cursorPos][3]<9){
    							int price=this.getStatusValue(this.menuItems[this.cursorPos], 0);
								// Selling returns a tenth of the listed price, rounded down, so 95
								// pays 9. The result is capped at 99999999.
								game.hero.gold+=price/10;
	    		        		if(game.hero.gold>99999999){
	    		        			game.hero.gold=99999999;
	    		        		}
								game.checkAchievement(5,true);
								game.checkAchievement(6,true);
								game.checkAchievement(7,true);
								game.checkAchievement(8,true);
								game.checkAchievement(9,true);
								// A count of -1 takes one of this entry out of the hero's stock.
								// The list is then rebuilt so the grid reflects the new holding.
								this
								.applyItemStats(menuItems[this.cursorPos][0], 
    										menuItems[this.cursorPos][3], -1, 
    										menuItems[this.cursorPos][1], 
    										menuItems[this.cursorPos][4], 
    										menuItems[this.cursorPos][5],
    										menuItems[this.cursorPos][6],
    										menuItems[this.cursorPos][7],
    										menuItems[this.cursorPos][8], menuItems[this.cursorPos][9]);
	    						MessageDialog.getInstance(game).show(this.game.localStrings[86]+(price/10), 
	    								null, 2);
								this.buildMenuList(2, 10);
				    			this.scrollOffset4=0;
				    			this.scrollTimer=0;
							}else{
    							// When selling, the dialog limit is the held count itself.
    							this.purchaseLimit=getPrice(this.menuItems[this.cursorPos][0], this.menuItems[this.cursorPos][1]);
    							this.pageFlag=2;	
							}
	    				}
	    			}else if(this.pageFlag==2){
			    		int price=this.getStatusValue(this.menuItems[this.cursorPos], 0);
						// The division comes before the multiplication, so selling three at 95
						// pays 9*3 = 27 rather than 28.
						game.hero.gold+=price/10*(this.startRow+1);
	        		    if(game.hero.gold>99999999){
	        		        	game.hero.gold=99999999;
	        		    }
						game.checkAchievement(5,true);
						game.checkAchievement(6,true);
						game.checkAchievement(7,true);
						game.checkAchievement(8,true);
						game.checkAchievement(9,true);
						this
						.applyItemStats(menuItems[this.cursorPos][0], 
    										menuItems[this.cursorPos][3], -(this.startRow+1), 
    										menuItems[this.cursorPos][1], 
    										menuItems[this.cursorPos][4], 
    										menuItems[this.cursorPos][5],
    										menuItems[this.cursorPos][6],
    										menuItems[this.cursorPos][7],
    										menuItems[this.cursorPos][8], menuItems[this.cursorPos][9]);
	    				MessageDialog.getInstance(game).show(this.game.localStrings[86]+(price/10*(this.startRow+1)), 
	    						null, 2);
						this.buildMenuList(2, 10);
		    			this.scrollOffset4=0;
		    			this.scrollTimer=0;
						this.pageFlag=0;
						this.startRow=0;     
	    			}
					break;
            	case 5:	
        			// Charges the listed price of the chosen challenger before any stats are read.
        			// If gold is short, only the message at the end is shown.
        			short price=this.itemPrices[this.cursorPos];
        			if(game.hero.gold>=price){
        				game.hero.gold-=price;
        				int[] petStats=new int[7];
        				for(int e=0;e<petStats.length;e++){
        					// Fields 2 to 8 of the line supply hp, attack, defence, speed, crit,
        					// dodge and luck, in that order. A missing field throws
        					// ArrayIndexOutOfBoundsException.
        					petStats[e]=Integer.parseInt(GameView.splitLines(this.petData[this.cursorPos], '|')[e+2]);
        				}
        				this.petHp=petMaxHp=petStats[0];//血
		            	this.petAttack=petStats[1];//攻击力
		            	this.petDefense=petStats[2];//防御力
		            	this.petSpeed=petStats[3];//速度
		            	this.petCrit=petStats[4];//暴击
		            	this.petDodge=petStats[5];//闪避
		            	this.petLuck=petStats[6];//幸运
		            	this.petGuarded=false;
        				
		            	this.enemyGuarded = false;
		            	
        				// The opponent is always game.ally at full hp[1], with attack, defence,
        				// speed and crit taken from unitStat indexes 0, 1, 3 and 2.
        				this.enemyHp=enemyMaxHp=game.ally.hp[1];

		            	this.enemyAttack=game.unitStat(0, game.ally);	    		            	
		            	this.enemyDefense=game.unitStat(1, game.ally);	    		            	
		            	this.actionGauge=game.ally.stats[8];
		            	this.enemySpeed=game.unitStat(3, game.ally);	    		            	
		            	this.enemyCrit=game.unitStat(2, game.ally);
		            			
		    			this.elementFlags = 0;
		    	        // Sets one bit per recipeTable row 10 to 13 whose column 1 is positive.
		    	        // Rows 10 and 12 give 1+4 = 5.
		    	        for (int e = 0; e < 4; e++) {
		    	            if (game.hero.recipeTable[e + 10][1] > 0) {
		    	                switch (e) {
		    	                    case 0: this.elementFlags++;
		    	                    break;
		    	                    case 1: this.elementFlags+=2;
		    	                    break;
		    	                    case 2: this.elementFlags+=4;
		    	                    break;
		    	                    case 3: this.elementFlags+=8;
		    	                    break;
		    	                }
		    	            }
		    	        }
		    	        // Clearing the log first makes this fight's records start at index 0.
		    	        // paintIdle reads element 1 as the first record's counter.
		    	        game.floatTexts.removeAllElements();
		    	        rewardPending = false;
		    	        this.menuMode=6;//挑战页面
        				// The whole fight is resolved here before any frame is drawn. Mode 6 only
        				// replays the stored records.
        				this.fightLoop();
                        // The two closing records reuse the final hp values, so the last bars
                        // match the outcome.
                        if(this.getBattleState() == 1){
                        	this.addLogEntry("宠物死亡", this.enemyHp, this.petHp);
                  	       	this.addLogEntry("宠物挑战失败", this.enemyHp, this.petHp);
                        }else{
                        	this.addLogEntry("怪物死亡", this.enemyHp, this.petHp);
                  	       	this.addLogEntry("宠物挑战成功。", this.enemyHp, this.petHp);
                        }
        			}else{
        				MessageDialog.getInstance(game).show(game.localStrings[85], null, 2);
        			}
                	break;	        			
        	}
			view.resetInput();
			break;					
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
        	switch(menuMode){
            	case 0:
                	// Mode 0 cycles over three options and mode 1 over two. The result is narrowed
                	// to byte before being stored.
                	this.cursorPos=(byte) GameView.moveCursor(this.cursorPos, 3, trig, 2);
            		break;
            	case 1:
            		this.cursorPos=(byte) GameView.moveCursor(this.cursorPos, 2, trig, 2);
            		break;
            	case 2:
            	case 3:
            	case 4:
            		if(this.pageFlag==0){
            			this.scrollOffset4=0;
            			this.scrollTimer=0;
	                    int nb_row=this.listLength/this.gridParams[0]
	                    			+((this.listLength%this.gridParams[0])+(this.gridParams[0]-1))/this.gridParams[0];
	                    // Moves within the grid using the row count from the full list length,
	                    // clamped to the last index listLength-1.
	                    this.cursorPos=(short) snapPosition(this.cursorPos, nb_row, 
	                    		this.gridParams[0], this.listLength-1, trig);
            		}
            		else if(this.pageFlag==1){
            			// Buy and sell dialogs both move startRow within purchaseLimit, so the
            			// quantity shown is 1 to the limit.
            			this.startRow=(byte) GameView.moveCursor(this.startRow, this.purchaseLimit, 
    							trig, 5);
            		}else if(this.pageFlag==2){
            			this.startRow=(byte) GameView.moveCursor(this.startRow, this.purchaseLimit, 
							trig, 5);
            		}
            		break;
            	case 5:
                    // Moves over every challenger line. paintIdle scrolls an eight-row window to
                    // follow the cursor.
                    this.cursorPos=(byte) GameView.moveCursor(this.cursorPos, this.petData.length, trig, 2);	                    
                	break;
        	}  
			view.resetInput();
			break;
		case 48:
            switch(menuMode){
    			case 2:
    				// Only the message depends on the card. The halving itself comes through
    				// payedForHalfPrice in the price formulas.
    				if(GameActivity.payedForHalfPrice){
    					MessageDialog.getInstance(game).show("已经购买打折卡", null, 2);
    				}else{
    					MessageDialog.getInstance(game).show("请去游戏商城购买打折卡", null, 2);
    				}
	    			break;
            }
			view.resetInput();
			break;
        }
		// Marks a redraw after every click that does not return early. paintIdle clears
		// redrawFlags when it finishes.
		this.cursorIndex=10;
		game.redrawFlags|=1;
	}
			
	@Override
    void paintIdle(CanvasPainter b1, int dk) {//内置界面
        int cursorX = -1;
        int cursorY = -1;
        
        // flags is the cell pitch from gridParams[2], used to step both x and y.
        byte flags=this.gridParams[2];
        byte items=this.gridParams[0];
        switch(menuMode){
        case 0:
        case 1:{
        	// The panel is one row taller than the options. Three options give 200 pixels and two
        	// give 150.
        	int optionCount =(this.menuMode==1) ? 2:3;
        	short height=(short) ((optionCount+1)*50) ;
        	short width=200 ;
    		view.drawSprite(b1, GameView.viewWidth/2-width/2-5, GameView.viewHeight/2-height/2, width+10, height, 0xE7DFB5, 32, 32, 1, 5, 3);
    		paintStatusIcons(b1, GameView.viewWidth/2-width/2, GameView.viewHeight/2+height/2, 3);
    		
        	for(int index=0;index<optionCount;index++){
    			view.drawSpriteAt(b1, GameView.glyphSprites, GameView.viewWidth/2, GameView.viewHeight/2-height/2+13+50*index, 0x16, 12+index, null);
        		if(index==this.cursorPos){
        			// A bobbing offset of 1 to 3 from the frame counter. statSlots[0] = 7 gives
        			// 3%3+1 = 1.
        			int dir=(game.statSlots[0]/2)%3+1;   
	        		view.drawSpriteAt(b1, GameView.glyphSprites, GameView.viewWidth/2+6+dir, GameView.viewHeight/2-height/2+50*index+20+dir, 5,2, null);
    			}
        	}
        	break;
        }
        case 2:
        case 3:
        case 4:{
            this.paintCursor(b1, this.cursorIndex,0);
            
        	short[] ret=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 2);
        	short left=ret[0];
        	short top=ret[1];
        	short[] ret2=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 3);
        	int nb_row=this.listLength/this.gridParams[0]
        	+((this.listLength%this.gridParams[0])+(this.gridParams[0]-1))/this.gridParams[0];
            // Centres the grid between the two panel corners. A 300-pixel span with 5 columns at
            // pitch 55 gives (300-220-16)/2 = 32.
            int w_x = (ret2[0] - left - (this.gridParams[0] - 1) * flags - 16) / 2;
            int w_y = (ret2[1] - top - (this.gridParams[1] - 1) * flags - 16) / 2 - 10;
        	if(nb_row>this.gridParams[1])nb_row=this.gridParams[1];
    		int show_offset=this.cursorPos/(nb_row*this.gridParams[0])*(nb_row*this.gridParams[0]);
    		boolean ok = false;
            int slot = 0;
            int abs_y=top+w_y;
            // Stops at the first slot past listLength, so a partly filled last page leaves its
            // trailing cells undrawn.
            for (int y = 0;!ok&&y<nb_row; y++) {
            	int abs_x=left+w_x;
                for (int x = 0; x < this.gridParams[0]; x++) {
                	slot=y*this.gridParams[0]+x+show_offset;
	                if(slot>=this.listLength){
	                	ok=true;
	                	break;
	                }
                    view.drawSpriteAt(b1, view.uiSprites, abs_x + 8, abs_y + 8, 4, 4, null);
                    
                    if(this.menuItems!=null){
                    	if(slot<this.menuItems.length){
                    		// Column 10 of each entry is the icon frame.
                    		view.drawSpriteAt(b1, GameView.glyphSprites, abs_x +1, abs_y +1, 9, this.menuItems[slot][10], null);
                    		// Entries below type 9 get an overlay when isUnlocked returns false
                    		// for their id in column 0.
                    		if(this.menuItems[slot][3]<9){
                            	if(!this.isUnlocked(this.menuItems[slot][0])){
                    				view.drawSpriteAt(b1, view.uiSprites, abs_x + 8, abs_y + 8, 4, 9, null);
                            	}
                    		}
                            
                            if(this.menuMode==3){//出售数量
    	                		// Counts of two or more digits shift 8 pixels left so they stay
    	                		// inside the cell.
    	                		if(this.menuItems[slot][2]>9){
    	                			game.host.drawGlyphs(b1, abs_x + 21-8, abs_y + 17, this.menuItems[slot][2]+"", false, null, 21, 8);
    	                		}else{
    	                			game.host.drawGlyphs(b1, abs_x + 21, abs_y + 17, this.menuItems[slot][2]+"", false, null, 21, 8);
    	                		} 
    	                    }
                    	}
                    }
                    // Stores the cursor cell's position, and the highlight is drawn after the grid
                    // so it sits on top.
                    if (slot == this.cursorPos) {
	                    cursorX=abs_x + 8;
	                    cursorY=abs_y + 8;
                    }
                    abs_x+=flags;
                }
                if(ok)break;
                abs_y+=flags;
            }
            // The up arrow appears when the cursor is past the first page.
            if(this.cursorPos>=nb_row*this.gridParams[0]){
        		view.drawSpriteAt(b1, view.uiSprites, ret2[0]+11, top+13, 4, 2, null);		            		
        	}
        	// The down arrow appears while the cursor is before the start of the last page. With
        	// 30 items and 25 per page, the last page starts at 29/25*25 = 25.
        	if(this.cursorPos<((this.listLength-1)/(nb_row*this.gridParams[0]))*(nb_row*this.gridParams[0])){		            		
    			view.drawSpriteAt(b1, view.uiSprites, ret2[0]+11, top+264, 4, 3, null);
        	}
            
            if(this.menuMode==2 || this.menuMode==3 || this.menuMode==4){
            	view.drawSpriteAt(b1, GameView.glyphSprites, left+11, ret2[1]-20, 9, 64, null);
            	game.host.drawGlyphs(b1, left+30, ret2[1]-17, game.hero.gold+"",
            			false, null, 14, 14);
            }	    	          
            
			short[] nameStart=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 6);
			short nameX=nameStart[0];
			short nameY=nameStart[1];
			short[] nameEnd=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 7);				
			short rightA=nameEnd[0];
			short topY=nameEnd[1];
			short[] textStart=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 4);
			short leftB=textStart[0];
			short bottomY=textStart[1];											
			short[] textEnd=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 5);
        	if(this.menuItems!=null){
            	if(this.cursorPos<this.menuItems.length){
            		String label=this.getItemLabel(this.cursorPos, 0);
				    int decor=0;
                	// The quality comes from column 13 of itemData or mapData, selected by column
                	// 1, or from column 4 of miscData. Other sources keep 0, which means white.
                	if(this.menuItems[this.cursorPos][1]<2){
                		Vector table=this.menuItems[this.cursorPos][1]==0 ? this.view.itemData : this.view.mapData;
                		decor=view.accessSlot(table, this.menuItems[this.cursorPos][0], 13, 0, null, false);
                	}
                	if(this.menuItems[this.cursorPos][1]==3){
                		decor=view.accessSlot(this.view.miscData, this.menuItems[this.cursorPos][0], 4, 0, null, false);
                	}
                	//按品质设置名称颜色
            		switch(decor){
    		        case 0:
    		        case 1:
						b1.setColor(0xffffff);
    		            break;
    		        case 2:
	                	b1.setColor(0x077a22);
    		            break;
    		        case 3:
		            	b1.setColor(0x0057b0);
    		            break;
    		        case 4:
        				b1.setColor(0xc100d8);
    		            break;
    		        case 5:
						b1.setColor(0xee3e00);
    		            break;
    		        case 6:
						b1.setColor(0xff0000);
    		            break;
	                }
                	b1.drawString(label, (nameX+rightA)/2, nameY+2, 0x11);
            	}
        	}
        	if(this.menuMode==2 || this.menuMode==3){//左侧属性
            	if(this.menuItems!=null){
                	if(this.cursorPos<this.menuItems.length){
                		b1.setColor(0x000000);
                		// The shown price matches what onClick charges or pays: halved with the
                		// card when buying, a tenth when selling.
                		int price=this.getStatusValue(this.menuItems[this.cursorPos], 0);
                		if(menuMode==2){
                			price/=GameActivity.payedForHalfPrice ? 2 : 1;
                		}
                		if(menuMode==3){
                			price/=10;
                		}
                		String specialEffects=(price!=1) ?"价格"+price+"\n":"价格"+price+"\n";

                		String properties ="";
                		
                		// Only entries whose column 3 equals 1 list the enchant line.
                		if(this.menuItems[this.cursorPos][3]==1){
                			String[] lineData={""};
                			if(this.menuItems[this.cursorPos][4]>0){
                				// Enchant ids are offset by equipOffset-1 and socket ids below by
                				// gemIdBase-1 before lookup. Field 1 after '/' is the shown text.
                				view.accessSlot(this.view.mapData, this.menuItems[this.cursorPos][4]+(game.hero.equipOffset-1), 0, 0, lineData,false);
                				lineData[0]=GameView.splitLines(lineData[0], '/')[1];
                			}else{
                    			lineData[0]="无";
                			}
                			properties+="\n附魔："+lineData[0];
                		}	                    			                    		
            			
                		if(this.menuItems[this.cursorPos][3]<9){
                			// socketCount gives the socket count; sockets are read from column 5
                			// onward.
                			byte count = this.socketCount(this.menuItems[this.cursorPos][0]);
	            			if(count>0){
	            				for(int e=0;e<count;e++){
	            					String[] lineData={""};
		                			if(this.menuItems[this.cursorPos][5+e]>0){
		                				view.accessSlot(this.view.mapData, this.menuItems[this.cursorPos][5+e]+(game.hero.gemIdBase-1), 0, 0, lineData,false);
		                    			lineData[0]=GameView.splitLines(lineData[0], '/')[1];
		                    		}else{
		                    			lineData[0]="无";
		                    		}
                					properties+="\n孔"+(e+1)+"："+lineData[0];
	            				}
		                    }
                		}

	                    if(this.menuItems[this.cursorPos][8]>0){
	                    	properties+="\n精炼:+";
	                    	int base=this.view.accessSlot(this.view.itemData, menuItems[this.cursorPos][0], 13, 0, null, false);
	                    	// The refine bonus is level times base. Entries with column 3 equal to
	                    	// 1 pass the level through triangularSum and show the result ×3 as
	                    	// attack. Others show it ×5 as defense, so level 2 on base 4 shows 40
	                    	// defense.
	                    	int bonus=((this.menuItems[this.cursorPos][3]==1)?
                    				game.triangularSum(this.menuItems[this.cursorPos][8]):this.menuItems[this.cursorPos][8])*base;
	                    	properties+=(this.menuItems[this.cursorPos][3]==1)?bonus*3:bonus*5;
	                    	properties+=(this.menuItems[this.cursorPos][3]==1)?"攻击":"防御";
	                    }
                		
                		// The text is wrapped 40 pixels narrower than the text box and clipped to
                		// it while drawing.
                		this.descriptionLines=view.wrapLines(specialEffects+this.getItemDescription(this.cursorPos)+properties,
                				textEnd[0]-leftB-40, false, 0, true);
                     	b1.setClip(leftB+5, topY+2, 
                     			textEnd[0]-leftB-10, textEnd[1]-topY-5);
            			// linesPerPage is the box height divided by lineHeight. space splits the
            			// leftover pixels to centre the lines.
            			this.linesPerPage=(textEnd[1]-topY)/this.view.lineHeight;
            			int lineLimit=textEnd[1]-bottomY;
	            		int space=(textEnd[1]-topY-this.view.lineHeight*this.linesPerPage)/2;
            			for (int y = 0; y < lineLimit&&y<this.descriptionLines.length; y++) {
        					GameView.drawLabelColor(this.descriptionLines[y], leftB+20, topY+space+y*this.view.lineHeight-this.scrollOffset4
        									, b1, 0x542001, 0x542001, 20);
            			}
            			b1.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
                	}
            	}
        		//描述超出一页时自动滚动
        		if(this.descriptionLines.length>this.linesPerPage && this.pageFlag==0){
        			// Each paint adds 3 to the timer, and scrolling happens only while the timer
        			// is between lineHeight and 4*lineHeight. With lineHeight 20 that is 20 frames
        			// of 1 pixel (one line), followed by a pause of about 7 frames.
        			this.scrollTimer+=3;
        			if(this.scrollTimer>this.view.lineHeight){
        				if(this.scrollTimer<=this.view.lineHeight*(4)){
        					this.scrollOffset4++;
        				}else{
        					this.scrollTimer=0;
        				}
        			}
        			// After the last line has scrolled into view, the text jumps back to the top.
        			if(this.scrollOffset4>(this.descriptionLines.length-this.linesPerPage)*this.view.lineHeight){
        				this.scrollTimer=0;
        				this.scrollOffset4=0;
        			}
        		}
        		if(cursorX!=-1&&cursorY!=-1){
        			view.drawSpriteAt(b1, view.uiSprites, cursorX, cursorY, 4, 5, null);
        		}
        	}

        	// Buy quantity dialog, drawn at the same box position that onClick hit-tests.
        	if(this.pageFlag==1){
        		short width =200;
                view.drawSprite(b1, GameView.viewWidth/2-width/2-5, GameView.viewHeight/2-100, width+10, 200, 0xffe9bd, 32, 32, 1, 5, 3);
        		int boxX =GameView.viewWidth/2-width/2+35;	
        		int boxY =GameView.viewHeight/2-100+38;
    			view.drawSpriteAt(b1, view.uiSprites, boxX, boxY, 4, 4, null);
    			view.drawSpriteAt(b1, GameView.glyphSprites, boxX-7, boxY-7, 9, this.menuItems[this.cursorPos][10], null);
    			view.drawSpriteAt(b1, GameView.glyphSprites, boxX+48, boxY-5, 6, 13, null);
    			int dir=(game.statSlots[0]/2)%3+1;
    			view.drawSpriteAt(b1, view.uiSprites, boxX+101-dir, boxY, 4, 0, null);
    			view.drawSpriteAt(b1, view.uiSprites, boxX+121+dir, boxY, 4, 1, null);
            	// Single-digit quantities move 7 pixels right so the number stays centred between
            	// the arrows.
            	if(this.startRow+1>9){
            		game.host.drawGlyphs(b1, boxX+102, boxY-7, 
            				(this.startRow+1)+"", false, null, 14, 14);
            	}else{
            		game.host.drawGlyphs(b1, boxX+102+7, boxY-7, 
            				(this.startRow+1)+"", false, null, 14, 14);
            	}
				view.drawSpriteAt(b1, GameView.glyphSprites, boxX+5, boxY+36, 22, 15, null);
        		// The total here uses the same halving as the purchase, so the player sees the
        		// charge before confirming.
        		int price=this.getStatusValue(this.menuItems[this.cursorPos], 0)/(GameActivity.payedForHalfPrice ? 2 : 1);
        		game.host.drawGlyphs(b1, GameView.font.stringWidth("价格")+boxX+27, boxY+38, price*(this.startRow+1)+"", false, null, 14, 14);
				view.drawSpriteAt(b1, GameView.glyphSprites, boxX+5, boxY+61, 22, 16, null);
        		game.host.drawGlyphs(b1, GameView.font.stringWidth("金钱")+boxX+27, boxY+63, game.hero.gold+"", false, null, 14, 14);
    			paintStatusIcons(b1, GameView.viewWidth/2-width/2, GameView.viewHeight/2+100, 3);	                		
        	}
        	if(this.pageFlag==2){
        		short width =200;
                view.drawSprite(b1, GameView.viewWidth/2-width/2-5, GameView.viewHeight/2-100, width+10, 200, 0xffe9bd, 32, 32, 1, 5, 3);
        		int boxX =GameView.viewWidth/2-width/2+35;
        		int boxY =GameView.viewHeight/2-100+38;
    			view.drawSpriteAt(b1, view.uiSprites, boxX, boxY, 4, 4, null);
    			view.drawSpriteAt(b1, GameView.glyphSprites, boxX-7, boxY-7, 9, this.menuItems[this.cursorPos][10], null);
    			view.drawSpriteAt(b1, GameView.glyphSprites, boxX+48, boxY-5, 6, 13, null);
    			int dir=(game.statSlots[0]/2)%3+1;
    			view.drawSpriteAt(b1, view.uiSprites, boxX+101-dir, boxY, 4, 0, null);
    			view.drawSpriteAt(b1, view.uiSprites, boxX+121+dir, boxY, 4, 1, null);
            	if(this.startRow+1>9){
            		game.host.drawGlyphs(b1, boxX+102, boxY-7, 
            				(this.startRow+1)+"", false, null, 14, 14);
            	}else{
            		game.host.drawGlyphs(b1, boxX+102+7, boxY-7, 
            				(this.startRow+1)+"", false, null, 14, 14);
            	}
				view.drawSpriteAt(b1, GameView.glyphSprites, boxX+5, boxY+36, 22, 15, null);
        		int price=this.getStatusValue(this.menuItems[this.cursorPos], 0);
        		// Uses the same tenth-then-multiply order as the sale, so the amount shown equals
        		// the amount paid.
        		game.host.drawGlyphs(b1, GameView.font.stringWidth("价格")+boxX+27, boxY+38, price/10*(this.startRow+1)+"", false, null, 14, 14);
				view.drawSpriteAt(b1, GameView.glyphSprites, boxX+5, boxY+61, 22, 16, null);
        		game.host.drawGlyphs(b1, GameView.font.stringWidth("金钱")+boxX+27, boxY+63, game.hero.gold+"", false, null, 14, 14);
        		paintStatusIcons(b1, GameView.viewWidth/2-width/2, GameView.viewHeight/2+100, 3);
        	}		            	
        	break;
        }
        case 5:{//宠物列表
            this.paintCursor(b1, this.cursorIndex,1);
        	short[] ret=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 2);
        	short left=(short) (ret[0]+60);
        	short top=ret[1];
        	short[] ret2=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 5);
        	// The window shows eight rows, and once cursorPos reaches 8 the cursor stays on the
        	// bottom row. cursorPos 10 shows entries 3 to 10. The loop reads eight names, so the
        	// list needs at least eight lines.
        	int first=(this.cursorPos>=8) ? this.cursorPos-8+1 : 0;
        	GameView.drawLabelColor("金钱", left+105, top+2, b1, 0x542001, 0x542001, 20);
        	for(int row=0;row<8;row++){
        		GameView.drawLabelColor(this.itemNames[row+first], left+10, top+22+row*25, b1, 0x542001, 0x542001, 20);
        		game.host.drawGlyphs(b1, left+125, row*25+(top+27), this.itemPrices[row+first]+"", false, null, 14, 14);
        	}
        	view.drawSpriteAt(b1, GameView.glyphSprites, left+98, top+21+200, 9, 64, null);
        	game.host.drawGlyphs(b1, left+115, top+26+200, game.hero.gold+"", false, null, 14, 14);
        	// The marker row matches the window: row 7 once scrolled, otherwise cursorPos itself.
        	int markRow=(this.cursorPos>=8) ? 7 : this.cursorPos;
        	view.drawSpriteAt(b1, view.uiSprites, left-10, top+31+markRow*25, 4, 1, null);
        	b1.setColor(0xffff00);
        	b1.drawRoundRect(left+5, top+21+markRow*25, 165, this.view.lineHeight, 10, 10);
        	if(this.cursorPos>=1){
        		view.drawSpriteAt(b1, view.uiSprites, (GameView.viewWidth>>1)-4, top+8, 4, 2, null);
        	}
        	if(this.cursorPos!=this.petData.length-1){
        		view.drawSpriteAt(b1, view.uiSprites, (GameView.viewWidth>>1)-4, ret2[1]+4-22, 4, 3, null);
        	}
        	break;
        }
        case 6:{//挑战界面
            this.paintCursor(b1, this.cursorIndex,1);
        	short[] ret=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 2);
        	short left=(short) (ret[0]+60);
        	short top=ret[1];
        	short[] ret2=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 5);
        	// Each record is two elements, so the record count is half the vector size.
        	int logCount=game.floatTexts.size()/2;
        	// floatTexts holds pairs: at each even index the log text, at each odd index an int[] of
        	// display counter, enemy hp and pet hp. The first record's counter drives the reveal.
        	int[] latest=(int[]) game.floatTexts.elementAt(1);
        	//每10帧显示一条记录，最多显示5条
        	int first=(latest[0]>=50) ? latest[0]/10-5+1 : 0;
        	// Once the window reaches the final five records it stays there, and the log counts as
        	// complete.
        	if(first>=logCount-5 && logCount-5>0){
        		first=logCount-5;
        		rewardPending=true;
        	}
        	// With five lines or fewer, the log is complete when the counter reaches the last
        	// one.
        	if(logCount-5<=0 && latest[0]/10+1>=logCount){
        		first=0;
        		rewardPending=true;
        	}
        	// With fewer than five records the loop stops at logCount. For example, three records
        	// draw rows 0 to 2.
        	for(int row=0;row<5 && (5<=logCount || row!=logCount);row++){
        		// A record is drawn only when its own counter has reached its index times 10, so
        		// lines appear one at a time.
        		if(((int[]) game.floatTexts.elementAt((row+first)*2+1))[0]>=(row+first)*10){
        			GameView.drawLabelColor(game.floatTexts.elementAt((row+first)*2).toString(), GameView.viewWidth/2-(ret2[0]-left)/2+6,
        					top+60+row*25, b1, 0x542001, 0x542001, 20);
        		}
        	}
        	// The hp bars follow the newest revealed record, clamped to the last one.
        	int current=latest[0]/10;
        	if(current>=logCount-1){
        		current=logCount-1;
        	}
        	int[] state=(int[]) game.floatTexts.elementAt(current*2+1);
        	int enemyLeft=state[1];
        	int petLeft=state[2];
        	GameView.drawLabelColor(this.itemNames[this.cursorPos], left+95, top+10, b1, 0x542001, 0x542001, 20);
        	view.drawSpriteAt(b1, GameView.glyphSprites, left+10, top+12, 16, 2, null);
        	// The bars are 55 pixels wide scaled by current over maximum hp. 40 of 80 hp gives
        	// 40*55/80 = 27.
        	int petBar=petLeft*55/this.petMaxHp;
        	b1.setColor(0);
        	b1.drawRect(left+27, top+17, 56, 4);
        	b1.setColor(0xff0000);
        	b1.fillRect(left+28, top+18, petBar, 3);
        	// The lower bar is the opponent from game.ally, using enemyLeft and enemyMaxHp.
        	GameView.drawLabelColor("艾莫斯", left+10, ret2[1]-30, b1, 0x542001, 0x542001, 20);
        	view.drawSpriteAt(b1, GameView.glyphSprites, left+85, ret2[1]-30, 16, 2, null);
        	int enemyBar=enemyLeft*55/this.enemyMaxHp;
        	b1.setColor(0);
        	b1.drawRect(left+102, ret2[1]-23, 56, 4);
        	b1.setColor(0xff0000);
        	b1.fillRect(left+103, ret2[1]-22, enemyBar, 3);
        	break;
        }
        case 7:
            this.paintCursor(b1, this.cursorIndex,2);
        	view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 2);
        	view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 5);
        	break;
        }
        // cursorX is set only in modes 2 to 4, so this marker is drawn only when those coordinates
        // exist.
        if(cursorX!=-1 && cursorY!=-1 && this.menuMode<2){
        	int dir=(game.statSlots[0]/2)%3+1;
        	view.drawSpriteAt(b1, GameView.glyphSprites, cursorX+dir, cursorY+dir, 5, 2, null);
        }
        if(this.menuMode>=2){
        	short[] ret=view.getTileCoords(null, view.panelSprites, GameView.viewWidth/2, GameView.viewHeight/2, this.cursorIndex, 1);
        	paintStatusIcons(b1, GameView.viewWidth-ret[0], ret[1], 4);
        }
        // Clears the redraw request that onClick set.
        game.redrawFlags=0;
    }
		
    /**
     * Plays rounds until getBattleState is nonzero. Each turn deals at least 1 damage, so the loop
     * always ends.
     */
    public void fightLoop() {                
        while (this.getBattleState() == 0) {
            // Whichever side is faster acts first and gets a second action when it is more than
            // twice as fast. With actionGauge 25 and petSpeed 10, onPlayerTurn runs twice and then
            // onEnemyTurn once per round.
            if (this.actionGauge >= this.petSpeed) {
                this.onPlayerTurn();
                // Checking after every turn stops the loop the moment one side falls, before the
                // other side can act.
                if (this.getBattleState() > 0) break;
                if (this.actionGauge > this.petSpeed * 2) {
                    this.onPlayerTurn();
                    if (this.getBattleState() > 0) break;
                }
                this.onEnemyTurn();
            } else {
                this.onEnemyTurn();
                if (this.getBattleState() > 0) break;
                if (this.petSpeed > this.actionGauge * 2) {
                    this.onEnemyTurn();
                    if (this.getBattleState() > 0) break;
                }
                this.onPlayerTurn();
            }
        }	            
    }
    /**
     * The player's pet (the enemy fields, read from game.ally) strikes the challenger: its attack
     * less the challenger's defence, at least 1, twice that on a critical hit (enemyCrit %).
     */
    public void onPlayerTurn() {
        int damage = Math.max(1, this.enemyAttack - this.petDefense);
        if (game.randomBelow(100) < this.enemyCrit) {
            damage *= 2;
        }
        this.petHp -= damage;
        // The record stores hp after the hit, so the bars in mode 6 show each turn's result.
        // Attack 30 against defence 12 deals 18, or 36 on a crit.
        this.addLogEntry("宠物攻击，造成" + damage + "点伤害", this.enemyHp, this.petHp);
    }
    /**
     * The challenger strikes the player's pet in the same way, with its own attack and crit.
     */
    public void onEnemyTurn() {
        int damage = Math.max(1, this.petAttack - this.enemyDefense);
        if (game.randomBelow(100) < this.petCrit) {
            damage *= 2;
        }
        this.enemyHp -= damage;
        this.addLogEntry("怪物攻击，造成" + damage + "点伤害", this.enemyHp, this.petHp);
    }		    
    /**
     * Returns column 2 of row execute in equipCounts when other is 3, otherwise in itemCounts.
     * Rows outside the table return 0, and values above 127 wrap in the byte cast.
     */
    byte getPrice(int execute,int other){//按类型查表，取该编号的第2列
    	byte xinfo=0;
    	if(other==3){
	    	for(int e=0;e<this.game.hero.equipCounts.length;e++){
	    		if(e==execute){
	    			xinfo=(byte) this.game.hero.equipCounts[e][2];
	    		}
	    	}
    	}else{
	    	for(int e=0;e<this.game.hero.itemCounts.length;e++){
	    		if(e==execute){
	    			xinfo=(byte) this.game.hero.itemCounts[e][2];
	    		}
	    	}
    	}
    	return xinfo;
    }		    
    public int getBattleState() {
        // enemyHp is checked first, so if both sides are at or below 0 the result is 1.
        if( this.enemyHp<=0 ) return 1;//挑战失败
        if( this.petHp<=0 ) return 2;//挑战成功
        
        return 0;//战斗继续
    }
    /**
     * Appends one fight log record: the text, then {reveal counter, enemy hp, pet hp}. GameState
     * advances the counter every frame and paintIdle reveals the lines by it.
     */
    void addLogEntry(String text, int enemyLeft, int petLeft) {
        // Adding two elements per record is why readers halve size() and read index*2+1 for the
        // counter.
        game.floatTexts.addElement(text);
        game.floatTexts.addElement(new int[]{0, enemyLeft, petLeft});
    }
    		    		    
    /**
     * Column 1 selects the table: 3 uses miscData, 2 npcData offset by firstItemIndex, 1
     * mapData and 0 itemData. Returns "" outside modes 2 to 4 or past the list end.
     */
    String getItemDescription(int itemIndex) {
    	String[] info={""};
    	if((this.menuMode==2||this.menuMode==3||this.menuMode==4) && this.menuItems!=null)
    	if(itemIndex<this.menuItems.length){
    		if(this.menuItems[itemIndex][1]==3){
    			view.accessSlot(view.miscData, this.menuItems[itemIndex][0], 0, 0, info, false);
	            info[0]=GameView.splitLines(info[0], '/')[1];
    		}else if(this.menuItems[itemIndex][1]==2){//药品
    			view.accessSlot(view.npcData, this.menuItems[itemIndex][0]-game.hero.firstItemIndex, 0, 0, info, false);
	            info[0]=GameView.splitLines(info[0], '/')[1];
    		}else if(this.menuItems[itemIndex][1]==1){
    			view.accessSlot(view.mapData, this.menuItems[itemIndex][0], 0, 0, info, false);
                info[0]=GameView.splitLines(info[0], '/')[1];
    		}else if(this.menuItems[itemIndex][1]==0){
    			// itemData entries with column 9 above 0 take field 2 of the slot text instead of
    			// field 1.
    			if(this.menuItems[itemIndex][9]>0){
    				view.accessSlot(view.itemData, this.menuItems[itemIndex][0], 0, 0, info, false);
    				info[0]=GameView.splitLines(info[0], '/')[2];
    			}else{
    				view.accessSlot(view.itemData, this.menuItems[itemIndex][0], 0, 0, info, false);
    				info[0]=GameView.splitLines(info[0], '/')[1];
    			}
    		}
    	}
        return info[0];	    	
    }
    /**
     * 获取物品名称，用于UI显示
     * mode=1、mode=2 时按编号直接查表，否则按当前菜单项取名
     */
    String getItemLabel(int menuIndex, int mode) {
        // Every branch returns field 0 of the slot text. If no branch applies, the result is "".
        String[] info={""};
    	if(mode==1){
    		view.accessSlot(view.itemData, menuIndex, 0, 0, info, false);  	
    		info[0]=GameView.splitLines(info[0], '/')[0]; 
    	}else if(mode==2){
    		view.accessSlot(view.npcData, menuIndex, 0, 0, info, false);  	
    		info[0]=GameView.splitLines(info[0], '/')[0]; 
    	}else if((this.menuMode==2||this.menuMode==3||this.menuMode==4) && this.menuItems!=null)
    	if(menuIndex<this.menuItems.length){
    		if(this.menuItems[menuIndex][1]==3){
    			view.accessSlot(view.miscData, this.menuItems[menuIndex][0], 0, 0, info, false);
	            info[0]=GameView.splitLines(info[0], '/')[0];	
    		}else if(this.menuItems[menuIndex][1]==2){//药品
    			view.accessSlot(view.npcData, this.menuItems[menuIndex][0]-game.hero.firstItemIndex, 0, 0, info, false);
	            info[0]=GameView.splitLines(info[0], '/')[0];
    		}else if(this.menuItems[menuIndex][1]==1){
    			view.accessSlot(view.mapData, this.menuItems[menuIndex][0], 0, 0, info, false);	            		  	
    			info[0]=GameView.splitLines(info[0], '/')[0];   	
    		}else if(this.menuItems[menuIndex][1]==0){
    			view.accessSlot(view.itemData, this.menuItems[menuIndex][0], 0, 0, info, false);
	            info[0]=GameView.splitLines(info[0], '/')[0];  
	            
	            // The "卓越的" prefix is added first and the refine level is placed before it, so
	            // level 3 gives "+3卓越的" followed by the name.
	            if(this.menuItems[menuIndex][9]>0){
	            	info[0]="卓越的"+info[0];
	            }					              
	            if(this.menuItems[menuIndex][8]>0){
            		info[0]="+"+this.menuItems[menuIndex][8]+info[0];				            		
            	}
    		}
    	}			            
        return info[0];
    }
    /**
     * Reads reward fields 9 and 10 from the challenger line at cursorPos and grants through
     * game.hero.grantReward. It then shows one message naming what was received. Each case adds at
     * most one entry to rewards, and an unknown type or an empty candidate list shows only the
     * success text.
     */
    public void grantRewards() {
        Vector rewards = new Vector();
        String[] node = {""};
        int rewardType = Integer.parseInt(GameView.splitLines(this.petData[this.cursorPos], '|')[9]);
        int rewardData = Integer.parseInt(GameView.splitLines(this.petData[this.cursorPos], '|')[10]);
        int quantity = game.randomBelow(3) + 1; // 1-3

        switch(rewardType){
        case 1: // 固定物品一个
            game.hero.grantReward(rewardData, 0, 1, false);
            game.host.accessSlot(game.host.itemData, rewardData, 0, 0, node, false);
            node[0] = GameView.splitLines(node[0], '/')[0];
            rewards.addElement(node[0] + " X1");
            break;
        case 2: // 随机药品：十位相同，个位为0时不限个位，否则个位也须相同
            Vector candidates = new Vector();
            // Scans npcData ids from 0 to size/2-2 and compares their column 4 against rewardData
            // digit by digit.
            for(int i=0; i<=view.npcData.size()/2-2; i++){
                int rate = view.accessSlot(view.npcData, i, 4, 0, null, false);
                // Reward data 30 matches any column-4 value from 30 to 39. Reward data 32 matches
                // only 32.
                if(rate/10 == rewardData/10) {
                    if(rewardData % 10 == 0) {
                        candidates.addElement(new StringBuilder().append(i).toString());
                    } else {
                        if(rate % 10 == rewardData % 10) {
                            candidates.addElement(new StringBuilder().append(i).toString());
                        }
                    }
                }
            }
            if(candidates.size() > 0) {
                // The chosen id is narrowed to byte before being granted and looked up.
                byte chosen = (byte) Integer.parseInt(candidates.elementAt((byte) game.randomBelow(candidates.size())).toString());
                game.hero.grantReward(chosen, 5, quantity, false);
                game.host.accessSlot(game.host.npcData, chosen, 0, 0, node, false);
                node[0] = GameView.splitLines(node[0], '/')[0];
                rewards.addElement(node[0] + " X" + quantity);
            }
            break;
        case 3:
            game.hero.grantReward(rewardData, 6, quantity, false);
            game.host.accessSlot(game.host.mapData, rewardData, 0, 0, node, false);
            node[0] = GameView.splitLines(node[0], '/')[0];
            rewards.addElement(node[0] + " X" + quantity);
            break;
        case 4: // 金钱，上下浮动20%
            int llv = game.randomBelow(41) - 20; // -20 to +20
            // A spread of -20 to +20 percent using integer division. With 1000 and a roll of -15,
            // the gold is 1000*-15/100+1000 = 850.
            int gold = rewardData * llv / 100 + rewardData;
            game.hero.grantReward(gold, 4, 0, false);
            rewards.addElement("金钱" + gold);
            break;
        case 5:
            game.hero.grantReward(rewardData, 7, quantity, false);
            game.host.accessSlot(game.host.miscData, rewardData, 0, 0, node, false);
            node[0] = GameView.splitLines(node[0], '/')[0];
            rewards.addElement(node[0] + " X" + quantity);
            break;
        }

        // The message joins up to three entries with commas after the success text.
        if(rewards.size() > 0) {
            String first = rewards.elementAt(0).toString();
            String second = rewards.size() > 1 ? "," + rewards.elementAt(1).toString() : "";
            String third = rewards.size() > 2 ? "," + rewards.elementAt(2).toString() : "";
            MessageDialog.getInstance(game).show("挑战成功，获得" + first + second + third, null, 2);
        } else {
            MessageDialog.getInstance(game).show("挑战成功", null, 2);
        }
    }
}

/*
 * Renders a tile-map layer together with its sorted units and effects, and draws the screen
 * effects over it: shake, white flash, black fade or blackout with particles, and sliding
 * letterbox bars. drawTiles walks every cell of state.mapLayerB once for each tile kind, from kind
 * 8 down to kind 1, so later passes paint over earlier ones. Units and effects are merged into the
 * kind-3 pass, and unit overlays into the kind-1 pass, by row and column. resetBattle clears the
 * effect fields; updateShake and drawSlide advance them frame by frame, and drawFlash and
 * drawOverlay read them.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

public class TileMapRenderer {
    
    /**
     * Subtracted from the camera origin at the start of every drawTiles pass, so they shift the
     * whole map without changing viewBounds.
     */
    int offsetX;
    int offsetY;
    /**
     * Frames of shake left; updateShake uses up one per call and zeroes both offsets on the last
     * frame.
     */
    protected short timer;
    /**
     * Cleared by updateShake on the first call after timer is no longer positive, so a hold only
     * lasts for one shake.
     */
    protected byte flags2;
    protected byte shakeX;
    protected byte shakeY;
    /**
     * drawFlash fills the screen white only while this is positive and even; for values 1 to 4,
     * only 2 and 4 give a white frame.
     */
    protected byte flashCounter;
    protected boolean fading;
    /**
     * Skips tile sprites in every drawTiles pass, while units and effects are still drawn, and
     * makes drawOverlay draw particles over the black fill.
     */
    protected boolean blackout;
    protected boolean sliding;
    /**
     * Height in pixels of each letterbox bar, moved by 4 per drawSlide call toward 40 or back to
     * 0.
     */
    protected short slideOffset;
    short viewWidth = 0;
    short viewHeight = 0;
    
    /**
     * Compared with the kind field of tileGroupInfo; each drawTiles pass draws only the tiles of
     * one of these kinds.
     */
    int tileKind1 = 1;
    int tileKind2 = 2;
    int tileKind3 = 3;
    int tileKind4 = 4;
    int tileKind5 = 5;
    int tileKind6 = 6;
    int tileKind7 = 7;
    int tileKind8 = 8;
	
    protected boolean hintShown = false;

    protected boolean menuShown = false;

    
    private GameState state;
    
    /**
     * The view size is read once here, so later changes to host.viewWidth or cameraBounds[3] do
     * not reach drawFlash, drawOverlay or drawSlide.
     */
    public TileMapRenderer(GameState gs) {
        this.state = gs;
        GameView gv = state.host;
		viewWidth = gv.viewWidth;
		viewHeight = state.cameraBounds[3];
    }
    
    
    /**
     * Clears the shake, flash, fade, blackout, slide and hint state; menuShown, offsetX and
     * offsetY keep their values.
     */
    public void resetBattle() {
        flashCounter = 0; 
        fading = false; 
        blackout = false;
        hintShown = false;  
        timer = 0; 
        flags2 = 0; 
        shakeX = 0; shakeY = 0; 
        sliding = false;
        slideOffset = 0;
    }
    
    /**
     * Returns at once when no map is loaded. Every pass restarts from the same origin and steps
     * the draw point by the same mapFlags amounts, so one cell lands on the same screen spot in
     * every pass. Kinds 8, 7 and 6 have the camera's horizontal scroll taken back out; kinds 7 and
     * 6 then add a slower parallax share of it, while kinds 5 to 1 keep the full scroll.
     */
    public void drawTiles(CanvasPainter g) {
        if(state.mapLayerB == null) {
            return;
        }
    
        int left;
        int top;
        int right;
        int bottom;
        
        int xPos;
        int yPos;
        
        //分配与计算左边和右边
        left = (state.viewBounds[4] + 10 > state.mapLayerB[0].length) ? state.mapLayerB[0].length : (state.viewBounds[4] + 10);
        right = (state.viewBounds[2] - 10 < 0) ? 0 : (state.viewBounds[2] - 10);
        bottom = (state.viewBounds[5] + 12 > state.mapLayerB.length) ? state.mapLayerB.length : (state.viewBounds[5] + 12);
        top = (state.viewBounds[3] - 0 < 0) ? 0 : (state.viewBounds[3] - 0);
        
        //上面的范围不使用，绘制整张地图：left为行数，right为列数
        left = state.mapLayerB.length;
        right = state.mapLayerB[0].length;
        top = 0;
        
        // This must run before the origin below is computed, because the origin reads viewBounds[0],
        // viewBounds[1], viewBounds[6] and viewBounds[7].
        state.toIsoPoint(right - 1, 0, state.viewBounds);
        
        xPos = (state.viewBounds[0] + state.viewBounds[6] - offsetX);
        yPos = (state.viewBounds[1] + state.viewBounds[7] - offsetY);
        int halfWidth = state.mapFlags[10] >> 1;
        int halfHeight = state.mapFlags[11] >> 1;
		
		// Rows run from 0 up to mapLayerB.length - 1, and within each row columns run from
		// mapLayerB[0].length - 1 down to 0; the inner bound reuses top, which is 0.
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >=(top ); colIdx2--) {
                // A cell holds its tile index above bit mapFlags[2]. An index of 0 means no
                // tile, and any other value looks up levelStats[0][idx - 1]. The kind is the
                // 6-bit field at bits 4 to 9 of tileGroupInfo, so it ranges from 0 to 63.
                int cellValue2 = state.mapLayerB[rowIdx2][colIdx2] >> state.mapFlags[2];	
                int idx2 = cellValue2 & state.mapMasks[1];
                
                if (idx2 > 0) {
                    if (!blackout) {
                    	short id2 = state.levelStats[0][idx2 - 1];
                        short type2 = (short) ((state.host.tileGroupInfo[id2] >> 4) & 0x3F);
                        // Subtracting viewBounds[6] - offsetX removes the horizontal camera scroll
                        // that xPos includes, so kind-8 tiles stay fixed on screen horizontally.
                        int x_local = tx2 - (state.viewBounds[6] - offsetX);
                        
                        if (type2 == tileKind8) {
                        	state.host.drawShortSprite(g, state.host.tileGroups[state.levelStats[0][idx2 - 1]][0], x_local, px2, (state.statSlots[0] >> 2),  -1, state.cameraBounds, false, -1, 10);
                        }
                    }
                }  
                               
                // Each column step moves the draw point left by mapFlags[6] and down by
                // mapFlags[7]. Each row step moves the start by mapFlags[9] and
                // mapFlags[8].
                tx2 -= state.mapFlags[6];
                px2 += state.mapFlags[7];
            }
            
            xPos += state.mapFlags[9];
            yPos += state.mapFlags[8];
        }
		
		// The origin is recomputed because the previous pass left xPos and yPos one row step past
		// the last row.
		xPos = (state.viewBounds[0] + state.viewBounds[6] - offsetX);
        yPos = (state.viewBounds[1] + state.viewBounds[7] - offsetY);
		
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.mapLayerB[rowIdx2][colIdx2] >> state.mapFlags[2];	
                int idx2 = cellValue2 & state.mapMasks[1];
                
                if (idx2 > 0) {
                    if (!blackout) {
                        short id2 = state.levelStats[0][idx2 - 1];
                        short type2 = (short) ((state.host.tileGroupInfo[id2] >> 4) & 0x3F);
                        int x_local = tx2 - (state.viewBounds[6] - offsetX);
                        
                        // Worked example: with viewBounds[6] = 500 and viewWidth = 240, the offset is
                        // 500/5 = 100, and 100 % 240 = 100. The modulo makes the offset jump back
                        // to 0 each time it reaches viewWidth.
                        if (type2 == tileKind7) { //随镜头按1/5滚动
                            state.host.drawShortSprite(g, state.host.tileGroups[state.levelStats[0][idx2 - 1]][0], x_local + state.viewBounds[6]/5%GameView.viewWidth, px2, (state.statSlots[0] >> 2),  -1, state.cameraBounds, false, -1, 10);
                        } 
                    }
                }  
                               
                tx2 -= state.mapFlags[6];
                px2 += state.mapFlags[7];
            }
            
            xPos += state.mapFlags[9];
            yPos += state.mapFlags[8];
        }
		
		xPos = (state.viewBounds[0] + state.viewBounds[6] - offsetX);
        yPos = (state.viewBounds[1] + state.viewBounds[7] - offsetY);
		
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.mapLayerB[rowIdx2][colIdx2] >> state.mapFlags[2];	
                int idx2 = cellValue2 & state.mapMasks[1];
                
                if (idx2 > 0) {
                    if (!blackout) {
                        short id2 = state.levelStats[0][idx2 - 1];
                        short type2 = (short) ((state.host.tileGroupInfo[id2] >> 4) & 0x3F);
                        int x_local = tx2 - (state.viewBounds[6] - offsetX);
                        
                        // Worked example: with viewBounds[6] = 500 and viewWidth = 240, the offset is
                        // 250 % 240 = 10.
                        if (type2 == tileKind6) { //随镜头按1/2滚动
                             state.host.drawShortSprite(g, state.host.tileGroups[state.levelStats[0][idx2 - 1]][0], x_local + state.viewBounds[6]/2%GameView.viewWidth, px2, (state.statSlots[0] >> 2),  -1, state.cameraBounds, false, -1, 10);
                        } 
                    }
                }  
                               
                tx2 -= state.mapFlags[6];
                px2 += state.mapFlags[7];
            }
            
            xPos += state.mapFlags[9];
            yPos += state.mapFlags[8];
        }
		
		xPos = (state.viewBounds[0] + state.viewBounds[6] - offsetX);
        yPos = (state.viewBounds[1] + state.viewBounds[7] - offsetY);
		
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.mapLayerB[rowIdx2][colIdx2] >> state.mapFlags[2];	
                int idx2 = cellValue2 & state.mapMasks[1];
                
                if (idx2 > 0) {
                    if (!blackout) {
                        short id2 = state.levelStats[0][idx2 - 1];
                        short type2 = (short) ((state.host.tileGroupInfo[id2] >> 4) & 0x3F);
                        // Kind 5 is drawn at the fully scrolled position, so it moves with the map
                        // instead of being pinned or slowed like kinds 8 to 6.
                        if (type2 == tileKind5) { 
                              state.host.drawShortSprite(g, state.host.tileGroups[state.levelStats[0][idx2 - 1]][0], tx2, px2, (state.statSlots[0] >> 2),  -1, state.cameraBounds,  false, -1, 10);
                        } 
                    }
                }  
                               
                tx2 -= state.mapFlags[6];
                px2 += state.mapFlags[7];
            }
            
            xPos += state.mapFlags[9];
            yPos += state.mapFlags[8];
        }
			
		xPos = (state.viewBounds[0] + state.viewBounds[6] - offsetX);
        yPos = (state.viewBounds[1] + state.viewBounds[7] - offsetY);
		
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.mapLayerB[rowIdx2][colIdx2] >> state.mapFlags[2];	
                int idx2 = cellValue2 & state.mapMasks[1];
                
                if (idx2 > 0) {
                    // From this pass on, tiles are drawn only while host.extraSetting is 0, so
                    // kinds 4 to 1 vanish when it is nonzero while kinds 8 to 5 stay.
                    if (!blackout && state.host.extraSetting == 0) {
                        short id2 = state.levelStats[0][idx2 - 1];
                        short type2 = (short) ((state.host.tileGroupInfo[id2] >> 4) & 0x3F);
                        if (type2 == tileKind4) { 
							state.host.drawShortSprite(g, state.host.tileGroups[state.levelStats[0][idx2 - 1]][0], tx2, px2, (state.statSlots[0] >> 2),  -1, state.cameraBounds,  false, -1, 10);
                        } 
                    }
                }  
                               
                tx2 -= state.mapFlags[6];
                px2 += state.mapFlags[7];
            }
            
            xPos += state.mapFlags[9];
            yPos += state.mapFlags[8];
        }
		
		xPos = (state.viewBounds[0] + state.viewBounds[6] - offsetX);
        yPos = (state.viewBounds[1] + state.viewBounds[7] - offsetY);
		
		// j1 and j2 are kept across all cells of this pass, so each unit and effect is drawn once,
		// in sorted-list order, as soon as the walk reaches its cell.
		int j2 = 0;
		int j1 = 0;
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.mapLayerB[rowIdx2][colIdx2] >> state.mapFlags[2];	
                int idx2 = cellValue2 & state.mapMasks[1];
                
                if (idx2 > 0) {
                    if (!blackout && state.host.extraSetting == 0) {
                        short id2 = state.levelStats[0][idx2 - 1];
                        short type2 = (short) ((state.host.tileGroupInfo[id2] >> 4) & 0x3F);
                        if (type2 == tileKind3) { 
							state.host.drawShortSprite(g, state.host.tileGroups[state.levelStats[0][idx2 - 1]][0], tx2, px2, (state.statSlots[0] >> 2),  -1, state.cameraBounds,  false, -1, 10);
                        } 
                    }
                }  
				
				//按行列顺序绘制到达当前格子的单位
				while (j1 < state.sortedUnits.size()) {
                    Unit us = (Unit) (state.sortedUnits.elementAt(j1));
                    // Stops at the first unit whose row is later, or whose column on the same row
                    // is lower, than the current cell; because columns run right to left, a lower
                    // column is reached later. Units are drawn at their cell only if sortedUnits
                    // follows this same order, since one unit not yet reached holds back all those
                    // after it.
                    if (us.state[1] > rowIdx2 || us.state[1] == rowIdx2 && us.state[0] < colIdx2) {
                        break;
                    } else {
						// The hero is skipped while inBattle. Other units draw their aura first
						// and the hero draws it after its halo, so the hero's aura ends up over
						// its sprite.
						if (us == state.hero) {
							if (!state.hero.inBattle) {
								us.draw(g,state.cameraBounds);
								us.drawShadow(g,state.cameraBounds);
								us.drawEffect(g,state.cameraBounds);
								us.drawHalo(g, state.cameraBounds);
								us.drawAura(g, state.cameraBounds);
							}
						} else {
							us.drawAura(g, state.cameraBounds); 
							us.draw(g, state.cameraBounds);
							us.drawShadow(g,state.cameraBounds);
							us.drawEffect(g,state.cameraBounds);
						}
						j1++;
                    }
                }
				
				while(j2 < state.effectManager.sortedNodes.size()) {
                    SkillEffect eff = (SkillEffect) (state.effectManager.sortedNodes.elementAt(j2));
                    // An effect whose state[3] is -1 is passed without being drawn and ends the
                    // scan for this cell, so each cell passes at most one such effect.
                    if (eff.state[3] == -1) {
                        j2++;
                        break;
                    } else if (eff.state[1] > rowIdx2 || eff.state[1] == rowIdx2 && eff.state[0] < colIdx2) {
                        break;
                    } else {
                        eff.draw(g, state.cameraBounds);
                        j2++;
                    }
                }

                tx2 -= state.mapFlags[6];
				px2 += state.mapFlags[7];
            }
            
            xPos += state.mapFlags[9];
            yPos += state.mapFlags[8];
        }
		
		xPos = (state.viewBounds[0] + state.viewBounds[6] - offsetX);
        yPos = (state.viewBounds[1] + state.viewBounds[7] - offsetY);
		
	   for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.mapLayerB[rowIdx2][colIdx2] >> state.mapFlags[2];	
                int idx2 = cellValue2 & state.mapMasks[1];
                
                if (idx2 > 0) {
                    if (!blackout && state.host.extraSetting == 0) {
                        short id2 = state.levelStats[0][idx2 - 1];
                        short type2 = (short) ((state.host.tileGroupInfo[id2] >> 4) & 0x3F);
                        if (type2 == tileKind2) { 
							state.host.drawShortSprite(g, state.host.tileGroups[state.levelStats[0][idx2 - 1]][0], tx2, px2, (state.statSlots[0] >> 2),  -1, state.cameraBounds,  false, -1, 10);
                        } 
                    }
                }  
                               
                tx2 -= state.mapFlags[6];
                px2 += state.mapFlags[7];
            }
            
            xPos += state.mapFlags[9];
            yPos += state.mapFlags[8];
        }
		
		xPos = (state.viewBounds[0] + state.viewBounds[6] - offsetX);
        yPos = (state.viewBounds[1] + state.viewBounds[7] - offsetY);
		
		// A second unit cursor in the same walk order draws overlays in the last pass, after the
		// tiles of every other kind.
		int j0 = 0;
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.mapLayerB[rowIdx2][colIdx2] >> state.mapFlags[2];	
                int idx2 = cellValue2 & state.mapMasks[1];
                
                if (idx2 > 0) 
                    if (!blackout && state.host.extraSetting == 0) {
                        short id2 = state.levelStats[0][idx2 - 1];
                        short type2 = (short) ((state.host.tileGroupInfo[id2] >> 4) & 0x3F);
                        if (type2 == tileKind1) { 
							state.host.drawShortSprite(g, state.host.tileGroups[state.levelStats[0][idx2 - 1]][0], tx2, px2, (state.statSlots[0] >> 2),  -1, state.cameraBounds, false, -1, 10);
                        } 
                    }
				
				while (j0 < state.sortedUnits.size()) {
                    Unit us = (Unit) (state.sortedUnits.elementAt(j0));
                    if (us.state[1] > rowIdx2 || us.state[1] == rowIdx2 && us.state[0] < colIdx2) {
                        break;
                    } else {
						if (us == state.hero) {
							if (!state.hero.inBattle) {
								us.drawOverlays(g, state.cameraBounds);
							}
						} else {
							us.drawOverlays(g, state.cameraBounds);
						}
						j0++;
					}
				}                
                                                                
                tx2 -= state.mapFlags[6];
                px2 += state.mapFlags[7];
            }
            
            xPos += state.mapFlags[9];
            yPos += state.mapFlags[8];
        }
		   
	   // After all passes the hero is drawn once more on top when state[10] is 11, or when it is
	   // 12 and the hero is not in battle.
	   if (state.hero.state[10] == 11 || state.hero.state[10] == 12 && !state.hero.inBattle) {		
			state.hero.drawAura(g, state.cameraBounds);
			state.hero.draw(g, state.cameraBounds);
			state.hero.drawHalo(g, state.cameraBounds);
			return;
		}
    }
    
    /**
     * Moves selLeft and selTop toward target.stats[0] and [1] on each axis. A gap over 12 closes
     * by step, which is twice target.state[32]; a gap smaller than half the step snaps shut; any
     * other gap closes by half the step. Example: with state[32] = 3, step is 6, so a gap of 20
     * moves 6, a gap of 2 moves 2, and a gap of 5 moves 3.
     */
    public void followTarget(Unit target) {
		short x = state.selLeft;	
		short y = state.selTop;
		
		int step = target.state[32] * 2;
		int halfStep = step / 2;
		
		short[] pos = target.stats;
		if (pos[0] > state.selLeft) {
			if (pos[0] - state.selLeft > 12 * 1) {
				state.selLeft += step;
			} else if (halfStep > pos[0] - state.selLeft) {
				state.selLeft += (pos[0] - state.selLeft);
			} else {
				state.selLeft += halfStep;
			}
		} else if (pos[0] < state.selLeft) {
			if (pos[0] - state.selLeft < (-12 * 1)) {
				state.selLeft -= step;
			} else if (halfStep > state.selLeft - pos[0]) {
				state.selLeft -= (state.selLeft - pos[0]);
			} else {
				state.selLeft -= halfStep;
			}
		}
		
		if (pos[1] > state.selTop) {
			if (pos[1] - state.selTop > (12 * 1)) {
				state.selTop += step;
			} else if (halfStep > pos[1] - state.selTop) {
				state.selTop += (pos[1] - state.selTop);
			} else {
				state.selTop += halfStep;
			}
		} else if (pos[1] < state.selTop) {
			if (pos[1] - state.selTop < (-12 * 1)) {
				state.selTop -= step;
			} else if (halfStep > state.selTop - pos[1]) {
				state.selTop -= (state.selTop - pos[1]);
			} else {
				state.selTop -= halfStep;
			}
		}
		
		// The camera is re-centred on the new selection, and the value-2 bit of redrawFlags is
		// set, whenever the target's position differs from the selection as it was before this
		// call.
		if (pos[1] != y || pos[0] != x) {
			state.adjustCamera(state.selLeft, state.selTop, false, false);
			state.redrawFlags |= 2;
		}
	}

	/**
	 * Replaces fgUnits with ten new ParticleEffect objects, which drawParticles draws while
	 * blackout is set.
	 */
	void clearBuffer() {
		state.fgUnits = new ParticleEffect[10];
		for (int i = 0; i < state.fgUnits.length; i++) {
            state.fgUnits[i] = new ParticleEffect(16, 2, state, 6);
		}
	}
    
    /**
     * While timer is positive, each call uses up one frame, chooses offsets that are multiples of
     * 3 from randomBelow(3) - 1 (a result of 2 gives 3, 0 gives -3), and translates the painter by
     * them; on the final frame both offsets are forced to 0 before the translate.
     */
    protected void updateShake(CanvasPainter g) {
        if(timer > 0) {
            if(timer > 0) {
                timer--;
            }
            
            // Flag bit 1 freezes the X offset and bit 2 freezes the Y offset at their last values.
            // Otherwise each axis takes (randomBelow(3) - 1) * 3.
            if((flags2 & 1) == 0) {
                shakeX = (byte) ((state.randomBelow(3) - 1) * 3);
            }
            
            if((flags2 & 2) == 0) {
                shakeY = (byte) ((state.randomBelow(3) - 1) * 3);
            }
            
            if(timer <= 0) {
                shakeY = shakeX = 0;
            }
            g.translate(shakeX, shakeY);
        } else {
            flags2 = 0;
        }
    }
    
    boolean drawFlash(CanvasPainter g) {
        boolean draw = false;
        if(flashCounter > 0 && flashCounter % 2 == 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, viewWidth, viewHeight);
            draw = true;
        }
        return draw;
    }
    
    boolean drawOverlay(CanvasPainter g) {

        boolean draw = false;
        // fading alone gives a plain black screen, and blackout adds the particles; the return
        // value tells the caller whether the screen was covered.
        if(fading || blackout) {
            g.setColor(0x000000);
            g.fillRect(0, 0, viewWidth, viewHeight);
            if(blackout) {
                drawParticles(g);
            }
            draw = true;
        }
        return draw;
    }
    
    void drawParticles(CanvasPainter g) {
        if(state.fgUnits == null) {
            return;
        } else {
            for(int i = 0; i < state.fgUnits.length; i++) {
                state.fgUnits[i].draw(g, 6);
            }
        }
    }
    
    void drawSlide(CanvasPainter g) {
        if(sliding) {
            // While sliding, the bars grow by 4 per call up to 40, which takes ten calls from 0;
            // once sliding is off, they shrink by 4 per call until they reach 0.
            if(slideOffset < 40) {
              slideOffset += 4;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, viewWidth, slideOffset);
            // The lower bar is placed slideOffset above GameView.viewHeight, while the bar widths
            // use the viewWidth captured in the constructor.
            g.fillRect(0, GameView.viewHeight - slideOffset, viewWidth, GameView.viewHeight);
        } else if(slideOffset > 0) {
            slideOffset -= 4;
            g.setColor(0x000000);
            g.fillRect(0, 0, viewWidth, slideOffset);
            g.fillRect(0, GameView.viewHeight - slideOffset, viewWidth, GameView.viewHeight);
        }
    }
    
    
}

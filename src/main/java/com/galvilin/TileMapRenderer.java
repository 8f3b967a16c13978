package com.galvilin;

import game.ui.graphics.CanvasPainter;

/**
 * Draws the battle tile map in layered passes, plus the screen shake, flash, fade, blackout and
 * slide overlays.
 */
public class TileMapRenderer {
    
    int offsetX;
    int offsetY;
    protected short timer;
    protected byte flags2;
    protected byte shakeX;
    protected byte shakeY;
    protected byte flashCounter;
    protected boolean fading;
    protected boolean blackout;
    protected boolean sliding;
    protected short slideOffset;
    short viewWidth = 0;
    short viewHeight = 0;
    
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
     * The view size is read once here, so later changes to gameView.viewWidth or viewport[3] do
     * not reach drawFlash, drawOverlay or drawSlide.
     */
    public TileMapRenderer(GameState gs) {
        this.state = gs;
        GameView gv = state.gameView;
		viewWidth = gv.viewWidth;
		viewHeight = state.viewport[3];
    }
    
    
    /**
     * Clears the effect state between battles; offsetX, offsetY and menuShown are left as they
     * are.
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
     * Paints the whole map once per tile kind, in the order 8, 7, 6, 5, 4, 3, 2, 1, so each later
     * kind covers the earlier ones. Units and effects are drawn inside the kind-3 pass and unit
     * overlays inside the kind-1 pass. Each pass restarts from the same origin.
     */
    public void drawTiles(CanvasPainter g) {
        if(state.tileMap == null) {
            return;
        }
    
        int left;
        int top;
        int right;
        int bottom;
        
        int xPos;
        int yPos;
        
        //分配与计算左边和右边
        left = (state.camera[4] + 10 > state.tileMap[0].length) ? state.tileMap[0].length : (state.camera[4] + 10);
        right = (state.camera[2] - 10 < 0) ? 0 : (state.camera[2] - 10);
        bottom = (state.camera[5] + 12 > state.tileMap.length) ? state.tileMap.length : (state.camera[5] + 12);
        top = (state.camera[3] - 0 < 0) ? 0 : (state.camera[3] - 0);
        
        //上面的范围不使用，绘制整张地图：left为行数，right为列数
        left = state.tileMap.length;
        right = state.tileMap[0].length;
        top = 0;
        
        // This must run before the origin below is computed, because the origin reads camera[0],
        // camera[1], camera[6] and camera[7].
        state.updateCamera(right - 1, 0, state.camera);
        
        xPos = (state.camera[0] + state.camera[6] - offsetX);
        yPos = (state.camera[1] + state.camera[7] - offsetY);
        int halfWidth = state.tileMetrics[10] >> 1;
        int halfHeight = state.tileMetrics[11] >> 1;
		
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >=(top ); colIdx2--) {
                // A cell holds its tile index above bit tileMetrics[2]. An index of 0 means no
                // tile, and any other value looks up tileGroupIds[0][idx - 1]. The kind is the
                // 6-bit field at bits 4 to 9 of tileGroupInfo, so it ranges from 0 to 63.
                int cellValue2 = state.tileMap[rowIdx2][colIdx2] >> state.tileMetrics[2];	
                int idx2 = cellValue2 & state.masks[1];
                
                if (idx2 > 0) {
                    if (!blackout) {
                    	short id2 = state.tileGroupIds[0][idx2 - 1];
                        short type2 = (short) ((state.gameView.tileGroupInfo[id2] >> 4) & 0x3F);
                        // Subtracting camera[6] - offsetX removes the horizontal camera scroll
                        // that xPos includes, so kind-8 tiles stay fixed on screen horizontally.
                        int x_local = tx2 - (state.camera[6] - offsetX);
                        
                        if (type2 == tileKind8) {
                        	state.gameView.drawShortSprite(g, state.gameView.tileGroups[state.tileGroupIds[0][idx2 - 1]][0], x_local, px2, (state.layerParams[0] >> 2),  -1, state.viewport, false, -1, 10);
                        }
                    }
                }  
                               
                // Each column step moves the draw point left by tileMetrics[6] and down by
                // tileMetrics[7]. Each row step moves the start by tileMetrics[9] and
                // tileMetrics[8].
                tx2 -= state.tileMetrics[6];
                px2 += state.tileMetrics[7];
            }
            
            xPos += state.tileMetrics[9];
            yPos += state.tileMetrics[8];
        }
		
		xPos = (state.camera[0] + state.camera[6] - offsetX);
        yPos = (state.camera[1] + state.camera[7] - offsetY);
		
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.tileMap[rowIdx2][colIdx2] >> state.tileMetrics[2];	
                int idx2 = cellValue2 & state.masks[1];
                
                if (idx2 > 0) {
                    if (!blackout) {
                        short id2 = state.tileGroupIds[0][idx2 - 1];
                        short type2 = (short) ((state.gameView.tileGroupInfo[id2] >> 4) & 0x3F);
                        int x_local = tx2 - (state.camera[6] - offsetX);
                        
                        // Worked example: with camera[6] = 500 and viewWidth = 240, the offset is
                        // 500/5 = 100, and 100 % 240 = 100. The modulo makes the offset jump back
                        // to 0 each time it reaches viewWidth.
                        if (type2 == tileKind7) { //随镜头按1/5滚动
                            state.gameView.drawShortSprite(g, state.gameView.tileGroups[state.tileGroupIds[0][idx2 - 1]][0], x_local + state.camera[6]/5%GameView.viewWidth, px2, (state.layerParams[0] >> 2),  -1, state.viewport, false, -1, 10);
                        } 
                    }
                }  
                               
                tx2 -= state.tileMetrics[6];
                px2 += state.tileMetrics[7];
            }
            
            xPos += state.tileMetrics[9];
            yPos += state.tileMetrics[8];
        }
		
		xPos = (state.camera[0] + state.camera[6] - offsetX);
        yPos = (state.camera[1] + state.camera[7] - offsetY);
		
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.tileMap[rowIdx2][colIdx2] >> state.tileMetrics[2];	
                int idx2 = cellValue2 & state.masks[1];
                
                if (idx2 > 0) {
                    if (!blackout) {
                        short id2 = state.tileGroupIds[0][idx2 - 1];
                        short type2 = (short) ((state.gameView.tileGroupInfo[id2] >> 4) & 0x3F);
                        int x_local = tx2 - (state.camera[6] - offsetX);
                        
                        // Worked example: with camera[6] = 500 and viewWidth = 240, the offset is
                        // 250 % 240 = 10.
                        if (type2 == tileKind6) { //随镜头按1/2滚动
                             state.gameView.drawShortSprite(g, state.gameView.tileGroups[state.tileGroupIds[0][idx2 - 1]][0], x_local + state.camera[6]/2%GameView.viewWidth, px2, (state.layerParams[0] >> 2),  -1, state.viewport, false, -1, 10);
                        } 
                    }
                }  
                               
                tx2 -= state.tileMetrics[6];
                px2 += state.tileMetrics[7];
            }
            
            xPos += state.tileMetrics[9];
            yPos += state.tileMetrics[8];
        }
		
		xPos = (state.camera[0] + state.camera[6] - offsetX);
        yPos = (state.camera[1] + state.camera[7] - offsetY);
		
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.tileMap[rowIdx2][colIdx2] >> state.tileMetrics[2];	
                int idx2 = cellValue2 & state.masks[1];
                
                if (idx2 > 0) {
                    if (!blackout) {
                        short id2 = state.tileGroupIds[0][idx2 - 1];
                        short type2 = (short) ((state.gameView.tileGroupInfo[id2] >> 4) & 0x3F);
                        if (type2 == tileKind5) { 
                              state.gameView.drawShortSprite(g, state.gameView.tileGroups[state.tileGroupIds[0][idx2 - 1]][0], tx2, px2, (state.layerParams[0] >> 2),  -1, state.viewport,  false, -1, 10);
                        } 
                    }
                }  
                               
                tx2 -= state.tileMetrics[6];
                px2 += state.tileMetrics[7];
            }
            
            xPos += state.tileMetrics[9];
            yPos += state.tileMetrics[8];
        }
			
		xPos = (state.camera[0] + state.camera[6] - offsetX);
        yPos = (state.camera[1] + state.camera[7] - offsetY);
		
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.tileMap[rowIdx2][colIdx2] >> state.tileMetrics[2];	
                int idx2 = cellValue2 & state.masks[1];
                
                if (idx2 > 0) {
                    // Kinds 4 through 1 are hidden when extraSetting is nonzero. Kinds 8 through 5
                    // are hidden only by blackout.
                    if (!blackout && state.gameView.extraSetting == 0) {
                        short id2 = state.tileGroupIds[0][idx2 - 1];
                        short type2 = (short) ((state.gameView.tileGroupInfo[id2] >> 4) & 0x3F);
                        if (type2 == tileKind4) { 
							state.gameView.drawShortSprite(g, state.gameView.tileGroups[state.tileGroupIds[0][idx2 - 1]][0], tx2, px2, (state.layerParams[0] >> 2),  -1, state.viewport,  false, -1, 10);
                        } 
                    }
                }  
                               
                tx2 -= state.tileMetrics[6];
                px2 += state.tileMetrics[7];
            }
            
            xPos += state.tileMetrics[9];
            yPos += state.tileMetrics[8];
        }
		
		xPos = (state.camera[0] + state.camera[6] - offsetX);
        yPos = (state.camera[1] + state.camera[7] - offsetY);
		
		// j1 and j2 carry over across cells, so each unit and each effect is visited at most once
		// in this pass.
		int j2 = 0;
		int j1 = 0;
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.tileMap[rowIdx2][colIdx2] >> state.tileMetrics[2];	
                int idx2 = cellValue2 & state.masks[1];
                
                if (idx2 > 0) {
                    if (!blackout && state.gameView.extraSetting == 0) {
                        short id2 = state.tileGroupIds[0][idx2 - 1];
                        short type2 = (short) ((state.gameView.tileGroupInfo[id2] >> 4) & 0x3F);
                        if (type2 == tileKind3) { 
							state.gameView.drawShortSprite(g, state.gameView.tileGroups[state.tileGroupIds[0][idx2 - 1]][0], tx2, px2, (state.layerParams[0] >> 2),  -1, state.viewport,  false, -1, 10);
                        } 
                    }
                }  
				
				//按行列顺序绘制到达当前格子的单位
				while (j1 < state.units.size()) {
                    Unit us = (Unit) (state.units.elementAt(j1));
                    if (us.state[1] > rowIdx2 || us.state[1] == rowIdx2 && us.state[0] < colIdx2) {
                        break;
                    } else {
						// The player is drawn only outside battle, with the aura last. Other units
						// draw their aura first, so it sits behind the body.
						if (us == state.player) {
							if (!state.player.inBattle) {
								us.draw(g,state.viewport);
								us.drawShadow(g,state.viewport);
								us.drawEffect(g,state.viewport);
								us.drawHalo(g, state.viewport);
								us.drawAura(g, state.viewport);
							}
						} else {
							us.drawAura(g, state.viewport); 
							us.draw(g, state.viewport);
							us.drawShadow(g,state.viewport);
							us.drawEffect(g,state.viewport);
						}
						j1++;
                    }
                }
				
				while(j2 < state.effectLayer.effects.size()) {
                    SkillEffect eff = (SkillEffect) (state.effectLayer.effects.elementAt(j2));
                    // An effect with state[3] == -1 is passed over without drawing and ends the
                    // scan for this cell. Only one such entry is consumed per cell.
                    if (eff.state[3] == -1) {
                        j2++;
                        break;
                    } else if (eff.state[1] > rowIdx2 || eff.state[1] == rowIdx2 && eff.state[0] < colIdx2) {
                        break;
                    } else {
                        eff.draw(g, state.viewport);
                        j2++;
                    }
                }

                tx2 -= state.tileMetrics[6];
				px2 += state.tileMetrics[7];
            }
            
            xPos += state.tileMetrics[9];
            yPos += state.tileMetrics[8];
        }
		
		xPos = (state.camera[0] + state.camera[6] - offsetX);
        yPos = (state.camera[1] + state.camera[7] - offsetY);
		
	   for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.tileMap[rowIdx2][colIdx2] >> state.tileMetrics[2];	
                int idx2 = cellValue2 & state.masks[1];
                
                if (idx2 > 0) {
                    if (!blackout && state.gameView.extraSetting == 0) {
                        short id2 = state.tileGroupIds[0][idx2 - 1];
                        short type2 = (short) ((state.gameView.tileGroupInfo[id2] >> 4) & 0x3F);
                        if (type2 == tileKind2) { 
							state.gameView.drawShortSprite(g, state.gameView.tileGroups[state.tileGroupIds[0][idx2 - 1]][0], tx2, px2, (state.layerParams[0] >> 2),  -1, state.viewport,  false, -1, 10);
                        } 
                    }
                }  
                               
                tx2 -= state.tileMetrics[6];
                px2 += state.tileMetrics[7];
            }
            
            xPos += state.tileMetrics[9];
            yPos += state.tileMetrics[8];
        }
		
		xPos = (state.camera[0] + state.camera[6] - offsetX);
        yPos = (state.camera[1] + state.camera[7] - offsetY);
		
		// This uses its own counter, so unit overlays go through the same depth merge again, after
		// the kind-1 tiles.
		int j0 = 0;
		for (int rowIdx2 = top; rowIdx2 < left; rowIdx2++)
        {
            
            int px2 = yPos;
            int tx2 = xPos;
            for (int colIdx2 = right - 1; colIdx2 >= (top ); colIdx2--) {
                int cellValue2 = state.tileMap[rowIdx2][colIdx2] >> state.tileMetrics[2];	
                int idx2 = cellValue2 & state.masks[1];
                
                if (idx2 > 0) 
                    if (!blackout && state.gameView.extraSetting == 0) {
                        short id2 = state.tileGroupIds[0][idx2 - 1];
                        short type2 = (short) ((state.gameView.tileGroupInfo[id2] >> 4) & 0x3F);
                        if (type2 == tileKind1) { 
							state.gameView.drawShortSprite(g, state.gameView.tileGroups[state.tileGroupIds[0][idx2 - 1]][0], tx2, px2, (state.layerParams[0] >> 2),  -1, state.viewport, false, -1, 10);
                        } 
                    }
				
				while (j0 < state.units.size()) {
                    Unit us = (Unit) (state.units.elementAt(j0));
                    if (us.state[1] > rowIdx2 || us.state[1] == rowIdx2 && us.state[0] < colIdx2) {
                        break;
                    } else {
						if (us == state.player) {
							if (!state.player.inBattle) {
								us.drawOverlays(g, state.viewport);
							}
						} else {
							us.drawOverlays(g, state.viewport);
						}
						j0++;
					}
				}                
                                                                
                tx2 -= state.tileMetrics[6];
                px2 += state.tileMetrics[7];
            }
            
            xPos += state.tileMetrics[9];
            yPos += state.tileMetrics[8];
        }
		   
	   // The player is drawn last here so it appears above every tile layer. Because && binds
	   // tighter than ||, state[10] == 11 does not check inBattle.
	   if (state.player.state[10] == 11 || state.player.state[10] == 12 && !state.player.inBattle) {		
			state.player.drawAura(g, state.viewport);
			state.player.draw(g, state.viewport);
			state.player.drawHalo(g, state.viewport);
			return;
		}
    }
    
    /**
     * Moves the camera toward target.stats[0..1]. A gap over 12 moves it by the full step. A gap
     * smaller than halfStep snaps it onto the target. Any other gap moves it by halfStep. Example:
     * with state[32] = 4, the step is 8 and halfStep is 4. A gap of 20 moves 8, a gap of 10 moves
     * 4, and a gap of 3 moves 3.
     */
    public void followTarget(Unit target) {
		short x = state.cameraX;	
		short y = state.cameraY;
		
		int step = target.state[32] * 2;
		int halfStep = step / 2;
		
		short[] pos = target.stats;
		if (pos[0] > state.cameraX) {
			if (pos[0] - state.cameraX > 12 * 1) {
				state.cameraX += step;
			} else if (halfStep > pos[0] - state.cameraX) {
				state.cameraX += (pos[0] - state.cameraX);
			} else {
				state.cameraX += halfStep;
			}
		} else if (pos[0] < state.cameraX) {
			if (pos[0] - state.cameraX < (-12 * 1)) {
				state.cameraX -= step;
			} else if (halfStep > state.cameraX - pos[0]) {
				state.cameraX -= (state.cameraX - pos[0]);
			} else {
				state.cameraX -= halfStep;
			}
		}
		
		if (pos[1] > state.cameraY) {
			if (pos[1] - state.cameraY > (12 * 1)) {
				state.cameraY += step;
			} else if (halfStep > pos[1] - state.cameraY) {
				state.cameraY += (pos[1] - state.cameraY);
			} else {
				state.cameraY += halfStep;
			}
		} else if (pos[1] < state.cameraY) {
			if (pos[1] - state.cameraY < (-12 * 1)) {
				state.cameraY -= step;
			} else if (halfStep > state.cameraY - pos[1]) {
				state.cameraY -= (state.cameraY - pos[1]);
			} else {
				state.cameraY -= halfStep;
			}
		}
		
		// The test compares against the camera position from before this call, so a scroll and
		// repaint happen whenever the target was off-centre.
		if (pos[1] != y || pos[0] != x) {
			state.scrollTo(state.cameraX, state.cameraY, false, false);
			state.repaintFlags |= 2;
		}
	}

	/**
	 * Replaces all 10 particle emitters with new ones and discards any running state.
	 */
	void clearBuffer() {
		state.particles = new ParticleEffect[10];
		for (int i = 0; i < state.particles.length; i++) {
            state.particles[i] = new ParticleEffect(16, 2, state, 6);
		}
	}
    
    protected void updateShake(CanvasPainter g) {
        if(timer > 0) {
            if(timer > 0) {
                timer--;
            }
            
            // Flag bit 1 freezes the X offset and bit 2 freezes the Y offset at their last values.
            // Otherwise each axis takes (random(3) - 1) * 3.
            if((flags2 & 1) == 0) {
                shakeX = (byte) ((state.random(3) - 1) * 3);
            }
            
            if((flags2 & 2) == 0) {
                shakeY = (byte) ((state.random(3) - 1) * 3);
            }
            
            // On the last tick both offsets are zeroed, so the final translate is (0, 0).
            if(timer <= 0) {
                shakeY = shakeX = 0;
            }
            g.translate(shakeX, shakeY);
        } else {
            // flags2 is cleared only on the call after the timer has run out.
            flags2 = 0;
        }
    }
    
    boolean drawFlash(CanvasPainter g) {
        boolean draw = false;
        // Fills only on even, positive counter values, so the flash blinks as the counter changes.
        // The counter is not changed here. Returns whether it painted.
        if(flashCounter > 0 && flashCounter % 2 == 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, viewWidth, viewHeight);
            draw = true;
        }
        return draw;
    }
    
    boolean drawOverlay(CanvasPainter g) {

        boolean draw = false;
        if(fading || blackout) {
            g.setColor(0x000000);
            g.fillRect(0, 0, viewWidth, viewHeight);
            // Particles are drawn over the black fill only for blackout, not for fading.
            if(blackout) {
                drawParticles(g);
            }
            draw = true;
        }
        return draw;
    }
    
    void drawParticles(CanvasPainter g) {
        if(state.particles == null) {
            return;
        } else {
            for(int i = 0; i < state.particles.length; i++) {
                state.particles[i].draw(g, 6);
            }
        }
    }
    
    /**
     * Draws top and bottom black bars. While sliding is set they grow by 4 per call up to 40, and
     * after that they shrink by 4 per call to 0. From 40 the steps land exactly on 0.
     */
    void drawSlide(CanvasPainter g) {
        if(sliding) {
            if(slideOffset < 40) {
              slideOffset += 4;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, viewWidth, slideOffset);
            g.fillRect(0, GameView.viewHeight - slideOffset, viewWidth, GameView.viewHeight);
        } else if(slideOffset > 0) {
            slideOffset -= 4;
            g.setColor(0x000000);
            g.fillRect(0, 0, viewWidth, slideOffset);
            g.fillRect(0, GameView.viewHeight - slideOffset, viewWidth, GameView.viewHeight);
        }
    }
    
    
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

	public static int cameraX3;

	public static int cameraY;

	public static int levelIndex;

	public static boolean[] checkedFlags;

	public static int activeIndex;

	public static final byte[] ihdrType = {73, 72, 68, 82};

	public static int baseHeight;

	public static int dialogState;

	public static int cameraX;

	public static short blockFlags;

	public static short currentState;

	public static boolean dirty;

	public static byte actionPhase;

	public static int inputFlags;

	public static int bonusValue;

	public static byte previousScreenId;

	public static byte gameState;

	public static int cameraX5;

	public static int cameraY2;

	public static byte[] savedStackA;

	public static byte[] defaultLevel2;

	public static byte[] savedStackC;

	public static byte selectedIndex;

	public static byte nextState;

	public static int tick;

	public static byte[] argTable;

	public static byte[] counts = {2, 25, 5, 20, 100};

	public static byte[] itemOffsets;

	public static byte animIndex2;

	public static byte defaultLevel;

	public static byte battlePhase;

	public static byte blinkState;

	public static int tickCount;

	public static int keyFlags;

	public static int frameCounter3;

	public static boolean autoPlay;

	public static boolean hasImages = true;

	public static byte[] keyMap;

	public static String statusText;

	public static int frameCounter;

	public static int frame;

	public static boolean debugMode = false;

	public static boolean isMenuOpen = false;

	public static Image pngImage;

	public static Image backgroundImage;

	public static Graphics graphics;

	public static boolean dirty2;

	public static boolean running = true;

	public static byte animPeriod;

	public static Image splashImage;

	public static boolean exitPending;

	public static boolean inputReady = false;

	private static void drawPointer(int origX, int origY, boolean isSolid, boolean isNeedle) {
       
        if (defaultLevel == 11) {
            return;
        }
        
    	int hero_x = (cameraX3 << 8) + 16384;
    	int hero_y = (cameraY << 8) + 12800;
    	
    	int origX2 = origX - hero_x;
    	int origY2 = origY - hero_y;
        
        graphics.setClip(0, 12, 128, 100);
        
        if (Math.abs(origX2) < 16384 && Math.abs(origY2) < 12800) 
        {
       	 int x = (origX >> 8) + cameraX5;
       	 int y = (origY - 0 >> 8) + cameraY2 - 12;
       	 
   		int len;
   		if(isNeedle){
   			
   			drawSpriteParts((short)6, 11, x, y + 5, 0);
   			return;
   		}else if(isSolid)
         {
   			if(activeIndex != 1 
   					|| ((blockFlags & 2) == 0) 
   					|| ((blockFlags & 4) != 0)
   					)
   			{
	             for (int i=0; i<6; i++) {
	                  len = (6 - i) / 3;
	                  
	                  graphics.setColor(10027161);
	                  graphics.drawLine(x - len, y + i, x, y + i);
	                  graphics.setColor(13369565);
	                  graphics.drawLine(x + 1, y + i, x + 1 + len, y + i);
	                  
	                  graphics.setColor(14483660);
	                  graphics.drawLine(x - len, y - i, x, y - i);
	                  graphics.setColor(16738047);
	                  graphics.drawLine(x + 1, y - i, x + 1 + len, y - i);
	               }
   			}
         }
         else {
        	 
        	 y -= 11;
        	 
             for (int i=0; i<9; i++) {
                  len = (9 - i) / 3;
                  graphics.drawLine(x - len, y + i, x + len, y + i);
              }
         }
        }
       
        else 
        {
       	 // target outside the view: arrow on the nearest edge
       	 if(Math.abs(origX2  / 100) <  Math.abs(origY2  / 128))
       	 {
       		 int visualX2 = (int)(64L + 58L * origX2 * 128L / Math.abs(origY2 * 100));
       		 int dy;
       		 int dir;
       		 if(origY2 > 0)
       		 {
       		    dy = 105;
       		    dir = 1;
       		 }
       		 else{
       			dy = 18;
       			dir = -1;
       		 }
       		 
	   	        for (int i=0; i<6; i++) {
	   	             graphics.drawLine(visualX2 - (6 - i), dy + i * dir, visualX2 + (6 - i), dy + i * dir);
	   	        }
	   	        
	   	        graphics.setColor(16777215);
	   	        graphics.drawLine(visualX2 - 6, dy, visualX2, dy + 6 * dir);
	   	        graphics.drawLine(visualX2 + 6, dy, visualX2, dy + 6 * dir);
	   	        graphics.drawLine(visualX2 - 6, dy, visualX2 + 6, dy);
       	 }
       	else{
     		 int visualY2 = (int)(62 + (long)44 * origY2 * 100 / Math.abs(origX2 * 128));
     		 int dx;
     		 int dir;
          	
     		 if(origX2 > 0)
     		 {
     		    dx = 121;
     		    dir = 1;
     		 }
     		 else{
     			dx = 6;
     			dir = -1;
     		 }
       		 
	   	        for (int i=0; i<6; i++) {
	   	             graphics.drawLine(dx + i * dir, visualY2 - (6 - i), dx + i * dir, visualY2 + (6 - i));
	   	        }
	   	        
	   	        graphics.setColor(16777215);
	   	        graphics.drawLine(dx, visualY2 - 6, dx + 6 * dir, visualY2);
	   	        graphics.drawLine(dx, visualY2 + 6, dx + 6 * dir, visualY2);
	   	        graphics.drawLine(dx, visualY2 - 6, dx, visualY2 + 6);
       	}
       	
        }
    }

	private static void drawBand(int top, int bottom) {
		
		graphics.setColor(0);
		graphics.fillRect(0, top, 128, bottom - top);
		
		graphics.setColor(0xFF00FF);
		graphics.drawLine(0, top + 1, 128, top + 1);
		
		graphics.setColor(0xB400FC);
		graphics.drawLine(0, bottom-2, 128, bottom-2);
	}
	
	private static void drawMenuItems(int x, int y, int selectVal, boolean showBonus) 
	{
		boolean isBonusItem = (selectVal >= -1);
		
		int itemCount = isBonusItem ? 5 : 4;
		// once an item is turned off, the following ones stay off
		boolean isEnable = isBonusItem;
		for(int i = 0; i < itemCount; i++)
		{
			if(i == selectVal || 
			   	(Math.abs(cameraX) >= 200 && (i == bonusValue - 1) && showBonus && ((frameCounter / 2) % 2 == 0))
			   )
			{
				isEnable = false;
			}
			
			int stateId = 13;
			if(isEnable)
			{
				stateId = 12;
			}
			drawPiece((short)5, stateId, x, y, 0);
			
			x += 9;
		}
	}
	
	private static void drawArrow(int deltaX, int deltaY, int anchorX, int anchorY, int color, int startOffset, int endOffset, int widthScale, int textState) 
	{
	   int maxDelta = Math.abs(deltaX) + Math.abs(deltaY);
       int normalizedY = (100 * deltaY) / maxDelta;
       int normalizedX = (100 * deltaX) / maxDelta;
       
       deltaX = normalizedX;
       deltaY = normalizedY; 
       int dirSum = Math.abs(deltaX) + Math.abs(deltaY);
       
       if(dirSum == 0)
       {
    	   dirSum = 1;
       }
       int vertLen = (Math.abs(deltaY) * 2 - 1) / (dirSum + 1);
       int horizLen = (Math.abs(deltaX) * 2) / (dirSum + 1);
       
       int sqrNormalizedX = (normalizedX * Math.abs(normalizedX));
       int sqrNormalizedY = (normalizedY * Math.abs(normalizedY));   
       int normSum = Math.abs(sqrNormalizedX) + Math.abs(sqrNormalizedY);
       
       if(normSum == 0)
       {
    	   normSum = 1;
       }
		
       int finalX1 = (100 * deltaX * dirSum) / (normSum + 1);
       int finalY1 = (100 * deltaY * dirSum) / (normSum + 1);
       
       int finalX2 = finalX1 + (100 * deltaX) / dirSum;
       int finalY2 = finalY1 + (100 * deltaY) / dirSum;
       
       int lineX = finalX2 / 2;
       int lineY = finalY2 / 2;
       
       graphics.setColor(0);
       
       int leftX = anchorX + (-(lineY * -widthScale) / 2 + lineX * (startOffset + 5)) / 100;
       int leftY = anchorY + (lineX * -widthScale / 2 + lineY * (endOffset + 5)) / 100;
       int rightX = anchorX + (-(lineY * widthScale) / 2 + lineX * (startOffset + 5)) / 100;
       int rightY = anchorY + (lineX * widthScale / 2 + lineY * (endOffset + 5)) / 100;
       int tipX = anchorX + lineX * (startOffset + 5 + (widthScale + 1)) / 100;
       int tipY = anchorY + lineY * (endOffset + 5 + (widthScale + 1)) / 100;
       
       // shadow first, then the arrow one pixel up and left
       graphics.drawLine(tipX, tipY, leftX, leftY);
       graphics.drawLine(tipX, tipY, rightX, rightY);
       graphics.drawLine(tipX + vertLen, tipY + horizLen, leftX + vertLen, leftY + horizLen);
       graphics.drawLine(tipX + vertLen, tipY + horizLen, rightX + vertLen, rightY + horizLen);
       
       graphics.setColor(color);
       tipX--;
       tipY--;
       leftX--;
       leftY--;
       rightX--;
       rightY--;
       graphics.drawLine(tipX, tipY, leftX, leftY);
       graphics.drawLine(tipX, tipY, rightX, rightY);
       graphics.drawLine(tipX + vertLen, tipY + horizLen, leftX + vertLen, leftY + horizLen);
       graphics.drawLine(tipX + vertLen, tipY + horizLen, rightX + vertLen, rightY + horizLen);
       
       if(textState != -1)
       {
    	   int anchor;
    	   if(deltaX == 0)
    	   {
    		   anchor = 1;
    	   }
    	   else if(deltaX < 0)
    	   {
    		   tipX -= 2;
    		   anchor = 8;
    	   }
    	   else
    	   {
    		   tipX += 2;
    		   anchor = 4;
    	   }
    	   
    	   if(deltaY == 0)
    	   {
    		   anchor |= 2;
    	   }
    	   else if(deltaY < 0)
    	   {
    		   anchor |= 0x20;
    	   }
    	   else
    	   {
    		   tipY += 2;
    		   anchor |= 0x10;
    	   }
    	   layoutText(new StringBuffer().append("").append(textState).toString(), tipX, tipY, anchor);
       }
	}
	
	public final void keyPressed(int keyCode) 
	{
		try {
        
        if(keyCode == -6 || keyCode == -7)
        {
        	keyFlags |= 1 << (keyCode + 19);
        }
        else{
        
        	 int code = keyMap[Math.abs(keyCode)];
        	 keyFlags |= (1 << code);
        }
        
		}
		catch(Exception e)
		{
			// unmapped key codes are ignored
		}
      
    }

    public final void keyRepeated(int keyCode) 
    {
    	try {
   	         int code = keyMap[Math.abs(keyCode)];
   	         keyFlags |= (1 << code);
	    } catch (Exception ex) {
	         // unmapped key codes are ignored
	    }
    }

    public final void keyReleased(int keyCode) 
    {
    	try {
    		int shift = keyMap[Math.abs(keyCode)];
    		shift = (1 << shift);
		    if ((frameCounter3 & shift) != 0) {
		         keyFlags &= ~shift;
		    } else {
		         tickCount |= shift;
		    }
    } catch (Exception ex) {
         // unmapped key codes are ignored
    }
    }

	private static void resetKeys() 
	{
		frameCounter3=0; 
		inputFlags=0; 
		keyFlags=0;
		
	}
	
	private static void pushState()
	{
		selectedIndex++;
		savedStackA[selectedIndex] = gameState;
		defaultLevel2[selectedIndex] = defaultLevel;
		savedStackC[selectedIndex] = nextState;
		
		nextState =1;
		tick = 0;
	}
	
	private static void popState()
	{
		if(selectedIndex <= -1)
		{
			return;
		}
		gameState = savedStackA[selectedIndex];
		if(defaultLevel2[selectedIndex] >= 0 && savedStackA[selectedIndex] != 8)
		{
			setState(defaultLevel2[selectedIndex], savedStackC[selectedIndex]);
		}
		selectedIndex--;
		tick = 0;
		
	}

	private static String describeState(final int state)
    {
		String ret;
		
		switch(state)
		{
		      case 9:
		         ret  = loadString(state);
		         final int tip = checkedFlags[state - 9] ? 1 : 0;
		         return ret + " " + loadString(43 + tip);
		      
		      case 25:
		    	  return "$" + baseHeight;
			   
		      case 26:
		      case 27:
		      case 28:
		      case 29:
		      case 30:
		         
		         final int money = counts[state - 26] * 100;
		         ret = "$" + money;
		         
		         return ret;
		         
		      case 31:
		         
		         ret = new StringBuffer().append("\u0001").append(loadString(68)).append(" ").append(levelIndex + 1).append("\n\u0002").append(statusText).toString();
		         
		      	  return ret;
		      
		      case 32:
		         
		         return loadString(currentState);
		      
		      case 38:
		         if(dirty)
		         {
		            ret = new StringBuffer().append(loadString(33)).append(counts[nextState - 1] * 100).append("?\n").append(actionPhase == 0 ? "(" : "").append(loadString(48)).append(actionPhase == 0 ? ")" : "").append("          ").append(actionPhase == 1 ? "(" : "").append(loadString(47))
		            		.append(actionPhase == 1 ? ")" : "").toString();
		            
		         	return ret;
		         }
		         else{
		         	ret = loadString(38 + (nextState - 1));
		         	
		         	return ret;
		         }
		         
		      case 103:
		         ret = loadString(state);
		         
		         ret += new StringBuffer().append("\n\u0003+ $").append(dialogState).append("\u0002").toString();
		         return ret;
		         
		      default:
				return loadString(state);
		   }
	
	   }

	private static void setState(final byte state, final byte gotoState) {
		
		tick=0; 
		defaultLevel = state; 
		nextState =gotoState; 
		
		actionPhase=0; 
		animIndex2=0;
	}
	
	private static void drawGradientBar(final int x, int top, final int right, final int bottom) {
		
		top++;
		final int height = bottom - top;
		
		for(int column = x; column < right; column += 3)
		{
			final int g = 0x29 + 0x50 * column / 128;
			final int b = 0x73 + 0x1E * column / 128;
			final int r = 0x7F + column;
			graphics.setColor(r, g, b);
			graphics.fillRect(column, top, 3, height);
		}
		top--;
		
		graphics.setColor(0xED9BB2);
		graphics.drawLine(x, top, right, top);
		
		graphics.setColor(0x361439);
		graphics.drawLine(x, bottom, right, bottom);
		
	}
	
	private static void drawHeader() {
		
		graphics.setColor(0x7996A2);
		graphics.fillRect(24, 30, 80, 9);
		
		graphics.setColor(0x8EABB8);
		graphics.drawLine(24, 30, 103, 30);
		
		graphics.setColor(0x567480);
		graphics.drawLine(24, 39, 103, 39);

	}
	
	private static void drawItemList(final int param)
	{
		// high 16 bits: optional text position, low byte: vertical center
		final int para = param >> 16;
		final int y = (0xFF & param);
		int lineHeight = 8;
		if(defaultLevel == 12)
		{
			lineHeight += 3;
		}
		int y2 = y - ((0xFF & itemOffsets[defaultLevel + 1]) - (0xFF & itemOffsets[defaultLevel]) - 3) * lineHeight / 2;
		
		int y1;
		if(exitPending && (defaultLevel == 0|| defaultLevel == 1) )
		{
			y2 += 10;
			
			y1 = y2 - (lineHeight - 3 - 3 - 1);
			
			drawText(loadString(0xFFFF & argTable[0xFF & itemOffsets[defaultLevel]]), 64, 61, 3);
			
		}
		else if((defaultLevel == 0 && !exitPending)
				||defaultLevel == 2
				|| defaultLevel == 14
				|| defaultLevel == 15
				|| defaultLevel == 4
				|| defaultLevel == 5
				)
		{
			y1 = 32;
			
			if(defaultLevel == 0)
			{	
				if((0xFFFF & argTable[0xFF & itemOffsets[defaultLevel]]) != 0)
				{	
					drawHeader();
					drawText(loadString(0xFFFF & argTable[0xFF & itemOffsets[defaultLevel]]), 64, 35, 3);
				}
				
			}
			else
			if(defaultLevel != 4 && defaultLevel != 5)
			{	
				if((0xFFFF & argTable[0xFF & itemOffsets[defaultLevel]]) != 0)
				{	
					drawHeader();
					drawText(loadString(0xFFFF & argTable[0xFF & itemOffsets[defaultLevel]]), 64, 35, 3);
				}
				
			}else
			{
				if((0xFFFF & argTable[0xFF & itemOffsets[defaultLevel]]) != 0)
				{	
					drawText(loadString(0xFFFF & argTable[0xFF & itemOffsets[defaultLevel]]), 33, 35, 6);
				}
				
			}
		}
		else{
			
			if((0xFFFF & argTable[0xFF & itemOffsets[defaultLevel]]) != 0)
			{
				y2 += 10;
				blinkState = 0;
				if(defaultLevel != 4 && defaultLevel != 12)
				{
					drawText(loadString(0xFFFF & argTable[0xFF & itemOffsets[defaultLevel]]), 64, 10, 3);
				}
				
				 blinkState = 0;
			}
			
			y1 = y2 - (lineHeight - 3);
		}
		
		final int BORDER = 23;
		
		for(int i = 1, i2 = 1; i <= (0xFF & itemOffsets[defaultLevel + 1]) - (0xFF & itemOffsets[defaultLevel]) - 3; i++)
		{
		
			final int[] xOfs = {0, -6, -6, -7, -7, -8, -8, -8, -9, -9};
			final int[] widths = {0, 100, 98, 99, 97, 97, 97, 95, 95, 95};
			final byte itemCode = argTable[i + (0xFF & itemOffsets[defaultLevel])];
			if(itemCode == 4)
			{
				graphics.setColor(0xFF2222);
				graphics.fillRect(BORDER + i2 * 2 + xOfs[i], y1 + i2 * (lineHeight + 3) - 1, widths[i], 9);
			}
			
			if(nextState == i)
			{
				graphics.setColor(0xFFAA00);
				
				if(defaultLevel != 4
						&& defaultLevel != 5
						&& defaultLevel != 2 
						&& defaultLevel != 14 
		    			&& defaultLevel != 15 
		    			&& (defaultLevel != 0 || exitPending)
						)
	    		{
					if(defaultLevel == 3)
					{
						graphics.fillRect(56, y1 - 1 + i2 * lineHeight, 18, 9);
					}
					else if(defaultLevel == 12)
		    		{
						if(i2 == 1)
						{
							graphics.fillRect(3, y1 + 9 + i2 * (lineHeight - 1), 40, 9);
						}
						else{
							graphics.fillRect(3, y1 - 1 + i2 * (lineHeight - 1), 40, 9);
						}
		    		}
		    		else 
		    		if(defaultLevel == 10 || defaultLevel == 1 || defaultLevel == 0)
		    		{
						graphics.fillRect(29, y1 - 1 + i2 * lineHeight, 72, 8);
		    		}
	    		}
				else{
					graphics.fillRect(BORDER + i2 * 2 + xOfs[i], y1 + i2 * (lineHeight + 3) - 1, widths[i], 9);
				}
				
				if(itemCode == 14)
				{
					if(levelIndex < 0 || statusText == null)
					{
						blinkState = 0;
					}
				}
			}
			else
			if(defaultLevel == 12)
			{
				blinkState = 0;
			}
			
			int x = 64;
			
			final String text = describeState(itemCode & 0xFFFF);
			
			int textPara = 17;
			
			if(para != 0)
			{
				x = (para >> 8) & 0xFF;
				y1 = (0xFF & para);
				textPara = 20;
			}
			
			if((itemCode & 0xFFFF) == 31)
			{
				drawText(text, 64, 64, 3);
				
				return;
			}
			
			if((defaultLevel == 0 && !exitPending) || defaultLevel == 2 || defaultLevel == 14 || defaultLevel == 15 || defaultLevel == 4 || defaultLevel == 5)
			{
				layoutText(text, BORDER + i2 * 2, y1 + i2 * (lineHeight + 3), 20);
			}
			else 
			if(defaultLevel == 12)
			{
				drawText(text, x, y1 + i2 * (lineHeight - 1), textPara);
			}
			else{
				drawText(text, x, y1 + i2 * lineHeight, textPara);
			}
			
			blinkState = 0;
			
			if(itemCode == 4 && hasImages && (frameCounter & 8) != 0)
			{
				if(pngImage == null)
				{
					try {
						pngImage = Image.createImage("/np");
					}
					catch(final Exception e)
					{
						
					}
					
				}
				
				graphics.drawImage(pngImage, 9, defaultLevel == 14 ? y1 + i2 * lineHeight + 9 : y1 + i2 * lineHeight + 12, 0);
			}
			
			i2++;
		}
	}
	
	private static void updateInput() {
	
		   if((inputFlags & 0x2020) != 0 && (defaultLevel == 15 || defaultLevel == 14) && nextState == (3+defaultLevel-14))
		   {
			   if(hasImages)
			   {
				   hasImages = false;
				   pngImage = null;
				   
				   persistState(true);
				   
			   }
			   
			   backgroundImage = null;
			   
			   releaseBuffer();
			   
			   previousScreenId = defaultLevel;
			   GameData.openScreen("", 0);
			   defaultLevel = 13;
		   }
		   
		   if(defaultLevel == 13 && (inputFlags & 0x2020) != 0)
		   {
			   	isMenuOpen = GameData.pollMenu(5);
		   }
		   
		   if(defaultLevel == 13 && (inputFlags & 4) != 0)
		   {
			   	isMenuOpen = GameData.pollMenu(1);
		   }
		   
		   if(defaultLevel == 13 && (inputFlags & 0x100) != 0)
		   {
			   isMenuOpen = GameData.pollMenu(2);
		   }
		   
		   if(defaultLevel == 13 && (inputFlags & 0x1000) != 0)
		   {
			   isMenuOpen = GameData.pollMenu(6);
		   }
		   
		   if(defaultLevel == 13 && (inputFlags & 0x10) != 0)
		   {
			   isMenuOpen = GameData.pollMenu(3);
		   }
		   
		   if(defaultLevel == 13 && (inputFlags & 0x40) != 0)
		   {
			   	isMenuOpen = GameData.pollMenu(4);
		   }
		   
		   if(defaultLevel == 13)
		   {
			   return;
		   }
		   
		 final byte itemCount = (byte)((0xFF & itemOffsets[defaultLevel + 1]) - (0xFF & itemOffsets[defaultLevel]) - 3);
		 
		 if(inputFlags != 0 && currentState < 0)
		 {
			 tick = 1;
		 }
		 
	    if(itemCount > 0 && !dirty && (inputFlags & 0x104) != 0)
	    {
	    		if((inputFlags & 4) != 0)
	    		{
		            nextState--;
		            if (nextState <= 0) {
		               nextState = itemCount;
		            }
	    		}else{
	    			nextState = (byte)(nextState % itemCount + 1);
	    		}
	    }
	
		if(((dirty && currentState < 0) | (defaultLevel == 13)) && (inputFlags & 0x50) != 0)
		{
			if((inputFlags & 0x10) != 0){
				actionPhase--;
				if (actionPhase < 0) {
					actionPhase = 1;
				}
			}
			else 
			{
				actionPhase = (byte)((actionPhase + 1) % 2);
			}
		}
	 	
        if((inputFlags & 0x2000) != 0)
        {
            dirty2 = true;
            currentState = -1;
            
    		if(defaultLevel != 6 
    				&& defaultLevel != 7
    				&& defaultLevel != 8)
    		{
    			handleCommand((int)argTable[(0xFF & itemOffsets[defaultLevel + 1]) - 2]);
    		}
    		else 
    		{
    			tick=0;
    			if(animIndex2 < animPeriod - 1)
				 {
				 animIndex2++;
				 }else if(battlePhase == 2)
				 {
					 handleCommand(46);
					 battlePhase = 0;
					 
					 resetKeys();
				 }
    		}
            
        }
        
        if((inputFlags & 0x1000) != 0)
        {
            dirty2 = true;
            if(battlePhase != 2)
            {
	            if((inputFlags & 0x10) == 0)
	            {
		            animIndex2 = 0;
	            }
	            if(animIndex2 == 0)
	            {
	               handleCommand((int)argTable[(0xFF & itemOffsets[defaultLevel + 1]) - 1]);
	            }
	            else
	            if(animIndex2 > 0)
	            {
	            	tick=0;
	            	animIndex2--;
	            }
            }
        }
   		
        if(currentState < 0 && (inputFlags & 0x20) != 0)
        {
            handleCommand((int)argTable[nextState + (0xFF & itemOffsets[defaultLevel])]);
        }
	}

}

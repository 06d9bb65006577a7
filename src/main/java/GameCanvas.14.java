import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable{

	
	
	
	public static  Graphics graphics =null;
	public static boolean  paused=false;
	public static byte state = 0;
	public static boolean running=true;
	public static boolean gameOver = false;
	public static byte TurnState = 0;
	public static byte cursorState = 0;
	public static boolean refresh = false;
	public static byte[] data1  =null;
	public static byte[] data2  =null;
	public static int[] mapData  =null;
	public static boolean con2 = false;
	public static int frame = 0;
	public static int frame2 = 0;
	public static short interval = 0;
	public static byte[][] data3 = (byte[][]) null;

	 public static final  byte[] PLTE_TYPE = { (byte) 80, (byte) 76,
	  (byte) 84, (byte) 69 };
	 public static final  byte[] TRNS_TYPE = { (byte) 116, (byte) 82,
	  (byte) 78, (byte) 83 };
	
	
	 public static byte playerIndex  = 0;
	
	
	 // Per-unit records: 37 bytes each in userFormat, 11 ints each in userPlayerID, 10 shorts each in dataType
	 public static   byte[] userFormat = null;
	 public static  byte[] seedsType = null;
	 public static   short[] dataType= null;
	 public static int[] userPlayerID= null;

	private static void setUnitOffset(byte id, int s, int x, int z) {
		  userPlayerID[(0+ id * 11)] = getUnitOffsetX(s, x, z, userFormat[(31 + id * 37)]);
		  userPlayerID[(1+ id * 11)] = getUnitOffsetY(s, x, z, userFormat[(32 + id * 37)]);
	}

	private static void setUnitOffsetAndLimits(byte id, int s, int x, int z)
	{
		  // Writes the target in slots 6 and 7, and stores x and s truncated to bytes in fields 20
		  // and 21.
		  userPlayerID[(6 + id * 11)] = getUnitOffsetX(s, x, z, userFormat[(31 + id * 37)]);
		  userPlayerID[(7 + id * 11)] = getUnitOffsetY(s, x, z, userFormat[(32 + id * 37)]);
		  userFormat[(20 + id * 37)] = ((byte)x);
		  userFormat[(21 + id * 37)] = ((byte)s);
	}
	
	private static boolean selectSpriteFrame(byte u) {
		  // Reads the tile at the current position before setUnitOffset overwrites it.
		  int g = tileIndexAt(userPlayerID[(0+ u * 11)], userPlayerID[(1 + u * 11)]);
		  setUnitFacing(u, 0);
		  setUnitOffset(u, g, 0, 0);
		  // setUnitFacing has just set field 0 to 0, so field 1 becomes 0.
		  userFormat[(1 + u * 37)] = userFormat[(0 + u * 37)];
		  setUnitOffsetAndLimits(u, g, 0, 0);
		  return true;
		}
	
	private static boolean distance(byte u) {
		  // Acts only when the reference point (slots 2, 3) is more than 8192 (32 units) from the
		  // position on some axis.
		  if ((Math.abs(userPlayerID[(2 + u * 11)] - userPlayerID[(0+ u * 11)]) > 8192) || (Math.abs(userPlayerID[(3 + u * 11)] - userPlayerID[(1+ u * 11)]) > 8192))
		  {
		   if ((Math.abs(userPlayerID[(2+ u * 11)] - userPlayerID[(0+ u * 11)]) > 8192) && (Math.abs(userPlayerID[(3 + u * 11)] - userPlayerID[(1 + u * 11)]) > 8192))
		   {
		    // When both axes are far, the reference is zeroed and stays zero unless the position
		    // is near the target.
		    userPlayerID[(3 + u * 11)] = (userPlayerID[(2 + u * 11)] =0);         
		   }
		   // If the position is strictly within 8192 of the target (slots 6, 7) on both axes, the
		   // reference takes the position and the result is true.
		   if ((userPlayerID[(0 + u * 11)] > userPlayerID[(6 + u * 11)] - 8192) && (userPlayerID[(0 + u * 11)] < userPlayerID[(6 + u * 11)] + 8192) && (userPlayerID[(1 + u * 11)] > userPlayerID[(7 + u * 11)] - 8192) && (userPlayerID[(1 + u * 11)] < userPlayerID[(7 + u * 11)] + 8192))
		   {
		    userPlayerID[(2 + u * 11)] =userPlayerID[(0 + u * 11)];
		    userPlayerID[(3 + u * 11)] = userPlayerID[(1 + u * 11)];
		    return true;
		   }
		   return false;
		  }
		  return false;
		}
	   
	   private static int getUnitX(byte s) {
	     return userPlayerID[(0 + s * 11)];
	   }

	   private static int getUnitY(byte s) {
	     return userPlayerID[(1 + s * 11)];
	   }
	   
	   // Horizontal step for one of 12 directions, in 8.8 fixed point
	   private static int dirDeltaX(int s, int r) {
		// Direction 0 gives +r, 3 and 9 give 0, and 6 gives -r. Directions above 6 mirror 1..5, so
		// 1 and 11 share the same x.
		int k = 3 - (s >= 6 && s % 6 == 0 ? 6 : s % 6);
		int q = k * r;
		q *= (s > 6 ? -1 : 1);
		k = q / 3;
		// A nonzero step that would truncate to zero is kept as one whole unit instead. So
		// dirDeltaX(1, 10) = 1536 and dirDeltaX(1, 1) = 256.
		if (k == 0) {
			return (q > 0 ? 1 : q == 0 ? 0 : -1) << 8;
		} else
			return ((q / 3) << 8);
	}
	   
	   // Vertical step for one of 12 directions, in 8.8 fixed point
	   private static int dirDeltaY(int s, int r) {
			int k;

			int p = 0;
			// Direction 3 gives -r, 0 and 6 give 0, and 9 gives +r. So dirDeltaY(9, 10) = 2560 and
			// dirDeltaY(1, 10) = -768.
			if (s >= 3 && s <= 9) {
				p = (s - 6) * r;
			} else if (s < 3) {
				p = -s * r;
			} else {
				p = (3 - s % 3) * r;
			}
			k = p / 3;
			// Uses the same minimum-step rule as dirDeltaX.
			if (k == 0) {
				return (p > 0 ? 1 : p == 0 ? 0 : -1) << 8;
			} else
				return ((p / 3) << 8);
		}
	   
	   private static boolean hasClearPath(byte bx) {
	     boolean find = true;
	     int oy = userPlayerID[(0 + bx * 11)];
	     int ox = userPlayerID[(1 + bx * 11)];


	     // Steps 1024 along field 0 (0 is +x, 3 is -y, 6 is -x, 9 is +y) while moveUnit succeeds.
	     // Then the probe fails if any neighbour at ±1024 x or ±768 y is blocked.
	     for (; moveUnit(bx, seedsType[(3)], true, false);)
	     {
	      if (userFormat[(0 + bx * 37)] == 3)
	      {
	    	  userPlayerID[(1 + bx * 11)] -= 1024;
	      }
	      if (userFormat[(0 + bx * 37)] == 9)
	      {
	    	  userPlayerID[(1 + bx * 11)] += 1024;
	      }
	      if (userFormat[(0 + bx * 37)] == 6)
	      {
	    	  userPlayerID[(0 + bx * 11)] -= 1024;
	      }
	      if (userFormat[(0 + bx * 37)] == 0)
	      {
	    	  userPlayerID[(0 + bx * 11)] += 1024;
	      }
	     }

	     if ((isBlockedTile(userPlayerID[(0 + bx * 11)] - 1024, userPlayerID[(1 + bx * 11)])) || (isBlockedTile(userPlayerID[(0 + bx * 11)] + 1024, userPlayerID[(1+ bx * 11)])) || (isBlockedTile(userPlayerID[(0 + bx * 11)], userPlayerID[(1 + bx * 11)] - 768)) || (isBlockedTile(userPlayerID[(0 + bx * 11)], userPlayerID[(1 + bx * 11)] + 768)))
	     {
	      find = false;
	     }
	     // Only the position is restored. Fields that moveUnit writes, such as field 5, keep the
	     // probe's values.
	     userPlayerID[(0 + bx * 11)] = oy;
	     userPlayerID[(1 + bx * 11)] = ox;

	     return find;
	   }

	   private static boolean moveUnit(byte u, int s, boolean bx,  boolean bv) {
		   
		 userFormat[(5 + u * 37)] = (byte)s;
	     if (bx)
	     {
	       if((userFormat[( 13 + u * 37)] > 0) || (userFormat[(12 + u * 37)]  > 0))
	       {
	    	  int t_os = userPlayerID[(0 + u * 11)];
	    	  int t_or = userPlayerID[(1 + u * 11)];
	
	    	 // Mode 1 moves forward along field 7 and every other mode moves backward. That is why
	    	 // mode 2 probes the opposite heading (+6) below.
	    	 int k = userFormat[(0 + u * 37)] == 1? 1 : -1;
	
	         if (userFormat[(12 + u * 37)] > 0)
	         {
	        	 userFormat[(12 + u * 37)]--;
	        	 // This is a decaying push from dataType 8 and 9. With dataType 8 = 512, field 12
	        	 // = 3 after the decrement and field 6 = 2, x moves by 768. Field 6 must be
	        	 // nonzero here.
	        	 userPlayerID[(0 + u * 11)] += dataType[(8 + u * 10)] * userFormat[(12 + u * 37)] / userFormat[(6 + u * 37)];
	        	 userPlayerID[(1 + u * 11)] += dataType[(9 + u * 10)] * userFormat[(12 + u * 37)] / userFormat[(6 + u * 37)];
	             boolean bt = moveUnit(u, seedsType[(3)], true, true);
	             if(isBlockedAt(u, userFormat[(8 + u * 37)], userPlayerID[(0 + u * 11)], userPlayerID[(1 + u * 11)])|| bt)
	             {
	               // This clears field 13 on the unit indexed by field 14, not on u.
	               userFormat[(13 + userFormat[(14 + u * 37)] * 37)] = 0;
	               userPlayerID[(0 + u * 11)] = t_os;
	               userPlayerID[(1 + u * 11)] = t_or;
	               userFormat[(7 + u * 37)] = userFormat[(10 + u * 37)];
	               userFormat[(8 + u * 37)] = userFormat[(11 + u * 37)];
	               userFormat[(12 + u * 37)] = 0;
	             }

	             // This runs on every push step, blocked or not, and also charges field 29 of the
	             // unit indexed by field 14.
	             if (((!gameOver) || (u != playerIndex)) && (TurnState == 0))
	             {
	               userFormat[(29 + u * 37)] -= 2;
	               userFormat[(29 + userFormat[(14 + u * 37)] * 37)]--; 
	             }
	         }

	         t_os = userPlayerID[(0 + u * 11)];
	  	     t_or = userPlayerID[(1 + u * 11)];

	  	     if(userFormat[(13 + u * 37)] > 0)
	    	 {
	  	       // The step scales with field 13 / 40. For example, dirDeltaX(0, 4) = 1024 with
	  	       // field 13 = 20 and k = -1 gives x -= 512.
	  	       userPlayerID[(0 + u * 11)] += k * dirDeltaX(userFormat[(7) + u * 37], s) * userFormat[(13 + u * 37)] / 40;
	  	       userPlayerID[(1 + u * 11)] += k * dirDeltaY(userFormat[(7) + u * 37], s) * userFormat[(13 + u * 37)] / 40;

	  	       // isBlockedAt halves field 13 when it reports a block, so the damage test on the
	  	       // next line compares the already halved value.
	  	       boolean bt = isBlockedAt(u, userFormat[(8 + u * 37)], userPlayerID[(0 + u * 11)], userPlayerID[(1 + u * 11)]);
	  	       if ((bt) && ((!gameOver) || (u != playerIndex)) && (userFormat[(13 + u * 37)] > userFormat[(6 + u * 37)] >> 2) && (TurnState == 0))
	  	       {
	  	    	 userFormat[(29 + u * 37)] -= 5;
	  	       }

	  	       if( (bt) || ((bv) && (moveUnit(u, seedsType[(3)], true, true))) )
	  	       {
	  	    	 userPlayerID[(0 + u * 11)] = t_os;
	  	    	 userPlayerID[(1 + u * 11)] = t_or;
	  	    	 userFormat[(7 + u * 37)] = userFormat[(10 + u * 37)];
	  	    	 userFormat[(8 + u * 37)] = userFormat[(11 + u * 37)];
	  	    	 if(bt)
	  	    	 {
	  	    		// Try turning one step either way around the obstacle
	  	    		int du = dirDeltaX((userFormat[(7 + u * 37)] + 1) % 12, 10);
	  	    		int dw = dirDeltaY((userFormat[(7 + u * 37)] + 1) % 12, 10);
	  	    		int dt = dirDeltaX((userFormat[(7 + u * 37)] + 6 + 1) % 12, 10);
	  	    	    int dd = dirDeltaY((userFormat[(7 + u * 37)] + 6 + 1) % 12, 10);
	  	    	    int dy = dirDeltaX((userFormat[(7 + u * 37)] + 12 - 1) % 12, 10);
	  	    	    int ds = dirDeltaY((userFormat[(7 + u * 37)] + 12 - 1) % 12, 10);
	  	    	    int dp = dirDeltaX((userFormat[(7 + u * 37)] + 18 - 1) % 12, 10);
	  	    	    int dn = dirDeltaY((userFormat[(7 + u * 37)] + 18 - 1) % 12, 10);
	  	    	    
	  	    	    if(userFormat[(0 + u * 37)] == 1)
	  	    	    {
	  	    	         // The four probes are the corners of an 18 by 16 box (±2304, ±2048 in
	  	    	         // 8.8), shifted one step along the candidate heading. The turn is taken
	  	    	         // only if all four corners are free.
	  	    	         if ((!isBlockedTile(userPlayerID[(0 + u * 11)] + du - 2304, userPlayerID[(1 + u * 11)] + dw - 2048)) && (!isBlockedTile(userPlayerID[(0 + u * 11)] + du - 2304, userPlayerID[(1 + u * 11)] + dw + 2048)) && (!isBlockedTile(userPlayerID[(0 + u * 11)] + du + 2304, userPlayerID[(1 + u * 11)] + dw + 2048)) && (!isBlockedTile(userPlayerID[(0 + u * 11)] + du + 2304, userPlayerID[(1 + u * 11)] + dw - 2048)))

	  	    	          userFormat[(7 + u * 37)] = ((byte)((userFormat[(7 + u * 37)] + 1) % 12));
	  	    	         else if ((!isBlockedTile(userPlayerID[(0 + u * 11)] + dy - 2304, userPlayerID[(1 + u * 11)] + ds - 2048)) && (!isBlockedTile(userPlayerID[(0 + u * 11)] + dy - 2304, userPlayerID[(1 + u * 11)] + ds + 2048)) && (!isBlockedTile(userPlayerID[(0 + u * 11)] + dy + 2304, userPlayerID[(1 + u * 11)] + ds + 2048)) && (!isBlockedTile(userPlayerID[(0 + u * 11)] + dy + 2304, userPlayerID[(1 + u * 11)] + ds - 2048)))

	  	    	          userFormat[(7 + u * 37)] = ((byte)((userFormat[(7 + u * 37)] + 12 - 1) % 12));
	  	    	    }
	  	    	    else if(userFormat[(0 + u * 37)] == 2)
	  	    	    {
	  	    	    	
	  	    	         if ((!isBlockedTile(userPlayerID[(0 + u * 11)] + dt - 2304, userPlayerID[(1 + u * 11)] + dd - 2048)) && (!isBlockedTile(userPlayerID[(0 + u * 11)] + dt - 2304, userPlayerID[(1 + u * 11)] + dd + 2048)) && (!isBlockedTile(userPlayerID[(0 + u * 11)] + dt + 2304, userPlayerID[(1 + u * 11)] + dd + 2048)) && (!isBlockedTile(userPlayerID[(0 + u * 11)] + dt + 2304, userPlayerID[(1 + u * 11)] + dd - 2048)))

	  	    	          userFormat[(7 + u * 37)] = ((byte)((userFormat[(7 + u * 37)] + 1) % 12));
	  	    	         else if ((!isBlockedTile(userPlayerID[(0 + u * 11)] + dp - 2304, userPlayerID[(1 + u * 11)] + dn - 2048)) && (!isBlockedTile(userPlayerID[(0 + u * 11)] + dp - 2304, userPlayerID[(1 + u * 11)] + dn + 2048)) && (!isBlockedTile(userPlayerID[(0 + u * 11)] + dp + 2304, userPlayerID[(1 + u * 11)] + dn + 2048)) && (!isBlockedTile(userPlayerID[(0 + u * 11)] + dp + 2304, userPlayerID[(1 + u * 11)] + dn - 2048)))

	  	    	          userFormat[(7 + u * 37)] = ((byte)((userFormat[(7 + u * 37)] + 12 - 1) % 12)); 
	  	    	    }
	  	    		
	  	    	 }
	  	    	 // The position and headings have already been restored. A turn chosen above only
	  	    	 // takes effect on the next call.
	  	    	 return false;
	  	     }
	    	  
	       }
	       moveUnit(u, seedsType[(2)], true, true);
	       // Saves the headings that the collision branches restore from.
	       userFormat[(10 + u * 37)] = userFormat[(7 + u * 37)];
	       userFormat[(11 + u * 37)] = userFormat[(8 + u * 37)];
	     }
	     setSpriteAnimFrame(userFormat[(17 + u * 37)], userFormat[(8 + u * 37)] % 12);
	     return true;
	   }
	   else {
		   
	 	     int t_os = userPlayerID[(0 + u * 11)];
	 	     int t_or = userPlayerID[(1 + u * 11)];
	 	     
	 	     // In this branch field 7 is read as bit flags: 1 is +x, 2 is -y, 4 is -x, 8 is +y.
	 	     // Flags 1|8 with s = 2 move x and y by 512 each.
	 	     if ((userFormat[(7 + u * 37)] & 2) != 0)
	 	     {
	 	    	 userPlayerID[(1 + u * 11)] -= (s << 8);
	 	     }
	 	     if ((userFormat[(7 + u * 37)] & 8) != 0)
	 	     {
	 	    	 userPlayerID[(1 + u * 11)] += (s << 8);
	 	     }
	 	     if ((userFormat[(7 + u * 37)] & 4) != 0)
	 	     {
	 	    	 userPlayerID[(0 + u * 11)] -= (s << 8);
	 	     }
	 	     if ((userFormat[(7 + u * 37)] & 1) != 0)
	 	     {
	 	    	 userPlayerID[(0 + u * 11)] += (s << 8);
	 	     }
	
	 	     // Snap to the target once within one step of it
	 	     if (userPlayerID[(6 + u * 11)] != -1)
	 	     {
	 	       // A target x of -1 disables snapping. Each axis snaps on its own when within field
	 	       // 6 << 8.
	 	       if (Math.abs(userPlayerID[(0 + u * 11)] - userPlayerID[(6 + u * 11)]) <= userFormat[(6 + u * 37)] << 8)
	 	    	 userPlayerID[(0 + u * 11)] = userPlayerID[(6 + u * 11)];

	 	       if (Math.abs(java.lang.Math.abs(userPlayerID[(1 + u * 11)] - userPlayerID[(7 + u * 11)])) <= userFormat[(6 + u * 37)] << 8)
	 	    	 userPlayerID[(1 + u * 11)] = userPlayerID[(7 + u * 11)];
	 	     }

	 	    // For the player's unit while running is false, collisions are skipped. By
	 	    // short-circuit, so is the recursive probe.
	 	    if (((running) || (u != playerIndex)) && (  
	 	         (isBlockedTile(userPlayerID[(0 + u * 11)] - 1024, userPlayerID[(1 + u * 11)])) || 
	 	         (isBlockedTile(userPlayerID[(0 + u * 11)] + 1024, userPlayerID[(1 + u * 11)])) || 
	 	         (isBlockedTile(userPlayerID[(0 + u * 11)], userPlayerID[(1 + u * 11)] - 768)) || 
	 	         (isBlockedTile(userPlayerID[(0 + u * 11)], userPlayerID[(1 + u * 11)] + 768)) || 
	 	         (moveUnit(u, seedsType[(3)], true, true)) ))
	 	     {
	 	    	 userPlayerID[(0 + u * 11)] = t_os;
	 	    	 userPlayerID[(1 + u * 11)] = t_or;
	 	       return false;
	 	     }
	 	     userFormat[(10 + u * 37)] = userFormat[(7 + u * 37)];
	   }
	
	   return true;
	 }

	   private static byte spawnUnit(byte dr) {
		     byte r = allocSlot(2);
		     userFormat[(19 + r * 37)] = 8;
		     userPlayerID[(4 + r * 11)] = 1;
		     initUnit(r, userPlayerID[(0 + dr * 11)], userPlayerID[(1 + dr * 11)], (userPlayerID[(4 + dr * 11)] & 0x20) == 32, 6);
		     // On failure the slot is released and -1 is returned, so callers must check for -1
		     // before indexing.
		     if (!tryFlank(r, dr, true))
		     {
		    	 releaseSlot(2, r);
		    	 r = -1;
		     }
		     else
		     {
		     // 4 * 30 / 100 = 1 and 4 * 80 / 100 = 3. So for results from 30 to 80, field 6 lands
		     // in 1..3, which keeps moveUnit's division nonzero.
		     userFormat[(6 + r * 37)] = (byte)(4 * randomRange(30,80) / 100);
		     if (moveUnit(r, seedsType[(3)], true, false))
		     {
		       if(TurnState ==0) {
		       userFormat[(29 + r * 37)] -= 5;
		       }
		       userPlayerID[(8 + r * 11)] = frame2;
		       userFormat[(2 + r * 37)] = 9;
		     }
		     else
		     {
		       // The same 0x20 flag of dr that was passed to initUnit picks state 7 or 8.
		       if( (userPlayerID[(4 + dr * 11)] & 32) == 0)
		         userFormat[(2 + r * 37)] = 7;
		       else
		    	 userFormat[(2 + r * 37)] = 8;
		     }
		     }
		    return r;
		   }
	
	   private static boolean moveTowardLeft(byte u) {
	     // Steps along x toward the target x in slot 6. Returns false when already aligned.
	     if (userPlayerID[(0 + u * 11)] < userPlayerID[(6 + u * 11)]) {
	       userFormat[(7 + u * 37)] = 1;
	       userFormat[(0 + u * 37)] = 0;
	       return moveUnit(u, userFormat[(5 + u * 37)], false, true);
	     }
	     if (userPlayerID[(0 + u * 11)] > userPlayerID[(6 + u * 11)]) {
	       userFormat[(7 + u * 37)] = 4;
	       userFormat[(0 + u * 37)] = 6;
	       return moveUnit(u, userFormat[(5 + u * 37)], false, true);
	     }
	
	     return false;
	   }
	   private static boolean moveTowardRight(byte u) {
		     // Steps along y toward the target y in slot 7, using flag 8 with mode 9 or flag 2
		     // with mode 3.
		     if (userPlayerID[(1 + u * 11)] < userPlayerID[(7 + u * 11)])
		     {
		    	 userFormat[(7 + u * 37)] = 8;
		    	 userFormat[(0 + u * 37)] = 9;
		       return moveUnit(u, userFormat[(5 + u * 37)], false, true);
		     }
		     if (userPlayerID[(1 + u * 11)] > userPlayerID[(7 + u * 11)])
		     {
		    	 userFormat[(7 + u * 37)] = 2;
		    	 userFormat[(0 + u * 37)] = 3;
		       return moveUnit(u, userFormat[(5 + u * 37)], false, true);
		     }

		     return false;
		   }
	
	   private static int getDistanceBetweenUnits(byte u1, byte u2) {
	     // The shift applies after subtraction, giving squared whole units: dx = 2560 and dy = 0
	     // give 100. Shifting before squaring keeps the result within int range.
	     int dx = getUnitX(u2) - getUnitX(u1) >> 8;
	     int dy = getUnitY(u2) - getUnitY(u1) >> 8;
	     return dx * dx + dy * dy;
	   }
	   
	   private static int getDistance(byte u, int x, int y) {
		    int dx = x - getUnitX(u) >> 8;
			int dy = y - getUnitY(u) >> 8;
			return dx * dx + dy * dy;
		}
	   
	   private static void setUnitFacing(byte id, int f) {
		     // Also writes field 0, which moveUnit and isBlockedAt read as the movement mode. f =
		     // 0 is neither mode 1 nor mode 2.
		     userFormat[(7 + id * 37)] = (byte)f;
		     userFormat[(9 + id * 37)] = (byte)f;
		     userFormat[(8 + id * 37)] = (byte)f;
		     userFormat[(0 + id * 37)] = (byte)f;
		   }
	   

	   
	   private static void enemy(int id, int[] dt, int[] _in) { 
		   // Field 33 is 1 or 3, matching how many entries of dt and _in are filled. Both arrays
		   // need length 3 when flags & 3 == 3.
		   userFormat[(33 + id * 37)] = 1;
		   userFormat[(34 + id * 37)] = 8;
		   userFormat[(35 + id * 37)] = 7;
		
		   if ((userPlayerID[(4 + id * 11)] & 3) == 3)
		   {
			   userFormat[(33 + id * 37)] = 3;
			   userFormat[(34 + id * 37)] = 18;
			   userFormat[(35 + id * 37)] = 16;
		
			   // Entries 1 and 2 shift that corner 8 units forward and backward along heading
			   // field 8.
			   dt[1] = (userPlayerID[(0 + id * 11)] - (userFormat[(34 + id * 37)] << 8 >> 1) + dirDeltaX(userFormat[(8 + id * 37)], 8));
			   _in[1] = (userPlayerID[(1 + id * 11)] - (userFormat[(35 + id * 37)] << 8 >> 1) + dirDeltaY(userFormat[(8 + id * 37)], 8));
			   dt[2] = (userPlayerID[(0 + id * 11)] - (userFormat[(34+ id * 37)] << 8 >> 1) + dirDeltaX((userFormat[(8 + id * 37)] + 6) % 12, 8));
			   _in[2] = (userPlayerID[(1 + id * 11)] - (userFormat[(35 + id * 37)] << 8 >> 1) + dirDeltaY((userFormat[(8 + id * 37)] + 6) % 12, 8));
		   }
		   // Entry 0 is the box's top-left corner. For width 18, 18 << 8 >> 1 = 2304 is half the
		   // width in 8.8.
		   dt[0] = (userPlayerID[(0 + id * 11)] - (userFormat[(34+ id * 37)] << 8 >> 1));
		   _in[0] = (userPlayerID[(1 + id * 11)] - (userFormat[(35 + id * 37)] << 8 >> 1));
	   }
	   
	   private static boolean isBlockedAt(int u, int q, int r, int t) {
	     // For the player's unit while running is false, nothing blocks and field 13 is left
	     // alone.
	     if ((!running) && (u == playerIndex)) {
	       return false;
	     }

	     int tp_q = dirDeltaX(q, 10);
	     int tp_q6 = dirDeltaX((q + 6) % 12, 10);
	     int tp_qq = dirDeltaY(q, 10);
	     int tp_q6q = dirDeltaY((q + 6) % 12, 10);

	     // Mode 1 probes box corners one step ahead along q, and mode 2 one step behind (q + 6).
	     // Other modes test only the centre tile. The +4096 and +4608 terms land on the same ±2048
	     // and ±2304 corners.
	     if ((!isBlockedTile(r, t)) && ((userFormat[(0+u* 37)] != 1) || 
	       (!isBlockedTile(r + tp_q - 2304, t + tp_qq - 2048))) && ((userFormat[(0 + u * 37)] != 1) || 
	       (!isBlockedTile(r + tp_q - 2304, t + tp_qq + 2048))) && ((userFormat[(0+u * 37)] != 1) || 
	       (!isBlockedTile(r + tp_q + 2304, t + tp_qq + 2048))) && ((userFormat[(0+u * 37)] != 1) || 
	       (!isBlockedTile(r + tp_q + 2304, t + tp_qq - 2048))) && ((userFormat[(0+u * 37)] != 2) || 
	       (!isBlockedTile(r + tp_q6 - 2304, t + tp_q6q - 2048))) && ((userFormat[(0+u * 37)] != 2) || 
	       (!isBlockedTile(r + tp_q6 - 2304, t + tp_q6q - 2048 + 4096))) && ((userFormat[(0+ u* 37)] != 2) || 
	       (!isBlockedTile(r + tp_q6 - 2304 + 4608, t + tp_q6q - 2048 + 4096))) && ((userFormat[(0+ u* 37)] != 2) || 
	       (!isBlockedTile(r + tp_q6 - 2304 + 4608, t + tp_q6q - 2048)))) {
	    	 return false;
	     }

	     // Halving is a side effect that callers see. A value of 1 becomes 0, which stops the
	     // push.
	     userFormat[(13 + u* 37)] = (byte)(userFormat[(13 + u*37)] >> 1);
	     return        true;
	   }
	   
	   // Tile types 12, 14 and 15 block movement
	   private static boolean isBlockedTile(int x, int y) {
		int i = getHeight(x, y);

		if ((i == 12) || (i == 14) || (i == 15))
		{
		 return true;
		}
		return false;
	}

}

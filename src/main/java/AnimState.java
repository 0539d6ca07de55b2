/*
 * Holds one sprite instance drawn from an ImageBank: the frame id, its cell images, its tile
 * transform arrays, its offset and the animation playback state. setup acquires the bank and cells
 * and resets playback, and update advances the step that paint draws. A static array of five
 * linked lists, kept sorted by priority, lets updateLayers and paintLayer drive every registered
 * instance. When the bank holds glyphs, the same instance also draws text, with '|' line breaks,
 * bold and underline toggles, '[' tag substitution and word-wrapped paging.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimState {
	// State
	public int frame;
	public int step;
	public int sequence;
	/**
	 * Ticks left before the step advances; reloaded from font.getPartKind(sequence) each time the
	 * step moves or the sequence resets.
	 */
	private int delay;
	/**
	 * Bit set read by hasFlag: 1 hides the sprite, 2 marks a held frame, 4 marks the sequence end,
	 * 8 freezes playback, and 32 and 64 flip horizontally and vertically.
	 */
	private int flags;
	public int spare;
	public int priority;
	/**
	 * Link to the following instance in the layer list this one was added to.
	 */
	private AnimState next;
	public int slot;
	public int depth;
	
	// Images
	public ImageBank font;
	public FrameImage[] cells;
	
	// Color transformations
	public byte[] aux;
	public byte[] auxTwo;
	public int[] tileIndices;
	public byte[] tileFlags;
	public byte[] tileStates;
	
	// Position offset
	public int offsetX;
	public int offsetY;
	
	// Layer stacks for rendering groups
	private static AnimState[] layers = new AnimState[5];
 


	
	// Constructor
	public AnimState() {
	}
	
	
	public AnimState(int frame) {
		initWith(frame);
	}


	public AnimState(int frame, int[] tileIndices, byte[] tileFlags, byte[] tileStates) {
		setup(frame, tileIndices, tileFlags, tileStates);
	}
	

	public void reload() {
		// setup clears flags, so they are saved and restored here; the offset survives because
		// setup never writes it.
		int savedFlags = flags;
		setup(frame, tileIndices, tileFlags, tileStates, 0xf);
		flags = savedFlags;
		
	}
	

	public void setup(int frame, int[] tileIndices, byte[] tileFlags, byte[] tileStates, int palette) {
		// Release resources
		release();
		
		// Initialize states
		this.frame = frame;		
		// Element 0 of the result is the bank and element 1 its cell images; release ran first, so
		// the old ones are already freed.
		Object[] animation = ImageBank.acquire(this.frame, tileIndices, tileFlags, tileStates, palette);
		font = (ImageBank)animation[0];
		cells = (FrameImage[])animation[1];

		// Transformations
		this.tileIndices = tileIndices;
		this.tileFlags = tileFlags;
		this.tileStates = tileStates;
		// A null transform array falls back to the bank's own array, so later code can index these
		// without null checks.
		if (this.tileIndices == null)
			this.tileIndices = font.offsets;
		if (this.tileFlags == null)
			this.tileFlags = font.masks;
		if (this.tileStates == null)
			this.tileStates = font.flags;
		
		// Type of part to render
		sequence = 0;
		
		// Part, given sequence
		step = 0;
		
		// Flags
		flags = 0;
		
		// Iteration
		delay = 0;
		
	}
	
	
	public void setup(int frame, int[] tileIndices, byte[] tileFlags, byte[] tileStates) {
		setup(frame, tileIndices, tileFlags, tileStates, 0xf);
	}
	

	public void initWith(int frame) {
		setup(frame, null, null, null, 0xf);
	}


	/**
	 * Record layout: color count, colors, 4-byte frame id, offsetX, offsetY, flipX, flipY,
	 * sequence byte. Returns the position after the record, or the position reached when reading
	 * failed.
	 */
	public int readFrom(byte[] data, int offset) {
		int pos = offset;
		try {
			// Recolor
			int numColors = GameUtil.readByte(data, pos++) & 0xff;
			byte[] colors = null;
			if (numColors != 0)
				colors = new byte[numColors];
			for (int i = 0; i < numColors; ++i)
				colors[i] = data[pos++];
			
			// Frame id
			int frame = GameUtil.readInt(data, pos);
			pos += 4;

			int offsetX = GameUtil.readByte(data, pos++);
			int offsetY = GameUtil.readByte(data, pos++);
			boolean flipX = GameUtil.readByte(data, pos++) != 0;
			boolean flipY = GameUtil.readByte(data, pos++) != 0;
			
			// The shift takes the sum, so flipX alone gives 1 << 1 = 2 and both flips give 1 << 3
			// = 8.
			byte[] flags = new byte[8];
			for (int i = 0; i < flags.length; ++i) 
				flags[i] = (byte)(1 << (flipX? 1 : 0) + (flipY? 2 : 0));

            // The offset, flip flags and sequence are set only after setup, because setup clears
            // flags and zeroes sequence.
            setup(frame, null, flags, colors);

            // Coordinates
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            
            // Flip
            setFlag(32, flipX);
            setFlag(64, flipY);
            
            // Sequence
            setSequence(GameUtil.readByte(data, pos++));
            
		} catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("error description:").append(ex).toString());
			System.out.println("ba p-a matii 2!");
		}
		// When an exception is caught, pos stops at the byte that failed.
		return pos;
	}


	// Replace the tile states with a single state and reload the frame
	public void setTileState(int state, int tileFlags) {
		// The state argument becomes the frame id, and the one-element tile state array holds
		// tileFlags.
		tileStates = new byte[] {
			(byte)tileFlags
		};
		setup(state, null, null, tileStates);
	}
	
	
	// Apply individual tile transformation
	public void setTileIndex(int tileNumber, int newState, int mirrorFlags) {
		tileIndices[tileNumber] = newState;
		// The part keeps its current tile state, and mirrorFlags goes through as the palette.
		rebuildCells(tileNumber, tileStates[tileNumber], mirrorFlags);
	}
	
	
	// Apply new transformations to an animation cell 
	public void rebuildCells(int nPart, int tileState, int palette) {
		FrameImage[] loaded = null;
		try {
			tileStates[nPart] = (byte)tileState;
			for (int i = 0; i < 4; i++) {
				// Each part owns four consecutive cells, from nPart * 4 to nPart * 4 + 3, and
				// these are released before their replacements are copied in.
				FrameImage fi = cells[nPart * 4 + i];
				if (fi != null)
					fi.release();
			}
			loaded = FrameImage.loadFrames(new int[] {tileIndices[nPart]}, new byte[] {tileFlags[nPart]}, new byte[] {tileStates[nPart]}, palette);
			System.arraycopy(loaded, 0, cells, nPart * 4, 4);
		} catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("error description:").append(ex).toString());
			System.out.println("ba p-a matii 1!");
		}
	}
	
	
	// Apply new transformations to every animation cell
	public void rebuildAll(int palette) {
		// Rebuilds parts 0 to 2, reusing each part's stored tile state.
		for (int i = 0; i < 3; i++)
			rebuildCells(i, tileStates[i], palette);
	}
	
	
    /**
     * Frees the bank and every non-null cell, then nulls both fields, so a second call does
     * nothing.
     */
    public void release() {
    	// Free animation set
        if (font != null) {
        	font.release();
        	font = null;
        }
        // Free cell pool
        if (cells != null) {
        	for (int i = 0; i < cells.length; i++) {
        		if (cells[i] != null) 
        			cells[i].release();
        	}
        	cells = null;
        }
    }
    
    // Render
    public void paint(Graphics g) {
    	
    	// With no bank loaded there is nothing to draw; partInfo[sequence] is indexed with step +
    	// 1, and flag bits 32 and 64 become draw flags 1 and 2.
    	if (font == null)
    		return;

        // Flag 1 suppresses painting
        if (!hasFlag(1))
        	paintCell(g, font.partInfo[sequence][step + 1], offsetX, offsetY, (hasFlag(32)? 0x1 : 0) + (hasFlag(64)? 0x2 : 0));
        	
    }
    
    
    public void paintCell(Graphics g, int sequenceId, int offsetX, int offsetY, int flags) {
    	// Parts are visited from last to first, so part 0 is drawn on top.
    	for (int i = font.partFlags[sequenceId].length; --i >= 0;) {
    		// Only parts flagged as visible are drawn
    		if (font.getPartFlag(sequenceId, i) == 1)
    			font.paint(cells, font.partFlags[sequenceId][i], g, offsetX, offsetY, tileStates, flags);
    	}
    }


    // Animate a single frame
    public void update() {
        // Flag 8 freezes the step but still reports end and hold states. Otherwise the step
        // advances once delay reaches zero, and each remaining tick instead decrements delay and
        // sets flag 2.
        if (!hasFlag(8)) {
            if (delay <= 0) {
            	step++;

                delay = font.getPartKind(sequence);

                setFlag(2, false);
                // partInfo[sequence] has one more entry than the steps drawn, so a length of 5
                // ends the sequence when step reaches 4. A mirrored sequence then holds its last
                // step, and any other one rewinds to step 0.
                if (step >= font.partInfo[sequence].length - 1) {
                	// Animation ends
                    if (font.isMirrored(sequence)) {
                        step--;
                        setFlag(2, true);
                    } else {
                    	reset();
                    }
                    setFlag(4, true);
                }
            } else {
                delay--;
                setFlag(2, true);
            }
        } else {
            // Stay frozen in current cell
        	if (delay <= 0) {
        		if (step >= font.partInfo[sequence].length - 1)
        			setFlag(4, true);
        	} else
        		setFlag(2, true);
        }
    }
	 
    
    // Flags
    public void setFlag(int flag, boolean val) {
    	if (val)
    		flags |= flag;
    	else
    		flags &= ~flag;
    }
    // Evaluate
    public boolean hasFlag(int flag) {
    	// Every bit of the mask must be set, so a multi-bit mask such as 32 | 64 needs both flips.
    	return (flags & flag) == flag;
    }
    
    
    public void reset() {
    	step = 0;
    	// This needs a loaded bank; flags 2 and 4 are cleared so a new play starts without its end
    	// or hold state.
    	delay = font.getPartKind(sequence);

    	setFlag(2, false);
		setFlag(4, false);
    }
    
    
    public void setSequence(int sequence) {
    	// Without a bank, the sequence change is ignored.
    	if (font != null) {
	    	this.sequence = sequence;
	    	reset();
    	}
    }
    
    
    public void setOffset(int offsetX, int offsetY) {
    	this.offsetX = offsetX;
    	this.offsetY = offsetY;
    }
    
    
//--------------------------------------------------------------------------------
//    ANIMATION
//--------------------------------------------------------------------------------    	

    // Clear animation stack
	public static void clearLayers() {
		// Only the list heads are dropped; the next links inside the instances keep their values.
		for (int i = 0; i < layers.length; i++)
			layers[i] = null;
	}
	
	
	// Update pending animation states
	public static void updateLayers() {
	    // Layers are updated from 0 to 4, and each list in ascending priority order.
	    for (int j = 0; j < layers.length; ++j) {
			for (AnimState state = layers[j]; state != null; state = state.next)
	   			state.update();
		}
	}
	
	
	// Render animation stack
	public static void paintLayer(Graphics g, int nLayer) {
		for (AnimState state = layers[nLayer]; state != null; state = state.next)
   			state.paint(g);		
	}
	

	// Apply priority
	public final void addToLayer(int layerNumber) {
		// Keeps the layer list sorted by ascending priority. With one element, an equal priority
		// goes in front, while the general walk puts the new state after equal priorities.
		AnimState first = layers[layerNumber];
	    if (first == null) {
	    	// Element as first
			next = null;
			layers[layerNumber] = this;
		} else if (first.next == null) {
			// Swap up?
			if (priority <= first.priority) {
				next = first;
				layers[layerNumber] = this;
			} else {
				next = null;
				first.next = this;
			}
		} else {
			// Insert?
			AnimState inserter = first;
			AnimState prev = null;
			// For priorities 1 and 3, inserting 2 passes 1, stops at 3, and gives the order 1, 2,
			// 3.
			while (inserter != null && priority >= inserter.priority) {
				prev = inserter;
				inserter = inserter.next;
			}
			next = inserter;
			if (prev == null)
				layers[layerNumber] = this;
			else
				prev.next = this;
		}
	}

//--------------------------------------------------------------------------------
//    STRINGS
//--------------------------------------------------------------------------------

	// Count the '|'-separated lines of a string
	public static final byte countSegments(String s) {
		// Counts '|' separators plus one, so "a|b|c" gives 3.
		byte result = 1;

		int nchar = -1;

		if (s.indexOf('|', 0) == -1)
			return 1;

		while ((nchar = s.indexOf('|', nchar + 1)) > -1) {
			result++;
			if (nchar >= s.length())
				break;
		}

		return result;
	}



	// Unit name substitution
	public void drawText(Graphics g, String text, int x, int y, int lineSpacer, int flags) {
		// Format string tag substitution
		String res;
		// Tag substitution runs only when units are loaded and the text holds a '['.
		if (Unit.units != null)
			res = text.indexOf('[') > -1? substitute(text, Unit.units[Unit.playerId].index, null, 0) : text;
		else
			res = text;
		// Paint
		drawFormatted(g, res, 0, res.length(), x, y, lineSpacer, flags);
	}
	

	// String substitution
	public static String substitute(String text, int unitId, short[] args, int argIndex) 
	{
		// With "[A:B]", a player unit without flag 16 jumps to the ':' and keeps "B". With flag
		// 16, the scan stops at ':' and keeps "A". Each jump to ']' drops the rest of the tag.
		StringBuffer stringbuffer = new StringBuffer();
		int j = 0;
		boolean flag = false;
		char end = '\0';
		for (int l = 0; l < text.length(); l++)
		{
			char c = text.charAt(l);
			if (c == '[') {
				stringbuffer.append(text.substring(j, l));
				int colon = text.indexOf(':', l);
				if (colon == -1)
					colon = l;
				// Units with flag 16 keep the text before ':'
				l = Unit.units[Unit.playerId].hasFlag(16) ? l : colon;

				j = l + 1;
				flag = true;
				end = ']';
			} else if (c == ':' && flag || c == end) {
				stringbuffer.append(text.substring(j, l));
				l = text.indexOf(end, l);
				j = l + 1;
				flag = false;
			}
		}

		stringbuffer.append(text.substring(j, text.length()));
		return stringbuffer.toString();
	}
	
	
	// Render a piece of text with the specified font
	public void drawFormatted(Graphics g, String s, int start, int nchars, int x, int y, int lineSpacer, int flags) {
		// Discard processing when string is empty
		if (nchars == 0)
			return;
		
		int end = Math.min(start + nchars, s.length());
		int nx = x;
		int ny = y;
		// The width covers only the first line, because measureWidth stops at '|'; it positions a
		// right or centered anchor.
		int width = measureWidth(s, start, nchars);
		boolean bold = (flags & 0x4000) != 0;
		boolean underline = false;
		
		// Restore bold state toggled by preceding text
		if ((flags & 0x20000) != 0) {
			// Flag 0x20000 replays the bold toggles that appear before start, so a line drawn by
			// wrapText keeps the bold state set on an earlier line.
			for (int i = 0; i < start; i++)
				if (s.charAt(i) == '\244')
					bold = !bold;
		}

		// horizontal anchor
		if ((flags & Graphics.RIGHT) != 0) {
			nx -= width;
		} else if ((flags & Graphics.HCENTER) != 0) {
			nx -= width >> 1;
		}
		
		for (int i = start; i < end; i++) {
			int nchar = s.charAt(i);
			int advance = 2;
			
			switch (nchar) {
			case 164:
				bold = !bold;
				continue;
			case 92:
				// '\\'
				continue;
			case 32: // ' '
				break;
			case 95: // '_'
				// Toggle underline
				underline = !underline;
				continue;

			case 124: // '|'
				ny += lineSpacer;
				if ((flags & Graphics.RIGHT) != 0) {
					// Each new line is re-anchored by the width of its own text, up to the next
					// '|'.
					nx = x - measureWidth(s, i + 1, end);
				} else if ((flags & Graphics.HCENTER) != 0) {
					nx = x - (measureWidth(s, i + 1, end) >> 1);
				}	else {
					nx = x;
				}			
				continue;

			default:
				// Glyph index is the character code minus 33, so '!' is glyph 0. Characters
				// outside the bank still advance 2 + 1 pixels, the same as a space.
				if (nchar - 33 < font.partFlags.length && nchar >= 33)	{
					advance = charAdvance(nchar);

					// Render
					paintCell(g, nchar - 33, nx, ny, 0);
					
					// When bold backdrop is rendered
					// just offset print and add a single pixel to the advance
					if (bold) {
						// Bold redraws the glyph one pixel to the right and widens the advance by
						// one.
						paintCell(g, nchar - 33, nx + 1, ny, 0);
						advance++;
					}

				}	break;
			}
				
			if (underline) {
				// Underline
				int oldColor = g.getColor();
				// The underline is drawn in the color value held in sequence, and the previous
				// color is restored afterwards.
				g.setColor(sequence);
				int ly = ny + 1;
				g.drawLine(nx, ly, nx + advance, ly);
				g.setColor(oldColor);
			}
				
			nx += advance + 1;

		}
	}
	

	// Draw string in multiple lines
	public int drawWrapped(
			Graphics g,
			String text,
			int x,
			int y,
			int maxLineLength,
			int maxLinesPerPage,
			int lineSpacer,
			int flags)
	{
		if (Unit.units != null)
			text = text.indexOf('[') > -1? substitute(text, Unit.units[Unit.playerId].index, null, 0) : text;

		// Render
		return wrapText(g, text, 0, text.length(), x, y, maxLineLength, maxLinesPerPage, lineSpacer, flags);
	}

	
	// Returns the index where the next page starts, -1 at the end,
	// or the line count when flag 0x10000 is set
	public int wrapText(
			Graphics g,
			String text,
			int start,
			int nchars,
			int x,
			int y,
			int maxLineLength,
			int maxLinesPerPage,
			int lineSpacer,
			int flags)
	{

		int end = Math.min(text.length(), start + nchars);
		int i = start;
		int k = 0;
		int lineWidth = 0;
		int wordLength = 0;
		int lines = 0;
		boolean done = false;
		// Flag 0x10000 only counts lines, without drawing, and then returns that count.
		boolean plain = (flags & 0x10000) != 0;
		boolean bold = (flags & 0x4000) != 0;

		// Restore bold state toggled by preceding text
		for (int j = 0; j < start; j++)
			if (text.charAt(j) == 164)
				bold = !bold;
		
		int ny = y + lineSpacer;
		
		for (int j = start; j < end; j++) {
			char c = text.charAt(j);
			boolean lineBreak = false;
			boolean vert = (flags & 4 & 8) != 0;
			
			switch (c) {
			case 32: // ' '
				// A space commits the pending word plus 3 pixels, matching measureWidth. With
				// glyph advance 4, "ab " adds 10 + 3 = 13.
				lineWidth += wordLength + 2 + 1;
				k = j;
				wordLength = 0;
				break;
				
			case 164:
				// Toggle bold
				bold = !bold;
				break;
				
			case 47: // '/'
				// '/' ends the current line and also the page.
				done = true;
				lineBreak = true;
				k = j;
				wordLength = 0;
				vert = false;
				break;

			case 124: // '|'
				lineBreak = true;
				k = j;
				wordLength = 0;
				vert = false;
				break;

			case 92: // '\\'
				break;
				
			case 95: // '_'
				break;
				
			default:
				wordLength += charAdvance(c) + 1;
				if (bold) wordLength++;
				break;
			}
			
			// The line breaks when the committed width plus the pending word exceeds
			// maxLineLength; k still points at the last space, so that word moves to the next
			// line.
			if (lineWidth + wordLength > maxLineLength) {
				lineBreak = true;
			}

			// The last character forces a flush of everything up to end.
			if (j == end - 1) {
				k = j + 1;
				lineBreak = true;
				vert = false;
			}

			if (lineBreak) {
				lines++;

				// Each line is drawn with lineSpacer 0 and flag 0x20000, so bold state carries
				// over from earlier text.
				if (!vert && k - i > 0 && plain == false)
					drawFormatted(g, text, i, k - i, x, ny, 0, flags | 0x20000);

				i = k + 1;
				lineWidth = 0;
				ny += lineSpacer;

				// The page ends once ny reaches y + maxLinesPerPage, so that limit is in the same
				// units as lineSpacer.
				if (ny >= y + maxLinesPerPage || done) {
					if (plain)
						return lines;

					// The returned index lets the next call start the following page, and -1 means
					// the text is exhausted.
					return i < end ? i : -1;
				}
			}
		}
		if (plain)
			return lines;
		return -1;
	}
	
	
	// Glyph advance width; 2 for characters without a glyph
	public final int charAdvance(int nchar) {
		// The advance comes from the packed data of the glyph's last part, read through unpackBits
		// and unpackByte. Characters below 33, outside the bank or without parts count as 2.
		if (nchar < 33 || (nchar - 33 >= font.partFlags.length))
			return 2;
		else {
			return (font.partFlags[nchar - 33].length == 0 ? 
					2 :
						font.unpackByte(font.partIndices[font.unpackBits(font.partFlags[nchar - 33][font.partFlags[nchar - 33].length - 1], 2)][font.unpackBits(font.partFlags[nchar - 33][font.partFlags[nchar - 33].length - 1], 5)], 2));
		}
	}
	
	
	public final int textWidth(String s) {
		return measureWidth(s, 0, s.length());
	}
	
	
	public final int measureWidth(String s, int start, int length) {
		int width = 0;
		boolean bold = false;
		int i = start;
		// Bold always starts off here, whatever the flags. Each glyph adds its advance plus 1, or
		// plus 2 when bold.
		for (int end = Math.min(s.length(), start + length); i < end; i++) {
			int c = s.charAt(i);

			switch (c) {
			case 124: // '|'
				return width;
			case 32: // ' '
				width += 3;
				break;
			case 92: // '\\'
			case 95: // '_'
				break;
			case 164:
				// Toggle bold
				bold = !bold;
				break;
				
			default:
				width += charAdvance(c) + 1;
				if (bold) width++;
				break;
			}
		}
		return width;
	}
}

/*
 * Splits a string into positioned segments for drawing with one font. layout() walks the
 * characters from startOffset and sums charWidth into a running line width. A '/' closes the
 * segment and starts a new line. A '#' closes it and switches between the normal and highlighted
 * lists, with the next segment starting at the running width. Passing maxWidth wraps before the
 * character that overflows. After the scan, layout() derives columnX and lineWidths. Every draw
 * method reads these lists in line order. The Font-only constructor leaves text null, so setText
 * must run before anything is drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lays text out segment by segment: '/' forces a line break and '#' toggles between normal and
 * highlighted runs. Each segment is int[4] {start index, char count, x offset in pixels, line
 * number}.
 */
public class TextLayout {
	
		public String text;
		int maxWidth;//最大宽度
		int startOffset;
		
		int[] currentSegment;//当前段
		/**
		 * Kept equal to the Vector's size; the draw loops use it as their bound.
		 */
		int normalSegmentCount=0;//分段数量
		int highlightSegmentCount=0;
		public int totalLines;//总共行数
		
		Vector normalSegments;//普通段落
		Vector highlightSegments;//强调段落
		
		Font font;
		/**
		 * altColor colours normal lines that drawClipped or drawAndCheck find only partly inside
		 * the vertical band.
		 */
		int color=0xffffff,altColor=0xffffff;//通常颜色
		public int highlightColor=0xff0000,shadowColor=0xff0000; //强调颜色，影子颜色
		/**
		 * The shadow is a second copy of the highlighted text, one pixel to the right, drawn only
		 * by drawClipped.
		 */
		public int shadowMode;//0表示不显示,1表示显示
		int spaceWidth;//‘啊’字的大小
		int lineHeight;
		/**
		 * Row 0 holds each line's first character index. Row 1 holds the widest character span on
		 * the line, counted from that index, with markers included.
		 */
		int[][] columnX;
		/**
		 * Pixel width of each line, excluding markers; drawText, drawAndCheck and the centring use
		 * it.
		 */
		int[] lineWidths;
		int lineOffset;//某段的首列偏移
		
		//构造函数
		public TextLayout(String text,Font font,int maxWidth,int startOffset){
			this.text=text;
			this.font=font;
			this.maxWidth=maxWidth;//单行最多像素数
			this.startOffset=startOffset;//起始字符位置
			normalSegments=new Vector();//普通段落
			highlightSegments=new Vector();//强调段落
			// layout() needs only text, font, maxWidth and startOffset, all already set, so
			// spaceWidth and lineHeight can be set after it.
			layout();
			this.font = font;
			spaceWidth = font.stringWidth("啊");
			lineHeight = font.getHeight();
		}
		
		
	
		//无参数构造函数
		public TextLayout(Font font){
			normalSegments=new Vector();//普通段落
			highlightSegments=new Vector();//强调段落
			this.font = font;
			spaceWidth = font.stringWidth("啊");
			lineHeight = font.getHeight();
		}
		
		
		
		
		
		
		
		//设置文本
		public void setText(String text,int maxWidth,int startOffset){
			this.text=text;
			this.maxWidth=maxWidth;
			this.startOffset=startOffset;
			layout();
		}
		
		/**
		 * 文本绘制函数
		 * @param g Graphics对象
		 * @param x 绘制x左边
		 * @param y 绘制y坐标
		 * @param addHeight 每行高度
		 * @param align 对齐方式 
		 */
		public void drawText(Graphics g,int x,int y,int addHeight,int align){
			g.setColor(this.color);//设置通常颜色
			for (int i=0;i<normalSegmentCount;i++){
				currentSegment=(int[])normalSegments.elementAt(i);
				lineOffset=0;
				// Align 1 centres each line on x. For a 100-pixel line at x = 120, the line starts
				// at 70.
				if (align==1) lineOffset=-lineWidths[currentSegment[3]]/2;
				g.drawSubstring(text,currentSegment[0],currentSegment[1],x+lineOffset+currentSegment[2],y+currentSegment[3]*addHeight,0);
			}
			g.setColor(this.highlightColor);//设置强调颜色
			for (int i=0;i<highlightSegmentCount;i++){
				currentSegment=(int[])highlightSegments.elementAt(i);
				lineOffset=0;
				if (align==1) lineOffset=-lineWidths[currentSegment[3]]/2;
				g.drawSubstring(text,currentSegment[0],currentSegment[1],x+lineOffset+currentSegment[2],y+currentSegment[3]*addHeight,0);
			}
		}
		
		/**
		 * 在裁剪区域内绘制文本
		 * @param g
		 * @param x
		 * @param y
		 * @param addHeight
		 * @param startY
		 * @param clipHeight
		 */
		public void drawClipped(Graphics g,int x,int y,int addHeight,int startY,int clipHeight){
			for (int i=0;i<normalSegmentCount;i++){
				currentSegment=(int[])normalSegments.elementAt(i);
				if (y+currentSegment[3]*addHeight>startY-addHeight && y+currentSegment[3]*addHeight<startY+clipHeight){
					if ((y+currentSegment[3]*addHeight+10)>=startY && (y+currentSegment[3]*addHeight+7)<=startY+clipHeight)
						g.setColor(color);
					else g.setColor(altColor);
					g.drawSubstring(text,currentSegment[0],currentSegment[1],x+currentSegment[2],y+currentSegment[3]*addHeight,0);
				}
			}
			for (int i=0;i<highlightSegmentCount;i++){
				currentSegment=(int[])highlightSegments.elementAt(i);
				if (y+currentSegment[3]*addHeight>startY-addHeight && y+currentSegment[3]*addHeight<startY+clipHeight){
					g.setColor(highlightColor);
					g.drawSubstring(text,currentSegment[0],currentSegment[1],x+currentSegment[2],y+currentSegment[3]*addHeight,0);
					if (shadowMode==1){
						g.setColor(shadowColor);
						g.drawSubstring(text,currentSegment[0],currentSegment[1],x+currentSegment[2]+1,y+currentSegment[3]*addHeight,0);
					}
				}
			}
			// The method sets no clip while drawing; it only resets the clip to the full 240x320
			// area afterwards.
			g.setClip(0,0,240,320);
		}
		
		/**
		 * Same band test as drawClipped, with optional centring. Highlighted runs get no altColor
		 * and no shadow. The result is true if at least one segment landed in the band.
		 */
		public boolean drawAndCheck(Graphics g,int x,int y,int addHeight,int startY,int clipHeight,int align){
			boolean flag=false;
			for (int i=0;i<normalSegmentCount;i++){
				currentSegment=(int[])normalSegments.elementAt(i);
				if (y+currentSegment[3]*addHeight>startY-addHeight && y+currentSegment[3]*addHeight<startY+clipHeight){
					if ((y+currentSegment[3]*addHeight+10)>=startY && (y+currentSegment[3]*addHeight+7)<=startY+clipHeight)
						g.setColor(color);
					else g.setColor(altColor);
					lineOffset=0;
					if (align==1) lineOffset=-lineWidths[currentSegment[3]]/2;
					g.drawSubstring(text,currentSegment[0],currentSegment[1],x+lineOffset+currentSegment[2],y+currentSegment[3]*addHeight,0);
					if (!flag) flag=true;
				}
			}
			g.setColor(highlightColor);
			for (int i=0;i<highlightSegmentCount;i++){
				currentSegment=(int[])highlightSegments.elementAt(i);
				if (y+currentSegment[3]*addHeight>startY-addHeight && y+currentSegment[3]*addHeight<startY+clipHeight){
					lineOffset=0;
					if (align==1) lineOffset=-lineWidths[currentSegment[3]]/2;
					g.drawSubstring(text,currentSegment[0],currentSegment[1],x+lineOffset+currentSegment[2],y+currentSegment[3]*addHeight,0);
					if (!flag) flag=true;
				}
			}
			g.setClip(0,0,240,320);
			return flag;
		}
		
		void drawLine(Graphics g,int x,int y,int line){
			// A line past the end prints a message and draws nothing.
			if (line>=totalLines){ System.out.println("超过字符串的行数");return;}
			g.setColor(color);
			for (int i=0;i<normalSegmentCount;i++){
				currentSegment=(int[])normalSegments.elementAt(i);
				if (currentSegment[3]==line)
					g.drawSubstring(text,currentSegment[0],currentSegment[1],x+currentSegment[2],y,0);
				else if (currentSegment[3]>line) break;
			}
			g.setColor(highlightColor);
			for (int i=0;i<highlightSegmentCount;i++){
				currentSegment=(int[])highlightSegments.elementAt(i);
				if (currentSegment[3]==line)
					g.drawSubstring(text,currentSegment[0],currentSegment[1],x+currentSegment[2],y,0);
				else if (currentSegment[3]>line) break;
			}
		}
		
		/**
		 * clipWidth counts characters, not pixels, from the line's first index. Example: a line
		 * starting at index 10 with clipWidth 5 trims segment {12,6} to 10+5-12 = 3 characters,
		 * and a segment starting at 16 stops the loop.
		 */
		void drawLineClipped(Graphics g,int x,int y,int line,int clipWidth){
			if (line>=totalLines){ System.out.println("超过字符串的行数");return;}
			g.setColor(color);
			for (int i=0;i<normalSegmentCount;i++){
				currentSegment=(int[])normalSegments.elementAt(i);
				if (currentSegment[3]>line) break;
				if (currentSegment[3]==line){
					if (currentSegment[0]>columnX[0][line]+clipWidth) break;
					if (currentSegment[0]+currentSegment[1]-columnX[0][line]>clipWidth)
						g.drawSubstring(text,currentSegment[0],columnX[0][line]+clipWidth-currentSegment[0],x+currentSegment[2],y,0);
					else g.drawSubstring(text,currentSegment[0],currentSegment[1],x+currentSegment[2],y,0);
				}
			}
			g.setColor(highlightColor);
			for (int i=0;i<highlightSegmentCount;i++){
				currentSegment=(int[])highlightSegments.elementAt(i);
				if (currentSegment[3]>line) break;
				if (currentSegment[3]==line){
					if (currentSegment[0]>columnX[0][line]+clipWidth) break;
					if (currentSegment[0]+currentSegment[1]-columnX[0][line]>clipWidth)
						g.drawSubstring(text,currentSegment[0],columnX[0][line]+clipWidth-currentSegment[0],x+currentSegment[2],y,0);
					else g.drawSubstring(text,currentSegment[0],currentSegment[1],x+currentSegment[2],y,0);
				}
			}
		}
		
		void layout(){
			normalSegments.removeAllElements();
			highlightSegments.removeAllElements();
			int length=text.length();
			// start and end bound the current segment; width is the running pixel width of the
			// line; offset is the x where the current segment begins.
			int start=startOffset,end=startOffset,width=0,offset=0;
			totalLines=0;
			normalSegmentCount=0;
			boolean inHighlight=false;
			highlightSegmentCount=0;
			offset=0;
			//生成段
		while (true){
			// inHighlight true means the scan is inside a highlighted run.
			if (inHighlight){
				if (end<length){
					if (text.charAt(end)=='/'){//需要换行
						int[] segment=new int[4];
						segment[0]=start;segment[1]=end-start;
						segment[2]=offset;segment[3]=totalLines;
						highlightSegments.addElement(segment);
						highlightSegmentCount++;
						totalLines++;
						// Skips the '/' itself: end = start-1 followed by end++ leaves end at
						// start.
						start=end+1;end=start-1;
						width=offset=0;
					}else if (text.charAt(end)=='#'){//从强调段转入普通段
						int[] segment=new int[4];
						segment[0]=start;segment[1]=end-start;
						segment[2]=offset;segment[3]=totalLines;
						highlightSegments.addElement(segment);
						highlightSegmentCount++;
						start=end+1;end=start-1;
						inHighlight=false;
						// width is not reset, so the next run continues on the same line, and the
						// '#' adds no width.
						offset=width;
					}else{//强调段
						width+=font.charWidth(text.charAt(end));
						if (width>maxWidth){//需要换行
							int[] segment=new int[4];
							segment[0]=start;segment[1]=end-start;
							segment[2]=offset;segment[3]=totalLines;
							highlightSegments.addElement(segment);
							totalLines++;
							highlightSegmentCount++;
							start=end;end=start-1;
							width=offset=0;
						}
					}
					end++;
				}else{//段结束
					int[] segment=new int[4];
					segment[0]=start;segment[1]=length-start;
					segment[2]=offset;segment[3]=totalLines;
					highlightSegments.addElement(segment);
					totalLines++;
					highlightSegmentCount++;
					break;
				}
			}else{
				if (end<length){
					if (text.charAt(end)=='/'){//需要换行
						int[] segment=new int[4];
						segment[0]=start;segment[1]=end-start;
						segment[2]=offset;segment[3]=totalLines;
						normalSegments.addElement(segment);
						totalLines++;
						normalSegmentCount++;
						start=end+1;end=start-1;
						width=offset=0;
					}else if (text.charAt(end)=='#'){//从普通段转入强调段
						int[] segment=new int[4];
						segment[0]=start;segment[1]=end-start;
						segment[2]=offset;segment[3]=totalLines;
						normalSegments.addElement(segment);
						normalSegmentCount++;
						start=end+1;end=start-1;
						inHighlight=true;
						offset=width;//偏移量
					}else{//普通段
						width+=font.charWidth(text.charAt(end));
						if (width>maxWidth){//需要换行
							int[] segment=new int[4];
							segment[0]=start;segment[1]=end-start;
							segment[2]=offset;segment[3]=totalLines;
							normalSegments.addElement(segment);
							totalLines++;
							normalSegmentCount++;
							start=end;end=start-1;
							width=offset=0;
						}
					}
					end++;
				}else{//段结束
					int[] segment=new int[4];
					segment[0]=start;segment[1]=length-start;
					segment[2]=offset;segment[3]=totalLines;
					normalSegments.addElement(segment);
					totalLines++;
					normalSegmentCount++;
					break;
				}
			}
		}
			
			//计算行列数
			columnX=new int[2][totalLines];
			for (int i=1;i<normalSegmentCount;i++)
				if (columnX[0][((int[])normalSegments.elementAt(i))[3]]>((int[])normalSegments.elementAt(i))[0] || columnX[0][((int[])normalSegments.elementAt(i))[3]]==0){
					columnX[0][((int[])normalSegments.elementAt(i))[3]]=((int[])normalSegments.elementAt(i))[0];
				}
			for (int i=1;i<highlightSegmentCount;i++)
				if (columnX[0][((int[])highlightSegments.elementAt(i))[3]]>((int[])highlightSegments.elementAt(i))[0] || columnX[0][((int[])highlightSegments.elementAt(i))[3]]==0){
					columnX[0][((int[])highlightSegments.elementAt(i))[3]]=((int[])highlightSegments.elementAt(i))[0];
				}
			columnX[0][0]=startOffset;
			lineWidths=new int[totalLines];
			for (int i=0;i<normalSegmentCount;i++){
				// Keeps the largest (segment end - line start) as the line's character span.
				if (columnX[1][((int[])normalSegments.elementAt(i))[3]]<((int[])normalSegments.elementAt(i))[0]+((int[])normalSegments.elementAt(i))[1]-columnX[0][((int[])normalSegments.elementAt(i))[3]])
					columnX[1][((int[])normalSegments.elementAt(i))[3]]=((int[])normalSegments.elementAt(i))[0]+((int[])normalSegments.elementAt(i))[1]-columnX[0][((int[])normalSegments.elementAt(i))[3]];
				// Adds each segment's pixel width to its line's, markers excluded. drawText uses this
				// for centring.
				lineWidths[((int[])normalSegments.elementAt(i))[3]]+=font.substringWidth(text,((int[])normalSegments.elementAt(i))[0],((int[])normalSegments.elementAt(i))[1]);
			}
			for (int i=0;i<highlightSegmentCount;i++){
				if (columnX[1][((int[])highlightSegments.elementAt(i))[3]]<((int[])highlightSegments.elementAt(i))[0]+((int[])highlightSegments.elementAt(i))[1]-columnX[0][((int[])highlightSegments.elementAt(i))[3]])
					columnX[1][((int[])highlightSegments.elementAt(i))[3]]=((int[])highlightSegments.elementAt(i))[0]+((int[])highlightSegments.elementAt(i))[1]-columnX[0][((int[])highlightSegments.elementAt(i))[3]];
				lineWidths[((int[])highlightSegments.elementAt(i))[3]]+=font.substringWidth(text,((int[])highlightSegments.elementAt(i))[0],((int[])highlightSegments.elementAt(i))[1]);
			}
		}
	}

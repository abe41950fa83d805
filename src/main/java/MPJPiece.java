/*
 * Models one jigsaw piece cut from a full image. Pixels arrive one at a time through setPixel
 * while their bounding box is tracked; makeImage then crops them into a small Image and drops the
 * full buffer. Neighbour pattern ids gathered by addTouch drive checkTouch, which records piece
 * indexes on both sides; makeTouch freezes these into the touch array. The position px,py is the
 * offset of the full image's origin, so the visible piece sits at px+left, py+up; hit testing,
 * snapping and the area bounds all use that offset.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.image.MemoryImageSource;
import java.util.ArrayList;

public class MPJPiece extends Component{
  int pattern;//ピースのイメージ名（パターン）
  ArrayList<Integer> touchpix;//自分にtouchするイメージ名
  ArrayList<Integer> touchnum;//自分にtouchするピース名
  Image img;//ピースの画像
  int imageWidth;
  int imageHeight;
  int imageWidthSmall;
  int imageHeightSmall;
  int[] pix;
  int[] pixsmall;//画像
  /**
   * First row of the full image that pix covers; rows above it are not stored.
   */
  int startLine;
  int px;
  int py;
  int left;
  int right;
  int up;
  int down;
  int[] touch;//触るピースの名前

  /**
   * The bounds start inverted (left=w, up=h, right=down=0), so the first setPixel sets all four.
   */
  public MPJPiece(int p, int w, int h, int line){
    pattern = p;
    imageWidth = w;
    imageHeight = h;
    startLine = line;
    pix = new int[w*(h-startLine)];
    py = 0;
    px = 0;
    left = w;
    up = h;
    right = 0;
    down = 0;
    touchpix = new ArrayList<Integer>();
    touchnum = new ArrayList<Integer>();
  }
  
  public boolean checkPattern(int p){
    if(pattern == p){
      return true;
    }else{
      return false;
    }
  }

  /**
   * n indexes the full image: with width 100 and startLine 10, n=1234 is stored at 234 and widens
   * the box to column 34, row 12.
   */
  public void setPixel(int d, int n){
      pix[n-imageWidth*startLine] = d;
      left = Math.min( left, n%imageWidth);
      right = Math.max( right, n%imageWidth);
      up = Math.min( up, n/imageWidth);
      down = Math.max( down, n/imageWidth);
  }

  /**
   * Needs at least one setPixel first. With left 30 and right 39 the width is 10, and each cropped
   * row is read from row i-startLine of pix.
   */
  public void makeImage(){
    imageWidthSmall = right-(left-1);
    imageHeightSmall = down-(up-1);
    pixsmall = new int[imageWidthSmall*imageHeightSmall];
    for(int i=up;i<=down;i++){
      for(int j=left;j<=right;j++){
        pixsmall[(i-up)*imageWidthSmall+(j-left)] = pix[(i-startLine)*imageWidth+j];
      }
    }
    MemoryImageSource mis = 
        new MemoryImageSource(imageWidthSmall, imageHeightSmall,
                              pixsmall, 0, imageWidthSmall);
    img = createImage(mis);
    MediaTracker mt = new MediaTracker(this);  
    mt.addImage(img,0);
    try{
      mt.waitForID(0);//イメージのロードが完了するのを待つ
    }catch(InterruptedException e){;}
    // pix is dropped after the crop, so setPixel cannot be used after this call.
    pix = null;
  }
  
  /**
   * Ignores a pattern id that is already recorded.
   */
  public void addTouch(int d){
    for(int i=touchpix.size()-1;i>=0;i--){
      if(touchpix.get(i).intValue() == d){
        return;
      }
    }
    touchpix.add(new Integer(d));
  }
  
  /**
   * Links pieces i and j on both sides when either lists the other's pattern as touching.
   */
  public void checkTouch(int i, MPJPiece p, int j){
    if(checkTouchpix(p.pattern) || p.checkTouchpix(pattern)){
      addTouchNum(j);
      p.addTouchNum(i);
    }
  }
    
  public boolean checkTouchpix(int p){
    for(int i=0;i<touchpix.size();i++){
      if(touchpix.get(i).intValue() == p){
        return true;
      }
    }
    return false;
  }
  
  public void addTouchNum(int n){
    touchnum.add(new Integer(n));
  }

  /**
   * Clears both lists, so addTouch and checkTouch cannot run after this call.
   */
  public void makeTouch(){
    touch = new int[touchnum.size()];
    for(int i=0;i<touchnum.size();i++){
      touch[i] = touchnum.get(i).intValue();
    }
    touchpix = null;
    touchnum = null;
  }

  /**
   * True when both offsets differ by less than 10 pixels; pieces placed correctly relative to each
   * other share the same offset.
   */
  public boolean checkGroupable(MPJPiece p){
    if(Math.abs(p.px - px)<10 && Math.abs(p.py - py)<10){
      return true;
    }
    return false;
  }

  public void setGroup(MPJPiece p){
    px = p.px;
    py = p.py;
  }

  /**
   * Converts the point into the cropped image and counts a hit only on a pixel with non-zero
   * alpha.
   */
  public boolean checkOn(int ax, int ay){
    int x,y;
    x = ax - (px + left);
    y = ay - (py + up);
    if(x >= 0 && x < imageWidthSmall && y >= 0 && y < imageHeightSmall){
      return checkAlpha(pixsmall[y*imageWidthSmall+x]);
    }
    return false;
  }
  
  private boolean checkAlpha(int d){
    int a = (d >> 24) & 0xff;
    if(a > 0){
      return true;
    }
    return false;
  }

  public void moveImage(int x, int y){
    px += x;
    py += y;
  }
  
  public void moveImageTo(int x, int y){
    px = x;
    py = y;
  }
  
  public void formatPos(int medx,int medy){
    px = medx;
    py = medy;
  }
  
  /**
   * Keeps the visible left edge between 0 and f_width-(right-left); with left 30, right 39 and
   * width 200, px falls between -30 and 161.
   */
  public void randomPos(int f_width,int f_height){
    px = (int)((-left) + (f_width-(right-left)) * Math.random());
    py = (int)((-up) + (f_height-(down-up)) * Math.random());
  }
  
  public int getPX(){
    return px + left;
  }

  public int getPY(){
    return py + up;
  }

  /**
   * A null p starts a new area at this piece's visible top-left; otherwise the corner of p is
   * widened to include it.
   */
  public Point addImageAreaLeftUp(Point p){
    int l, u;
    if(p != null){
      l = (p.x < px+left ? p.x : px+left);
      u = (p.y < py+up ? p.y : py+up);
    }else{
      l = px+left;
      u = py+up;
    }
    return new Point(l, u);
  }

  public Point addImageAreaRightDown(Point p){
    int r, d;
    if(p != null){
      r = (p.x > px+right ? p.x : px+right);
      d = (p.y > py+down ? p.y : py+down);
    }else{
      r = px+right;
      d = py+down;
    }
    return new Point(r, d);
  }

  /**
   * Saves the position as "px,py" followed by a newline.
   */
  public String getSaveString(){
    StringBuffer ret = new StringBuffer();
    ret.append(px + ",");
    ret.append(py + "\n");
    return ret.toString();
  }
}

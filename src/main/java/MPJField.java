/*
 * Builds and runs a jigsaw puzzle on a Swing panel. newJigsaw starts a background thread that cuts
 * the base image into pieces, one for each distinct color among the opaque pixels of a pattern
 * image of the same size. That thread also records which pieces border each other, then either
 * restores data handed over earlier by stockLoadData or scatters or assembles the pieces. While
 * the state is analyzing or error, the mouse handlers and layout actions return at once. After
 * that the event thread works on the shared zorder, group and touch arrays: a press lifts the hit
 * group to the top, a drag moves it, and a release merges it with bordering groups until one group
 * holds every piece.
 */
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.PixelGrabber;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class MPJField
    extends JPanel
    implements Runnable, MouseListener, MouseMotionListener, ComponentListener, ActionListener
{
	/**
	 * Entry point: creates the application frame and makes closing it end the program.
	 */
	public static void main(String[] args){
		MPJApp frame=new MPJApp(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// A window already shown has been placed by the state restored from the Player's file.
		if(!frame.isVisible())
			frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}


    static final Color DEFAULT_BACK_COLOR = new Color(220,220,220); // lightgray
    /**
     * States held in generalState; analyzing and error make input handlers return early and make
     * paintComponent show only analyzingState.
     */
    static final int S_ANALYZING= 0;
    static final int S_PLAYING  = 1;
    static final int S_FINISHED = 2;
    static final int S_ANSWER   = 3;
    static final int S_ERROR    = 4;
    static final int S_ALL      = 5;
    /**
     * Values stored in touch: the piece is already in the group, does not border it, or borders it
     * and can be joined.
     */
    static final int P_INGROUP  = -1;
    static final int P_FAR      = 0;
    static final int P_NEAR     = 1;
    MPJPiece[] pieces;//全てのピース格納
    /**
     * Index 0 is painted first and so lies deepest, and the last index is on top; changeZorder,
     * moveDeepest and the drag painting rely on each group's members sitting next to each other
     * here.
     */
    int[] zorder;//ピースの重なりの位置
    /**
     * Group numbers are piece numbers: randomAllPos puts each piece in its own group, formatAllPos
     * puts all of them in group 0, and joined pieces take the selected piece's group number.
     */
    int[] group;//各ピースの所属グループ番号
    /**
     * Rows are indexed by group number and columns by piece number, so a merge only has to update
     * the selected group's row.
     */
    int[][] touch; // 0=far, 1=near, -1=ingroup
    int selected;//クリックされているピース番号
    int fieldWidth, fieldHeight;//表作成領域
    int medx, medy;//領域の中心
    int oldx,oldy;//移動中の座標記憶用
    Image patternImage, baseImage, backImage;
    int imageWidth, imageHeight, backWidth, backHeight;
    /**
     * tmpI is an off-screen picture of the background and every piece below the dragged group,
     * drawn through tmpG; tmpF marks it as needing a redraw.
     */
    Graphics tmpG;
    Image tmpI;
    boolean tmpF;
    private int generalState;//現在の状態
    String analyzingState; // 状態が"解析中"のとき表示される文字列
    AudioClip audioBang;
    AudioClip audioTouch;
    AudioClip audioCongra;
    boolean firstBreakFlag;
    /**
     * Saved game held by stockLoadData until run() has rebuilt the pieces and can apply it.
     */
    int loadGeneralState; // ロード状態状態
    int[] loadZorder;
    int[] loadGroup;
    int[][] loadTouch;
    int[][] loadPiecePos;
    Thread analyzeThread;
    /**
     * Passed to fitFieldSize so the analysis thread can wait until the panel has a width.
     */
    boolean waitFlag;

    PopupMenu popupMenu;
    MenuItem deepOnce;
    MenuItem deepKeep;
    MenuItem deepCancel;

    /**
     * -1 when no piece is pinned; otherwise, after each release or exit, the group holding this
     * piece is pushed back to the bottom of zorder.
     */
    int deepPiece; // 常に一番奥に設定するピース番号
    /**
     * Copy of selected taken when the popup opens, because mouseReleased clears selected before a
     * menu item fires.
     */
    int oldSelected;

    public MPJField()
	{
		super();
		audioBang = null;
		audioTouch = null;
		audioCongra = null;
		firstBreakFlag = false;
		loadZorder = null;
		loadGroup = null;
		loadTouch = null;
		loadPiecePos = null;
		analyzeThread = null;
		// The menu is attached to this panel, and each of its items reports to actionPerformed.
		popupMenu = new PopupMenu();
		deepOnce = new MenuItem("選択ピースを最奥へ移動");
		deepKeep = new MenuItem("選択ピースを最奥へ固定");
		deepCancel = new MenuItem("最奥への固定を解除");
		addMouseListener(this);
		addMouseMotionListener(this);
        addComponentListener(this);
		popupMenu.add(deepOnce);
		popupMenu.addSeparator();
		popupMenu.add(deepKeep);
		popupMenu.add(deepCancel);
		add(popupMenu);
		deepOnce.addActionListener(this);
		deepKeep.addActionListener(this);
		deepCancel.addActionListener(this);
		deepPiece = -1;
		oldSelected = -1;
	}


    /**
     * Drops the previous puzzle and starts the analysis thread; the state becomes analyzing before
     * the thread starts, so input is ignored until run() sets another state. Call stockLoadData
     * beforehand to have run() restore a saved game instead of laying the pieces out.
     */
    public void newJigsaw(Image patternI, Image baseI, Color backC, Image backI, boolean wait)
    {
        pieces = null;
        zorder = null;
        group = null;
        touch = null;
        patternImage = patternI;
        baseImage = baseI;
        backImage = backI;
        if(backC != null)
            this.setBackground(backC);
        else
            this.setBackground(DEFAULT_BACK_COLOR);
        waitFlag = wait;
		deepPiece = -1;
        analyzingState = "準備中";
        setGeneralState(S_ANALYZING);
        analyzeThread = new Thread(this);
        analyzeThread.start();
    }


	/**
	 * Any clip may be null; each play site checks for null before playing.
	 */
	public void setSoundEffect(AudioClip bang, AudioClip touch, AudioClip congra)
	{
		audioBang = bang;
		audioTouch = touch;
		audioCongra = congra;
	}


    /**
     * Read at the end of run(): true scatters the pieces, false shows the solved picture.
     */
    public void setFirstBreakFlag(boolean flag)
	{
		firstBreakFlag = flag;
	}


    //全てのピースを中心にあわせる
    public void formatAllPos()
	{
        //状態が遷移できないなら何もしない
        if(mustReturnState())
            return;

    	if(audioTouch != null)
    		audioTouch.play();
        // Puts every piece at its solved spot and into group 0; row 0 of touch marks each piece as
        // in the group, and the identity zorder keeps the group contiguous.
        for(int i = 0; i < pieces.length; i++){
            pieces[i].formatPos(medx, medy);//中央に到着
            touch[0][i] = P_INGROUP;
            group[i] = 0;
            zorder[i] = i;
        }
        deepPiece = -1;
		setGeneralState(S_ANSWER);
        repaint();
    }

    //全てのピースをランダムに置く
    public void randomAllPos()
	{
        //状態が遷移できないなら何もしない
        if(mustReturnState())
            return;

    	if(audioBang != null)
    		audioBang.play();
        // Each piece becomes its own group i, so row i of touch is that group's row: the piece
        // itself is in the group, the neighbors listed in its touch field are near, and every
        // other piece is far.
        for(int i = 0; i < pieces.length; i++){
            pieces[i].randomPos(fieldWidth, fieldHeight);//ランダムに到着点を変える
            group[i] = i;
            for(int j = 0; j < pieces.length; j++)
                touch[i][j] = P_FAR;
            touch[i][i] = P_INGROUP;
            for(int j = 0; j < pieces[i].touch.length; j++)
                touch[i][pieces[i].touch[j]] = P_NEAR;
            zorder[i] = i;
        }
        deepPiece = -1;
		setGeneralState(S_PLAYING);
        repaint();
    }

    /**
     * Splits zorder into runs of consecutive entries with the same group and shifts each run as
     * one block so it lies inside the field; for group values [5,5,2,7,7] along zorder the runs
     * are 0..1, 2..2 and 3..4.
     */
    public void fitAllPos()
	{
        //状態が遷移できないなら何もしない
        if(mustReturnState())
            return;

    	int beforeGroup = group[zorder[0]];
        int startZ = 0;

        for(int i = 1; i < zorder.length; i++)
		{
            if(group[zorder[i]] != beforeGroup)
			{
                int endZ = i - 1;
                fitSameGroupPos(startZ, endZ);
                beforeGroup = group[zorder[i]];
                startZ = i;//zorder配列中の値の再設定部分へのインデックス
            }
        }
        int endZ = zorder.length - 1;
        fitSameGroupPos(startZ, endZ);
        repaint();
    }

    /**
     * Takes the bounding box of the run's piece images and moves all of them by the same amount. A
     * left or top overflow is corrected in preference to a right or bottom one. Example: a box
     * spanning x from -30 to 200 in a 400-wide field gives dx 30.
     */
    private void fitSameGroupPos(int startZ, int endZ)
	{
        Point leftUp = null;
        Point rightDown = null;

        for(int i = startZ; i <= endZ; i++)
		{
            leftUp = pieces[zorder[i]].addImageAreaLeftUp(leftUp);
            rightDown = pieces[zorder[i]].addImageAreaRightDown(rightDown);
        }
        int dx = 0, dy = 0;
        if(leftUp.x < 0)
		{
            dx = -leftUp.x;
        }
		else
		if(rightDown.x > fieldWidth)
		{
            dx = fieldWidth - rightDown.x;
        }
        if(leftUp.y < 0){
            dy = -leftUp.y;
        }else
        if(rightDown.y > fieldHeight){
            dy = fieldHeight - rightDown.y;
        }

        if(dx != 0 || dy != 0)
		{
            for(int i = startZ; i <= endZ; i++)
                pieces[zorder[i]].moveImage(dx, dy);//相対移動
        }
    }


	/**
	 * Only stores the references. run() later checks that the zorder length matches the piece
	 * count, adopts the arrays as they are and then clears these fields.
	 */
	public void stockLoadData(int gs, int[] z, int[] g, int[][] t, int[][] p)
	{
		loadGeneralState = gs;
		loadZorder = z;
		loadGroup = g;
		loadTouch = t;
		loadPiecePos = p;
	}


	/**
	 * Clears the stocked arrays so a saved game is applied at most once; loadGeneralState is left
	 * as is, but it is only read while loadZorder is set.
	 */
	private void deleteLoadData()
	{
		loadZorder = null;
		loadGroup = null;
		loadTouch = null;
		loadPiecePos = null;
	}


    /**
     * Writes the state, the piece count, zorder, group, touch and then each piece's own string,
     * one after another.
     */
    public String getSaveString()
	{
		StringBuffer ret;
		int i;

		ret = new StringBuffer();
		ret.append(getGeneralState() + "\n");
		ret.append(pieces.length + "\n");
		ret.append(MPJData.getArrayStringFromIntArray(zorder));
		ret.append(MPJData.getArrayStringFromIntArray(group));
		ret.append(MPJData.getDoubleArrayStringFromDoubleIntArray(touch));
		for(i = 0; i < pieces.length; i++)
			ret.append(pieces[i].getSaveString());
		return ret.toString();
	}


    //ピースの重なり順の変更、最表示へ。
    private void changeZorder(int n)
	{
		// Moves the group of the piece at zorder index n to the top and keeps every other entry in
		// order. Pieces of other groups are copied first; the group is then copied as the span
		// from its first to its last index, which relies on its members being adjacent. Example:
		// zorder [3,0,1,2] with pieces 0 and 1 grouped and n=2 gives [3,2,0,1].
		int[] tmp;
		int i, m, s, e;

		tmp = new int[zorder.length];
		m = 0;
		s = -1;
		e = -1;
        for(i = 0; i < zorder.length; i++)
		{
			if(group[zorder[i]] != group[zorder[n]])
			{
				tmp[m] = zorder[i];
				m++;
			}
			else
			if(s == -1)
			{
				s = i;
				e = i;
			}
			else
			{
				e = i;
			}
        }
		for(i = s; i <= e; i++)
		{
			tmp[m] = zorder[i];
			m++;
		}
        zorder = tmp;
    }


    /**
     * Moves the group of pieceNum to the bottom of zorder. The scan from the top finds the topmost
     * contiguous block of that group (s to e, m entries); the block goes to indices 0..m-1,
     * entries below it shift up by m, and entries above it stay. Example: [a,b,c,d,e] with c and d
     * grouped gives s=2, e=3, m=2 and the result [c,d,a,b,e].
     */
    private void moveDeepest(int pieceNum)
	{
        int[] tmp;
        int s = -1, e = -1, m, z;

        tmp = new int[zorder.length];

        for(z = zorder.length-1; z >= 0; z--){
            if(group[zorder[z]] == group[pieceNum]){//該当ピース
                if(e == -1){
                    e = z;
                    s = z;
                }else
                    s = z;
            }else{//非該当ピース
                if(s != -1)//最後の該当ピースの終了
                    break;
            }
        }

        m = e - (s - 1);

        //一番奥に位置調整
        for(z = zorder.length-1; z >= 0; z--)
		{
			if(z > e)//更に前にあるピース
				tmp[z] = zorder[z];
			else
			if(z >= s && z <= e)//移動ピース
				tmp[z - s] = zorder[z];
			else
			if(z < s)//後ろにあるピース
				tmp[z + m] = zorder[z];
		}
        zorder = tmp;
    }


	/**
	 * Analyzing and error states paint only the message, on a black or an orange screen. With no
	 * drag under way, the background tiles and every piece are drawn from zorder index 0 upward,
	 * so later entries cover earlier ones.
	 */
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
        int i;

        if(getGeneralState() == S_ANALYZING)
		{
            g.setColor(Color.black);
            g.fillRect(0, 0, getSize().width, getSize().height);
            g.setColor(Color.WHITE);
            g.drawString(analyzingState, 50, 50);
        }
        else
        if(getGeneralState() == S_ERROR)
		{
            g.setColor(Color.ORANGE);
            g.fillRect(0, 0, getSize().width, getSize().height);
            g.setColor(Color.BLACK);
            g.drawString(analyzingState, 50, 50);
        }
        else
        if(selected != -1)
		{
            // The other pieces change only when a new drag starts, so they are drawn into tmpI
            // just once per press, stopping at the dragged group, which changeZorder has put last.
            if(tmpF)
			{
                tmpG.fillRect(0, 0, fieldWidth, fieldHeight);
                fillBackImage(tmpG);
                for(i = 0; i < zorder.length; i++)
				{
                    if(group[zorder[i]] == group[selected])
                        break;
                    else
					{
                        MPJPiece p = pieces[zorder[i]];
                        tmpG.drawImage(p.img, p.getPX(), p.getPY(), this);
                    }
                }
                tmpF = false;
            }
            g.drawImage(tmpI, 0,0, this);//(int, int) are top-left coord
            // Each repaint during a drag copies tmpI and redraws only the dragged group, walking
            // down from the top of zorder until another group starts.
            for(i = zorder.length - 1; i >= 0; i--)
			{
                if(group[zorder[i]] == group[selected])
				{
                    MPJPiece p = pieces[zorder[i]];
                    g.drawImage(p.img, p.getPX(), p.getPY(), this);//(int, int) are top-left coord
                }
				else
					break;
            }
        }
		else
		{
            //描画
            fillBackImage(g);

            for(i = 0; i < zorder.length; i++)
			{
                MPJPiece p = pieces[zorder[i]];
                g.drawImage(p.img, p.getPX(), p.getPY(), this);
            }
        }
    }


	/**
	 * Tiles the background image from the top-left corner, with one tile more per axis than fits
	 * whole so the edges are covered: a 500-wide field with 200-wide tiles draws columns at 0, 200
	 * and 400. The divisions need backWidth and backHeight to be non-zero.
	 */
	private void fillBackImage(Graphics g)
	{
		int w, h;

		if(backImage == null)
			return;

		for(h = 0; h <= fieldHeight / backHeight; h++)
		{
			for(w = 0; w <= fieldWidth / backWidth; w++)
				g.drawImage(backImage, w * backWidth, h * backHeight, this);
		}
	}


    //近接チェック
    private boolean checkNear(int n)
	{
        // Walks down zorder from index n while the entries stay in the group of zorder[n], and
        // returns true as soon as one of those pieces is marked near in the selected group's touch
        // row. checkPieceJoin calls it at the top of a run, so the whole run gets checked.
        int i = n;
        for(;;)
		{
            if(touch[group[selected]][zorder[i]] == P_NEAR)
                return true;
            if(--i < 0)
                return false;
            if(group[zorder[i]] != group[zorder[n]])
                return false;
        }
    }


	//マウスドラッグ処理
	public void mouseDragged(MouseEvent e) {
        // Moves every piece of the selected group by the pointer's change since the last event,
        // then keeps the new point as the base for the next event.
        int i, dx, dy;
        int ax, ay;

        if(mustReturnState())
            return;
        if(selected != -1){
            ax = e.getX();
            ay = e.getY();
            dx = ax - oldx;//変化量
            dy = ay - oldy;
            for(i = 0; i < pieces.length; i++)
			{
                if(group[i] == group[selected])
                    pieces[i].moveImage(dx, dy);
            }
            oldx = ax;
            oldy = ay;
            repaint();
        }
    }//dragged


    //マウスボタンを押したときの処理
	public void mousePressed(MouseEvent e) {
        // Searches zorder from the top so the visible piece under the pointer wins, and at most
        // one piece is selected. The hit group is lifted to the top and tmpF is set so the next
        // paint rebuilds the picture below it. A press on empty space leaves selected unchanged.
        int ax, ay, i;

        if(mustReturnState())
            return;
        ax = e.getX();
        ay = e.getY();
        for(i = zorder.length-1; i >= 0; i--)
		{
            if(pieces[zorder[i]].checkOn(ax, ay))
			{
                selected = zorder[i];
                changeZorder(i);
                oldx = ax;
                oldy = ay;
                tmpF = true;
                repaint();
                break;
            }
        }//for(i)
        // The popup trigger comes with the press on Linux and with the release on Windows.
        if(e.isPopupTrigger())
            showPopup(ax, ay);
    }//mousePressed


    //指を放したときの処理
	public void mouseReleased(MouseEvent e) {
        // Joins the dropped group to its neighbors. A join moves the merged group to the top of
        // zorder, so a group that holds the pinned piece is pushed back down afterwards. selected
        // is cleared last, after showPopup has copied it.
        if(mustReturnState())
            return;
        if(selected != -1){
            checkPieceJoin();
        }
        if(e.isPopupTrigger()){
            showPopup(e.getX(), e.getY());
        }
        if(checkDeepest(selected))
            moveDeepest(selected);
        selected = -1;
        repaint();
    }


	/**
	 * Leaving the panel ends the drag without trying any joins, but the pinned group is still sent
	 * back down.
	 */
	public void mouseExited(MouseEvent arg0)
	{
		if(mustReturnState())
			return;
		if(checkDeepest(selected))
			moveDeepest(selected);
		selected = -1;
		repaint();
	}
	public void mouseEntered(MouseEvent arg0){}
	public void mouseMoved(MouseEvent arg0){}
	public void mouseClicked(MouseEvent arg0){}


    //ピースの接続を確認する
    private void checkPieceJoin()
	{
        // Walks zorder from the top; mousePressed put the selected group there, so the first run
        // is that group itself. Each later run of another group is tested once, at its top piece.
        // If it is groupable and near, all of its pieces are renumbered into the selected group,
        // while f carries the verdict for the rest of the run and before holds the run's old group
        // number.
        int i;
        int g = 0, ga, gb, before, f = P_INGROUP;
        boolean change = false;

        // f starts at P_INGROUP, so the selected group's own pieces fall into the counting case.
        // g ends as the merged group's size.
        before = group[selected];
        for(i = zorder.length-1; i >= 0; i--)
		{
            if(group[zorder[i]] == before)
			{
                switch(f)
				{
                case P_FAR:
                    break;
                case P_NEAR:
                    pieces[zorder[i]].setGroup(pieces[selected]);
                    group[zorder[i]] = group[selected];
                    g++;
                    break;
                case P_INGROUP:
                    g++;
                    break;
                }
            }
			else
            if(pieces[zorder[i]].checkGroupable(pieces[selected])
            	&& checkNear(i))
			{
                // The joined group's row is folded into the selected group's row before the walk
                // goes on, so runs further down can connect through the pieces that just joined;
                // an entry already in the group is never lowered to near.
                int j;
                for(j = 0; j < touch[group[zorder[i]]].length; j++)
				{
                    switch(touch[group[zorder[i]]][j]) {
                    case P_FAR:
                        break;
                    case P_NEAR:
                       if(touch[group[selected]][j] != P_INGROUP)
                            touch[group[selected]][j] = P_NEAR;
                        break;
                    case P_INGROUP:
                        touch[group[selected]][j] = P_INGROUP;
                        break;
                    }
                }
                before = group[zorder[i]];
                f = P_NEAR;
                pieces[zorder[i]].setGroup(pieces[selected]);
                group[zorder[i]] = group[selected];
                g++;
                change = true;
            }
			else
			{
                before = group[zorder[i]];
                f = P_FAR;
            }
        }
        if(change)
		{//1つでもつながったなら
			if(audioTouch != null)
				audioTouch.play();
            // g equal to the piece count means every piece is now in one group and the puzzle is
            // finished.
            if(g != pieces.length)
			{//完成していない
                // Rebuilds zorder with the merged group at the top, in scan order, and every other
                // piece below it in unchanged relative order; with 5 pieces and g = 3 the merged
                // pieces fill indices 4, 3 and 2 and the others fill 1 and 0.
                int[] tmp = new int[zorder.length];
                gb = 0;
                ga = 0;
                for(i = zorder.length-1; i >= 0; i--)
				{
                    if(group[zorder[i]] == group[selected])
					{//接続ピース
                        tmp[zorder.length-1 - gb] = zorder[i];
                        gb++;
                    }
					else
					{
                        tmp[zorder.length-1 - g - ga] = zorder[i];
                        ga++;
                    }
                }
                zorder = tmp;
            }
			else
			{
	        	if(audioCongra != null)
    	    		audioCongra.play();
                setGeneralState(S_FINISHED);
            }
        }
    }


	/**
	 * True only when a piece is pinned, a piece is given, and both share a group.
	 */
	private boolean checkDeepest(int selectedPiece)
	{
		if(deepPiece == -1 || selectedPiece == -1)
			return false;

		if(group[deepPiece] == group[selectedPiece])
			return true;

		return false;
	}


	/**
	 * True while analyzing or after an error, when the piece arrays may be missing or incomplete;
	 * the mouse handlers and layout actions check it before touching them.
	 */
	public boolean mustReturnState()
	{
		int tmpState = getGeneralState();

		if(tmpState == S_ANALYZING || tmpState == S_ERROR)
			return true;
		return false;
	}


    /**
     * Recomputes the field bounds, the solved-position offset and the off-screen image for the new
     * size; piece positions are not moved.
     */
    public void componentResized(ComponentEvent e)
	{
		fitFieldSize(true);
        repaint();               //再描画を行う
    }


    public void componentMoved(ComponentEvent e){}

    public void componentShown(ComponentEvent e){}

    public void componentHidden(ComponentEvent e){}


    //領域初期化用のメソッド
    public void fitFieldSize(boolean wait)
	{
        // Spins until layout gives the panel a width. Each pass takes the tree lock, under which
        // AWT sets the size, so that it sees the event thread's change.
        if(wait)
            while(getSize().width <= 0){ synchronized(getTreeLock()){} }
		// medx and medy place the solved picture's top-left so that it is centered: an 800-wide
		// field and a 600-wide image give medx 100. If createImage throws, the previous tmpI and
		// tmpG are kept. The color set on tmpG is what paintComponent fills with before it redraws
		// the cached picture.
		fieldWidth = getSize().width;
		fieldHeight = getSize().height;
		medx = (fieldWidth - imageWidth) / 2;
		medy = (fieldHeight - imageHeight) / 2;
		try
		{
			tmpI = createImage(fieldWidth, fieldHeight);
		}
		catch(Exception e){}
		if(tmpI != null)
		{
			tmpG = tmpI.getGraphics();
			tmpG.setColor(getBackground());
		}
    }


	/**
	 * Synchronized because the analysis thread writes the state while the event thread reads it.
	 */
	public synchronized int getGeneralState()
	{
		return generalState;
	}


	private synchronized void setGeneralState(int state)
	{
		generalState = state;
	}


    /**
     * Runs on the thread started by newJigsaw. Each failure path sets a message and the error
     * state, drops the stocked load data and returns, so a failed analysis never applies a saved
     * game.
     */
    public void run()
	{
    try{
        int i, j;
        analyzingState = "画像を分析中";
        repaint();

		// Image.getWidth gives -1 while the size is not yet known, and that is treated as a failed
		// load.
		imageWidth = patternImage.getWidth(this);
		imageHeight = patternImage.getHeight(this);

		if(imageWidth == -1
		|| baseImage.getWidth(this) == -1){
			analyzingState = "画像を取得できませんでした";
			setGeneralState(S_ERROR);
			deleteLoadData();
			repaint();
			return;
		}

		if(baseImage.getWidth(this) != imageWidth
		|| baseImage.getHeight(this) != imageHeight){
			analyzingState = "画像の大きさがパターンと一致しません";
			setGeneralState(S_ERROR);
			deleteLoadData();
			repaint();
			return;
		}

		PixelGrabber ppg, bpg;
		int[] ppix, bpix;
		// Both images are read as ARGB ints in row-major order, with pixel (x, y) at index y *
		// imageWidth + x.
		ppix = new int[imageWidth * imageHeight];
		bpix = new int[imageWidth * imageHeight];
		try{
			ppg = new PixelGrabber(patternImage, 0, 0, imageWidth, imageHeight, ppix, 0, imageWidth);
			ppg.grabPixels();
			bpg = new PixelGrabber(baseImage, 0, 0, imageWidth, imageHeight, bpix, 0, imageWidth);
			bpg.grabPixels();
		}catch(InterruptedException ie){
			analyzingState = "画像の分析に失敗しました";
			setGeneralState(S_ERROR);
			deleteLoadData();
			repaint();
			return;
		}

        ArrayList<MPJPiece> pieceArray = new ArrayList<MPJPiece>();//作成中のピースの配列

        int num;
        // Each pattern pixel with non-zero alpha belongs to the piece of that pattern color,
        // created on first sight with the row of that pixel, and the base pixel at the same index
        // goes into it. Differing colors above (outside the first row) and to the left (outside
        // the first column) are recorded as neighbors.
        for(i = 0; i < imageWidth * imageHeight; i++){
            if(checkAlpha(ppix[i])){
            	num = getElemNum(pieceArray, ppix[i]);
                if(num == -1){
                    pieceArray.add(new MPJPiece(ppix[i], imageWidth, imageHeight, i / imageWidth));
                    num = pieceArray.size() - 1;
                }
                MPJPiece tmp = pieceArray.get(num);
                tmp.setPixel(bpix[i], i);
                if(i >= imageWidth){
                    if(ppix[i] != ppix[i - imageWidth])
                        tmp.addTouch(ppix[i - imageWidth]);//隣接リスト・パターン値
                }
                if(i % imageWidth != 0){
                    if(ppix[i] != ppix[i - 1])
                        tmp.addTouch(ppix[i - 1]);//隣接リスト・パターン値
                }
            }
        }

        analyzingState = "パズルのピースを作成中";
        repaint();
        // Each piece is compared with every later piece through checkTouch before its touch list
        // and image are built.
        pieces = new MPJPiece[pieceArray.size()];
        for(i = 0; i < pieceArray.size(); i++){
            MPJPiece tmp = pieceArray.get(i);
            for(j = i + 1; j < pieceArray.size(); j++){
                tmp.checkTouch(i, pieceArray.get(j), j);//隣接ピース数値
            }
            tmp.makeTouch();//隣接ピースのフィールド作成
            tmp.makeImage();//イメージ作成
            pieces[i] = tmp;
        }
    }catch(OutOfMemoryError er){
        analyzingState = "メモリが足りませんでした";
        setGeneralState(S_ERROR);
        deleteLoadData();
        repaint();
		return;
    }

        analyzingState = "その他初期化中";
        repaint();
        selected = -1;
		fieldHeight = 0;
		fieldWidth = 0;
		// waitFlag lets fitFieldSize spin until the panel has a width, for a thread started before
		// layout.
		fitFieldSize(waitFlag);
		tmpF = false;
		// With no background image the tile sizes stay 0, and fillBackImage returns before it
		// divides by them.
		if(backImage != null){
			backWidth = backImage.getWidth(this);
			backHeight = backImage.getHeight(this);
		}else{
			backHeight = 0;
			backWidth = 0;
		}
        // A saved game replaces the fresh layout: its arrays are adopted as stored and the pieces
        // are moved to the saved positions. The saved state is set only afterwards, so input stays
        // blocked until the data is in place.
        if(loadZorder != null){
        	if(loadZorder.length != pieces.length){
    			analyzingState = "画像がセーブファイルと一致しません";
    			setGeneralState(S_ERROR);
    			deleteLoadData();
    			repaint();
    			return;
            }
			zorder = loadZorder;
			group = loadGroup;
			touch = loadTouch;
			for(int i = 0; i < pieces.length; i++){
				pieces[i].moveImageTo(loadPiecePos[i][0], loadPiecePos[i][1]);
			}
			setGeneralState(loadGeneralState);
			deleteLoadData();
			repaint();
			return;
		}

        zorder = new int[pieces.length];
        group = new int[pieces.length];
        // A zeroed matrix starts every entry as P_FAR until the layout call fills it.
        touch = new int[pieces.length][pieces.length];//通常別ピース、所属別ピースに接続の可能性あり
        // The state is set before each call because randomAllPos and formatAllPos return at once
        // while the state is still analyzing.
        if(firstBreakFlag){
        	setGeneralState(S_PLAYING);
        	randomAllPos();
        }
        else{
        	setGeneralState(S_ANSWER);
        	formatAllPos();
        }
        repaint();
    }//run


	/**
	 * Reads the top byte of an ARGB value; any non-zero alpha counts as part of a piece.
	 */
	private boolean checkAlpha(int d){
		int a;

		a = (d >> 24) & 0x000000FF;
		if(a > 0)
			return true;
		else
			return false;
	}


	/**
	 * Returns the index of the first piece whose checkPattern accepts the color, or -1; it is a
	 * linear search, run once for each opaque pixel.
	 */
	private int getElemNum(ArrayList<MPJPiece> v, int p){
		int i;

		for(i = 0; i < v.size(); i++){
			if(v.get(i).checkPattern(p))
				return i;
		}
		return -1;
	}


	/**
	 * Acts on the group captured by showPopup: move it to the back once, pin it so that later
	 * releases send it back again, or unpin it, which does not reorder anything.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == deepOnce){
			moveDeepest(oldSelected);
			repaint();
		}else
		if(e.getSource() == deepKeep){
			deepPiece = oldSelected;
			moveDeepest(deepPiece);
			repaint();
		}else
		if(e.getSource() == deepCancel){
			deepPiece = -1;
		}
	}


	/**
	 * The two move items are enabled only when a piece is selected, and the cancel item only when
	 * a piece is pinned.
	 */
	private void showPopup(int px, int py)
	{
		oldSelected = selected;
		if(oldSelected == -1){
			deepOnce.setEnabled(false);
			deepKeep.setEnabled(false);
		}else{
			deepOnce.setEnabled(true);
			deepKeep.setEnabled(true);
		}
		if(deepPiece == -1)
			deepCancel.setEnabled(false);
		else
			deepCancel.setEnabled(true);
		popupMenu.show(this, px, py);
	}
}

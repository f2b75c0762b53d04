package net.calmera.bookend.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import net.calmera.bookend.R;

/**
 * 棚View
 */
public class BookshelfView extends GridView {


	/** The hight default. */
	public static final float HIGHT_DEFAULT = 100f;
	
	/** The background. */
	private Bitmap background;

	/** The s hight, t hight. */
	private float sHeight, tHeight;

	/** The scale. */
	private float scale;

	/** The scaled hight. */
	private int scaledHight;

	/** The shelf. */
	private Bitmap shelf;
	private View child;
	
	/**
	 * Instantiates a new book shelf view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public BookshelfView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Instantiates a new book shelf view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public BookshelfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Instantiates a new book shelf view.
	 *
	 * @param context the context
	 */
	public BookshelfView(Context context) {
		super(context);
		init();
	}

	/**
	 * 初期化.
	 * 背景の読み込み
	 */
	protected void init() {
		background = BitmapFactory.decodeResource(getResources(), R.drawable.shelf_background);
	}

	/* (non-Javadoc)
	 * @see android.widget.GridView#dispatchDraw(android.graphics.Canvas)
	 */
	protected void dispatchDraw(Canvas canvas) {
		
		// 子Viewが存在する場合は、棚の背景の高さを子Viewの高さに合わせる
		if (getChildCount() > 0) {
			child = getChildAt(0);
			tHeight = child.getHeight();
			sHeight = background.getHeight();
			scale = tHeight / sHeight;
			scaledHight = (int)(sHeight * scale);
		// 子Viewが存在しない場合は、背景画像のサイズ(＝高さ)をそのまま使用.
		} else {
			scaledHight = background.getHeight();
		}
		
		// 棚の背景を拡大縮小してbackgroundを置き換える
		shelf = Bitmap.createScaledBitmap(background, scaledHight, scaledHight, false);
		background = shelf;
			
		int y = 0;
		
		if (getChildCount() > 0) {
			y = getChildAt(0).getTop();
		}
		
		for (; y < getHeight(); y = y + background.getHeight()) {
			for (int x = 0; x < getWidth(); x = x + background.getWidth()) {
				canvas.drawBitmap(background, x, y, null);
			}
		}
		super.dispatchDraw(canvas);
		
	}
}

/*
 * Builds a row of drawing buttons in code and adds it, hidden, to the activity's bottom control
 * bar. init must run once before show, hide, isShown or updateDrawingSetting. Clicks send pen
 * changes, clear and finish commands through the activity's JavaScript interface. After a pen
 * change, the toolbar asks the page for the current setting, and the reply that reaches
 * updateDrawingSetting is what re-marks the buttons.
 */
package net.calmera.bookend.epubviewer.webview;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import net.calmera.bookend.epubviewer.R;
import net.calmera.bookend.epubviewer.data.DrawingSetting;
import net.calmera.bookendlib.Logput;

/**
 * Tool bar of the freehand memo, shown in the bottom controls while drawing: pen colour, pen weight,
 * clear, done. updateDrawingSetting comes on the JavaScript bridge thread and posts its view work.
 */
public class DrawingToolbar {
    /**
     * Colours are compared ignoring case against the colour the page reports.
     */
    private static final String[] COLORS = {"#000000", "#ff0000", "#0000ff"};
    /**
     * Parallel with WEIGHT_TITLES and mWeightButtons: index i of each array refers to the same pen
     * weight.
     */
    private static final int[] WEIGHTS = {2, 6};
    private static final int[] WEIGHT_TITLES = {R.string.ep_drawing_thin, R.string.ep_drawing_thick};

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private ViewerActivity mActivity;
    private LinearLayout mToolbar;
    /**
     * Sized from the constant arrays so that each button index matches its colour or weight index.
     */
    private final Button[] mColorButtons = new Button[COLORS.length];
    private final Button[] mWeightButtons = new Button[WEIGHTS.length];

    public void init(ViewerActivity activity) {
        mActivity = activity;
        mToolbar = new LinearLayout(activity);
        for (int i = 0; i < COLORS.length; i++) {
            final String color = COLORS[i];
            mColorButtons[i] = new Button(activity);
            mColorButtons[i].setBackgroundColor(Color.parseColor(color));
            mColorButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes null for the weight, so a colour button sends, for example, (null,
                    // "#ff0000").
                    setPen(null, color);
                }
            });
            // A width of 0 with weight 1 shares the row width equally among the colour buttons.
            mToolbar.addView(mColorButtons[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        for (int i = 0; i < WEIGHTS.length; i++) {
            final int weight = WEIGHTS[i];
            mWeightButtons[i] = addButton(WEIGHT_TITLES[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPen(weight, null);
                }
            });
        }
        addButton(R.string.ep_drawing_clear, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.getJSInterface().clearDrawing();
            }
        });
        addButton(R.string.ep_drawing_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.getJSInterface().stopDrawing();
            }
        });
        // Starts hidden; show makes it visible while drawing.
        mToolbar.setVisibility(View.GONE);
        ((LinearLayout) activity.findViewById(R.id.control_down)).addView(mToolbar);
    }

    private Button addButton(int titleId, View.OnClickListener listener) {
        Button button = new Button(mActivity);
        button.setText(titleId);
        button.setOnClickListener(listener);
        mToolbar.addView(button);
        return button;
    }

    private void setPen(Integer weight, String color) {
        try {
            mActivity.getJSInterface().setDrawingSetting(weight, color);
            // Asks the page for its setting again, so the buttons are marked from what the page
            // reports rather than from the click itself. Throwable is caught so that a failed call
            // never crashes the click handler.
            mActivity.getJSInterface().getDrawingSetting();
        } catch (Throwable e) {
            Logput.e("Ignored Exception", e);
        }
    }

    public boolean isShown() {
        return mToolbar.getVisibility() == View.VISIBLE;
    }

    public void show() {
        mToolbar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mToolbar.setVisibility(View.GONE);
    }

    /** Marks the pen in use: the chosen colour and weight buttons full, the others faded. */
    public void updateDrawingSetting(final DrawingSetting setting) {
        // Posted to the main looper because this is called from the bridge thread, and views may
        // only be changed on the UI thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < COLORS.length; i++) {
                    // The chosen colour's button stays at alpha 1; the other colour buttons fade
                    // to 0.3.
                    mColorButtons[i].setAlpha(COLORS[i].equalsIgnoreCase(setting.getColor()) ? 1f : 0.3f);
                }
                for (int i = 0; i < WEIGHTS.length; i++) {
                    // The current weight's button is disabled to mark it; for example, weight 6
                    // disables the thick button and enables the thin one.
                    mWeightButtons[i].setEnabled(WEIGHTS[i] != setting.getWeight());
                }
            }
        });
    }
}

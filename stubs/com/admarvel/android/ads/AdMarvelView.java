/*
 * Stand-in for the AdMarvel ad service's banner view (not rebuilt). requestNewAd calls
 * onRequestAd, then later, posted on the main looper as a network answer would come, onReceiveAd,
 * or onFailedToReceiveAd when the host asks for a failure. A received ad draws as a plain solid
 * banner in the text background colour with the word "Ad" in the font colour.
 */
package com.admarvel.android.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class AdMarvelView extends View {
	public interface AdMarvelViewListener {
		void onReceiveAd(AdMarvelView view);
		void onFailedToReceiveAd(AdMarvelView view, int errorCode, Utils.ErrorReason errorReason);
		void onClickAd(AdMarvelView view, String url);
		void onRequestAd(AdMarvelView view);
		void onExpand();
		void onClose();
	}

	/** When set, the next request fails with this reason. */
	public static volatile Utils.ErrorReason failNextRequest;
	/** What the last request asked for. */
	public static volatile Map<String, String> lastTargetParams;
	public static volatile String lastSiteId;

	private static final int BANNER_WIDTH_DP = 320;
	private static final int BANNER_HEIGHT_DP = 50;

	private final Paint m_paint = new Paint();
	private AdMarvelViewListener m_listener;
	private int m_textBackgroundColor;
	private int m_textFontColor;
	private boolean m_hasAd = false;

	public AdMarvelView(Context context) {
		super(context);
		m_paint.setAntiAlias(true);
		m_paint.setTextAlign(Paint.Align.CENTER);
		m_paint.setTextSize(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density / 2);
	}

	/** The plain banner has no backdrop or border, so these two colours are not used. */
	public void setAdMarvelBackgroundColor(int color) {
	}

	public void setTextBorderColor(int color) {
	}

	public void setTextBackgroundColor(int color) {
		m_textBackgroundColor = color;
	}

	public void setTextFontColor(int color) {
		m_textFontColor = color;
	}

	public void setListener(AdMarvelViewListener listener) {
		m_listener = listener;
	}

	public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId) {
		lastTargetParams = new HashMap<String, String>(targetParams);
		lastSiteId = siteId;
		m_listener.onRequestAd(this);
		final Utils.ErrorReason failure = failNextRequest;
		failNextRequest = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (failure != null) {
					m_listener.onFailedToReceiveAd(AdMarvelView.this, failure.ordinal(), failure);
				} else {
					m_hasAd = true;
					invalidate();
					m_listener.onReceiveAd(AdMarvelView.this);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (BANNER_WIDTH_DP * density), widthMeasureSpec),
				resolveSize((int) (BANNER_HEIGHT_DP * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!m_hasAd) {
			return;
		}
		m_paint.setColor(0xFF000000 | m_textBackgroundColor);
		canvas.drawRect(0, 0, getWidth(), getHeight(), m_paint);
		m_paint.setColor(0xFF000000 | m_textFontColor);
		canvas.drawText("Ad", getWidth() / 2f, (getHeight() + m_paint.getTextSize() * 0.7f) / 2f, m_paint);
	}
}

/*
 * Gives every placed capture widget the same PendingIntent on each update, so a tap on the
 * widget's image sends CapturingService a plain intent with no action.
 */
package com.lannorel.android.screeeeenshot;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The home-screen capture widget: a tap starts CapturingService just as the main screen's Start
 * does.
 */
public class CaptureAppWidgetProvider extends AppWidgetProvider {

	@Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Request code 0 and no flags. The intent is built once and shared by all the ids in this
		// update.
		final PendingIntent startPendingIntent = PendingIntent.getService(context, 0,
				new Intent(context, CapturingService.class), 0);

		for (int appWidgetId : appWidgetIds) {
			// Each id gets its own RemoteViews, and updateAppWidget replaces that widget's whole
			// view with it.
			final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.capture_appwidget);
			views.setOnClickPendingIntent(R.id.image_view_appwidget, startPendingIntent);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

}
